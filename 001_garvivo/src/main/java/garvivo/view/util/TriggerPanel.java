/*
 * Builds the dialogs that choose how an object is triggered. triggerDialog stacks a level/edge
 * mode choice above a TriggerPanel that holds one TriggerPane per input pin. The edge button
 * enables the pin rows, the level button disables and clears them, and picking a pin enables that
 * pin's edge checkboxes. After OK, selection reads the chosen row back into a TriggerPair.
 * jkTriggerDialog asks only for the edge pair and returns a Trigger.
 */
package garvivo.view.util;

import garvivo.CanvasPanel;
import garvivo.DLFrame;
import garvivo.document.DLObjDoc;
import garvivo.document.DLObjDoc.Trigger;
import garvivo.view.DLObject;

import static garvivo.document.DLObjDoc.Trigger.BOTH;
import static garvivo.document.DLObjDoc.Trigger.DOWN;
import static garvivo.document.DLObjDoc.Trigger.NONE;
import static garvivo.document.DLObjDoc.Trigger.UP;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

public class TriggerPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Holds one button list per added TriggerPane, in the order the panes were added.
	 */
	ArrayList<ArrayList<JToggleButton>> pinList = new ArrayList<ArrayList<JToggleButton>>();
	/**
	 * Picking any pin re-enables every row, so the selected pin's checkboxes become usable and the
	 * other rows' boxes are cleared and disabled.
	 */
	ActionListener selectListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			setEnabled(true);
		}		
	};
	public void setEnabled(boolean enabled) {
        for (Component c : getComponents()) {
            c.setEnabled(enabled);
            // Disabling also clears every row, so switching to level triggering drops any pin and
            // edge choice.
            if (!enabled && c instanceof TriggerPane)
            	((TriggerPane) c).clear();
        }
	}
	/**
	 * This overload runs only for TriggerPane arguments. Other components, such as the label
	 * panel, go through the inherited add and are not recorded in pinList.
	 */
	public void add(TriggerPane tp) {
		super.add(tp);
		tp.getSelect().addActionListener(selectListener);
		pinList.add(tp.btns);
	}
	public DLObject.TriggerPair selection() {
		for (ArrayList<JToggleButton> btns : pinList) {
			if (btns.get(0).isSelected()) {
				int pinNo = Integer.parseInt(btns.get(0).getText());
				boolean up = btns.get(1).isSelected();
				boolean down = btns.get(2).isSelected();
				// Both boxes give BOTH, one box gives UP or DOWN, and neither gives NONE.
				Trigger t = up&&down ? BOTH :up ? UP :down ? DOWN : NONE;
				return new DLObject.TriggerPair(pinNo, t);
			}
		}
		// Null means no pin radio button is selected.
		return null;
	}
	public ArrayList<ArrayList<JToggleButton>> getPinList() {
	
	    return pinList;
	}
    public static DLObject.TriggerPair triggerDialog(DLObject obj, 
    		DLObject.TriggerPair pair,String msg) {
    	DLObjDoc objDoc = obj.getObjDoc();
        JPanel mainPanel = new JPanel();
        JPanel modePanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        ButtonGroup bgroup = new ButtonGroup();
        JRadioButton lButton = new JRadioButton("Level Triggering");
        JRadioButton eButton = new JRadioButton("Edge Triggering");
        bgroup.add(lButton);
        bgroup.add(eButton);
        modePanel.add(lButton);
        modePanel.add(Box.createHorizontalStrut(10));
        modePanel.add(eButton);
        final TriggerPanel tPanel = new TriggerPanel();
        tPanel.setLayout(new BoxLayout(tPanel, BoxLayout.Y_AXIS));
        // The pin radio buttons get their own group, so choosing a pin does not deselect the mode
        // buttons.
        bgroup = new ButtonGroup();
        TriggerPanel tmp = new TriggerPanel();
        tmp.add(new JLabel("Select Clock Input and Trigger Mode"));
        tPanel.add(tmp);
        for (int i = 0; i < objDoc.getMaxconnect(); i++)
        	if (objDoc.isInput(i)) 
        		tPanel.add(new TriggerPane(i, bgroup));
        ActionListener modeListener = new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		tPanel.setEnabled(e.getSource().equals(eButton));
        	}
        };
        lButton.addActionListener(modeListener);
        eButton.addActionListener(modeListener);
        tPanel.add(Box.createHorizontalStrut(30));
        tPanel.setEnabled(false);
        JPanel msgPanel = new JPanel();
        msgPanel.add(new JLabel(msg));
        mainPanel.add(modePanel);
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(tPanel);
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(msgPanel);
        mainPanel.add(Box.createVerticalStrut(10));

        // A pin number of -1 marks level triggering. doClick fires the mode listener, so the pin
        // rows are disabled or enabled just as a user click would do.
        if (pair.pinNo == -1) {
        	lButton.doClick();
        }
    	else {
    		eButton.doClick();
    		ArrayList<JToggleButton> btns = tPanel.getPinList().get(pair.pinNo);
    		// The pin is clicked first because its listener enables the edge checkboxes, and a
    		// disabled button ignores doClick.
    		btns.get(0).doClick();
    		// BOTH clicks ">" and then falls through to DOWN, which also clicks "o>".
    		switch (pair.trigger) {
    		case BOTH:
    			btns.get(1).doClick();
    		case DOWN: 
    			btns.get(2).doClick();
    			break;
    		case UP: 
    			btns.get(1).doClick();
    		default:break;
    		}
    	}
        // Cancel, or closing the dialog, returns the original pair unchanged.
        if(JOptionPane.showConfirmDialog(
        		((CanvasPanel) obj.getParent()).myFrame, 
        		mainPanel, "Select Triggering Mode", 
        		JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
        	return pair;
        else {
        	// In edge mode the result comes from the rows and is null if no pin was picked. Level
        	// mode returns pin -1 with no trigger.
        	if (eButton.isSelected())
        		return tPanel.selection();
        	else
        		return new DLObject.TriggerPair(-1,null);//clear the trigger pin
        }
    }
    
    
    public static Trigger jkTriggerDialog(Trigger trigger) {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        JCheckBox upBox = new JCheckBox(">");
        JCheckBox downBox = new JCheckBox("o>");
        mainPanel.add(upBox, null);
        mainPanel.add(Box.createHorizontalStrut(20));
        mainPanel.add(downBox, null);

        // BOTH and DOWN tick the "o>" box. DOWN stops there, while BOTH falls through to UP to
        // also tick ">". NONE ticks nothing.
        switch (trigger) {
        case BOTH:
        case DOWN: 
        	downBox.setSelected(true);
        	if (trigger.equals(DOWN)) 
        		break;
        case UP: 
        	upBox.setSelected(true);
        default:break;
        }
        
        // Cancelling or closing keeps the trigger that was passed in. OK maps the two boxes the
        // same way selection does.
        if(JOptionPane.showConfirmDialog(
        		DLFrame.frame, 
        		mainPanel, "Select Triggering Mode", 
        		JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
        	return trigger;
        else {
        	if (upBox.isSelected() && downBox.isSelected())
        		return BOTH;
        	else if (upBox.isSelected())
        		return UP;
        	else if (downBox.isSelected())
        		return DOWN;
        	else
        		return NONE;
        }
    }
}
