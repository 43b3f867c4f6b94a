/*
 * Draws a two-input AND gate as a filled half-disc over a flat-backed rectangle, with inputs on
 * the left and one output on the right. The constructors attach a DLAndDoc and then call init to
 * place the three connection points.
 */
package garvivo.view;

import garvivo.document.DLAndDoc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.io.Serializable;

/**
 * View of a two-input AND gate.
 * 
 * @see DLAndDoc
 * @see DLObject
 */
public class DLAnd extends DLMult implements Serializable, Cloneable {

	
	private static final long serialVersionUID = 1L;

	static final Color	BGCOL = new Color(255, 100, 255);

	public DLAnd() {
		this(-1);
	}

	public DLAnd(DLAndDoc doc) {
		super(doc);
		init();
	}

	public DLAnd(int seqNo) {
		super(seqNo);
		setDoc(new DLAndDoc(this,seqNo));
		init();
	}

	public void init() {
		// Indexes 0 and 1 are the inputs, 10 pixels above and below mid-height on the left edge,
		// and 2 is the output on the right edge. paintComponent passes pin x positions to drawPins
		// in the same order.
		connectOffset[0] = new Point(0, HTT / 2 - 10);
		connectOffset[1] = new Point(0, HTT / 2 + 10);
		connectOffset[2] = new Point(WDD, HTT / 2);
	}

	public int connectIndex(boolean report, MouseEvent e) {
		return choosePin(e);
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g1 = (Graphics2D) g;

		Color holdColor = selectLine();
		selectFill(g, BGCOL);

		// A start angle of -90 with an extent of 180 draws the right half of the oval, which gives
		// the rounded front.
		g.fillArc(WDD / 8, HTT / 8, WDD - WDD / 4, HTT - HTT / 4, -90, 180);
		g.fillRect(WDD / 4, HTT / 8, WDD / 4 + 2, 3 * HTT / 4);
		g.setColor(holdColor);
		g.drawArc(WDD / 8, HTT / 8, WDD - WDD / 4, HTT - HTT / 4, -90, 180);
		g.drawLine(WDD / 4, HTT / 8, WDD / 2, HTT / 8);
		g.drawLine(WDD / 4, HTT - HTT / 8, WDD / 2, HTT - HTT / 8);
		g.drawLine(WDD / 4, HTT / 8, WDD / 4, HTT - HTT / 8);

		Stroke holdStroke = g1.getStroke();
		drawPins(new int[] { WDD / 4, WDD / 4, WDD - WDD / 8 }, g1, holdColor);

		g.setColor(holdColor);
		g1.setStroke(holdStroke);
		drawMultValue(g, WDD / 2 - 4, HTT / 2 + 3);
	}

	public DLAnd clone() {
		return (DLAnd)super.clone();
	}
	
}
