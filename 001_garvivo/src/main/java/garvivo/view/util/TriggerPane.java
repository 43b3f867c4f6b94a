/*
 * One row of a trigger chooser. It holds a radio button labelled with a pin number, which joins a
 * button group shared with the other rows, and two checkboxes for the ">" and "o>" edges. btns
 * keeps the three in that fixed order (radio, ">", "o>") so other code can read them by index.
 */
package garvivo.view.util;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

public class TriggerPane extends JPanel {

    private static final long serialVersionUID = 1L;
    private JRadioButton select = null;
    private JCheckBox upBox = null;
    private JCheckBox downBox = null;
    private ButtonGroup bgroup;
    public ArrayList<JToggleButton> btns;
	public void clear() {
		// A button in a ButtonGroup cannot be turned off with setSelected(false). The radio button
		// is taken out of the group, cleared, and put back.
		bgroup.remove(select);
		select.setSelected(false);
		bgroup.add(select);
		upBox.setSelected(false);
		downBox.setSelected(false);
	}
    public TriggerPane(int pinNo, ButtonGroup bgroup) {

    	btns = new ArrayList<JToggleButton>();
        this.bgroup = bgroup;
        initialize(pinNo, bgroup);
        btns.add(select);
        btns.add(upBox);
        btns.add(downBox);
    }
    private void initialize(int pinNo, ButtonGroup bgroup) {

        this.setSize(new Dimension(348, 32));
        select = new JRadioButton(Integer.toString(pinNo));
        bgroup.add(select);
        upBox = new JCheckBox(">");
        downBox = new JCheckBox("o>");
        this.add(select, null);
        this.add(Box.createHorizontalStrut(20));
        this.add(upBox, null);
        this.add(downBox, null);
    }
    public void setEnabled(boolean enabled) {
    	if (!enabled) {
            for (Component c : getComponents())
                c.setEnabled(enabled);
    	}
    	else {
    		// When the row is enabled, its edge checkboxes become usable only if this row's pin is
    		// selected. Otherwise they are cleared and disabled, so an unselected pin never keeps
    		// edge choices.
    		select.setEnabled(enabled);
    		if (select.isSelected()) {
        		getUpBox().setEnabled(true);
        		getDownBox().setEnabled(true);
    		} else {
    			getUpBox().setSelected(false);
        		getUpBox().setEnabled(false);
        		getDownBox().setEnabled(false);
        		getDownBox().setSelected(false);
    		}
    	}
    }
    JRadioButton getSelect() {

        return select;
    }

    JCheckBox getUpBox() {

        return upBox;
    }

    JCheckBox getDownBox() {

        return downBox;
    }
}
