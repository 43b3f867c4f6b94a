/*
 * Passes through, increments or adds n-bit operands, where mode 0, 1 or 2 sets n to 8, 16 or 32.
 * setMeUp sizes the pins for the width. Each width action calls it, enables every width action
 * except the current one, stores the mode and reinitialises. evalBundle picks C by the 2-bit fn
 * code, raises Cout when C needs more than n bits, and shows C on the LEDs.
 */
package plugins.mips;

import garvivo.document.DLPlugIn;

/**
 * A user-definable width ALU
 */

public class MultiplierALU extends DLPlugIn
{
		private static final long serialVersionUID = 1L;
	// input bundle indices
	private final static int ABANK = 0;
	private final static int BBANK = 1;
	private final static int CIN = 2;
	private final static int FN = 3;

	// output bundle indices
	private final static int CBANK = 4;
	private final static int COUT = 5;

	private int BITWIDTH;
	// input function indices
	private final static int A = 0;
	private final static int INCA = 1;
	private final static int ADD = 2;
	private final static int ADDWC = 3;

	public final static PluginInfo info = new PluginInfo(new String[]
		{ "n bit ALU using bundled data (n = 8, 16, or 32)",
		" 00: C = A",
		" 01: C = A + 1",
		" 10: C = A + B",
		" 11: C = A + B + CIN" });

	public MultiplierALU()
	{
		this(32, 0);
	}

	public MultiplierALU(int mode, long data)
	{
		super(mode, data);
		setActions(new String[]
		{ "width = 8",
		"width = 16",
		"width = 32" });
		// Any mode other than 0 or 1 is treated as 32 bits.
		setMeUp(mode == 0 ? 8 : mode == 1 ? 16 : 32);
		actionEnable(1);
		actionEnable(2);
		actionDisable(mode == 0 ? 0 : mode == 1 ? 1 : 2);
	}

	@Override
	public void init()
	{
		setPrintName("ALU-" + BITWIDTH);
	}

	private void setMeUp(int bw)
	{
		BITWIDTH = bw;
		// The inputs are two n-bit operands, the 1-bit carry in and the 2-bit function code.
		setInputSize(2 * BITWIDTH + 3);
		setOutputSize(BITWIDTH + 1);
		setInMap(new int[]
		{ BITWIDTH, BITWIDTH, 1, 2 });
		setOutMap(new int[]
		{ BITWIDTH, 1 });
		setLabels(new String[]
		{ "A0-A" + (BITWIDTH - 1), "A0-A" + (BITWIDTH - 1), "Cin", "fn",
				"C0-C" + (BITWIDTH - 1), "Cout" });
		setLedSize(8);
		setLedRadix(16);
	}

	public void performAction(int n)
	{
		switch (n)
		{
		case 0:
			setMeUp(8);
			actionEnable(1);
			actionDisable(0);
			actionEnable(2);
			break;
		case 1:
			setMeUp(16);
			actionEnable(0);
			actionDisable(1);
			actionEnable(2);
			break;
		case 2:
			setMeUp(32);
			actionEnable(0);
			actionEnable(1);
			actionDisable(2);
			break;
		}
		// Storing the action index as the mode lets the two-argument constructor restore this
		// width.
		setMode(n);
		reInit();
	}

	public void evalState(int source, int val)
	{
	}

	public void evalBundle(int pos, long val)
	{
		long a = getBundle(ABANK);
		long b = getBundle(BBANK);
		long c = 0;
		int func = (int) getBundle(FN);
		int cout = 0;

		switch (func)
		{
		case A:
			c = a;
			break;
		case INCA:
			c = a + 1;
			break;
		case ADD:
			c = a + b;
			break;
		case ADDWC:
			c = a + b + getBundle(CIN);
			break;
		default:
			c = 0;
			break;
		}
		// Carry out is 1 once C reaches 2 to the power n; for example, at 8 bits, A = 255 with fn
		// 01 gives 256, so Cout is 1.
		cout = (c >= (1L << BITWIDTH)) ? 1 : 0;
		putBundle(CBANK, c);
		putBundle(COUT, cout);
		setLeds(c);
	}
	
	public int getBITWIDTH() {
		return BITWIDTH;
	}
}
