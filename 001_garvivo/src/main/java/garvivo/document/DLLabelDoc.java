/*
 * Document model for a text label: it holds only a string, declares no connectors, turns any
 * request to attach a connection into a no-op, and builds its DLLabel view from itself.
 */
package garvivo.document;

import garvivo.DLModel;
import garvivo.connect.ConnectDoc;
import garvivo.view.DLLabel;
import garvivo.view.DLObject;

public class DLLabelDoc extends DLObjDoc implements Cloneable
{

    private static final long serialVersionUID = 1L;

    // Text of the label
    protected String text;

    /* label has no connectors */
    public static final int MAXCONNECT = 0;

    /**
     * Passes zero as the connector count, so the base document is set up with no pins at all.
     */
    public DLLabelDoc( DLObject view, int seqNo )
    {
        super( MAXCONNECT, view, seqNo );
    }

    /**
     * LABEL - does nothing, as a label has no connectors
     */
    public void addConnectDoc( ConnectDoc cx, int cidx )
    {}

    public DLModel.GateId getType()
    {
        return DLModel.GateId.LABEL;
    }

    public String getText()
    {
        return text;
    }

    public void setText( String text )
    {
        this.text = text;
    }

    public DLLabelDoc clone()
    {
        return (DLLabelDoc) super.clone();
    }

    @Override
    public DLObject objForDoc()
    {
        return new DLLabel( this );
    }
}
