/*
 * Shows a signal generator's value as a row of hexadecimal digit spinners, one spinner per four
 * bits of the generator's width. Any spinner change rebuilds the whole value and stores it in the
 * generator through its `setValue`. In the other direction, the generator's `setValue` calls this
 * view's `setValue` to move the spinners. The static `getBitWidth` dialog supplies the new width
 * when the generator's "Set Bit Width..." action runs.
 */
package plugins.mic1;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Mic1SigGenView extends UserPluginView implements ChangeListener  {
	private static final long serialVersionUID = 1L;
	private static final int RADIX = 16, LOGRADIX = 4, RADIXMASK = RADIX-1;
	private int sLen = LOGRADIX;
	public static String []digList = new String[RADIX];
	static {
		for (int i = 0; i < RADIX; i++) {
			digList[i] = Integer.toHexString(i);
		}
	}
	
	JSpinner []spinners;
	
	public Mic1SigGenView() {
		super();
	}
	
	public Mic1SigGenView(DLPlugIn doc) {
		super(doc);
	}
	
	@Override
	public void setup() {
		setPolygon(null);
		int bitWidth = ((Mic1SigGen)getDoc()).getBitWidth();
		// The digit count is the bit width divided by four, rounded up. For example, 16 bits gives
		// 4 spinners and 10 bits gives 2 + 1 = 3.
		setSLen((bitWidth / LOGRADIX) + (((bitWidth % LOGRADIX) == 0) ? 0: 1));
	    setBGCOL(new Color(255,150,200));
		setWD(sLen*37 + 77);
		setHT(35);
		setNoName(true);
	}
	
	private ChangeListener changeListener = new ChangeListener() {
	     @Override
	    public void stateChanged(ChangeEvent e) {
			((Mic1SigGen)Mic1SigGenView.this.getDoc()).setValue(getSpinnerVal());
 			if (Mic1SigGenView.this.getParent() != null) {
	    		Mic1SigGenView.this.getParent().repaint();
	    	}
	    }
	};
	
	/**
	 * Reads the most significant spinner first and shifts the total left four bits per digit. For
	 * example, digits "1" then "a" give 1, then (1 << 4) + 10 = 26 = 0x1a.
	 */
	private long getSpinnerVal() {
		long ans = 0, comp;
		for (int i = 0; i < sLen; i++) {
			comp = Integer.parseInt((String)(spinners[i].getValue()), RADIX);
            ans = (ans << LOGRADIX) + comp;
		}
		return ans;
	}
	
	/**
	 * Fills from the last (least significant) spinner backwards, taking the low four bits each
	 * time. Bits above sLen * 4 are dropped. The length check skips indices beyond the current
	 * spinner array, for when sLen has changed before `panelSetup` rebuilds it.
	 */
	private void setSpinnerVal(long val) {
		for (int i = sLen-1; i >= 0; i--) {
			int digit = (int)(val & RADIXMASK);
			val = (val >>> LOGRADIX);
			if (i < spinners.length) {
				spinners[i].setValue(Integer.toHexString(digit));
			}
		}
	}
	
	@Override
	public void panelSetup() {
    	this.removeAll();
		int bitWidth = ((Mic1SigGen)getDoc()).getBitWidth();
		setSLen((bitWidth / LOGRADIX) + (((bitWidth % LOGRADIX) == 0) ? 0: 1));
		spinners = new JSpinner[sLen];
		this.setLayout(new FlowLayout());
		JPanel sPanel = new JPanel();
		sPanel.setLayout(new GridLayout(1, sLen, 0, 0));
		sPanel.setOpaque(false);
        for (int i = 0; i < sLen; i++) {
        	SpinnerListModel slm = new SpinnerListModel(digList);
        	spinners[i] = new JSpinner(slm);
        	spinners[i].setPreferredSize(new Dimension(38, 20));
        	spinners[i].addChangeListener(changeListener);
       	    sPanel.add(spinners[i]);
        }
        // The listener is attached before loading the stored value, so any digit that changes here
        // also fires `stateChanged` and writes the value back to the generator.
        setSpinnerVal(((Mic1SigGen)(getDoc())).getValue());
        add(sPanel);
  	  // remember to revalidate and repaint...
  	  this.validate();this.repaint();
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
        for (int i = 0; i < sLen; i++) {
        	spinners[i].setEnabled(enabled);
        }
	}
	
	public void setValue(long val) {
		setSpinnerVal(val);
	}
	
	public int getSLen() {
		return sLen;
	}
	
	private void setSLen(int len) {
		sLen = len;
	}
	
	/**
	 * Returns `current` when the dialog is cancelled, when the entry is below 1, or when it is not
	 * a number. Only the non-numeric case shows an error message.
	 */
	public static int getBitWidth (int current) {
		String ans; 
		if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Bit Width", current)) == null) {
			// null returned if cancelled
			return current;
		}
 	try {
			int val = Integer.parseInt(ans);
			if (val <1) {
				return current;
			}
			return val;
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error",
														JOptionPane.ERROR_MESSAGE);
			return current;
		}
	}
	
}
