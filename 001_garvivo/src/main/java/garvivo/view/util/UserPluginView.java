package garvivo.view.util;

import garvivo.document.DLPlugIn;
import garvivo.document.pin.PseudoPin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;

//======================================================================================
/**
 * Generalized PLUGIN class.
 */
public abstract class UserPluginView extends ProtoPluginView
{
    private static final long serialVersionUID = 1L;

    /**
     * font used for "holding"
     */
    private Font holdFont;

    /**
     * Font used for "bold"
     */
    private Font boldFont;

    /**
     * font used for pinnames
     */
    private Font pinFont;

    /**
     * x position for name
     */
    private int nameX = -1;

    /**
     * Y position for name
     */
    private int nameY = -1;

    /**
     * plugin width
     */
    private int WD = 0; // plugin width

    /**
     * plugin height
     */
    private int HT = 0; // plugin height

    /**
     * polygon size
     */
    private int polySize = 0;

    /**
     * our polygon, absoulute position.
     */
    private int[][] polygon = null; // our polygon, absoulute position.

    /** valid pins (top) */
    private PinDesc[] topPins = null;

    /** valid pins (bottom) */
    private PinDesc[] botPins = null;

    /** valid pins (left) */
    private PinDesc[] leftPins = null;

    /** valid pins (right) */
    private PinDesc[] rightPins = null;

    //--------------------------------------------------------------------------------------
    /**
     * Constructor
     */
    public UserPluginView()
    {
    }

    //--------------------------------------------------------------------------------------
    /**
     * Constructor
     * @param doc = our document
     */
    public UserPluginView(DLPlugIn doc)
    {
        super(doc);
        init();
    }

    //--------------------------------------------------------------------------------------
    /**
     * Initialize Us
     */
    public void init()
    {
        setLayout(null);
        holdFont = getFont();
        boldFont = getFont().deriveFont(Font.BOLD);
        pinFont = holdFont.deriveFont(Font.ITALIC, 8);
        FontMetrics fm = getFontMetrics(boldFont);
        int nameWidth = isNoName() ? 0 : fm.stringWidth(getPrintName());

        // setup may fill in WD, HT, the polygon, the name position and the pin arrays; every
        // default below applies only to what it left unset.
        setup(); // Do absolute location setup. Don't include Margins!

        // A provisional size of at least 50 by 30 is set before computeMinSize and aInit, which
        // may grow it; the size stored in the document is applied before WD and HT are merged
        // back.
        abSize(new Dimension(Math.max(WD, MINWIDTH),30));
        // set proper size
        computeMinSize();
        setSize(absDoc().getAbSize());
        aInit();

        // WD and HT end up as the larger of what setup asked for and what the document needs, so
        // neither step can shrink the body.
        WD = Math.max(WD, abSize().width);
        HT = Math.max(HT, abSize().height);
        abSize(new Dimension(WD, HT));
        setSize(abSize());

        getDoc().panelSetup();
        // Must run after the final setSize, because bottom and right connect points use getHeight
        // and getWidth.
        pinSetup(); // setup connect Offset.

        // Default: rectangular handling.
        if (polygon == null)
        {
            int margin = getMARGIN();
            // setup polygon
            polygon =
                new int[][]{new int[]{margin, getWidth() - margin + 1,
                    getWidth() - margin + 1, margin},
                    new int[]{0, 0, getHeight() - 1,
                        getHeight() - 1}};
            polySize = 4;
        }

        // Default: centered.
        if (nameX == -1)
            nameX = (getWidth() - nameWidth) / 2;

        // Default: vertically centered, raised when a LED is present.
        if (nameY == -1)
            nameY = getDoc().getLedSize() > 0 ? getHeight() / 2 - 10 : getHeight() / 2;
        getDoc().init(); // complete
        // creations.
        setPreferredSize(getSize());
    }

    //--------------------------------------------------------------------------------------
    /**
     * Structure us after serializable.
     * @param s = object stream
     */
    private void readObject(java.io.ObjectInputStream s) throws java.io.IOException,
            ClassNotFoundException
    {
        s.defaultReadObject();
        // The hovered pin is reset to -1 after loading, and aInit runs again to rebuild state that
        // is not restored from the stream.
        mousePin = -1;
        aInit();
    }

    //--------------------------------------------------------------------------------------
    /**
     * Abstract Method to set up default positions of our Body.
     */
    abstract public void setup();

