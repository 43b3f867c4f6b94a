/*
 * Reads one three-bit input bundle and shows the value 0–7 as a colour in PixelView. It has no
 * outputs.
 */
package plugins.led;

import garvivo.document.DLPlugIn;

import java.util.Properties;

public class Pixel extends DLPlugIn {
	
	private static final long serialVersionUID = 1L;

    public static DLPlugIn.PluginInfo info = new DLPlugIn.PluginInfo(
            new String[] {"8 color LED display"});

	public Pixel(Properties props) {
		super(props);
		construct();
	}

	public Pixel() throws Exception {
		construct();
	}

	public void construct() {
		setInputSize(3);
		setOutputSize(0);
		setLabels(new String[] {"in(3)"});
		setInMap(new int[] {3});
	}

	public void evalState(int source, int state) {
	}

	public void evalBundle(int pos, long value) {
		// Without a view there is nothing to paint; the whole bundle value is then read back
		// through getBundle(0).
		if(view==null) return;
		int idx = (int) getBundle(0);
		((PixelView) view).setColor(idx);
	}
}
