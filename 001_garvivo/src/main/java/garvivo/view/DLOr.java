/*
 * Draws a two-input OR gate symbol and maps mouse events to its connect points. paintComponent
 * fills the two polygons that init builds, so init must run before painting, and every constructor
 * calls it after attaching a document. The body is filled in BGCOL and outlined in the colour
 * selectLine returns. Pins and the label come last, with stroke and colour restored between them.
 */
package garvivo.view;

import garvivo.document.DLOrDoc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.io.Serializable;

public class DLOr extends DLMult implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    final static Color BGCOL = new Color(255, 190, 100);
    private int[][] poly1x, poly2x;

    public DLOr() {
        this(-1);
    }

    public DLOr(DLOrDoc doc) {
        super(doc);
        init();
    }

    public DLOr(int seqNo) {
        super(seqNo);
        setDoc(new DLOrDoc(this, seqNo));
    	init();
    }

    @Override
	public void init() {
        poly1x = new int[][] {{ WDD / 4, WDD / 2, WDD / 2, 3 * WDD / 8 },
               {HTT / 8, HTT / 8, HTT / 3, HTT / 3}};
        poly2x = new int[][] {{ WDD / 4, WDD / 2, WDD / 2, 3 * WDD / 8 }, 
               {7 * HTT / 8, 7 * HTT / 8, 2 * HTT / 3 - 1, 2 * HTT / 3 - 1}};
        connectOffset[0] = new Point(0, HTT / 2 - 10);
        connectOffset[1] = new Point(0, HTT / 2 + 10);
        // Pin indexes 0 and 1 are inputs and index 2 is the output. drawPins in paintComponent takes its
        // x positions in the same order.
        connectOffset[2] = new Point(WDD, HTT / 2);
    }

    @Override
	public int connectIndex(boolean mode, MouseEvent e) {
        // choosePin picks the pin from the event, and the mode flag plays no part here.
        return choosePin(e);
    }

    /** paint the object and highlight if necessary */

    @Override
	public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;
        Color holdColor = selectLine();

        selectFill(g, BGCOL);
        // For WDD 48 the arc spans x 6 to 42, and the output pin x, WDD - WDD / 8, is also 42, so
        // the pin starts at the arc's tip.
        g.fillArc(WDD / 8, HTT / 8, WDD - WDD / 4, HTT - HTT / 4, -90, 180);
        g.fillPolygon(poly1x[0], poly1x[1], 4);
        g.fillPolygon(poly2x[0], poly2x[1], 4);
        // The rectangle runs from 3 * WDD / 8 to 6 * WDD / 8 and fills the middle between the
        // polygons and the arc, for example x 18 to 36 when WDD is 48.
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
        drawPins(new int[]{3 * WDD / 8, 3 * WDD / 8, WDD - WDD / 8}, g2, holdColor);
        g.setColor(holdColor);
        g2.setStroke(holdStroke);
	// Gate label
        drawMultValue(g, WDD / 2 - 2, HTT / 2 + 3);
    }

    @Override
	public DLOr clone() {
        // Narrows the superclass clone to DLOr, and the copying itself happens there.
        return (DLOr)super.clone();
    }
}
