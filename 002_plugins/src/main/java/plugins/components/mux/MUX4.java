/*
 * Fixed 4-way, 4-bit multiplexer: four data bundles and a 2-bit select, with evalBundle copying
 * the selected input to the single output.
 */
package plugins.components.mux;

import garvivo.document.DLPlugIn;

public class MUX4 extends DLPlugIn
{
	private static final long serialVersionUID = 1L;

	private static int IN = 0, S = 4, OUT = 5;
	private static int BITWIDTH = 4, SS = 4, SWIDTH = 2;

	public static DLPlugIn.PluginInfo info =
		new DLPlugIn.PluginInfo(new String[]{"4-way multiplexer using bundled data",
			"Bitwidth = 4"});

	public MUX4()
	{
		setPrintName("MUX-4");
		setInputSize(SS * BITWIDTH + SWIDTH);
		setOutputSize(BITWIDTH);
		// set up an input args vector... S and IN, OUT 4 wide
		setInMap(new int[]{BITWIDTH, BITWIDTH, BITWIDTH, BITWIDTH, SWIDTH});
		setOutMap(new int[]{BITWIDTH});
		setLabels(new String[]{"I0(4)", "I1(4)", "I2(4)", "I3(4)", "S0-S1", "O(4)"});
	}

	// bundled input is handled in evalBundle
	public void evalState(int source, int val)
	{
	}

	public void evalBundle(int pos, long val)
	{
		// The select value 0 to 3 is used directly as a bundle index, since the inputs occupy
		// bundles 0 to 3; e.g. 2 copies I2 to bundle 5.
		int choice = (int) getBundle(S);
		putBundle(OUT, (int) getBundle(choice + IN));
	}
}
