/*
 * Holds the behaviour shared by pin views and keeps the pin number, label and bank link in a
 * DLPinDoc reached through pinDoc. A pin may stand alone or sit in a pin bank. In a bank it cannot
 * be selected, its location comes from the document's translation, and its mouse events pass to
 * the bank in bank coordinates. The popup gains a label entry that opens a dialog, except in a
 * fat-pin bank.
 */
package garvivo.view;

import garvivo.document.pin.DLPinDoc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.Serializable;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/** This abstract class combines all behaviour common between the pin view classes
 */

public abstract class DLPin extends DLObject implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	final static Color PINCOLOR[] = { Color.lightGray, Color.blue, Color.yellow };
        final static String LABEL = "label";
	public static int WD = 45, HT = 40, WD1 = 40, INDENT = 5;  // size, labels
	/**
	 * Each instance copies the static sizes when it is created, so changing the public statics
	 * only affects pins made afterward.
	 */
	public int wd = DLPin.WD, ht = DLPin.HT, wd1 = DLPin.WD1, indent = DLPin.INDENT;

    protected JMenuItem labelItem;

    public DLPin(DLPinDoc doc) { super(doc); }

	public DLPin(int seqNo) {
		super(seqNo);
	}
    
	public DLPinDoc pinDoc() { return (DLPinDoc)objDoc; }
	
	public void setPinNo(int n) { pinDoc().setPinNo(n); }
	public int getPinNo() { return pinDoc().getPinNo(); }
	public void setPreferredPinNo(int n) { pinDoc().setPreferredPinNo(n); }
	public int getPreferredPinNo() { return pinDoc().getPreferredPinNo(); }

	@Override
	public Point getLocation() {
		if (!isInBank()) return super.getLocation();
		return pinDoc().getTranslatedLocation(super.getLocation());
	} 
	
	public void setLabel(String label) { pinDoc().setLabel(label); }
	public String getLabel() { return pinDoc().getLabel(); }
	
    private void askForLabel() {

		String txt = (String)JOptionPane.showInputDialog(this,
					  "Enter Label Text:", "Label Text", 
					  JOptionPane.INFORMATION_MESSAGE, 
					  null, null, getLabel());
					  
        // Cancel returns null and leaves the label as it was, while an empty entry clears it to
        // null.
        if (txt == null) return;
        String label = txt;
        if (label.length() == 0) label = null;
        setLabel(label);
    }

    protected class PopupActionListener extends DLObject.PopupActionListener {

        protected PopupActionListener() {
            super();
        }

        @Override
		public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals(LABEL)) {
                askForLabel();
                repaint();
		  		return;
            }
			super.actionPerformed(e);
        }
	}

    @Override
	protected void createPopup() {          // popup menu
        super.createPopup();
    	// Pins in a bank lose the delete entry.
    	if (pinDoc().isInBank()) contextMenu.remove(deleteItem);
    	if (pinDoc().isInBank() && pinDoc().getBank().isFatPin()) return;
	    labelItem = new JMenuItem("  Add/Delete Label");
        labelItem.addActionListener(new PopupActionListener());
        labelItem.setActionCommand(LABEL);
        contextMenu.add(labelItem);
    }
    
	@Override
	public DLPin clone() { return (DLPin)super.clone(); }
	
    /**************** bank stuff here ***************************************/
		
	@Override
	public void setSelected(boolean selected) {
		if (isInBank()) return;		 				// disallow selection of objects in a bank
		super.setSelected(selected);
	}

    @Override
	public void obj_mousePressed(MouseEvent e) {
		// If the document says the pin is in a bank but no bank view is found, the pin handles the
		// event itself.
		if (!isInBank() || getBank() == null) super.obj_mousePressed(e);
		else getBank().obj_mousePressed(bankify(e));
	}

    @Override
	public void obj_mouseReleased(MouseEvent e) {
		if (!isInBank() || getBank() == null) super.obj_mouseReleased(e);
		else getBank().obj_mouseReleased(bankify(e));
    }

    @Override
	protected void obj_mouseMoved(MouseEvent e) {
		if (!isInBank() || getBank() == null) super.obj_mouseMoved(e);
		else getBank().obj_mouseMoved(bankify(e));
    }

    @Override
	public void obj_mouseDragged(MouseEvent e) {
		if (!isInBank() || getBank() == null) super.obj_mouseDragged(e);
		else getBank().obj_mouseDragged(bankify(e));
    }

    /**
     * Adds the x and y of each component from this pin up to the bank, changing e itself. If the
     * bank is not an ancestor, the walk stops after the top parent.
     */
    private MouseEvent bankify(MouseEvent e) {			// make relative to bank
    	Component c = this;
    	while(c != getBank() && c != null) {
    		e.translatePoint(c.getX(), c.getY());
    		c = c.getParent();
    	}
    	return e;
    }

	private boolean isInBank() { return pinDoc().isInBank(); }
	public DLPinBank getBank() {
		// Any null on the way, such as a missing bank document, yields null rather than an
		// exception.
		try { return pinDoc().getBank().getPinBank(); }
		catch(NullPointerException ex) { return null; }
	}
	public void setBank(DLPinBank bank) {
		// A null bank throws before setBank is reached, so the document keeps its old bank.
		try { pinDoc().setBank(bank.pinBankDoc()); }
		catch(NullPointerException e) {}
	}
}
