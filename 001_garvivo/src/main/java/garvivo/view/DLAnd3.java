/*
 * Draws a three-input AND gate the same way as the two-input view and in the same colour. It has
 * three inputs spaced 10 pixels apart on the left edge and one output on the right.
 */
package garvivo.view;

import garvivo.document.DLAnd3Doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.io.Serializable;

/**
 * View of a three-input AND gate.
 * 
 * @see DLAnd3Doc
 * @see DLObject
 */
public class DLAnd3 extends DLMult implements Serializable, Cloneable{

	private static final long serialVersionUID = 1L;

	static final Color	BGCOL = DLAnd.BGCOL;

	public DLAnd3() {
		this(-1);
	}

	public DLAnd3(DLAnd3Doc doc) {
		super(doc);
		init();
	}

	public DLAnd3(int seqNo) {
		super(seqNo);
		setDoc(new DLAnd3Doc(this,seqNo));
		init();

	}

	/**
	 * Input offsets 0 to 2 sit at mid-height minus 10, at mid-height, and at plus 10; index 3 is
	 * the output, so connectOffset must hold at least four points before init runs.
	 */
	public void init() {
		connectOffset[0] = new Point(0, HTT / 2 - 10);
		connectOffset[1] = new Point(0, HTT / 2);
		connectOffset[2] = new Point(0, HTT / 2 +10);
		connectOffset[3] = new Point(WDD, HTT / 2);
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

			g.fillArc(WDD / 8, HTT / 8, WDD - WDD / 4, HTT - HTT / 4, -90, 180);
			g.fillRect(WDD / 4, HTT / 8, WDD / 4 + 2, 3 * HTT / 4);
			g.setColor(holdColor);
			g.drawArc(WDD / 8, HTT / 8, WDD - WDD / 4, HTT - HTT / 4, -90, 180);
			g.drawLine(WDD / 4, HTT / 8, WDD / 2, HTT / 8);
			g.drawLine(WDD / 4, HTT - HTT / 8, WDD / 2, HTT - HTT / 8);
			g.drawLine(WDD / 4, HTT / 8, WDD / 4, HTT - HTT / 8);

			Stroke holdStroke = g1.getStroke();
			// The four x values line up with offsets 0 to 3: the three inputs at a quarter of the
			// width, and the output one eighth in from the right edge.
			drawPins(new int[] { WDD / 4, WDD / 4, WDD / 4, WDD - WDD / 8 }, g1, holdColor);

			g.setColor(holdColor);
			g1.setStroke(holdStroke);
			drawMultValue(g, WDD / 2 - 4, HTT / 2 + 3);
		}

		public DLAnd3 clone() {
			return (DLAnd3)super.clone();
		}
	}
