/*
 * Plug-in that writes a stored value onto an 8- or 16-bit output bus on each input event. Mode 0
 * gives 16 bits and mode 1 gives 8. Both the constructor and performAction set BITWIDTH, enable
 * only the action that switches to the other width, and call construct to resize pins and labels.
 * performAction also records the new mode and reinitialises. The value lives in the plug-in's data
 * and is edited through SigGenView.
 */
package plugins.components.simulator;

import garvivo.document.DLPlugIn;

public class SigGen extends DLPlugIn {

	private static final long serialVersionUID = 1L;

	private int BITWIDTH = 16;
	private int OUTPOS = 1;
	
	public static PluginInfo info = new PluginInfo (
		new String[] {
		"8 or 16 bit signal generator",
		"outputs displayed state when clocked"
	} );
	
	/**
	 * Constructor for SigGen.
	 * @param mode 0 for 16 bit width, 1 for 8 bit width
	 * @param data stored component data
	 */
	public SigGen(int mode, long data) {
		super (mode, data);
		// Action 0 switches to 8 bits and action 1 to 16 bits.
		setActions(new String[] { "width = 8", "width = 16" } );
		switch (mode) {
		case 0:
			BITWIDTH = 16;
			actionEnable(0);
			actionDisable(1);
			break;
		case 1:
			BITWIDTH = 8;
			actionEnable(1);
			actionDisable(0);
			break;
		}
		// A mode other than 0 or 1 keeps the default width of 16 and leaves the action states as
		// setActions set them.
		construct();
	}
	
	public SigGen() {
		this(0, 0);
	}
	
	public void construct() {
		setInputSize(1);
		// One input pin and BITWIDTH output pins; the label array follows the same order.
		setOutputSize(BITWIDTH);
		setLabels(new String[] { "<>", "out(" + BITWIDTH + ")" } );
		setOutMap(new int[] { BITWIDTH });
	}
	
	public void init() {
	}
	
	public void performAction(int n) {
		switch (n) {
		case 0:
			BITWIDTH = 8;
			actionEnable(1);
			actionDisable(0);
			// Records the mode so it matches the width, the same way the constructor maps mode to
			// width.
			setMode(1);
			break;
		case 1:
			BITWIDTH = 16;
			actionEnable(0);
			actionDisable(1);
			setMode(0);
			break;
		}
		construct();
		reInit();
	}

	public void panelSetup() {
		((SigGenView)view).setSLen(BITWIDTH / 4);
		((SigGenView)view).panelSetup();
	}
	
	public void evalState(int source, int val) {
		// Ignores the source and value: every input event writes the whole stored value starting
		// at output position OUTPOS.
		intToBinPos(OUTPOS, getValue());
	}

	
	/*
	 * Public facilities
	 */

	public int getValue() {
		// Data is read as a long; the cast keeps only its low 32 bits.
		return (int)getData();
	}

	public void setValue(int value) {
		setData(value);
	}
}
