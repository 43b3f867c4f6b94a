/*
 * Simulates a configurable logic block made of lutIn address inputs plus clock and reset pins. The
 * address selects a row of a LogicUnit table, and a DUnit turns that row into lutOut outputs. The
 * contents of both units are kept as strings in the plug-in properties: construct and clone reload
 * them, and every edit saves them. On clock high, evalState latches the addressed row into the
 * DUnit; on reset high it resets the DUnit; either way it then recomputes every output. Resizing
 * clears the table string and rebuilds everything.
 */
package plugins.fpga;

import garvivo.document.DLPlugIn;

import java.io.IOException;
import java.util.Properties;

import plugins.fpga.util.DUnit;
import plugins.fpga.util.LogicUnit;

public class FPGAClb extends DLPlugIn {

	private static final long serialVersionUID = 1L;
	public static PluginInfo info = new PluginInfo(
		new String[] { "FPGA Confiburable logic block" }
	);

	private static String INPROP = "lutIn";
	private static String OUTPROP = "lutOut";

	private static String LFPROP = "LbitFile";
	private static String DFPROP = "DbitFile";

	/**
	 * Both pin indices are set in construct to the two inputs that follow the address pins.
	 */
	private int clockPin, resetPin;

	private LogicUnit lunit;
	private DUnit dunit;
	
	public FPGAClb() throws IOException {
		// Defaults are 3 address inputs, 2 outputs and empty unit strings.
		super(new String[] { INPROP, "3", OUTPROP, "2", LFPROP, "", DFPROP, "" } );
		setActions(new String[] { "Set Input Size...", "Set Output Size..." } );
		construct();
	}

	public FPGAClb(Properties props) {
		super(props);
		setActions(new String[] { "Set Input Size...", "Set Output Size..." } );
		construct();
	}

	private void construct() {
		// Integer.parseInt throws NumberFormatException if the property is missing or not numeric.
		int lutIn = Integer.parseInt(properties.getProperty(INPROP));
		int lutOut = Integer.parseInt(properties.getProperty(OUTPROP));

		// With lutIn 3 and lutOut 2, pins 0 to 2 are the address, 3 is the clock, 4 is reset, and
		// the outputs are pins 5 and 6.
		setInputSize(lutIn + 2);
		setOutputSize(lutOut);
		clockPin = lutIn;
		resetPin = lutIn + 1;

		String[] labs = new String[lutIn + lutOut + 2];
		for (int i = 0; i < lutIn; i++) {
			// Labels run in reverse, so pin 0 is a2; this matches computeAddr, which shifts pin 0
			// in as the highest bit.
			labs[i] = new String("a" + (lutIn - i - 1));
		}
		labs[lutIn] = ">";
		labs[lutIn + 1] = "Reset";
		for (int i = 0; i < lutOut; i++) {
			// getInputSize is lutIn + 2 at this point, so the output labels follow the clock and
			// reset labels.
			labs[i + getInputSize()] = new String("D" + i);
		}
		setLabels(labs);
		
		lunit = new LogicUnit(lutIn, lutOut);
		lunit.loadInit(getProperty(LFPROP));
		
		dunit = new DUnit(lutOut);
		dunit.loadInit(getProperty(DFPROP));
	}
	
	/**
	 * Directly sets a table value and stores the tables
	 * in the properties.
	 * @param row row of table
	 * @param col column of table
	 * @param val value (either 0 or 1)
	 */
	public void setTable(int row, int col, int val) {
		lunit.setTable(row, col, val);
		// Both strings are saved so the properties always hold the current state of both units.
		setProperty(LFPROP, lunit.saveInit());
		setProperty(DFPROP, dunit.saveInit());
		computeLogic();
	}

	public void setSelect(int idx, int val) {
		dunit.setSelect(idx, val);
		setProperty(LFPROP, lunit.saveInit());
		setProperty(DFPROP, dunit.saveInit());
		computeLogic();
	}
	
	/**
	 * Evaluate output when a pin value changes.
	 */
	public void evalState(int source, int val) {
		// Clock and reset act only on value 1, and the clock is checked first, so one event never
		// does both. Every event, address changes included, then recomputes the outputs.
		if (source == clockPin && val == 1) {
			clockIn();
		} else 
		if (source == resetPin && val == 1) {
			dunit.reset();
		}
		computeLogic();
	}

	private void clockIn() {
		int addr = computeAddr();
		dunit.clockIn(lunit.getRow(addr));
	}

	private int computeAddr() {
		int addr = 0;
		for (int i = 0; i < getLutIn(); i++) {
			// Pin 0 is the highest bit: states 1, 0, 1 on pins 0 to 2 give address 5.
			addr = addr * 2 + getState(i);
		}
		return addr;
	}
	
	private void computeLogic() {
		int addr = computeAddr();
		
		int row[] = lunit.getRow(addr);

		for (int i = 0; i < getLutOut(); i++) {
			// Output i takes its level from the DUnit, given bit i of the addressed row.
			putState(getInputSize() + i, dunit.getState(i, row[i]));
		}
	}

	public void performAction(int n) {
		int ans;
		switch (n) {
		case 0:
			int lutIn = getLutIn();
			// The dialog returns the current size on cancel, non-numeric input or a value below 1,
			// and the check below then leaves everything unchanged.
			ans = FPGALut.newInputSize(lutIn);
			if (lutIn == ans) {
				return;
			}
			setProperty(INPROP, ans);
			// Clears the old table string, since its row count no longer matches the new size.
			setProperty(LFPROP, "");
			break;
		case 1:
			int lutOut = getLutOut();
			ans = FPGALut.newOutputSize(getOutputSize());
			if (lutOut == ans) {
				return;
			}
			setProperty(OUTPROP, ans);
			setProperty(LFPROP, "");
			break;
		}
		// construct rereads the changed properties and rebuilds pins, labels and both units before
		// reInit.
		construct();
		this.reInit();
	}

	/** The copy gets a table and flip-flops of its own, read from its copy of the properties. */
	@Override
	public FPGAClb clone() {
		FPGAClb other = (FPGAClb) super.clone();
		other.lunit = new LogicUnit(getLutIn(), getLutOut());
		other.lunit.loadInit(other.getProperty(LFPROP));
		other.dunit = new DUnit(getLutOut());
		other.dunit.loadInit(other.getProperty(DFPROP));
		return other;
	}

	/*
	 * Public facilities 
	 */
	public int getLutIn() {
		// Sizes come from the LogicUnit, so they reflect the last construct and not a property set
		// since.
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
	
	public int getSelect(int j) {
		return dunit.getSelect(j);
	}
}
