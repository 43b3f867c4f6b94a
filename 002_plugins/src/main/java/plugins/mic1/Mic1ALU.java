/*
 * Acts as a combinational 32-bit ALU. Every bundle change recomputes output C from inputs A and B
 * under the six ctl_i bits, then drives the zero and negative flags on ctl_o. Changes to single
 * states are ignored because evalState is empty.
 */
package plugins.mic1;

import garvivo.document.DLPlugIn;

public class Mic1ALU extends DLPlugIn {
	private static final long serialVersionUID = 1L;
	private static final long IMASK = 0xFFFFFFFFL;
	private static final long NMASK = 1L << 31;
	private final static int BITWIDTH = 32;

	private final static int APOS = 0;
	private final static int BPOS = 1;
	private final static int CTLINPOS = 2;
	private final static int CPOS = 3;
	private final static int CTLOUTPOS = 4;

	public final static PluginInfo info = new PluginInfo(new String[] {
			"32 bit Mic1 ALU"});

	public Mic1ALU() {
		setInputSize(BITWIDTH * 2 + 6);
		setOutputSize(BITWIDTH + 2);

		setInMap(new int[] {BITWIDTH, BITWIDTH, 6});
		setOutMap(new int[] {BITWIDTH, 2});

		setLabels(new String[] {"A(" + BITWIDTH + ")", "B(" + BITWIDTH + ")",
				"ctl_i(6)", "C(" + BITWIDTH + ")", "ctl_o(2)"});
	}

	public void evalState(int source, int val) {
	}

	public void evalBundle(int pos, long val) {
		// The control layout matches what Mic1ControlStore packs. F sits in bits 5..4, then ENA in
		// bit 3, ENB in bit 2, INVA in bit 1 and INC in bit 0.
		int f01 = (int) getBundle(CTLINPOS, 4, 2);
		int ena = getStatePos(CTLINPOS, 3);
		int enb = getStatePos(CTLINPOS, 2);
		int aInv = getStatePos(CTLINPOS, 1);
		int inc = getStatePos(CTLINPOS);
		int aVal = ena == 1 ? (int) getBundle(APOS) : 0;
		int bVal = enb == 1 ? (int) getBundle(BPOS) : 0;
		if (aInv == 1) {
			aVal = aVal ^ 0xFFFFFFFF;
		}
		long cVal = 0;
		switch (f01) {
		case 0:
			cVal = aVal & bVal;
			break;
		case 1:
			cVal = aVal | bVal;
			break;
		case 2:
			// This function ignores A, so ENA and INVA have no effect here.
			cVal = ~bVal & IMASK;
			break;
		case 3:
			// This is int addition, so overflow wraps silently. With INVA and INC set, the sum is
			// B + ~A + 1, which is B - A.
			cVal = aVal + bVal + inc;
			break;
		default:
			break;
		}

		// Converting an int result to long sign-extends it, so -1 would become 0xFFFFFFFFFFFFFFFF.
		// Masking keeps 32 bits, which makes the Z and N tests below work on the 32-bit value.
		cVal = cVal & IMASK;

		putBundle(CPOS, cVal);

		int n = (cVal & NMASK) != 0 ? 1 : 0;
		int z = cVal == 0 ? 1 : 0;
		// ctl_o bit 0 carries Z and bit 1 carries N.
		putStatePos(CTLOUTPOS, z);
		putStatePos(CTLOUTPOS, 1, n);
	}

}
