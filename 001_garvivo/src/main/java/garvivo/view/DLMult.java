package garvivo.view;

import garvivo.CanvasPanel;
import garvivo.connect.util.PinPair;
import garvivo.document.DLMultDoc;
import garvivo.document.DLObjDoc;
import garvivo.util.DLTools;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Base class for all gates and flip-flops which can have their multiplicity changed.
 */
public abstract class DLMult extends DLObject {
    private static final long serialVersionUID = 1L;

    protected static final float SZ=1.5f;
	/**
	 * Cannonicalize width.
	 */
	protected int WDD = 40;
	/**
	 * Cannonicalize height.
	 */
	protected int HTT = 40;
	private transient JMenuItem multItem;
	static final String MULT = 					"multiplicity";
	protected transient int mousePin;

	public DLMult (DLObjDoc mydoc) {
		super (mydoc);	// construct superclass
		fixSize();
	}

	public DLMult (int seqNo) {
		super (seqNo);	// construct superclass
	}
	/**
	 * Abstract class to be defined by child subclass (e.g. DLAnd)
	 */
	public abstract void init();
	@Override
	public void postDoc() { fixSize(); }
    protected DLMultDoc multDoc() { return (DLMultDoc) objDoc; }
	protected int getMultiplicity() { return ((DLMultDoc) objDoc).getMultiplicity();}
	protected int getMaxconnect() { return objDoc.getMaxconnect(); }
	public void fixSize() {
	// Any multiplicity above 1 draws the gate at 1.5 times size, so 40 becomes 60; multiplicity 1
	// keeps 40.
	float x = multDoc().getMultiplicity() == 1? 1.0f: SZ;
		WDD = Math.round(x * 40.0f);
		HTT = Math.round(x * 40.0f);
		setSize (WDD,HTT);
		// init() runs after WDD and HTT change because subclasses compute pin offsets from them.
		init();
	}
	@Override
	public void obj_mouseClicked (MouseEvent e) {
		// A single click on a multi-wire element connects the whole bundle of pins behind the
		// clicked position in one step; a right click shows the context menu instead.
		if (e.getClickCount() == 1 && !multDoc().isThin() && !DLTools.isButton3(e))
		{		// have clicked on a DLMult with multiplicity>1
		int i;
		mousePin = choosePin(e);	// pin in DLMult whose multiplicity must be connected
		int bot = posToPin(mousePin );	// first pin in bundle
		java.util.Vector<PinPair> bundle = new java.util.Vector<PinPair>();

			// With multiplicity 4, clicking position 1 gives pins 4, 5, 6 and 7.
			for (i = bot; i < bot + getMultiplicity(); i++)
				bundle.add (new PinPair (this, i));
			((CanvasPanel) getParent()).connectCallback	(bundle);	// Canvas has BobButton so can connectCallback
		}
		else
			super.obj_mouseClicked (e);
	}
	@Override
	public int posToPin (int posNo) {
		// Each logical position stands for getMultiplicity() consecutive pins: with multiplicity
		// 3, position 2 starts at pin 6 and pinToPos(7) gives back 2.
		return posNo * getMultiplicity();
	}
	@Override
	public int pinToPos (int pinNo) {
		return pinNo/getMultiplicity();
	}
	@Override
	public Point getPosOffset (int pinNo) {	// return (x,y) coordinate of pin's offset from DLObject's (x,y)
		return getConnectOffset (pinToPos (pinNo));
	}
	@Override
	protected void drawPins	(int [] oEnd, Graphics2D g1, Color holdColor) {
	int i, top;
		if (multDoc().isThin()) {
			super.drawPins (oEnd, g1, holdColor);
			return;
		}
		// The last pin is the output; its line runs from oEnd to the right-hand offset, the
		// reverse of the input lines.
		top = objDoc.getMaxconnect() - 1;
		for (i=0 ; i < top; i++)	{	// draw n loops for n pins
			hilitify (g1, i, holdColor);
			g1.drawLine (connectOffset[i].x, connectOffset[i].y, oEnd[i], connectOffset[i].y);
		} // end for all pins
		hilitify (g1, top, holdColor);	// pin for multiply stretched
		g1.drawLine (oEnd [top], connectOffset[top].y, connectOffset[top].x, connectOffset[top].y);
	}
	/**
	 * Creates a general context popup menu to be used in the operation of the control panel.
	 */
	@Override
	protected void createPopup () {
		super.createPopup();	// get superclass popup

		multItem = new JMenuItem ("  Set Multiplicity ...");			// name descriptor
		multItem.addActionListener (new PopupActionListener());
		multItem.setActionCommand (MULT);
		contextMenu.add (multItem);
	}
	/**
	 * Display the multiplicity value.
	 * @param g
	 * @param x x coordinate 
	 * @param y y coordinate
	 */
	protected void drawMultValue(Graphics g, int x, int y) {
	int multiplicity = ((DLMultDoc) objDoc).getMultiplicity( );

		// Multiplicity 1 shows no number.
		if (multiplicity < 2)	return;
		g.setFont( g.getFont().deriveFont( 9f));
		g.drawString (String.format ("%2d", multiplicity), x, y);
	}
	/**
	 * Set the multiplicity for this element.
	 * @param mult number of repetitions of element
	 */
	public void newMult (int mult) {
		multDoc().setMultiplicity (mult); 
		fixSize();
	}

	/**
	 * Inner Class to handle context menu actions.
	 */
	protected class PopupActionListener extends DLObject.PopupActionListener {
		protected PopupActionListener() { ; }
		public void actionPerformed (ActionEvent e) {			// user has selected a pop-up
			if (e.getActionCommand().equals (MULT)) {				// set Multiplicity
				newMult();
				DLMult.this.repaint();
				return;
			}
			// else pass unknown up to superclass
			super.actionPerformed (e);
		}
	}

	/**
	 * Prompt user for new multiplicity.
	 */
	private void newMult() {
	String txt;
	int i;

		objDoc.setSelected (false);	// special handling for DLMult multiplicity dialog
		txt = JOptionPane.showInputDialog (this,	// dialog attached to main but near this
			"Enter Multiplicity:",
			"Multiplicity", JOptionPane.INFORMATION_MESSAGE);
		if (txt == null)	return;
		try {
			i = Integer.parseInt (txt);				// pick up number
			// Values below 1 are ignored so the element keeps at least one copy.
			if (i < 1)	return;
			newMult (i);
		}
		catch (NumberFormatException e) {  }	// on error, just drop factor

		// The parent repaints after resizing so the old, larger outline is cleared.
		if (getParent() != null)			// no parent while prepping popup
			getParent().repaint();
	}
}
