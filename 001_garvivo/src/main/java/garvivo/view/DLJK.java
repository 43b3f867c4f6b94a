/*
 * Displays a flip-flop symbol: a box labelled J, K, a trigger glyph and Cl on the left, with Q and
 * an overbarred Q on the right. Six pins are laid out: four inputs at x=0 and two outputs at x=WD.
 * The trigger kind lives in the DLJKDoc. Each paint reads it, and triggerSetup changes it through
 * a dialog.
 */
package garvivo.view;

import garvivo.document.DLJKDoc;
import garvivo.document.DLObjDoc;
import garvivo.view.util.TriggerPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.io.Serializable;

public class DLJK extends DLObject implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	static final int WD = 80, HT = 80, INDENT = 5;
	static final Color BGCOL = new Color(200, 255, 200);

	public DLJK(DLJKDoc doc) {
		super(doc);
		init();
	}

	public DLJK() {
		this(-1);
	}

	public DLJK(int seqNo) {
		super(seqNo);
		setDoc(new DLJKDoc(this, seqNo));
		init();
	}

	protected DLJKDoc jkDoc() {
		return (DLJKDoc) objDoc;
	}

	public void init() {
		// The input pins sit at heights 20, 30, 50 and 60; the outputs at 30 and 50 line up with
		// the two Q labels.
		connectOffset[0] = new Point(0, 20);
		connectOffset[1] = new Point(0, 30);
		connectOffset[2] = new Point(0, 50);
		connectOffset[3] = new Point(0, 60);
		connectOffset[4] = new Point(WD, 30);
		connectOffset[5] = new Point(WD, 50);
		jkDoc().setItemState(0);
		setBackground(Color.white);
	}

	public int stdwd() {
		return WD;
	}

	public int stdht() {
		return HT;
	}
	
    public int connectIndex(boolean mode, MouseEvent e) {
        return choosePin(e);
    }
    
	public void paintComponent(Graphics g) {
		Graphics2D g1 = (Graphics2D) g;
		Color holdColor = selectLine();
		DLObjDoc.Trigger trigger = ((DLJKDoc) getObjDoc()).getTrigger();

		g.setColor(selected ? BGCOL.darker() : BGCOL);
		// The body spans x=20 to 60, leaving 20 px on each side for the pin lines; the fill height
		// 79 matches the HT-1 outline.
		g.fillRect(20, 0, 40, 79);
		g.setColor(holdColor);
		g.drawRect(20, 0, 40, HT - 1);

		g.drawString("J", 22, 21);
		g.drawString("K", 22, 37);
		// The DOWN trigger is drawn with UP's glyph, and is told apart only by the 2 rather than
		// -2 that drawPins receives.
		if (trigger.equals(DLObjDoc.Trigger.DOWN))
			g.drawString(DLObjDoc.Trigger.UP.glyph,22,53);
		else
			g.drawString(trigger.glyph,22,53);
		g.drawString("Cl", 22, 69);
		g.drawString("Q", 50, 31);
		g.drawString("Q", 50, 58);
		// Overbar above the second Q.
		g.drawLine(49, 46, 57, 46);
		Stroke holdStroke = g1.getStroke();

		// Four values for the input pins and two for the outputs, matching the six connect
		// offsets.
		drawPins(new int[]{20, 20, 20, 20}, new int[]{60, 60}, g1, holdColor, 
				trigger.equals(DLObjDoc.Trigger.DOWN) ? 2 : -2);
		
		g.setColor(holdColor);
		g1.setStroke(holdStroke);
	}

	public DLJK clone() {
		return (DLJK) super.clone();
	}
	
    public void triggerSetup() {
        // With fewer than two inputs, no dialog is shown and the trigger stays as it is.
        if (objDoc.inputSize() < 2){
            return;
        }
        DLObjDoc.Trigger trigger = ((DLJKDoc) objDoc).getTrigger();
        // The dialog repeats until it returns something other than NONE, so NONE is never stored.
        do{
            trigger = TriggerPanel.jkTriggerDialog(trigger);
        } while (trigger == DLObjDoc.Trigger.NONE);  
        ((DLJKDoc)objDoc).setTrigger(trigger);
        repaint();
    }
}
