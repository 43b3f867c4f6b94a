package plugins.mic1;

import garvivo.document.DLPlugIn;

public class Mic1Shifter extends DLPlugIn {
	// Overview: implements high level model of a Shifter.
	// Control Code:  01 - arithmetic shift right by 1
	//                10 - shift left by 8
	//                otherwise the input is passed through unchanged.
	
	private static final long serialVersionUID = 1L;
	private static final int BITWIDTH=32, CTLWIDTH = 2;
	private static final int INPOS = 0, CTLPOS = 1, OUTPOS = 2;
	private static final int NMASK=1<<31;
	

	public Mic1Shifter() {
		setInputSize(BITWIDTH + CTLWIDTH);
		setOutputSize(BITWIDTH);
		setInMap(new int[] {BITWIDTH, CTLWIDTH});
		setOutMap(new int[] {BITWIDTH});
		setLabels(new String[]{"I("+ BITWIDTH +")", "ctl(" + CTLWIDTH + ")", "O(" +
	BITWIDTH + ")"});
		setPrintName("Shifter");
		setLedSize(0);
	}

	
	public void evalState(int source, int val) {
	}

	
	public void evalBundle(int pos, long val) {
		// The output is recomputed from both inputs whenever any bundle changes, so this unit has
		// no clock.
		int ctl = (int) getBundle(CTLPOS);
		int inVal = (int) getBundle(INPOS);
		int outVal = 0;
		switch(ctl) {
		case 1:   // arithmetic shift right
			// Logical shift followed by restoring bit 31 gives an arithmetic shift, e.g.
			// 0x80000000 becomes 0xc0000000.
			outVal = inVal >>> 1;
			if ((inVal & NMASK) != 0) {
				// the high order bit was on-- shift that on as well.
				outVal |= NMASK;
			}
			break;
		case 2:  // shift left
			// Bits shifted past bit 31 are lost.
			outVal = inVal << 8;
			break;
		default:
			// Codes 0 and 3 pass the input unchanged.
			outVal = inVal;   // this is all that's left
		}
		putBundle(OUTPOS, outVal);
	}
	

	
	
	public static PluginInfo info = new PluginInfo(
			new String[] {
			"Mic1 Shifter"
	});

}
