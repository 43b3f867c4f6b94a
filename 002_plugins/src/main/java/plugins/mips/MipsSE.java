/*
 * Sign-extends a 16-bit input to 32 bits only while the clock bundle is 1; with clock 0 any bundle
 * change leaves the output as it was.
 */
package plugins.mips;

import garvivo.document.DLPlugIn;

/**
 *
 * clocked sign extend 16 -> 32 bit
 *
 */

public class MipsSE extends DLPlugIn {

    private static final long serialVersionUID = 1L; // nice to have for serializable
    private static final int INPOS = 0;  // start of input pins
    private static final int CLOCK = 1;
    private static final int OUTPOS = 2; // output pin

    public static PluginInfo info =
		new PluginInfo(new String[]{"Sign extender"});

	public MipsSE() {
        this.setInputSize(17);
		this.setOutputSize(32);
		this.setLabels(new String[]{"in(16)", "<>","out(32)"});
        this.setInMap(new int[]{16,1});
		this.setOutMap(new int[]{32});
	}

    // initialization of name
	public void init() {
		this.setPrintName("Sign extend");
	}

	public void evalState(int source, int val) { }

	public void evalBundle(int pos, long val) {
        if (getBundle(CLOCK) == 1) {
            // The cast keeps the low 16 bits and their sign, e.g. 0x8000 becomes -32768 and is
            // output as 0xFFFF8000.
            short in = (short) getBundle(INPOS);
            putBundle(OUTPOS, (int) in);
        }
	}
}
