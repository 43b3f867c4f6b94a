/*
 * Passes a bundle of configurable width straight through and shows its value in hex on the LEDs.
 * The width lives in the plugin's mode, so construct sizes the pins from it, and the menu action
 * stores a newly entered width back into the mode before rebuilding and reinitialising.
 */
package plugins.mips;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import javax.swing.JOptionPane;

public class MipsReader extends DLPlugIn {
	private static final long serialVersionUID = 1L; // for Serializable
	private static final int IN = 0;     // start of input pins
    private static final int OUT = 1;    // output pin

  private int bitWidth = 16;

  public static PluginInfo info =
  		new PluginInfo(new String[]{
  		 	"8 or 16 bit reader",
  		 	"displays current state"
  		 }
  );

  public MipsReader(int mode, long data) {
  	super(mode, data);
  	this.setActions(new String[] {"Set Bit Width ..."});
  	// The mode carries the bit width, so the no-argument constructor makes a 4-bit reader.
  	this.bitWidth = mode;
  	this.construct();
  }

  public MipsReader() { this(4, 0); }

  public void construct() {
  	this.setInputSize(bitWidth);
  	this.setOutputSize(bitWidth);
	// One hex digit per 4 bits, rounded up: 16 bits gives 4 digits, 5 bits gives 2.
	this.setLedSize((bitWidth+3)/4);
	this.setLedRadix(16);
  	this.setLabels(new String[]{"in(" + bitWidth + ")", "out(" + bitWidth + ")"});
  	this.setInMap(new int[]{bitWidth});
  	this.setOutMap(new int[]{bitWidth});
  }

		// clear the leds
  public void init() {
		this.setLeds(0);
  }

    // action performed when menu item is clicked
  public void performAction(int index) {
      switch(index) {
      	case 0: // set width of data
            getBitWidth();
    		// The width is saved as the mode so the constructor recovers it when the plugin is
    		// created again from mode and data.
    		setMode(bitWidth);
            break;
      }
	  // Runs even when the dialog was cancelled or rejected, rebuilding with the unchanged width.
	  this.construct();
      this.reInit();
  }

		/** method for model changes detection **/
	public void evalState(int source, int val) {}

		/** evaluation of model in the case val changes **/
	public void evalBundle(int pos, long val) {
		long ctr = getBundle(IN);
		setLeds(ctr);
		putBundle(OUT, ctr);
	}

    private void getBitWidth() {
       String ans;
       if ( (ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Bit Width", bitWidth)) == null) return;
       try {
	          bitWidth = (Integer.parseInt(ans));  // throws a NumberFormatException
	          // Values outside 1..64 are replaced by 32; cancel or non-numeric input leaves the
	          // old width.
	          if (bitWidth < 1 || bitWidth > 64) bitWidth = 32;
              init();
       } catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
	   }
	}
}
