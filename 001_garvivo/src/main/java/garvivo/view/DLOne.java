/*
 * Shows a fixed logic one as a short line with a bold "1" beside it and a single output pin at its
 * right end. Each constructor runs init once the document is attached, and init sets the
 * document's item state to 1, the colour, the font and the pin offset.
 */
package garvivo.view;

import garvivo.document.DLOneDoc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.Serializable;

public class DLOne extends DLObject implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    final static int WD = 30, HT = 20, INDENT = 10;

    private DLOneDoc oneDoc() { return (DLOneDoc)objDoc; }

    public DLOne() { this(-1); }
    
    public DLOne(DLOneDoc doc) {
        super(doc);
        init();
    }

    public DLOne(int seqNo) {
        super(seqNo);
        setDoc(new DLOneDoc(this, seqNo));
        init();
    }

	public void init() {
        oneDoc().setItemState(1);
        myColor = Color.black;
        setFont(getFont().deriveFont(Font.BOLD));
        // The single output pin is at the right end of the line drawn in paintComponent, x = WD, y =
        // INDENT.
        connectOffset[0] = new Point(WD, INDENT);

        triggerDisable();
    };

    @Override
	public int connectIndex(boolean mode, MouseEvent e) {
        // Only one pin exists, so every event maps to index 0.
        return 0;
    }

    @Override
	public int stdwd() { return WD; }
    @Override
	public int stdht() { return HT; }

        
    /** paint the object and highlight if necessary */

    @Override
	public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;
        g.drawLine(INDENT, INDENT, WD, INDENT);
        g.drawString("1", 1, 13);
        Color holdColor = g.getColor();
        // Over the plain line, the segment from 2 * INDENT to WD - 1 is redrawn in the colour
        // hilitify leaves set, and the saved colour is restored afterward.
        hilitify(g2, 0, holdColor);
        g.drawLine(2 * INDENT, INDENT, WD - 1, INDENT);
        g.setColor(holdColor);
    }

    @Override
	public void triggerSetup() {
    }
    
    @Override
	public DLOne clone() {
        return (DLOne)super.clone();
    }
}
