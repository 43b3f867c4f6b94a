package garvivo.document;

import garvivo.DLModel;
import garvivo.view.DLNand;
import garvivo.view.DLObject;

import java.io.Serializable;

public class DLNandDoc extends DLMultDoc implements Serializable, Cloneable
{

    private static final long serialVersionUID = 1L;

    public static final int MAXCONNECT = 3;

    public DLNandDoc(DLObject view, Integer seqNo)
    {
        super( MAXCONNECT, view, seqNo );
    }

    public DLModel.GateId getType()
    {
        return DLModel.GateId.NAND;
    }

    /**
     * implied state updates of the NAND gate are conditional. With no input
     * connected the output is unconnected; with only one input connected the
     * output is high.
     */
    public void evalState()
    {
        // Inputs are on positions 0 and 1; the output is position 2.
        int in0 = getConMgr().stateOf( 0 ), in1 = getConMgr().stateOf( 1 );
        // Both connected gives ordinary NAND. Both unconnected gives -1. A single connected input
        // gives 1, whatever its level.
        if ( in0 != -1 && in1 != -1 )
        {
            setState( 1 - ( in0 & in1 ) );
        }
        else if ( in0 == -1 && in1 == -1 )
        {
            setState( -1 );
        }
        else
        {
            setState( 1 );
        }
    }

    @Override
    public DLNandDoc clone()
    {
        return (DLNandDoc) super.clone();
    }

    @Override
    public DLObject objForDoc()
    {
        return new DLNand( this );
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
