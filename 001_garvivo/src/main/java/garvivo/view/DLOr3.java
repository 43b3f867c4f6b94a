/*
 * Draws a three-input OR gate with the same body shapes and BGCOL as DLOr, three inputs on the
 * left and the output at index 3. init fills the polygon and offset arrays that paintComponent
 * reads, so every constructor runs it after the document is attached.
 */
package garvivo.view;

import garvivo.document.DLOr3Doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.io.Serializable;

public class DLOr3 extends DLMult implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    final static Color BGCOL = DLOr.BGCOL;
    private int[][] poly1x, poly2x;

    public DLOr3() {
        this(-1);
    }
    
    public DLOr3(DLOr3Doc doc) {
        super(doc);
        init();
    }

    public DLOr3(int seqNo) {
    	super(seqNo);
        setDoc(new DLOr3Doc(this, seqNo));
        init();
    }

    @Override
	public void init() {
        poly1x = new int[][] {{WDD / 4, WDD / 2, WDD / 2, 3 * WDD / 8},
               {HTT / 8, HTT / 8, HTT / 3, HTT / 3}};
        poly2x = new int[][] {{WDD / 4, WDD / 2, WDD / 2, 3 * WDD / 8}, 
               {7 * HTT / 8, 7 * HTT / 8, 2 * HTT / 3 - 1, 2 * HTT / 3 - 1}};
        connectOffset[0] = new Point(0, HTT / 2 - 10);
        // The inputs are spaced 10 pixels apart around mid-height, with the middle one at HTT / 2.
        connectOffset[1] = new Point(0, HTT / 2);
        connectOffset[2] = new Point(0, HTT / 2 + 10);
        connectOffset[3] = new Point(WDD, HTT / 2);
    }

    @Override
	public int connectIndex(boolean mode, MouseEvent e) {
        return choosePin(e);
    }

	/**
	 * Fixed at 3, the same as this gate's count of input connect points.
	 */
	int nextEval() { return 3; }

    /** paint the object and highlight if necessary */

    @Override
	public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;
        // Unlike DLOr, the outline colour here is whatever g holds after super.paintComponent, not
        // a value from selectLine.
        Color holdColor = g.getColor();

        selectFill(g, BGCOL);

        g.fillArc(WDD / 8, HTT / 8, WDD - WDD / 4, HTT - HTT / 4, -90, 180);
        g.fillPolygon(poly1x[0], poly1x[1], 4);
        g.fillPolygon(poly2x[0], poly2x[1], 4);
        g.fillRect(3 * WDD / 8, HTT / 3, 3 * WDD / 8, HTT / 3);

        g.setColor(holdColor);
        g.drawArc(WDD / 8, HTT / 8, WDD - WDD / 4, HTT - HTT / 4, -90, 180);
        g.drawLine(WDD / 4, HTT / 8, WDD / 2, HTT / 8);
        g.drawLine(WDD / 4, HTT - HTT / 8, WDD / 2, HTT - HTT / 8);
	// web
        g.drawLine(WDD / 4, HTT / 8, 3 * WDD / 8, HTT / 3);
        g.drawLine(3 * WDD / 8, HTT / 3, 3 * WDD / 8, 2 * HTT / 3);
        g.drawLine(3 * WDD / 8, 2 * HTT / 3, WDD / 4, HTT - HTT / 8);
	// pins
        Stroke holdStroke = g2.getStroke();
        // There are four x values, one per connect offset in index order. The three inputs share 3
        // * WDD / 8 and the output uses WDD - WDD / 8.
        drawPins(new int[]{3 * WDD / 8, 3 * WDD / 8, 3 * WDD / 8, WDD - WDD / 8}, g2, holdColor);
        g.setColor(holdColor);
        g2.setStroke(holdStroke);
	// Gate label
        drawMultValue(g, WDD / 2 - 2, HTT / 2 + 3);
    }

    @Override
	public DLOr3 clone() {
        return (DLOr3)super.clone();
    }
}
