package garvivo.view;

import garvivo.document.DLXorDoc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.Serializable;

// DLXor --- Xor View
//
public class DLXor extends DLMult implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
//
//								- - - C L A S S    D A T A - - -
//
	static final Color BGCOL	=	new Color(142, 142, 255);				// background color
//
//								- - - I N S T A N C E    D A T A - - - 
//
	private int[][] poly1x;							// upper filler polygon (x row, y row)
	private int[][] poly2x;							// lower filler polygon (x row, y row)
//
//								- - - C O N S T R U C T   method - - -
//
	public DLXor() {
		this(-1);
	}
//
	public DLXor(DLXorDoc doc) {
		super(doc);
		init();
	}
//
	public DLXor(int seqNo) {
		super(seqNo);
		setDoc(new DLXorDoc(this,seqNo));
		init();
	}

	public void init() {
		// The two wedges fill between the back curve and the arc fill, one near the top and one
		// mirrored near the bottom; each row is the x coordinates, then the y coordinates.
		poly1x = new int[][]
		{ 	{ 3*WDD/ 8 , WDD/ 2 , WDD/ 2 } , 
			{ HTT/ 8  , HTT/8  ,   HTT/3   } 				};
			
		poly2x = new int[][]
		{ 	{ 3*WDD/ 8 , WDD/ 2 , WDD/ 2 } , 
			{ 7*HTT/ 8  , 7*HTT/8  ,   2*HTT/3   } 				};
		// Inputs sit 10 pixels above and below the vertical center on the left edge, and the
		// output sits at the middle of the right edge.
		connectOffset[0] = new Point(0, HTT/2-10);		
		connectOffset[1] = new Point(0, HTT/2+10);		
		connectOffset[2] = new Point(WDD, HTT/2);
	}
//
	public String getType() {
		return "Xor";
	}
//
	public int connectIndex(boolean mode,MouseEvent e) {
		// Pin choice is by position, so mode is ignored.
		return choosePin(e);
	}

//								- - - R E N D E R    methods - - -    by view

	public void paintComponent(Graphics g) {
		super.paintComponent(g);							// for background
		Graphics2D g2d = (Graphics2D) g;					// for drawing the pins
//
		Color holdColor = selectLine();						// will be black unless View is currently being used in its own splash window
		selectFill(g,BGCOL);								// fill color
//								ARCS
		g.fillArc(WDD/8 , HTT/8 , WDD - WDD/4 , HTT - HTT/4 , -90 , 180);
		g.fillPolygon(poly1x[0],poly1x[1],3);
		g.fillPolygon(poly2x[0],poly2x[1],3);
		g.setColor(holdColor);
		g.drawArc(WDD/8 , HTT/8 , WDD - WDD/4 , HTT - HTT/4 , -90 , 180);
//								CROSSINGS
		g.drawLine(3*WDD/8,HTT/8, WDD/2, HTT/8);
		g.drawLine(3*WDD/8,HTT-HTT/8, WDD/2, HTT-HTT/8);
		g.drawLine(WDD/4, HTT/8, 3*WDD/8, HTT/3);
		g.drawLine(3*WDD/8, HTT/8, WDD/2, HTT/3);
		g.drawLine(3*WDD/8, HTT/3, 3*WDD/8, 2*HTT/3);
		g.drawLine(WDD/2, HTT/3, WDD/2, 2*HTT/3);
		g.drawLine(3*WDD/8, 2*HTT/3, WDD/4, HTT-HTT/8);
		g.drawLine(WDD/2, 2*HTT/3, 3*WDD/8, HTT-HTT/8);

		// Pin x positions are in connect order: both inputs, then the output.
		drawPins(new int[] {3*WDD/8 , 3*WDD/8, WDD-WDD/8}, g2d, holdColor);
		g.setColor(holdColor);
		drawMultValue(g,WDD/2,HTT/2+3);						// might only be shown if multiplicity > 1
	}
//
//								- - - M I S C    methods - - -
//
	public DLXor clone() {
		return (DLXor) super.clone();
	}

}