    //--------------------------------------------------------------------------------------
    /**
     * Define connect points from top, bottom, left and right ;
     * allowed connect points are listed in array.
     */
    public void pinSetup()
    {
        // We assume that it is a simple rectangle.
        if (topPins == null && botPins == null && leftPins == null && rightPins == null)
        {
            super.pinSetup();
            return;
        }

        // set up connections.
        int totalPinSize = computeMinSize();
        // The array is sized by computeMinSize and indexed by each pinNo, so every pinNo must be
        // below that total.
        connectOffset = new Point[totalPinSize];

        // Operate on top and bottom
        pinSetup1(topPins, 0, true); // above
        pinSetup1(botPins, getHeight(), true); // below

        // Operate on left and right
        pinSetup1(leftPins, 0, false); // to the left
        pinSetup1(rightPins, getWidth(), false); // to the right
    }

    //--------------------------------------------------------------------------------------
    /**
     * Common operation to assign connect points.
     * @param pin      = pin descriptor
     * @param other    = position for "other" (bottom/top or right/left)
     * @param horiz    = true if in horizontal plane
     */
    protected void pinSetup1(PinDesc[] pin, int other, boolean horiz)
    {
        if (pin == null)
            return;
        for (int i = 0; i < pin.length; i++)
        {
            // A pin number listed on two sides keeps only the point from the later call; the order
            // is top, bottom, left, right.
            connectOffset[pin[i].pinNo] =
                horiz ? new Point(pin[i].start, other) : new Point(other, pin[i].start);
        }
    }

