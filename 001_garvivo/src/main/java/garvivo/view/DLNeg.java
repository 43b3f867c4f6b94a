package garvivo.view;

import garvivo.document.DLNegDoc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.io.Serializable;

/**
 * Draws a stereotypical inverter (NOT gate) shape.
 * Typically instantiated inside a CompossiteFrame but can be on a board.
 * <P>
 * Pin numbers (left to right):<CODE>in,out</CODE>
 * <PRE>
 * 0	Input
 * 1	Output
 * <PRE>
 */
public class DLNeg extends DLMult implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	static final Color BGCOL = new Color(150, 255, 150);
	static final int WD = 34, HT = 40;
	private int [][] poly1x;
	public DLNeg (DLNegDoc mydoc) {
		super (mydoc);
		init();
	}

	public DLNeg() { this (-1); }

	public DLNeg(int seqNo) {
		super(seqNo);
		setDoc (new DLNegDoc (this, seqNo));
		init();
	}
	public void init() {
		// Triangle corners at 40 by 40: (10,5), (26,20), (10,35). The array is rebuilt in init()
		// so it follows size changes from fixSize().
		poly1x = new int [][] {	// initialized (x, y) for triangular part of Neg
			{WDD/4, 2*WDD/3, WDD/4},
			{HTT/8, HTT/2, 7*HTT/8}};

		connectOffset [0]	= new Point (0, HTT/2);			// init the connector array
		connectOffset [1]	= new Point (WDD, HTT/2);
		triggerDisable();				// no trigger considerations
	}
	/**
	 * Unlike the other gates, the standard size is the current scaled size, 60 by 60 when
	 * multiplicity is above 1.
	 */
	public int stdwd () { return WDD; }
	public int stdht () { return HTT; }
	public DLNegDoc negDoc() { return (DLNegDoc) objDoc; }
	public int connectIndex (boolean mode, MouseEvent e) {
		return choosePin (e);
	}
	@Override
	public void paintComponent	(Graphics g)	{
		super.paintComponent(g);
	Graphics2D g1 = (Graphics2D) g;
	Color	holdColor	=	selectLine();	// base color
	
		selectFill (g, BGCOL);								// also sets border to holdColor

		g.fillPolygon (poly1x[0], poly1x [1], 3);	// fill triangle

		// The bubble is centred on HTT/2 and has a diameter of 2*HTT/11, 7 pixels at height 40.
		g.fillOval (WDD-WDD/3, HTT/2-HTT/11, 2*HTT/11, 2*HTT/11);	// draw ball of inverter
		g.setColor (holdColor);

		g.drawLine (WDD/4, HTT/8, WDD-WDD/3, HTT/2);	// top triangle
		g.drawLine (WDD/4, HTT-HTT/8, WDD-WDD/3, HTT/2);	// bottom triangle
		g.drawOval (WDD-WDD/3, HTT/2-HTT/11, 2*HTT/11, 2*HTT/11);	// draw bubble around invert
		g.drawLine (WDD/4, HTT/8, WDD/4, HTT-HTT/8);	// left side line

	Stroke holdStroke = g1.getStroke();
		hilitify (g1, 0, holdColor);
		g.drawLine (0, HTT/2, WDD/4, HTT/2);			// draw input line
		hilitify (g1, 1, holdColor);
		g.drawLine (WDD-WDD/8, HTT/2, WDD, HTT/2);		// draw output line
		g.setColor (holdColor);
		g1.setStroke (holdStroke);
		drawMultValue (g, WDD / 2 - 10, HTT/2 + 3);
	}
	public void triggerSetup() {	// we are not a trigger;
		;						// no-op
	}

	public DLNeg clone() {
		return (DLNeg) super.clone();				// return new Neg 
	}
}
