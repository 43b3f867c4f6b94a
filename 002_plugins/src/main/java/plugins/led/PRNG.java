/*
 * Emits a pseudo-random number on its output when its one-bit input bundle evaluates to 1. The
 * "Width" property, 3 by default, sets the output bundle width and the exclusive limit 2^width.
 * The single action asks for a new width, clamps it to 1–6, applies it through setWidth and calls
 * reInit.
 */
package plugins.led;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import java.util.Properties;

import javax.swing.JOptionPane;

public class PRNG extends DLPlugIn {
	
	private static final long serialVersionUID = 1L;

	private static String WIDTHPROP = "Width";

	private static int DEFAULTWIDTH = 3;

	public static DLPlugIn.PluginInfo info = new DLPlugIn.PluginInfo(
            new String[] {"Pseudo random number generator", "with programmable bitwidth"});

    private int width;
    /**
     * Exclusive upper bound of generated values; width 3 gives 8, so outputs are 0–7.
     */
    private double limit;
	
	public PRNG(Properties props) {
		super(props);
		construct();
	}

	public PRNG() throws Exception {
		super(new String[] {
				WIDTHPROP, Integer.toString(DEFAULTWIDTH)
		});
		construct();
	}
	
	public void construct() {
		setActions(new String[] {"Set Output Bit Width..."});
		setInputSize(1);
		int sWidth = getIntegerProperty(WIDTHPROP);
		setWidth(sWidth);
	}
	
	public void setWidth(int width) {
		this.width = width;
		limit = Math.pow(2,width);
		setProperty(WIDTHPROP, width);
		setOutputSize(width);
		setOutMap(new int[]{width});
		setLabels(new String[] {">", "Out(" + width + ")"});
	}

	/**
	 * Returns without calling reInit when the width is unchanged, so cancelling the dialog leaves
	 * the component untouched.
	 */
	public void performAction(int n) {
		switch (n) {
			case 0 : {
				int newWidth = getWidth(width);
				if (width == newWidth)
					return;
				setWidth(newWidth);
				break;
			}
		}
		reInit();
	}

	/**
	 * Cancel returns the old width. Non-numeric text shows an error and also returns the old
	 * width, because parseInt fails before the assignment. Example: "9" becomes 6 and "0" becomes
	 * 1.
	 */
	private static int getWidth(int width) {
		String ans;
		if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Output Bit Width (1-6)", width)) == null)
								return width;
		try {
			width = Integer.parseInt(ans);
			if (width < 1)
				width = 1;
			if (width > 6)
				width = 6;
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
		}
		return width;
	}

	public void evalState(int source, int state) {
	}

	public void evalBundle(int pos, long value) {
		if(value==1) {
			// Math.random() is in [0,1), so the floor of the product with limit is 0 to limit−1.
			long rnum = (long) (Math.random()*limit);
			putBundle(1,rnum);
		}
	}
}
