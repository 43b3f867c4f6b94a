package plugins.fsm;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import javax.swing.JOptionPane;

/**
 * multibit register
 */
public class MultRegister extends DLPlugIn {
	private static final long serialVersionUID = 1L;
	/**
	 * Bundle indices in setInMap order; OUTPOS 5 is the output bundle after the five input
	 * bundles.
	 */
	private static final int INPOS = 0,		// input position
	LOADPOS = 1,	// enable
	CLEARPOS = 2, // clear
	SHRPOS = 3,		// shift right (a one bit shift divide)
	CLOCKPOS = 4,	// clock
	OUTPOS = 5;   // output position
	private int bitWidth = 8;	// bit width
	private long held = 0;			// counter, up to 64 bits; a new name, as saved circuits hold an int ctr
	private int initVal = 0;	// initial value
	public static DLPlugIn.PluginInfo info = new DLPlugIn.PluginInfo(new String[] {"n bit register", "< = write", "> = read", "User-configurable initial value"});

	/**
	 * constructor
	 */
	public MultRegister() {
		// Defaults: 32-bit width, initial value 0, empty print name.
		this(32, 0, "");
	}
	
	/**
	 * constructor
	 * @param mode bit width
	 * @param data initial value
	 * @param initStr print name
	 */
	public MultRegister(int mode, long data, String initStr) {
		super(mode, data, initStr);
		setActions(new String[] {"Bit Width ...", "Initial Value ...", "Print Name..."});
		// The long data is narrowed to int.
		initVal = (int)data;
    bitWidth = mode;
		construct();
	}

  /**
   * post-initialization construct
   */
  public void construct() {
    // The data bits plus four 1-bit control pins: load, clear, shr and clock.
    setInputSize(bitWidth + 4);
    setOutputSize(bitWidth);
    // One hex digit per 4 bits, rounded up; e.g. 8 bits need 2 digits and 10 bits need 3.
    setLedSize((bitWidth+3)/4); // how many digits needed?
    setLedRadix(16);
    setLabels(new String[] {"in("+bitWidth+")", "load", "clear", "shr", ">", "out("+bitWidth+")"});
    setInMap(new int[] {bitWidth, 1, 1, 1, 1});
    setOutMap(new int[] {bitWidth});
  }

	/**
	 * initialize
	 */
	@Override
	public void init() {
		held = initVal & 0xffffffffL;
		setPrintName(getInitString());
		setLeds(held); // display number
		intToBinPos(OUTPOS, initVal); // sets output value to initial value
	}

	/**
	 * performs an action
	 * @param n the action number
	 */
	public void performAction(int n) {
		switch (n) {
		case 0:
			// The dialog updates bitWidth; setMode persists it and construct resizes the pins
			// before reInit.
			getBitWidth(); // invoke dialog
			setMode(bitWidth); // save value
			construct();
			reInit();
			break;
		case 1:
			getInitialValue(); // invoke dialog
			break;
		case 2:
			changePrintName();
			reInit();
			break;
		}
	}

	/**
	 * update state
	 * @param source source idx
	 * @param val source value
	 */
	public void evalState(int source, int val) {}

	/**
	 * eval bundle routine
	 * @param pos the input position
	 * @param val the value
	 */
	public void evalBundle(int pos, long val) {
		switch (pos) {
		case CLOCKPOS:
			// Acts only when the clock value is nonzero.
			if (val == 0) return;
			// Order matters: clear restores initVal, load then overrides it, and shr halves
			// whichever value remains; e.g. load 6 with shr outputs 3.
			if (getStatePos(CLEARPOS) == 1) // clear
				init();
			if (getStatePos(LOADPOS) == 1) { // enable
				held = binToLongPos(INPOS);
				setLeds(held); // update
			}
			if (getStatePos(SHRPOS) == 1) {
				// A logical shift, so the top bit fills with zero.
				held = held>>>1;
				setLeds(held);
			}
			longToBinPos(OUTPOS, held); // set output
			break;
		}
	}

	/**
	 * gets the initial value
	 */
	private void getInitialValue() {
		String ans; // answer
		// Cancel returns null and keeps the current value.
		if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Initial Value",
				Integer.valueOf(initVal)) ) == null) return;
		try {
			initVal = Integer.parseInt(ans);
			// Stores the value as data so it is kept along with the mode and print name.
			setData(initVal); // set data to initial value
			// stands by to init...
			reInit();
		}
		catch (NumberFormatException ex) { // handle exception
			JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	
	/**
	 * gets the bit width
	 */
	private void getBitWidth() {
		String ans; // answer
		if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Bit Width",
				Integer.valueOf(bitWidth)) ) == null) return;
		try {
			bitWidth = Integer.parseInt(ans);
			if (bitWidth < 1 || bitWidth > 64) bitWidth = 32; // out of range: fall back to 32
			reInit();
		}
		catch (NumberFormatException ex) { // handle exception
			JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
	}

	/**
	 * sets new print name
	 */
	private void changePrintName() {
		String ans;
		String pName = getInitString();
		if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Print Name",
				pName) ) == null) return;
		setInitString(ans); // set init string...
		reInit();
	}
}
