package plugins.components.bus;

import garvivo.document.DLPlugIn;

public class RBus extends DLPlugIn
{
	private static final long serialVersionUID = 1L;

	public static final DLPlugIn.PluginInfo info =
		new DLPlugIn.PluginInfo(new String[]{"\"Read\" bus (a 4-way MUX that looks like a bus)"});

	// position of the first data input in the incoming bus
	private final static int DATASTART = 0;

	// number of data inputs to the bus
	private int INSIZE;

	// position of the address in the incoming bundle
	private int ADDPOS;
	// position of the outgoing data
	private int OUTPOS;

	// size of the incoming signals
	private int ADDWIDTH, BITWIDTH;

	/**
	 * Defaults to 8-bit data and a 2-bit address, giving 4 data inputs and 4*8+2 = 34 input bits.
	 */
	public RBus()
	{
		setMeUp(8, 2);
	}

	private void setMeUp(int bitWidth, int addrWidth)
	{
		BITWIDTH = bitWidth;
		ADDWIDTH = addrWidth;

		// One data input per address value, so a 2-bit address gives 2^2 = 4 inputs.
		INSIZE = (int) Math.pow(2, ADDWIDTH);

		// input positions in the incoming bus
		// inputs:   [ 0][ 1][...][n-1][address bits]
		ADDPOS = DATASTART + INSIZE;

		// position of the outgoing data
		OUTPOS = ADDPOS + 1;

		// compute input size
		setInputSize(INSIZE * BITWIDTH + ADDWIDTH);
		setOutputSize(BITWIDTH);

		// set up input commands
		int[] inMap = new int[INSIZE + 1];
		java.util.Arrays.fill(inMap, BITWIDTH);
		// The last map entry is the address; the entries before it are the data inputs, in address
		// order.
		inMap[INSIZE] = ADDWIDTH;
		setInMap(inMap);

		// output map
		setOutMap(new int[]{BITWIDTH});

		String[] labels = new String[INSIZE + 2];
		for (int i = 0; i < INSIZE; i++)
				labels[i] = new StringBuilder("In").append(i).append("(").append(BITWIDTH).append(")").toString();
		labels[INSIZE] = new StringBuilder("Add(").append(ADDWIDTH).append(")").toString();
		labels[INSIZE + 1] = new StringBuilder("Out(").append(BITWIDTH).append(")").toString();
		setLabels(labels);
	}

	/**
	 * Source and val are not used; each call re-reads the address and the selected input, so any
	 * input change refreshes the output.
	 */
	public void evalState(int source, int val)
	{
		// get address
		int addr = binToIntPos(ADDPOS);
		//calculate input value (from specified I#)
		int inval = binToIntPos(DATASTART + addr);
		// output passed-through value
		intToBinPos(OUTPOS, inval);
	}
}
