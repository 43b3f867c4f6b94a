package plugins.fpga;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;

import plugins.fpga.util.SwitchUnit;

public class FPGASwm extends DLPlugIn {

	private static final long serialVersionUID = 1L;

	// Glue code required for plugin system
    public static PluginInfo info = new PluginInfo(new String[] {"FPGA Switching Matrix"});
    // The Switching Module Object
    private SwitchUnit sunit;

    // PROPERTY NAMES AND DEFAULTS
    private static final String SWMOUT = "swmOut";
    private static final String BWIDTH = "bitWidth";
    private static final String BITFILE = "bitfile";
    // number of inputs to the module
    int swmIn;
    // number of outputs from the module
    int swmOut;
    // number of bits used for switch selection
    int bitWidth;

    public FPGASwm() throws IOException {
        super(new String[] {SWMOUT, "2", BWIDTH, "2", BITFILE, ""});
        setActions(new String [] {"Set Selection Bitwidth...","Set Output Size..."});
        this.construct();
    }

	public FPGASwm(Properties properties) {
		super(properties);
        setActions(new String [] {"Set Selection Bitwidth...","Set Output Size..."});
        this.construct();
	}

	private void construct(){

		//******************* load stored values ***********************
		bitWidth = getIntegerProperty(BWIDTH);
		swmOut = getIntegerProperty(SWMOUT);
		// Every combination of the select bits picks one input, so the input count is 2^bitWidth:
		// bitWidth 2 gives inputs m0..m3.
		swmIn = (int)Math.pow(2.0f, bitWidth);

		// overwrite input and output sizes:
		setInputSize(swmIn);
		setOutputSize(swmOut);

		// set labels:
		String labs[] = new String[swmIn + swmOut];
		for (int i = 0; i < swmIn; i++) {
			labs[i] = new String("m" + i);
		}
		for (int i = 0; i < swmOut; i++) {
			labs[i + swmIn] = new String("o" + i);
		}

		setLabels(labs);

		// create SwitchUnit holding the select bits:
		sunit = new SwitchUnit(swmOut, bitWidth);
		// load saved initial configuration (if any):
		sunit.loadInit(getProperty(BITFILE));

	}

	public void setSelect(int selectIdx, int selectBits) {
		sunit.setSelect(selectIdx, selectBits);
		// store sunit's configuration in the properties:
		properties.setProperty(BITFILE, sunit.saveInit());

		computeLogic();
	}

	public void evalState(int stateIndex, int val) {
		computeLogic();
	}

	private void computeLogic() {
		// Reads all inputs first, then drives every output from them through the select
		// configuration.
		int[] inps = new int[swmIn];
		for (int i = 0; i < swmIn; i++) {
			inps[i] = getState(i);
		}

		for (int i = 0; i < swmOut; i++) {
			// getInputSize() equals swmIn after construct, so outputs are written after the
			// inputs.
			putState(getInputSize() + i, sunit.getState(i, inps));
		}
	}
	// actions: 0 = new bit width, 1 = new output size
	public void performAction(int selectindx) {
		int ans;
		switch(selectindx){
		case 0:	ans = newSelectSize(bitWidth);
				if(bitWidth == ans) {
					return;
				}
				properties.setProperty(BWIDTH, Integer.toString(ans));

				// bit width changes, so stored select values will no longer fit:
				properties.setProperty(BITFILE, "");
				break;
		case 1:	ans = newOutputSize(swmOut);
				if(swmOut == ans)
					return;
				properties.setProperty(SWMOUT, Integer.toString(ans));
				properties.setProperty(BITFILE, "");
				break;
		}
		// rebuild with the new sizes
		construct();
		reInit();
	}

	/** The copy gets a selection of its own, read from its copy of the properties. */
	@Override
	public FPGASwm clone() {
		FPGASwm other = (FPGASwm) super.clone();
		other.sunit = new SwitchUnit(swmOut, bitWidth);
		other.sunit.loadInit(other.getProperty(BITFILE));
		return other;
	}
	// access to some FPGASwm information:

	public int getSwmIn(){
		return swmIn;
	}
	public int getSwmOut(){
		return swmOut;
	}
	public int getBitWidth(){
		return bitWidth;
	}

	public int getSelectBit(int selectIdx, int bitIdx){
		return sunit.getSelectBit(selectIdx, bitIdx);
	}

	public void setSelectBit(int selectIdx, int bitIdx, int val){
		sunit.setSelectBit(selectIdx, bitIdx, val);
		// store sunit's configuration in the properties:
		properties.setProperty(BITFILE, sunit.saveInit());

		computeLogic();
	}

	public static int newSelectSize(int selectSize) {
		return commonGet("Selection Bitwidth", selectSize);
	}
	public static int newOutputSize(int swmOut) {
		return commonGet("Output Size", swmOut);
	}
	/**
	 * Returns current unchanged on cancel, on a value below 1, or on non-numeric input (with an
	 * error dialog), so callers see no change and return early.
	 */
	private static int commonGet(String paramName, int current) {
		String ans;
		if((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter " + paramName, Integer.valueOf(current))) == null) {
			return current;	// if ans == null, no change!
		}
		try {
			int val = Integer.parseInt(ans);
			if (val >= 1) {
				return val;
			}
			else {
				return current;
			}
		} catch(NumberFormatException except){
			JOptionPane.showMessageDialog(DLFrame.frame,"Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
			return current;
		}
	}

}
