package plugins.fpga;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;

import plugins.fpga.util.LogicUnit;

public class FPGALut extends DLPlugIn {

	private static final long serialVersionUID = 1L;

	private static String INPROP = "lutIn";
	private static String OUTPROP = "lutOut";

	private static String BFPROP = "bitFile";

	public static PluginInfo info = new PluginInfo(
		new String[] { "FPGA Configurable Lookup Table" }
	);

	private LogicUnit lunit;

	public FPGALut() throws IOException {
		super(new String[] { INPROP, "3", OUTPROP, "2", BFPROP, "" } );
		setActions(new String[] { "Set Input Size...", "Set Output Size..." } );
		construct();
	}
	
	public FPGALut(Properties props) {
		super(props);
		setActions(new String[] { "Set Input Size...", "Set Output Size..." } );
		construct();
	}
	
	private void construct() {
		// Unlike FPGAClb there are no clock or reset pins, so the outputs start straight after the
		// inputs.
		int lutIn = getIntegerProperty(INPROP);
		int lutOut = getIntegerProperty(OUTPROP);

		setInputSize(lutIn);
		setOutputSize(lutOut);

		String[] labs = new String[lutIn + lutOut];
		for (int i = 0; i < lutIn; i++) {
			// Pin 0 carries the most significant address bit, named a(lutIn-1).
			labs[i] = new String("a" + (lutIn - i -1));
		}
		for (int i = 0; i < lutOut; i++) {
			labs[i + lutIn] = new String("D" + i);
		}
		setLabels(labs);
		
		lunit = new LogicUnit(lutIn, lutOut);
		lunit.loadInit(getProperty(BFPROP));
	}
	
	/**
	 * Directly sets a table value and stores the table
	 * in the properties.
	 * @param row row of table
	 * @param col column of table
	 * @param val value (either 0 or 1)
	 */
	public void setTable(int row, int col, int val) {
		lunit.setTable(row, col, val);
		setProperty(BFPROP, lunit.saveInit());
		computeLogic();
	}
	
	/**
	 * Evaluate output when a pin value changes.
	 */
	public void evalState(int source, int val) {
		computeLogic();
	}
	
	private void computeLogic() {
		
		int addr = 0;

		for (int i = 0; i < getLutIn(); i++) {
			// The inputs form a binary row address, e.g. 0,1,1 gives row 3.
			addr = addr * 2 + getState(i);
		}
		for (int i = 0; i < getLutOut(); i++) {
			// Output i reads column i of the addressed row directly, with no data unit between.
			putState(getLutIn() + i, lunit.getTable(addr, i));
		}
	}
	
	public void performAction(int n) {
		int ans;
		switch (n) {
		case 0:
			int lutIn = getLutIn();
			ans = newInputSize(lutIn);
			if (lutIn == ans) {
				return;
			}
			setProperty(INPROP, ans);
			// The table is cleared whenever a size changes, since a table of the old size no
			// longer fits.
			setProperty(BFPROP, "");
			break;
		case 1:
			int lutOut = getLutOut();
			ans = newOutputSize(lutOut);
			if (lutOut == ans) {
				return;
			}
			setProperty(OUTPROP, ans);
			setProperty(BFPROP, "");
			break;
		}
		construct();
		this.reInit();
	}

	/** The copy gets a table of its own, read from its copy of the properties. */
	@Override
	public FPGALut clone() {
		FPGALut other = (FPGALut) super.clone();
		other.lunit = new LogicUnit(getLutIn(), getLutOut());
		other.lunit.loadInit(other.getProperty(BFPROP));
		return other;
	}
	
	/*
	 * Public facilities 
	 */
	public int getLutIn() {
		return lunit.getLutIn();
	}
	
	public int getLutOut() {
		return lunit.getLutOut();
	}
	
	/**
	 * Returns size of decode logic table
	 * @return size of decode logic table
	 */
	public int getTblSize() {
		return lunit.getTblSize();
	}

	/**
	 * Gets direct table value. 
	 * @param row
	 * @param col
	 * @return table value
	 */
	public int getTable(int row, int col) {
		return lunit.getTable(row, col);
	}

	public static int newInputSize(int lutIn) {
		return commonGet("Input Size", lutIn);
	}

	public static int newOutputSize(int lutOut) {
		return commonGet("Output Size", lutOut);
	}

	private static int commonGet(String paramName, int current) {
		String ans;
		if ((ans = JOptionPane.showInputDialog(DLFrame.frame, 
				"Enter " + paramName, current)) == null) {
			// Cancel keeps the current size.
			return current;
		}
		try {
			int val = Integer.parseInt(ans);
			// Only positive integers are taken; zero or less keeps the current size with no
			// message.
			if (val >= 1) {
				return val;
			}
			return current;
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(DLFrame.frame,
					"Non-numerical Value",
					"Number Error", JOptionPane.ERROR_MESSAGE);
			return current;
		}
	}
}
