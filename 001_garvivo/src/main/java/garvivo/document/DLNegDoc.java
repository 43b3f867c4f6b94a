/*
 * Document model for a NOT gate that can be multiplied through DLMultDoc; with MAXCONNECT of 2,
 * position 0 is the input and position 1, the last, is the output in the base class's isInput and
 * isOutput tests.
 */
package garvivo.document;

import garvivo.DLModel;
import garvivo.view.DLNeg;
import garvivo.view.DLObject;

import java.io.Serializable;

public class DLNegDoc extends DLMultDoc implements Serializable, Cloneable
{

    private static final long serialVersionUID = 1L;

    public static final int MAXCONNECT = 2;

    public DLNegDoc(DLObject view, Integer seqNo)
    {
        super( MAXCONNECT, view, seqNo );
    }

    public DLModel.GateId getType()
    {
        return DLModel.GateId.NOT;
    }

    /**
     * implied state updates of the NOT gate are conditional. The NOT needs its
     * input connected to be valid.
     */
    public void evalState()
    {
        int in0 = getConMgr().stateOf( 0 );
        // An unconnected input (-1) gives an unconnected output rather than being treated as low.
        if ( in0 == -1 ) setState( -1 );
        else
        {
            // For a 0 or 1 input, 1 - in0 flips the bit: 0 gives 1 and 1 gives 0.
            setState( 1 - in0 );
        }
    }

    @Override
    public DLNegDoc clone()
    {
        return (DLNegDoc) super.clone();
    }

    @Override
    public DLObject objForDoc()
    {
        return new DLNeg( this );
    }

    @Override
    public int inputSize()
    {
        return 1;
    }

    @Override
    public int outputSize()
    {
        return 1;
    }
}
