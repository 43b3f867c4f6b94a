package garvivo.view;

import garvivo.document.DLAbsDoc;
import garvivo.document.pin.DLPinDoc;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.Collection;

/**
 * This represents a generalized external subcircut.  
 * Input pins are placed along the left edge and output
 * pins along the right edge.
 *
 */
public abstract class DLAbstract extends DLObject implements Cloneable {

    private static final long serialVersionUID = 1L;
    
    // Border arround with size of single pin
    protected static final int MARGIN = 30;

    /**
     * -1 means no pin is under the mouse; transient, so it is not saved with the object.
     */
    protected transient int mousePin = -1;

    public DLAbstract(int seqNo) {
	super( seqNo );
    }
    public DLAbstract(DLAbsDoc doc) {
	super( doc );
    }
    public DLAbsDoc absDoc() {
	return (DLAbsDoc)objDoc;
    }

    /**
     * Alignes the input and output pins to fit
     * with in the minimim size by adjusting the
     * lenght of the longer side.  NOT the "other"
     * direction.  Returns the total number of
     * pins that should be on the device.
     * @return sum of inpins and outpins
     */
    public int computeMinSize(){
	if(absDoc() == null) 
	    return 0;
	Collection<? extends DLPinDoc> inPinList  = absDoc().getInPinList().values();
	Collection<? extends DLPinDoc> outPinList = absDoc().getOutPinList().values();

	// Fit to larger
	int top = Math.max( inPinList.size(), outPinList.size() );
	// Minimum size
	absDoc().setAbSize( new Dimension( absDoc().getAbSize().width, 
				       Math.max(MARGIN, (top+1)*10)));
	return inPinList.size()+outPinList.size();
    }

    /***
     * Fill in the pinDoc structure from the pinlists
     */
    public void pinSetup() {
	int totalPinSize = computeMinSize();
	Collection<? extends DLPinDoc> inPinList  = absDoc().getInPinList().values();

	// Input pins take indices 0..in-1 and output pins the rest, matching the count computeMinSize
	// returns.
	connectOffset = new Point[totalPinSize];
	int ctr = 0;
	for(int n=0; n<inPinList.size() ; n++) {
	    // Input pins sit on the left edge at x=0, spaced 10 apart starting at y=10.
	    connectOffset[n] = new Point(0,10+ctr*10);
	    ctr++;}
	ctr = 0;
	for(int n=inPinList.size(); n<totalPinSize; n++) {
	    // Output pins restart at y=10 on the right edge, so x depends on the current width when
	    // this runs.
	    connectOffset[n] = new Point(getWidth(),10+ctr*10);
	    ctr++;
	}
    }

    public int connectIndex(boolean report, MouseEvent e) {
	return choosePin(e);
    }

    @Override
    protected void paintTrigger(Graphics g ) {
	TriggerPair pair = objDoc.getTriggerPair();
	// A negative pinNo means no trigger is set, so nothing is drawn.
	if(pair.pinNo>=0) {
	    Font hold = g.getFont();
	    g.setFont(g.getFont().deriveFont(Font.BOLD,6.0f));
	    // Uses the same 10-pixel pin spacing and 10 offset as pinSetup, plus 6 to sit the glyph on
	    // the pin line.
	    g.drawString(pair.trigger.glyph, 22, pair.pinNo*10+6+10);
	    g.setFont(hold);
	}
    }
    @Override
    public Point getPosOffset(int n) {
	// Check if it's a legal value

	DLPinDoc pinDoc = absDoc().getPin(n);
	if(pinDoc==null) 
	    return new Point(0,0);
	int pos = pinDoc.getPos();
	return getConnectOffset(pos);
    }

	
    @Override
    public int pinToPos(int pinNo) {
	DLPinDoc pinDoc = absDoc().getPin(pinNo);
	// -1 is returned for an unknown pin number.
	if(pinDoc == null)
	    return -1;
	return pinDoc.getPos();
    }

    // Looks the position up in the input pins first, then the output pins
    @Override
    public int posToPin(int pos) {
	DLPinDoc pinDoc = absDoc().getInPinList().get(pos);
	// Positions are looked up in the input list first, so an input wins if both lists hold the
	// same key.
	if(pinDoc == null)
	    pinDoc = absDoc().getOutPinList().get(pos);
	if(pinDoc == null)
	    return -1;
	else
	    return pinDoc.getPinNo();
    }
	

    abstract public void abs_mouseMoved( MouseEvent e );
    abstract public void abs_mouseExited( MouseEvent e );
    public void abs_mouseClicked( MouseEvent e ) {
	mousePin = -1;
    }


    private MouseListener abMouse = new MouseAdapter() {
	    public void mouseExited(MouseEvent e) {
		((DLAbstract) e.getComponent()).abs_mouseExited(e);
	    }
	    public void mouseClicked(MouseEvent e) {
		((DLAbstract) e.getComponent()).abs_mouseClicked(e);
	    }
	};
    private MouseMotionListener abMouseMo = new MouseMotionAdapter() {
	    public void mouseMoved(MouseEvent e) {
		((DLAbstract) e.getComponent()).abs_mouseMoved(e);
	    }		
	};
	
    public void aInit() {
	// The listeners are removed before being added so repeated calls do not stack duplicate
	// listeners.
	removeMouseListener(abMouse);
	removeMouseMotionListener( abMouseMo );
	addMouseListener(abMouse);
	addMouseMotionListener( abMouseMo );
    }

    public Dimension abSize() {
	return absDoc().getAbSize();
    }

    public Dimension abSize(Dimension newAbSize) {
	absDoc().setAbSize( newAbSize );
	return newAbSize;
    }

    public String getBase() {
	return absDoc().getBase();
    }

    public DLAbstract clone() {
	return (DLAbstract)super.clone();
    }
}
