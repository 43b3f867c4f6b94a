package garvivo.view;

import garvivo.document.DLNandDoc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.Serializable;

/**
 * Draws a stereotypical NAND gate shape depending on its parent class.
 * Typically instantiated inside a CompossiteFrame but can be on a board.
 * <P>
 * Pin numbers (left to right):<CODE>in1,in2, . . .,out</CODE>
 * <PRE>
 * 0	in1
 * 1	in2
 * 2	out 
 * . . .
 * <PRE>
 */
public class DLNand extends DLMult implements Serializable, Cloneable {	
	private static final long serialVersionUID = 1L;

	static final Color BGCOL = new Color(255, 255, 150);
	static final int WD=39, HT=40;

	/**
	 * Constructs DLNand
	 */
	public DLNand() { this(-1); }
	
	public DLNand(DLNandDoc doc) {
		super(doc);
		init();
	}
	
	public DLNand(int seqNo) {
		super(seqNo);
		setDoc (new DLNandDoc (this, seqNo));
		init();
	}
	public void init() {
		// Inputs sit 10 pixels above and below the middle of the left edge, and the output at the
		// middle of the right edge; these follow WDD and HTT, which change with multiplicity.
		connectOffset [0]	= new Point (0, HTT/2-10);		// init the connector offsets
		connectOffset [1]	= new Point (0, HTT/2+10);
		connectOffset [2]	= new Point (WDD, HTT/2);
	}
	@Override
	public int connectIndex (boolean mode, MouseEvent e) {
		return choosePin (e);
	}
	public int stdwd () { return WD; }
	public int stdht () { return HT; }
	public void paintComponent	(Graphics g)	{
		super.paintComponent(g);
	Graphics2D g1 = (Graphics2D) g;
	Color	holdColor	=	selectLine();	// base color
		selectFill (g, BGCOL);								// also sets border to holdColor

		// The half ellipse is the curved body; the rectangle drawn after it fills the gap between
		// the flat left side and the arc.
		g.fillArc	(WDD/8, HTT/8, WDD - WDD/8 - WDD/3, HTT-HTT/4, -90, 180);	// fill body
		g.fillOval	(WDD-WDD/3, -HTT/11+HTT/2, 2*HTT/11, 2*HTT/11);	// bubble
		g.fillRect (WDD/4, HTT/8, WDD/4+2,((3*HTT)/4));		// fill in over arc

		// NAND a little longer wider
		g.setColor (holdColor);
		g.drawArc	(WDD/8, HTT/8, WDD - WDD/8 - WDD/3, HTT-HTT/4, -90, 180);	// body
		g.drawLine (WDD/4, HTT/8, 2+WDD/3, HTT/8);	// top
		g.drawLine (WDD/4, HTT-HTT/8, 2+WDD/3, HTT-HTT/8);	// bottom


		g.drawLine	(WDD/4, HTT/8, WDD/4, HTT-HTT/8);	// left side of arc
		g.drawOval	(WDD-WDD/3, -HTT/11+HTT/2, 2*HTT/11, 2*HTT/11);	// draw bubble
		drawPins (			// now do pins; x location of tips of the tails
			new int [] {WDD/4, WDD/4, 2+WDD-WDD/3+2*WDD/11}, g1, holdColor);
		g.setColor (holdColor);
		drawMultValue (g, WDD / 2 - 6, HTT/2 + 3);
	}
	/**
	 * Creates a clone of this object.
	 *
	 * @return a clone of this instance.
	 */
	@Override
	public DLNand clone () {
		return (DLNand) super.clone();
	}
}
