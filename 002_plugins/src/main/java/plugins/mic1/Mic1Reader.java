/*
 * Passes its input through at a configurable bit width. Every bundle change and every reset copies
 * the input to the output and to hexadecimal LEDs. The output uses a configurable delay. Width and
 * delay live in properties: construct reads them back to size pins and LEDs, and performAction
 * changes them and reinitialises.
 */
package plugins.mic1;

import garvivo.document.DLPlugIn;

import java.util.Properties;

public class Mic1Reader extends DLPlugIn {
	private static final long serialVersionUID = 1L;
	
	private final static int IN = 0;
	private final static int OUT = 1;
	private final static int BWDEF = 8;
	private final static int DELAYDEF = 0;

	private final static String BWPROP = "Bitwidth";
	private final static String DELAYPROP = "Delay";

	private int BITWIDTH;
	private int RADIX = 16;
	private int LOGRADIX = 4;
	private int DELAY = 5;

	public static PluginInfo  info  = new PluginInfo(
			new String[] {"Variable bit reader", "displays current state",
					      "supports user configurable delay"});

	public Mic1Reader(Properties p) {
		super(p);
		setActions(new String[] {"Set Bit Width...", "Set Delay..."});
		construct();
	}
	
	/**
	 * The defaults are width 8 and delay 0. construct reads them back, so they override the DELAY
	 * field's initial 5.
	 */
	public Mic1Reader() throws Exception {
		super( new String[] {BWPROP, Integer.toString(BWDEF), 
				DELAYPROP, Integer.toString(DELAYDEF)});
		setActions(new String[] {"Set Bit Width...", "Set Delay..."});
		construct();
	}
	
	public void construct() {
		BITWIDTH = getIntegerProperty(BWPROP);
		DELAY = getIntegerProperty(DELAYPROP);
		
		setInputSize(BITWIDTH);
		setOutputSize(BITWIDTH);
		// One hex digit covers 4 bits, rounded up. A width of 8 needs 2 LEDs and a width of 10
		// needs 3.
		int ledSize = BITWIDTH / LOGRADIX + ((BITWIDTH % LOGRADIX == 0) ? 0 : 1);
		setLedSize(ledSize);
		setLedRadix(RADIX);
		setLabels(new String[] { "in(" + BITWIDTH + ")", "out(" + BITWIDTH + ")"});
		
		setInMap(new int[] {BITWIDTH});
		setOutMap(new int[] {BITWIDTH});		
	}
	
	@Override
	public void init() {
		setLeds(0L);
		// The delay applies to output position 0.
		setDelayPos(0, DELAY, true);
	}

	public void reset(boolean cont) {
		super.reset(cont);
		// Re-syncing after reset makes the output and LEDs match the current input at once.
		synch();
	}

	public void performAction(int n) {
		int ans;
		switch (n) {
		case 0: // bit width
			ans = Mic1ReaderView.getParam(BITWIDTH, "Bitwidth");
			// A width below 1 or an unchanged value leaves everything as it was.
			if (ans < 1 || BITWIDTH == ans) {
				return; // Out of bound or no change
			}
			// The property is set before construct because construct reads the width back from it.
			setProperty(BWPROP, Integer.valueOf(ans));
			this.construct();
			break;

		case 1: // delay
			ans = Mic1ReaderView.getParam(DELAY, "Delay");
			if (DELAY == ans) {
				return; // No change
			}
			DELAY = ans;
			setProperty(DELAYPROP, Integer.valueOf(DELAY));
			break;
		}
		// Reached only when a value actually changed, so the pins are rebuilt with the new
		// settings.
		reInit();
	}

	public void evalState(int source, int val) {
	}

	public void evalBundle(int pos, long val) {
		synch();
	}

	private void synch() {
		long ctr = getBundle(IN);
		setLeds(ctr);
		putBundle(OUT, ctr);
	}
}
