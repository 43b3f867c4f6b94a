package garvivo.view;

import garvivo.document.DLZeroDoc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.Serializable;

//    DLZero --- Zero View
//
//						Literal  View
//
public class DLZero extends DLObject implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
//
//							- - - C L A S S    D A T A - - -
//
	static final int WD = 30;
	static final int HT = 20;
	static final int INDENT = 10;
//
//							- - - C O N S T R U C T   method - - -
//
	public DLZero() {
		this(-1);
	}
//
	public DLZero(DLZeroDoc doc) {
		super(doc);
		init();
	}
//
	public DLZero(int seqNo) {
		super(seqNo);
		setDoc(new DLZeroDoc(this,seqNo));		
		init();
	}
//
	public void init() {
		// Fixed state 0; this element never changes its value.
		getDoc().setItemState(0);					// constant zero
		myColor = Color.black;
		setFont(getFont().deriveFont(Font.BOLD));
//
		connectOffset[0] = new Point(WD,HT/2);
//
		triggerDisable();
	}
//
//							- - - S I Z I N G   method - - -
//
	public int connectIndex(boolean mode,MouseEvent e) {		// overrides method from base class and connectIndex is **always** zero
		// Only one pin exists, so every click maps to index 0.
		return 0;
	}
//
	public int stdwd() {				// standard width of basic element
		return WD;
	}
//
	public int stdht() {				// standard height of basic element
		return HT;
	}
//
//							- - - R E N D E R     method - - -
//
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;			// for precision drawing
//
		g.drawLine(INDENT,HT/2,WD,HT/2);
		// Baseline at HT/2+3 roughly centers the bold digit on the lead line.
		g.drawString("0",1,HT/2 + 3);
//
		Color holdColor = g.getColor();
//
		hilitify(g2d,0,holdColor);
//    			draw output pin
		g.drawLine(WD-INDENT,HT/2,WD-1,HT/2);
		g.setColor(holdColor);
	}
//
//							- - - S E T U P    method - - -
//
	public void triggerSetup() {				// post Initialization
 	}
//
	public DLZero clone() {
		return (DLZero) super.clone();
	}
//
}