    //--------------------------------------------------------------------------------------
    /**
    * Override gate pin picking. The body is split along its diagonals
    * into top, bottom, left and right regions.
    * @param e = mouse event
    * @return = pin number
    */
    public int choosePin(MouseEvent e)
    {
        if (topPins == null && botPins == null && leftPins == null && rightPins == null)
            return super.choosePin(e); // delegate
        int ht = getHeight();
        int wd = getWidth();
        int margin = getMARGIN();
        int left = margin;
        int right = wd - margin;

        int x = e.getX(), y = e.getY();
        // The outline is split along its two diagonals from margin to margin: the first test is
        // true below the line from top-left to bottom-right, the second below the line from
        // top-right to bottom-left, so each click falls into exactly one of four triangular
        // regions.
        PinDesc[] p =
            (right - left) * y > ht * (x - left) ? ((left - right) * y > ht * (x - right) ? leftPins
                : botPins) : ((left - right) * y > ht * (x - right) ? topPins : rightPins);
        if (p == null)
            return -1;

        // Top and bottom pins are laid out along x, left and right pins along y, so the matching
        // mouse coordinate is compared with the starts.
        int delta =
            (p == topPins || p == botPins) ? x : y;
        int last = 0;
        // A position beyond the last start, or one that matches no gap, falls back to the last pin
        // on that side; an empty array on the chosen side throws here.
        int rtn = p[p.length - 1].pinNo;
        for (int i = 0; i < p.length; i++)
        {
            // Walks the pins in array order, so starts must be ascending; the click picks
            // whichever neighbour start is nearer, with ties going to the earlier pin.
            if (last <= delta && delta < p[i].start)
            {
                if (i == 0)
                {
                    rtn = p[0].pinNo;
                } else if (p[i].start - delta < delta - last)
                {
                    rtn = p[i].pinNo;
                } else
                {
                    rtn = p[i - 1].pinNo;
                }
                break;
            }
            last = p[i].start;
        }
        return rtn;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Draw pins on one side
     * @param p = pin list
     * @param g = graphics context
     * @param horiz = horizontal orientation
     */
    protected void drawPins(PinDesc[] p, Graphics2D g, boolean horiz )
    {
        if (p == null)
            return;
        FontMetrics pinFm = getFontMetrics(g.getFont());
        for (int n = 0; n < p.length; n++)
        {
            int posNo = p[n].pinNo;
            int len = p[n].len;
            int pos = p[n].start;
            Point pt = connectOffset[posNo];
            PseudoPin pin = getDoc().pinFromPos(posNo);

            if (pin != null)
            {
                int pinNo = pin.getPinNo();
                String label = getDoc().getLabel(pinNo);

                hilitify(g, posNo, Color.black);
                int strY = horiz ? pos + 9 : pos - 5;
                // General formula: start at one end, stop in another.
                // Don't touch the end unless we want to.
                int x0 = 0, x1 = 0, y0 = 0, y1 = 0;
                if (horiz)
                {
                    // A connect point at coordinate 0 marks the near edge, so the stub runs from 0
                    // inward by len; otherwise it ends at the connect point and starts len before
                    // it.
                    x0 = (pt.x == 0) ? 0 : (pt.x - len);
                    x1 = (pt.x == 0) ? len : (pt.x);
                    y1 = pos;
                    y0 = pos;
                } else
                {
                    x1 = pos;
                    x0 = pos;
                    y0 = (pt.y == 0) ? 0 : (pt.y - len);
                    y1 = (pt.y == 0) ? len : (pt.y);
                }
                g.drawLine(x0,
                    y0, x1, y1);
                if (label == null)
                {
                    // An unlabelled pin that already has a connection gets no label; the later
                    // pins on that side are still drawn.
                    if (getDoc().getConnect(pinNo) != null)
                        continue;
                    // A fat pin is labelled with its range, e.g. low 0 and high 8 gives "0-7".
                    label =
                        pin.isFat() ? Integer.toString(pin.getLoPin()) + "-"
                            + Integer.toString(pin.getHiPin() - 1) : Integer.toString(pinNo);
                }
                if (horiz)
                {
                    if (x0 == 0)
                        g.drawString(label, x0, strY);
                    else
                        g.drawString(label, x1 - pinFm.stringWidth(label), strY);
                } else
                {
                    if (y0 == 0)
                    {
                        // A pin on the top edge is labelled at ascent height so that the text is
                        // not clipped at y 0.
                        g.drawString(label, x0 - pinFm.stringWidth(label) - 1, pinFm.getAscent());
                    } else
                    {
                        g.drawString(label, x0 - pinFm.stringWidth(label) - 1, y1);
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------
    /**
     * Paint component, close relative | absolute systems
     * @param g = graphics context
     */
    public void paintComponent(Graphics g)
    {
        // draw the pins with their tag text
        Graphics2D g2 = (Graphics2D) g;
        g.setColor(selectLine());

        g.setFont(pinFont);
        // With no side arrays set, pins are drawn in two plain columns, inputs on the left and
        // outputs on the right.
        if (topPins == null && botPins == null && leftPins == null && rightPins == null)
        {
            altDrawPins(g2);
        } else
        {
            // Top and bottom pins are passed with horiz false and left and right with horiz true,
            // which is the reverse of the flag meaning in pinSetup1; drawPins reads the connect
            // point with that meaning.
            drawPins(topPins, g2, false);
            drawPins(leftPins, g2, true);
            drawPins(botPins, g2, false);
            drawPins(rightPins, g2, true);
        }
        g.setFont(holdFont);

        Color holdColor = selectLine();
        // The line colour is saved before selectFill changes it, so the outline and name use the
        // selection colour.
        selectFill(g, getBGCOL());

        // The body is filled after the pins, so it covers any part of a pin stub that runs under
        // the outline.
        g.fillPolygon(polygon[0], polygon[1], polySize);

        g.setColor(holdColor);
        g.drawPolygon(polygon[0], polygon[1], polySize);
        if (!isNoName())
        {
            g.setFont(boldFont);
            g.drawString(getPrintName(), nameX, nameY);
            g.setFont(holdFont);
        }
        g.setColor(holdColor);
    }

    //--------------------------------------------------------------------------------------
    /**
     * (Alternate) Paint component, pins only.
     * @param g = graphics context
     */
    private void altDrawPins(Graphics2D g)
    {
        // draw the pins with their tag text
        FontMetrics pinFm = getFontMetrics(g.getFont());
        int leftEdge = getMARGIN();
        int rightEdge = getWidth() - getMARGIN();

        // Rows start at y 10 and step down by 10, with the label drawn 9 pixels below each stub
        // line.
        int y = 10;
        String tmp;
        for (int n = 0; n < getDoc().getInPinList().size(); n++)
        {
            PseudoPin pin = (PseudoPin) getDoc().getInPinList().get(n);
            if (pin == null)
                continue;
            int pinNo = pin.getPinNo();
            String label = getDoc().getLabel(pinNo);
            // Inputs are highlighted by their list position n, which is the same numbering that
            // connectOffset uses for positions.
            hilitify(g, n, Color.black);
            int strY = y + 9;
            g.drawLine(0, y, leftEdge, y);
            if (label != null)
                g.drawString(label, 0, strY);

            else if (n >= getDoc().getMaxconnect() || getDoc().getConnect(pinNo) == null)
            {
                tmp =
                    pin.isFat() ? Integer.toString(pin.getLoPin()) + "-"
                        + Integer.toString(pin.getHiPin() - 1) : Integer.toString(pinNo);
                g.drawString(tmp, 0, strY);
            }
            y += 10;
        }

        y = 10;
        // Outputs continue the position numbering after the inputs, so with 3 inputs the first
        // output is position 3, while its y restarts at 10.
        for (int n = getDoc().getInPinList().size(); n < getDoc().getInPinList().size()
            + getDoc().getOutPinList().size(); n++)
        {
            // n is the position, the key of the output list
            PseudoPin pin = (PseudoPin) getDoc().getOutPinList().get(n);
            if (pin == null)
                continue;
            int pinNo = pin.getPinNo();
            String label = getDoc().getLabel(pinNo);
            hilitify(g, n, Color.black);
            int strY = y + 9;
            g.drawLine(rightEdge, y, getWidth(), y);
            // An empty output label falls back to the pin number, but an empty input label is
            // drawn as it stands.
            if (label != null && label.length() > 0)
                g.drawString(label, getWidth() - pinFm.stringWidth(label), strY);

            else if (n >= getDoc().getMaxconnect() || getDoc().getConnect(pinNo) == null)
            {
                tmp =
                    pin.isFat() ? Integer.toString(pin.getLoPin()) + "-"
                        + Integer.toString(pin.getHiPin() - 1) : Integer.toString(pinNo);
                g.drawString(tmp, getWidth() - pinFm.stringWidth(tmp) - 1, strY);
            }
            y += 10;
        }
    }

    //--------------------------------------------------------------------------------------
    /**
     * Get plugin width
     * @return = width
     */
    public int getWD()
    {
        return WD;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Set plugin width
     * @param wD - new width
     */
    public void setWD(int wD)
    {
        WD = wD;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Get plugin height
     * @return = height
     */
    public int getHT()
    {
        return HT;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Set plugin height
     * @param hT - new height
     */
    public void setHT(int hT)
    {
        HT = hT;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Get name x-position
     * @return = x-position
     */
    public int getNameX()
    {
        return nameX;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Set name x-position
     * @param nameX - new x-position
     */
    public void setNameX(int nameX)
    {
        this.nameX = nameX;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Get name y-position
     * @return = y-position
     */
    public int getNameY()
    {
        return nameY;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Set name y-position
     * @param nameY - new y-position
     */
    public void setNameY(int nameY)
    {
        this.nameY = nameY;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Get polygon size
     * @return = polygon size
     */
    public int getPolySize()
    {
        return polySize;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Set polygon size
     * @param polySize - new polygon size
     */
    public void setPolySize(int polySize)
    {
        this.polySize = polySize;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Get polygon description
     * @return = polygon description
     */
    public int[][] getPolygon()
    {
        return polygon;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Set polygon description
     * @param polygon - new polygon description
     */
    public void setPolygon(int[][] polygon)
    {
        this.polygon = polygon;
        // polySize is taken from the x row's length; a polygon whose y row is shorter than its x
        // row breaks fillPolygon.
        this.polySize = (polygon == null) ? 0 : polygon[0].length;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Get top Pins description
     * @return = top pins description
     */
    public PinDesc[] getTopPins()
    {
        return topPins;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Set top pins description
     * @param topPins - new top pin Description
     */
    public void setTopPins(PinDesc[] topPins)
    {
        this.topPins = topPins;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Get bot Pins description
     * @return = bot pins description
     */
    public PinDesc[] getBotPins()
    {
        return botPins;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Set bot pins description
     * @param botPins - new bot pin Description
     */
    public void setBotPins(PinDesc[] botPins)
    {
        this.botPins = botPins;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Get left Pins description
     * @return = left pins description
     */
    public PinDesc[] getLeftPins()
    {
        return leftPins;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Set left pins description
     * @param leftPins - new left pin Description
     */
    public void setLeftPins(PinDesc[] leftPins)
    {
        this.leftPins = leftPins;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Get right Pins description
     * @return = right pins description
     */
    public PinDesc[] getRightPins()
    {
        return rightPins;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Set right pins description
     * @param rightPins - new right pin Description
     */
    public void setRightPins(PinDesc[] rightPins)
    {
        this.rightPins = rightPins;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Reset the polygon so the default outline is rebuilt.
     */
    public void reset()
    {
        // Only the polygon is cleared; the default rectangle is rebuilt on the next init, and the
        // name position and pin arrays stay as they were.
        this.polygon = null;
    }
}
