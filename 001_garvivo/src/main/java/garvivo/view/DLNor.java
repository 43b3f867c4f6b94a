/*
 * Draws a NOR gate symbol and tells the editor which of its three connect points a mouse event
 * targets. Every constructor calls init once the document is attached, and init builds the polygon
 * and offset arrays that paintComponent reads. Painting fills the body and output circle first,
 * then draws the outline, pins and label over them in the saved line colour.
 */
package garvivo.view;

import garvivo.document.DLNorDoc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.io.Serializable;

/** Object in GarviVo representing a NOR gate
 */

public class DLNor extends DLMult implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    private int[][] poly1x, poly2x;
    final static Color BGCOL = new Color(150, 150, 255);
    final static int WD = 45, HT = 40;

    public DLNor(DLNorDoc doc) {
        super(doc);
        init();
    }
    
    public DLNor() {
        this(-1);
    }

    public DLNor(int seqNo) {
    	super(seqNo);
        setDoc(new DLNorDoc(this, seqNo));
    	init();
    }

    @Override
	public void init() {
        // Both polygons are filled in only. Their x values run past the straight edges drawn in
        // paintComponent, so the fill reaches the arc with no gap.
        poly1x = new int[][] {{ WDD / 4, 2 + WDD / 3, 2 + WDD / 2, 3 * WDD / 8 },
               {HTT / 8, HTT / 8, HTT / 3, HTT / 3}};
        poly2x = new int[][] {{ WDD / 4, WDD / 2, WDD / 2, 3 * WDD / 8 }, 
               {7 * HTT / 8, 7 * HTT / 8, 2 * HTT / 3, 2 * HTT / 3}};
        // The inputs sit on the left edge, 10 pixels above and below mid-height, and index 2, the
        // output, is at the right edge.
        connectOffset[0] = new Point(0, HTT / 2 - 10);
        connectOffset[1] = new Point(0, HTT / 2 + 10);
        connectOffset[2] = new Point(WDD, HTT / 2);
    }

    @Override
	public String getType() {
         return "Nor";
    }

    @Override
	public int connectIndex(boolean mode, MouseEvent e) {
        // choosePin picks the pin from the event alone, and mode plays no part.
        return choosePin(e);
    }

    @Override
	public int stdwd() { return WDD; };
    @Override
	public int stdht() { return HTT; };

    
    /** paint the object and highlight if necessary */

    @Override
	public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;
        Color holdColor = selectLine();

        selectFill(g, BGCOL);
        // The arc ends at WDD / 8 + (WDD - WDD / 8 - WDD / 3) = WDD - WDD / 3, which is exactly
        // where the circle below starts. That circle's top, HTT / 2 - HTT / 11, and its size, 2 *
        // HTT / 11, centre it near mid-height: HTT 44 gives top 18, size 8 and centre 22.
        g.fillArc(WDD / 8, HTT / 8, WDD - WDD / 8 - WDD / 3, HTT - HTT / 4,
                   -90, 180);
        g.fillPolygon(poly1x[0], poly1x[1], 4);
        g.fillPolygon(poly2x[0], poly2x[1], 4);
        g.fillRect(3 * WDD / 8, HTT / 3, 2 * WDD / 3 - 3 * WDD / 8, HTT / 3);
        // circle at right
        g.fillOval(WDD - WDD / 3, -HTT / 11 + HTT / 2, 2*HTT / 11, 2*HTT / 11);
        
        // outline
        g.setColor(holdColor);
        g.drawArc(WDD / 8, HTT / 8, WDD - WDD / 8 - WDD / 3, HTT - HTT / 4,
                   -90, 180);
        g.drawLine(WDD / 4, HTT / 8, 2 + WDD / 3, HTT / 8);
        g.drawLine(WDD / 4, HTT - HTT / 8, 2 + WDD / 3, HTT - HTT / 8);
        
        // web
        g.drawLine(WDD / 4, HTT / 8, 3 * WDD / 8, HTT / 3);
        g.drawLine(3 * WDD / 8, HTT / 3, 3 * WDD / 8, 2 * HTT / 3);
        g.drawLine(3 * WDD / 8, 2 * HTT / 3, WDD / 4, HTT - HTT / 8);
        // circle at right
        g.drawOval(WDD - WDD / 3, -HTT / 11 + HTT / 2, 2*HTT / 11, 2*HTT / 11);
        
        // pins
        Stroke holdStroke = g2.getStroke();
        // The three x values follow connectOffset order, inputs then output. The stroke is saved
        // before drawPins and restored after it, so the label uses the original stroke.
        drawPins(new int[]{3 * WDD / 8, 3 * WDD / 8, 3 + WDD - WDD / 8 - WDD / 11}, g2, holdColor);
        
        // gate label
        g.setColor(holdColor);
        g2.setStroke(holdStroke);
        drawMultValue(g, WDD / 2 - 5, HTT / 2 + 3);
    }

    @Override
	public DLNor clone() {
        // Narrows the superclass clone to DLNor, and what gets copied is decided there.
        return (DLNor)super.clone();
    }
}
