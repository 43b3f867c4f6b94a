package garvivo.view;

import garvivo.CanvasPanel;
import garvivo.connect.util.PinPair;
import garvivo.document.DLNibDoc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * Draws a Nib shape
 * Pin numbers (left to right):<CODE>in,select,out</CODE>
 * <PRE>
 * 0	Input
 * 1	Select
 * 2	Output 
 * <PRE>
 */
public class DLNib extends DLMult implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	static final Color BGCOL = new Color (200, 0, 0);
	transient Polygon poly;

	public DLNib (DLNibDoc mydoc) {
		super (mydoc);
		init();
	}
	public DLNib() {			// no parameter constructor
		this (-1);
	}
	public DLNib (int seqNo) {	// physical constructor
		super (seqNo);
		setDoc (new DLNibDoc (this, seqNo));
		init();
	}
	public void init() {
		initNib();
		connectOffset [0]	= new Point (0, HTT/2);		// init the connector array
		connectOffset [1]	= new Point (WDD/2, HTT);
		connectOffset [2]	= new Point (WDD, HTT/2);
	}
	private void readObject	(ObjectInputStream s)
		throws IOException, ClassNotFoundException {
			s.defaultReadObject();	// use Des. for non-transients
		// poly is transient, so it is rebuilt after deserialization or painting would meet a null
		// polygon.
		initNib();
	}
	void initNib() {
	int [] xs, ys;

		xs = new int [] {WDD/4, WDD-WDD/4, WDD/4};
		ys = new int [] {HTT/8, HTT/2, HTT-HTT/8};
		poly = new Polygon (xs, ys, xs.length); 
	}
	public int stdwd () { return WD; }	// std width and ht
	public int stdht () { return HT; }
	public int connectIndex (boolean mode, MouseEvent e) {
		return choosePin (e);
	}
	@Override
	public int choosePin (MouseEvent e) {
	// choose depending on X, Y
		if (e.getY() >= 2*HTT/3)
			return 1;	// bottom one-third:  pick select
		else if (e.getX() < WDD/2)
			return 0;	// doesn't understand Multiplicity
		else
			return 2;  	// doesn't understand Multiplicity
	}
	@Override
	public void paintComponent (Graphics g) {
		super.paintComponent(g);
	Graphics2D g1 = (Graphics2D) g;
	Color	holdColor	=	selectLine();	// base color
	
		selectFill (g, BGCOL);								// also sets border to holdColor

		g1.fillPolygon (poly);	// fill triangle
		g.setColor (holdColor);
		g1.drawPolygon (poly);
		hilitify (g1, 0, holdColor);
		g.drawLine (0, HTT/2, WDD/4, HTT/2);	// input
		hilitify (g1, 1, holdColor);
		g.drawLine (WDD/2, 2*HTT/3, WDD/2, HTT);	// select
		hilitify (g1, 2, holdColor);
		g.drawLine ((WDD-WDD/3), HTT/2, WDD, HTT/2);	// output
		g.setColor (holdColor);
		drawMultValue (g, WDD / 2 - 9, HTT/2 + 3);
	}
	public DLNib clone() {
		return (DLNib) super.clone();
	}
	/**
	 * Version of <code>obj_mouseClicked</code> for this class.
	 * @param e MouseEvent.
	 */
	@Override
	public void obj_mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 1 && !multDoc().isThin())
		{	// have clicked on a DLNib with multiplicity>1 (mult or enable in)
		CanvasPanel	canvas	=	(CanvasPanel) getParent();
		int i;
		int bot;
			mousePin = choosePin (e);	// pin in DLNib whose multiplicity must be connected
			bot = posToPin (mousePin );	// first pin in bundle
			// Input and output are bundles of getMultiplicity() pins, but select is one wire and
			// is connected alone.
			if (mousePin == 0 || mousePin == 2) {	// Input or output
				Vector<PinPair>	bundle = new Vector<PinPair>();
				for (i = bot; i < bot + getMultiplicity(); i++)
					bundle.add (new PinPair (this, i));
				canvas.connectCallback (bundle);
			}
			else //select
				canvas.connectCallback (this, connectIndex (canvas.connectMode, e));
		}
		else
			super.obj_mouseClicked (e);
	}
	@Override
	public int posToPin (int posNo) {
		// Pin layout for multiplicity m: inputs 0..m-1, the single select at m, outputs from m+1.
		// So with m=3, output position 2 starts at pin 4, not 6.
		if (posNo == 2)
			return getMultiplicity() + 1;	// have only one enable in
		else
			return posNo * getMultiplicity();
	}
	@Override
	public int pinToPos (int pinNo) {
	int mult = getMultiplicity();

		// Pins numbered m and above that are not m belong to the output, mirroring posToPin.
		if (pinNo < mult)
			return 0;	// 1st pin of Input
		else if (pinNo == mult)
			return 1;	// enable input
		else
			return 2;	// output pin
	}
}
