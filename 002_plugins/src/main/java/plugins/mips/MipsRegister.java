/*
 * Models an n-bit register with a clock bundle and a reset bundle. The width is kept in the mode,
 * the initial value in the data, and the print name in the init string, so all three survive
 * re-creation. A clock of 1 captures the input into held and the LEDs, a clock of 0 drives held
 * onto the output, and a reset of 1 reloads the initial value through init. Menu actions change
 * width, initial value or print name; init runs after each so the view and output match.
 */
package plugins.mips;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import javax.swing.JOptionPane;

public class MipsRegister extends DLPlugIn {
	private static final long serialVersionUID = 1L; // for Serializable
  private static final int INPOS = 0;     // start of input pins
    private static final int CLOCKPOS = 1;
   private static final int RESETPOS = 2;
   private static final int OUTPOS = 3; // BundleOut position

  private int bitWidth = 32;
   /**
    * Kept as a long so widths up to 64 bits fit.
    */
   private long held= 0;  // up to 64 bits; a new name, as saved circuits hold an int ctr
  private int initVal = 0;

  public static PluginInfo info =
  		new PluginInfo(new String[]{
  		 	"n bit register",
            "< = write",
             "> = read",
  		 	"User-configurable initial value"
  		 }
  );

   public MipsRegister() { this(32, 0, "MipsRegister"); }

  public MipsRegister(int mode, long data, String initString) {
      super(mode, data, initString);
  	  // An empty init string is replaced so init always has a print name to show.
  	  if (initString.equals("")) { this.setInitString("MipsRegister"); }

  	this.setActions(new String[] {"Bit Width ...","Initial Value ...","Print Name ..."});

      // The data value is cut to an int, so only its low 32 bits become the initial value.
      initVal = (int) data;
  	  this.bitWidth = mode;
  	  this.construct();
  }

  public void construct() {
  	// Data bits plus one clock and one reset bit; the in-map order gives bundle 0 data, 1 clock, 2
  	// reset, and the output becomes bundle 3.
  	this.setInputSize(bitWidth+2);
  	this.setOutputSize(bitWidth);
	this.setLedSize((bitWidth+3)/4);
	this.setLedRadix(16);
  	this.setLabels(new String[]{"in(" + bitWidth + ")", "<>", "Reset", "out(" + bitWidth + ")"});
  	this.setInMap(new int[]{bitWidth, 1, 1});
  	this.setOutMap(new int[]{bitWidth});
  }

		// initialization of name
  public void init() {
	   getView().setPrintName(this.getInitString());
		// Both held and the output go back to initVal, so after a reset the output shows the
		// initial value at once rather than waiting for a clock.
		held = initVal;
      setLeds(held);
      putBundle(OUTPOS,initVal);
    
          // force redraw of led
      view.repaint();
  }

    // action performed when menu item is clicked
  public void performAction(int index) {
      switch(index) {
      	case 0: // set width of data
            getBitWidth();
    		// Only the width change alters the pin layout, so only this case rebuilds and calls
    		// reInit.
    		setMode(bitWidth);
  	  		construct();
            reInit();
            break;
        case 1: // set initial Value
            getInitialValue();
            break;
   		case 2:
        	changePrintName();      
            break;
      }

  }

		/** method for model changes detection **/
	public void evalState(int source, int val) {}

		/** evaluation of model in the case val changes **/
   public void evalBundle(int pos, long val) {
      // Only a reset of 1 acts; a reset returning to 0 is ignored.
      if (pos==RESETPOS && val==1){
	  	this.init();
	  } else if (pos == CLOCKPOS) {
       // Two phases: with in = 5, clock 1 sets held and the LEDs to 5 but the output keeps its old
       // value; clock 0 then puts 5 on the output.
       if (val == 1) {
        held= getBundle(INPOS);
        setLeds(held);
	    } else {
		  putBundle(OUTPOS,held);
                   }
    }
  }

   private void getInitialValue() {
      String ans;
      if ( (ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Initial Value", initVal)) == null) return;
      try {
          // A "0x" prefix is read as hex through a long and then cut to int, so "0xFFFFFFFF"
          // becomes -1; decimal input must fit in an int.
          if (ans.startsWith("0x")) {
              initVal = (int) Long.parseLong(ans.substring(2),16);  // throws a NumberFormatException
          } else {
              initVal = Integer.parseInt(ans);  // throws a NumberFormatException
          }
          // Stored as data so the constructor reloads it later.
          setData(initVal);
          init();
      } catch (NumberFormatException ex) {
          JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
      }
   }
       
    private void getBitWidth() {
       String ans;
       if ( (ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Bit Width", bitWidth)) == null) return;
       try {
	          bitWidth = (Integer.parseInt(ans));  // throws a NumberFormatException
	          // Values outside 1..64 are replaced by 32.
	          if (bitWidth < 1 || bitWidth > 64) bitWidth = 32;
              init();
       } catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
	   }
	}
   
   private void changePrintName() {
       String ans;
       if ( (ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Print Name", getInitString())) == null) return;
       // Any text is accepted, an empty string included, and init shows it as the print name.
       setInitString(ans);
       init();
   }
}
