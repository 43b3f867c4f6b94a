/*
 * Document model for a multipliable gate whose output follows its data input only while an enable
 * input is high, and is unconnected otherwise. When multiplied, every element reads the one enable
 * line of the top document. The pin layout puts the data inputs in one block, the enable right
 * after it and the output after that. A plain single connection is routed to the enable pin, and
 * the top document re-evaluates its other elements after itself.
 */
package garvivo.document;

import garvivo.DLModel;
import garvivo.connect.ConnectDoc;
import garvivo.connect.SingleConnectDoc;
import garvivo.view.DLNib;
import garvivo.view.DLObject;

import java.io.Serializable;

public class DLNibDoc extends DLMultDoc implements Serializable, Cloneable
{

    private static final long serialVersionUID = 1L;

    public static final int MAXCON = 3;

    /**
     * constructor
     * 
     * @param view
     * @param seqNo
     */
    public DLNibDoc(DLObject view, Integer seqNo)
    {
        super( MAXCON, view, seqNo );
    }

    public DLModel.GateId getType()
    {
        return DLModel.GateId.NIB;
    }

    /**
     * Nib : Connect state depends on inputs at its input.
     */
    @Override
    public void evalState()
    {
        // The enable is read from the top document's connection manager, not this element's, so
        // all multiples share one enable line; only the data input is read locally.
        int in0 = getConMgr().stateOf( 0 ), in1 = topDoc.getConMgr()
                        .stateOf( 1 );

        // the enable input of the top doc passes the data input or leaves the
        // output unconnected
        setState( ( in1 == 1 ) ? in0 : -1 );
        // A thin document has no multiples, so nothing more needs updating.
        if ( isThin() );
        else
        {
            // alter state of the nibbles
            if ( this.equals( topDoc ) )
                for (DLMultDoc doc : mDocs)
                {
                    // Skipping itself keeps the top document from re-entering this method.
                    if ( !doc.equals( this ) ) doc.evalState();
                }
        }
    }

    @Override
    public DLNibDoc clone()
    {
        return (DLNibDoc) super.clone();
    }

    @Override
    public DLObject objForDoc()
    {
        return new DLNib( this );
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

    @Override
    public int posToPin(int posNo)
    {
        // With multiplicity 4: position 0 maps to pin 0, the enable at position 1 to pin 4, and
        // the output at position 2 to pin 5.
        if (posNo==2) return getMultiplicity()+1;
        else return posNo*getMultiplicity();
    }

    @Override
    public int pinToPos(int pinNo)
    {
        int mult=getMultiplicity();
        // With multiplicity 4: pins 0 to 3 are position 0, pin 4 is position 1, and pins 5 and
        // above are position 2.
        return pinNo<mult ? 0 : (pinNo==mult? 1 : 2);
    }

    @Override
    protected void addConnection(ConnectDoc cx)
    {
        if (isThin())
            super.addConnection(cx);
        else 
        {
            // On a multiplied nib a single connection can only feed the shared enable, so its
            // destination pin is forced to 1 before it is added.
            if (cx instanceof SingleConnectDoc) {
                // route a single connection to pin 1
                cx.setDPin(1);
                getConMgr().add(cx);
            }
            else {
                getConMgr().addToMulti(mDocs,cx);
            }
        }
    }
}
