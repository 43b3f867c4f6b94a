/*
 * Edits SigGen's value with a row of hexadecimal digit spinners, one per 4 bits, with the most
 * significant digit first. SigGen sets sLen before calling panelSetup. panelSetup then rebuilds
 * the spinners and loads them from the stored value. Any spinner change reads all digits back into
 * one number and stores it through setValue.
 */
package plugins.components.simulator;

import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SigGenView extends UserPluginView implements ChangeListener {

	private static final long serialVersionUID = 1L;
	private static final int RADIX = 16;
	
	private int sLen = 4;
	
	/**
	 * Lowercase hex strings "0" to "f" serve as the spinner choices, and getSpinnerVal parses them
	 * back with the same radix.
	 */
	public static String[] digList = new String[RADIX];
	static {
		for (int i = 0; i < RADIX; i++) {
			digList[i] = Integer.toHexString(i);
		}
	}
	
	JSpinner[] spinners;
	
	public SigGenView() {
		super();
	}
	
	public SigGenView(DLPlugIn plugin) {
		super(plugin);
	}
	
	public void setup() {
		setBGCOL(new Color(255, 150, 200));
		setWD(210);
		setHT(35);
		setNoName(true);
	}
	
	/**
	 * One listener is shared by all spinners, and it rebuilds the value from every digit, not only
	 * the one that changed.
	 */
	private ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			((SigGen)getDoc()).setValue(getSpinnerVal());
		}
	};
	
	private int getSpinnerVal() {
		int ans = 0;
		for (int i = 0; i < sLen; i++) {
			// This works like Horner's rule: digits "1" then "a" give 1 * 16 + 10 = 26.
			ans = ans * RADIX + Integer.parseInt((String)spinners[i].getValue(), RADIX);
		}
		return ans;
	}
	
	private void setSpinnerVal(int val) {
		// Fills from the last spinner back: 26 with sLen 2 puts "a" in spinner 1 and "1" in
		// spinner 0, and any higher digits are dropped.
		for (int i = sLen - 1; i >= 0; i--) {
			int digit = val % RADIX;
			val /= RADIX;
			// A setValue that changes a spinner fires changeListener, which stores the partly
			// loaded digits. Once the loop ends, the stored value equals val's low sLen digits.
			spinners[i].setValue(Integer.toHexString(digit));
		}
	}

	public void panelSetup() {
		// Drops the previous spinners so that repeated calls do not stack them.
		removeAll();
		spinners = new JSpinner[sLen];
		setLayout(new FlowLayout());
		
		JPanel sPanel = new JPanel();
		sPanel.setLayout(new GridLayout(1, sLen, 0, 0));
		sPanel.setOpaque(false);

		for (int i = 0; i < sLen; i++) {
			SpinnerListModel slm = new SpinnerListModel(digList);
			spinners[i] = new JSpinner(slm);
			spinners[i].addChangeListener(changeListener);

			sPanel.add(spinners[i]);
		}
		// Runs after the listeners are attached, so loading the digits also writes the value back.
		setSpinnerVal(((SigGen)getDoc()).getValue());
		
		add(sPanel);
		validate();
		repaint();
	}
	
	public int getSLen() {
		return sLen;
	}

	/**
	 * Takes effect only on the next panelSetup.
	 */
	public void setSLen(int len) {
		sLen = len;
	}
}
