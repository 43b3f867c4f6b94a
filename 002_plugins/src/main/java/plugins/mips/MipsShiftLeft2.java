package plugins.mips;

import garvivo.document.DLPlugIn;

/**
 *
 * This is a bundle-based, shift left 2 bits
 *
 * It doesn't do anything except shift left by two bits.
 *
 */

public class MipsShiftLeft2 extends DLPlugIn {

	private static final long serialVersionUID = 1L; // nice to have for serializable
	private static final int INPOS = 0;  // start of input pins
	private static final int OUTPOS = 1; // output pin

    public static PluginInfo info =
		new PluginInfo(new String[]{"Shift left by 2 bits"});

	public MipsShiftLeft2() {
        this.setInputSize(32);
		this.setOutputSize(32);
		this.setLabels(new String[]{"in(32)", "out(32)"});
        this.setInMap(new int[]{32});
		this.setOutMap(new int[]{32});
	}

    // initialization of name
	public void init() {
		this.setPrintName("Shift Left 2");
	}

        // method for model changes detection
	public void evalState(int source, int val) { }

	public void evalBundle(int pos, long val) {
        // Bits shifted past bit 31 are lost; for example 0x40000001 becomes 0x00000004.
        int in = (int) getBundle(INPOS);
        in = in << 2;
        putBundle(OUTPOS, in);
	}
}
