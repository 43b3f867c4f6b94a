package plugins.mips;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import java.util.Arrays;

import javax.swing.JOptionPane;

/***************************************************
 *
 * MipsMux is the class which will generate the model
 * for a Multiplexer.
 *
 *
 * Design for data registration:
 *
 * Mode value  0 = 2 way
 *             1 = 4 way
 *             2 = 8 way
 *             3 = 16 way
 *             4 = 32 way
 *
 **************************************************/

public class MipsMux extends DLPlugIn {

	private static final long serialVersionUID = 1L; // for Serializable

	public static final int SELECTSIZE = 5; // number of selectable mux sizes

		// i/o constant pin variables
	private int IN = 0;  // start of input pins; others determined by selectSize
	private int S;       // select pins init in setup
	private int OUT;     // output pin init in setup

	private int bitWidth = 1;  // maximum 64 bits wide

	public static PluginInfo info =
							new PluginInfo(new String[]{"User-configurable n-way multiplexer", "n = 2 (default), 4, 8, 16, 32", "Default bitwidth is 1"});
			
	/**
	 * The no-argument form gives mode 0 (2 way) and data 1, so the default is a 1-bit, 2-way mux.
	 */
	public MipsMux() { this(0,1); }

	public MipsMux(int mode, long data) {
	    super(mode, data);
	    this.setActions(new String[] {"Set Select Size...", "Set Bit Width..."});
	    setMeUp();
	    this.actionEnable(0);
	}

		// initialization of name
	public void init() {
		this.setPrintName("MUX");
	}

	// sets up pin values and restructures the view
	private void setMeUp() {
	    // Mode is the power index minus one and data holds the bit width, so both settings survive
	    // a reload through the base class.
	    int mode = getMode();
	    bitWidth = (int) getData();
	    int selectSize = this.getSelectSize(mode);
	    // Select width is mode+1 bits; for example mode 2 gives 8 inputs and 3 select bits.
	    int sWidth = mode+1;       // 2 way = 1 bit, 4 way = 2 bit, etc.

			// set positions for control wires
	    S = IN + selectSize;
	    // The output index follows the single select bundle, so for 4 inputs IN=0..3, S=4 and
	    // OUT=5.
	    OUT = S + 1;

	    // Pin count is every data bundle plus the select bits; for example 4-way at 8 bits gives
	    // 4*8+2 = 34.
	    setInputSize(selectSize*bitWidth + sWidth);
	    this.setOutputSize(bitWidth);

	    int[] inmap = new int[selectSize+1];
	    Arrays.fill(inmap, bitWidth);
	    // The last input bundle is the select, sized by sWidth rather than bitWidth.
	    inmap[selectSize] = sWidth;
	    this.setInMap(inmap);
	    this.setOutMap(new int[]{bitWidth});

	    String[] labels = new String[selectSize+2];
	    int i;
	    for (i=0; i<selectSize; i++) {
			labels[i] = "I" + i + "(" + bitWidth + ")";
	    }
	    labels[i] = (sWidth == 1) ? "S" : ("S0-S" + (sWidth-1));
	    labels[i+1] = "O(" + bitWidth + ")";

	    this.setLabels(labels);
	}

	// action performed when menu item is clicked
	public void performAction(int index) {
	    switch(index) {
	      case 0: // set select size
	        int mode = getMode();
			int ans = 2;
			// This case always sets mode 2 (8-way) and does nothing when mode is already 2.
			if (mode == ans ) return;

	        setMode(ans); //  change select size
	        break;
	      case 1: // set width of data
	        // The dialog updates the field bitWidth, which is then saved as data; setMeUp reads
	        // width back from data, not from the field.
	        this.getBitWidth();
			setData(bitWidth);
	        break;
	    }
		// Pins and maps must be rebuilt before reInit so the new sizes are in place.
		this.setMeUp();  // this will reset all the i/o stuff
	    this.reInit();
	}

		/** method for model changes detection **/
	public void evalState(int source, int val) {}

		/** evaluation of model in the case val changes **/
	public void evalBundle(int pos, long val) {
	    // The select bundle value picks the input index; it stays in range because the select has
	    // exactly mode+1 bits.
	    int choice = (int) getBundle(S); // extract integer value from bit values
	    putBundle(OUT, getBundle(IN+choice));
	}

	public int getCurrentSelectSize() { return this.getSelectSize(getMode()); }

	/**
	 * For example mode 0 gives 2 inputs and mode 4 gives 32.
	 */
	public int getSelectSize(int mode) { return (int) Math.pow(2,mode+1); }

    public int getOutPos() {return OUT;}

    private void getBitWidth() {
       String ans;
       if ( (ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Bit Width", bitWidth)) == null) return;
       try {
	          bitWidth = (Integer.parseInt(ans));  // throws a NumberFormatException
	          // Out-of-range widths fall back to 32 instead of being rejected.
	          if (bitWidth < 1 || bitWidth > 64) bitWidth = 32;
              init();
       } catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
	   }
	}
}
