package garvivo.document;

import garvivo.DLModel;
import garvivo.view.DLLed;
import garvivo.view.DLObject;

import java.io.Serializable;

/**
 * The document class for the LED.
 * 
 */
public class DLLedDoc extends DLObjDoc implements Serializable, Cloneable
{

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * maximum number of connections for a DLLed: no output and seven inputs.
     */
    public static final int MAXCONNECT = 7;

    /*
     * additonal private properties
     */

    private int stateVec[] = new int[MAXCONNECT];

    /**
     * A display order of -1 means no order has been assigned.
     */
    private int order = -1;

    public DLLedDoc(DLObject view, int seqNo)
    {
        super(MAXCONNECT, view, seqNo);
    }

    public DLModel.GateId getType()
    {
        return DLModel.GateId.LED;
    }

    /**
     * discard all current state and re-init to all zeros
     */
    @Override
    public void initDoc()
    {
        super.initDoc();
        stateVec = new int[MAXCONNECT];

    }

    public boolean isInput(int n)
    {
        return true;
    }

    public boolean isOutput(int n)
    {
        return false;
    }

    public int getState(int n)
    {
        // An unconnected LED reports -1 on every pin, whatever is left in stateVec.
        if (state.get() == -1) return -1;
        return stateVec[n];
    }

    /**
     * Implied state updates of the LED are unconditional. The LED needs
     * connected input to be valid.
     */
    @Override
    public void evalState()
    {
        // The overall state is the highest input level. It stays -1 only when all seven inputs are
        // unconnected, and becomes 1 if any input is high.
        int best = -1;
        for (int i = 0; i < MAXCONNECT; i++)
        {
            stateVec[i] = getConMgr().stateOf(i);
            best = Math.max(best, stateVec[i]);
        }
        setState(best);
    }

    /**
     * re-evaluate the inputs, or clear the state vector
     */
    @Override
    public void reset(boolean b)
    {
        if (b)
            evalState();
        else
            stateVec = new int[MAXCONNECT];
    }

    @Override
    public DLLedDoc clone()
    {
        DLLedDoc clone = (DLLedDoc) super.clone();
        /* force copy of the state vector */
        clone.reset(false);
        return clone;
    }

    @Override
    public DLObject objForDoc()
    {
        return new DLLed(this);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder( int order )
    {
        // Only a real change on a document that belongs to a model marks that model dirty.
        if ( order != this.order && getInModel() != null )
        getInModel().setDirty( true );
        this.order = order;
    }
}
