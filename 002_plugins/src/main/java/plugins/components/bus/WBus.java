package plugins.components.bus;

import garvivo.document.DLPlugIn;

public class WBus extends DLPlugIn
{
	private static final long serialVersionUID = 1L;

	public static final DLPlugIn.PluginInfo info =
		new DLPlugIn.PluginInfo(new String[]{"4-way, 8-bit \"Write\" Bus",
			"writes to selected outputs"});

	// input positions in the incoming bus
	private static final int INPOS = 0, ADDPOS = 1;
	// position of the first output
	private static final int OUTPOS = 2;

	// size of the incoming signals
	private int ADDWIDTH, BITWIDTH, OUTSIZE;

	public WBus()
	{
		// 8-bit data with a 4-bit address mask gives four 8-bit outputs, or 32 output bits.
		setMeUp(8, 4);
	}

	private void setMeUp(int bitWidth, int addrWidth)
	{
		BITWIDTH = bitWidth;
		ADDWIDTH = addrWidth;

		// one output per address bit
		OUTSIZE = ADDWIDTH;

		// compute input size (input + address)
		setInputSize(BITWIDTH + ADDWIDTH);
		setOutputSize(OUTSIZE * BITWIDTH);

		// set up input commands
		setInMap(new int[]{BITWIDTH, ADDWIDTH});

		int[] outMap = new int[OUTSIZE];
		java.util.Arrays.fill(outMap, BITWIDTH);
		setOutMap(outMap);
		String[] labels = new String[OUTSIZE + 2];
		labels[0] = new StringBuilder("In(").append(BITWIDTH).append(")").toString();
		labels[1] = new StringBuilder("Add(").append(ADDWIDTH).append(")").toString();
		for (int i = 0; i < OUTSIZE; i++)
				labels[i + 2] = new StringBuilder("Out").append(i).append("(").append(BITWIDTH).append(")").toString();
		setLabels(labels);
	}

	public void evalState(int source, int val)
	{
		// get address
		int addr = binToIntPos(ADDPOS);
		// get input
		int outval = binToIntPos(INPOS);
		// output passed-through value if write position is on, 0 otherwise
		for (int i = 0; i < ADDWIDTH; i++)
		{
			// Address bits are enables, not a decoded index: bit i, least significant first, gates
			// output i. For example, addr 5 (0101) writes outputs 0 and 2 and zeroes 1 and 3, so
			// several outputs can be written at once.
			intToBinPos(OUTPOS + i, (addr % 2) > 0 ? outval : 0);
			addr /= 2;
		}

	}
}
