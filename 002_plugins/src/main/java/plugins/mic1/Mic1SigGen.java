package plugins.mic1;

import garvivo.document.DLPlugIn;

import java.util.Properties;

public class Mic1SigGen extends DLPlugIn {
	// Overview: generates a fixed signal (which may be of arbitrary width), and can
	// display it at any time.
	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_VALUE = 0x0, DEFAULT_BITWIDTH = 16;
	private int BITWIDTH=DEFAULT_BITWIDTH, RESETPOS = 0, OUTPOS=1;
	private static final String VALUE_PROP = "value"; 
	private static final String BITWIDTH_PROP = "bitwidth";
	
	public Mic1SigGen(Properties p) {
		super(p);
		setActions(new String[] {"Set Bit Width..."});
		construct();
	}
	public Mic1SigGen() throws Exception {
		super(new String[] {VALUE_PROP, Integer.toString(DEFAULT_VALUE),
								BITWIDTH_PROP, Integer.toString(DEFAULT_BITWIDTH)});
		setActions(new String[] {"Set Bit Width..."});
		construct();
	}
	
	public void construct() {
		// Bit width is read from the stored properties, so construct must run again after it
		// changes.
		BITWIDTH = getIntegerProperty(BITWIDTH_PROP);
		setInputSize(1);
		setOutputSize(BITWIDTH);
		setLabels(new String[]{"Reset", "out(" + BITWIDTH + ")"});
		setOutMap(new int[] {BITWIDTH});
	}
	
	public void prime() {
		// priming restores the stored value
		init();
	}
	

	

	public void init() {
		this.setValue(getIntegerProperty(VALUE_PROP));
	}

	// when an action is selected to be performed on this plugIn.
	public void performAction(int n) {
		switch(n) {
		case 0:
			int bitWidth = getBitWidth();
			int ans = Mic1SigGenView.getBitWidth(bitWidth);
			// An unchanged width returns early and skips the rebuild below.
			if (bitWidth == ans) {
				// nothing changed
				return;
			}
			setBitWidth(ans);
			// The value is cleared on a width change because the old value may not fit the new
			// width.
			setValue(0);
			break;
		}
		// Rebuilds the pins and view so they match the current width.
		this.construct();
		this.reInit();
	}
	
	public void evalState(int source, int val) {
	}

	public void evalBundle(int pos, long val) {
		if (pos == RESETPOS) {
			if (val==1) {   // reset turns on
				// Reset forces the output and the stored value to 0; the stored value is not
				// restored until init or prime.
				this.setValue(0);
			}
		}
	}


	// a few getters and setters specific to this class 
	public int getBitWidth() {
		return getIntegerProperty(BITWIDTH_PROP);
	}
	
	public long getValue() {
		return this.getLongProperty(VALUE_PROP);
	}
	
	public void setBitWidth(int bitWidth) {
		setProperty(BITWIDTH_PROP, bitWidth);
	}
	
	public void setValue(long value) {
		setProperty(VALUE_PROP, Long.toString(value));
		((Mic1SigGenView)this.view).setValue(value);
		putBundle(OUTPOS, value);
	}
	
	public static PluginInfo info = new PluginInfo(
			new String[] {
			"Variable bit signal generator",
			"outputs displayed state when clocked"
	});

}
