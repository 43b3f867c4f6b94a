/*
 * Document model for a two-input NOR gate that can be multiplied through DLMultDoc, with positions
 * 0 and 1 as inputs and position 2 as the output.
 */
package garvivo.document;

import garvivo.DLModel;
import garvivo.view.DLNor;
import garvivo.view.DLObject;

import java.io.Serializable;

public class DLNorDoc extends DLMultDoc implements Serializable, Cloneable
{

    private static final long serialVersionUID = 1L;

    public static final int MAXCONNECT = 3;

    public DLNorDoc(DLObject view, Integer seqNo)
    {
        super( MAXCONNECT, view, seqNo );
    }

    public DLModel.GateId getType()
    {
        return DLModel.GateId.NOR;
    }

    /**
     * implied state updates of the NOR are conditional. An unconnected input
     * is ignored; if both inputs are unconnected the output is unconnected.
     */
    public void evalState()
    {
        int in0 = getConMgr().stateOf(0), in1 = getConMgr().stateOf(1);
        // Both inputs unconnected gives an unconnected output; with one unconnected the gate
        // inverts the other, so in0 = 1 and in1 = -1 yields 0. Only with both connected is the OR
        // inverted: 0 and 0 give 1, while any 1 gives 0.
        if (in0 == -1 && in1 == -1) setState(-1);
        else if (in1 == -1) setState(1 - in0);
        else if (in0 == -1) setState(1 - in1);
        else setState(1 - (in0 | in1));
    }

    @Override
    public DLNorDoc clone()
    {
        return (DLNorDoc) super.clone();
    }

    @Override
    public DLObject objForDoc()
    {
        return new DLNor( this );
    }

    @Override
    public int inputSize()
    {
        return 2;
    }

    @Override
    public int outputSize()
    {
        return 1;
    }
}
