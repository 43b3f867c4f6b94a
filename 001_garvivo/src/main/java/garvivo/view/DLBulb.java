package garvivo.view;

import garvivo.document.DLBulbDoc;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.io.Serializable;

/**
 * A bulb that is equivalent to a pin.
 */

public class DLBulb extends DLPin implements Serializable, Cloneable {

    /**
     * for persistence
     */
    private static final long serialVersionUID = 1L;

    /** background color */
    final static Color      BGCOL   = DLSwitch.BGCOL;

    public DLBulb() {
        this(-1);
    }

    public DLBulb(DLBulbDoc doc) {
        super(doc);
        this.init();
    }

    public DLBulb(final int seqNo) {
        super(seqNo);
        // The doc is created here with the same sequence number, so it must exist before init
        // reads font and sizes.
        setDoc(new DLBulbDoc(this, seqNo));
        triggerDisable();
        this.init();
    }

    /**
     * Initializes setings within the object.
     */

    public void init() {

        // make the label string bold
        setFont(getFont().deriveFont(Font.BOLD));

        // bulbs have only the one position for a connection
        connectOffset[0] = new Point(0, ht / 2);
    }

    public DLBulbDoc bulbDoc() {
        // Cast holds only when objDoc was set to a DLBulbDoc by a constructor.
        return (DLBulbDoc)objDoc;
    }

    /** Returns 0. */
    @Override
    public int connectIndex(boolean set, MouseEvent e) {
        // bulbs have only the one position for a connection
        return 0;
    }

    // standard size to be used for this display object
    @Override
    public int stdwd() {
        return WD;
    }

    @Override
    public int stdht() {
        // Five extra pixels leave room for the label drawn under the bulb.
        return HT + 5;
    }

    /**
     * Triangle-shaped pointer to the bulb.
     */
    final int[][] poly1 = { { 1, wd1 / 3, wd1 / 3 }, // xcoords
        { ht / 2, ht / 4, 3 * ht / 4 } }; // ycoords

    /**
     * Draw the bulb
     */

    @Override
    public void paintComponent(final Graphics g) {
        super.paintComponent(g);

        final Graphics2D g2 = (Graphics2D)g;

        // select the line color
        final Color holdColor = selectLine();

        // draw the inside of the bulb
        selectFill(g, BGCOL);
        // In a bank only the colored oval and pin number are drawn; the outline and pointer belong
        // to single bulbs.
        if ( !isInBank() ) {
            // long narrow rectangle
            g.fillRect(wd1 / 3, ht / 4, wd1 - wd1 / 4 - wd1 / 3, ht / 2);
            // triangle to rectangle
            g.fillPolygon(poly1[0], poly1[1], 3);

            g.setColor(holdColor);
            // long narrow rectangle
            g.drawLine(wd1 / 3, ht / 4, wd1 - wd1 / 4, ht / 4);
            g.drawLine(wd1 / 3, ht - ht / 4, wd1 - wd1 / 4, ht - ht / 4);
            g.drawLine(wd1 - wd1 / 4, ht / 4, wd1 - wd1 / 4, ht - ht / 4);

            // triangle to rectangle
            final Stroke holdStroke = g2.getStroke();
            // hilitify may change the stroke and color for connection point 0, so both are saved
            // first and restored after the two triangle edges.
            hilitify(g2, 0, holdColor);
            g.drawLine(0, ht / 2, wd1 / 3, ht / 4);
            g.drawLine(0, ht / 2, wd1 / 3, ht - ht / 4);
            g.setColor(holdColor);
            g2.setStroke(holdStroke);
        }

        // render the bulb in the current power color
        g.setColor(PINCOLOR[getDoc()
                .getPowerState() + 1]);
        if ( !isInBank() ) {
            // The 30 / wd1 and 30 / ht terms are integer divisions that add a pixel or more only
            // for small sizes; with wd1 of 40 the term is 0, with 20 it is 1.
            g.fillOval(wd1 / 3, ht / 3, wd1 - 2 * wd1 / 3 + 30 / wd1, ht - 2 * ht / 3
                    + 30 / ht);
        } else {
            g.fillOval(wd / 3, ht / 3 - 5, wd - 2 * wd / 3 + 10, ht - 2 * ht / 3);
        }

        // restore the line color
        g.setColor(holdColor);

        // smaller pin number font when inside a bank
        g.setFont(g.getFont()
                .deriveFont(isInBank() ? 9f : 10f));
        if ( isInBank() ) {
            g.drawString(Integer.toString(getPinNo()), 3 + wd1 - wd1 / 4, 9);
        } else {
            g.drawString(Integer.toString(getPinNo()), 3 + wd1 - wd1 / 4, 16);
        }

        final String label = bulbDoc().getLabel();
        if ( label != null ) {
            g.setFont(g.getFont()
                    .deriveFont(Font.ITALIC));
            if ( !isInBank() ) {
                g.setFont(g.getFont()
                        .deriveFont(Font.ITALIC));
                // The label goes just below the bulb drawing, at ht + 2, which is why stdht
                // reserves extra height beyond HT.
                g.drawString(label, 1, ht + 2);
            } else {
                g.setFont(g.getFont()
                        .deriveFont(Font.ITALIC, 8f));
                final FontMetrics fm = getFontMetrics(g.getFont());
                // Inside a bank the label is right-aligned to the component width with a one-pixel
                // margin, measured with the 8-point italic font just set.
                g.drawString(label, getWidth() - fm.stringWidth(label) - 1, ht - 2);
            }
        }
    }

    @Override
    public DLBulb clone() {
        return (DLBulb)super.clone();
    }

    @Override
    public void triggerSetup() {
        // do nothing
    }

    public boolean isInBank() {
        return bulbDoc().isInBank();
    }

    public void setInBank(final boolean inBank) {
        bulbDoc().setInBank(inBank);
    }
}
