package plugins.mips;

import garvivo.document.DLPlugIn;

/**
 *
 * This is a bundle-based, sign extend 16 -> 32 bits.
 *
 * Sign extend 16 -> 32 bits.  This is used for
 * signed extension.
 *
 */

public class MipsSignExtend extends DLPlugIn {

	private static final long serialVersionUID = 1L; // nice to have for serializable
	private static final int INPOS = 0;  // start of input pins
	private static final int OUTPOS = 1; // output pin

    public static PluginInfo info =
		new PluginInfo(new String[]{"Sign extender"});

	public MipsSignExtend() {
        this.setInputSize(16);
		this.setOutputSize(32);
		this.setLabels(new String[]{"in(16)", "out(32)"});
        this.setInMap(new int[]{16});
		this.setOutMap(new int[]{32});
	}

    // initialization of name
	public void init() {
		this.setPrintName("Sign extend");
	}

        // method for model changes detection
	public void evalState(int source, int val) { }

	/** evaluation of model in the case val changes **/
	public void evalBundle(int pos, long val) {   // pos should always be 0
        // The short cast keeps bit 15 as the sign; for example 0xFFFE becomes -2, which is
        // 0xFFFFFFFE on 32 bits.
        short in = (short) getBundle(INPOS);
        // Unlike MipsSE, this has no clock and follows its input at once.
        putBundle(OUTPOS, (int) in);
	}
}
