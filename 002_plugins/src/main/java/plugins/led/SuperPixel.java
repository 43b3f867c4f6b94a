/*
 * Reads three equal-width input bundles as red, green and blue. It scales each component to 0–255
 * and passes the colour to SuperPixelView. The "Width" property, 1 by default, sets the input size
 * to 3×width and the scale factor. The action dialog clamps a new width to 1–6, applies it and
 * calls reInit, which is skipped when the width is unchanged.
 */
package plugins.led;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import java.util.Properties;

import javax.swing.JOptionPane;

public class SuperPixel extends DLPlugIn {
	
	private static final long serialVersionUID = 1L;

	private static String WIDTHPROP = "Width";

	private static int DEFAULTWIDTH = 1;

    public static DLPlugIn.PluginInfo info = new DLPlugIn.PluginInfo(
            new String[] {"Programmable color LED display"});

	private int width;
	/**
	 * Scale factor from a component value to 0–255, recomputed in setWidth.
	 */
	private double unit = 256;
	
	public SuperPixel(Properties props) {
		super(props);
		construct();
	}

	public SuperPixel() throws Exception {
		super(new String[] {
			WIDTHPROP, Integer.toString(DEFAULTWIDTH)
		});
		construct();
	}
	
	/**
	 * Only outputs are fixed here; the input size depends on the width and is set in setWidth.
	 */
	public void construct() {
		setActions(new String[] {"Set RGB Input Bit Width..."});
		setOutputSize(0);
		int sWidth = getIntegerProperty(WIDTHPROP);
		setWidth(sWidth);
	}

	public void performAction(int n) {
		switch (n) {
			case 0 :
				{
					int newWidth = getWidth(width);
					if (newWidth == width)
						return;
					setWidth(newWidth);
					break;
				}
		}
		reInit();
	}
	
	public void setWidth(int width) {
		this.width = width;
		// Maximum input times unit is always 256, so the clamp in evalBundle is needed. For width
		// 3, unit is 256/7≈36.57: input 3 gives floor(109.7)=109, and 7 gives 256, clamped to 255.
		this.unit = 256/(Math.pow(2,width)-1);
		setProperty(WIDTHPROP, width);
		setInputSize(3*width);
		setLabels(new String[] {"R(" + width + ")", "G(" + width + ")", "B(" + width + ")"});
		setInMap(new int[] {width, width, width});
	}

	private static int getWidth(int width) {
		String ans;
		if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter RGB Input Bit Width (1-6)", width)) == null)
			return width;
		try {
			// Out-of-range numbers are clamped, for example "10" to 6. Unparsable text keeps the
			// old width.
			width = Math.max(1,Math.min(6,Integer.parseInt(ans)));
		} catch (NumberFormatException ex) {
		JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
		}
		return width;
	}
	
	public void evalState(int source, int state) {
	}

	public void evalBundle(int pos, long value) {
		if(view==null) return;
		// Bits are laid out in consecutive runs. For width 2, red is bits 0–1, green 2–3 and blue
		// 4–5.
		int r = (int) binToLong(0,width-1);
		int g = (int) binToLong(width,2*width-1);
		int b = (int) binToLong(2*width,3*width-1);
		r=Math.max(0,Math.min(255,(int) Math.floor(r*unit)));
		g=Math.max(0,Math.min(255,(int) Math.floor(g*unit)));
		b=Math.max(0,Math.min(255,(int) Math.floor(b*unit)));
		((SuperPixelView) view).setColor(r,g,b);
	}
}
