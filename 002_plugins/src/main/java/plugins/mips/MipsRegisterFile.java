/*
 * Models a 32-entry, 32-bit register file with two read ports and one write port. Bundles 0 to 6
 * are inputs and 7 and 8 the two outputs. A change of a read address drives its output at once; a
 * clock of 1 with enable 1 writes the data, and a clock of 0 republishes both reads. Reset clears
 * all registers. Displayed values are pushed to the MipsRegisterFileView.
 */
package plugins.mips;

import garvivo.document.DLPlugIn;

public class MipsRegisterFile extends DLPlugIn {

   private static final int READ1 = 0;
   private static final int READ2 = 1;
   private static final int WRITE = 2;
   private static final int DATA = 3;
   private static final int ENABLE = 4;
   private static final int CLOCK = 5;
   private static final int RESET = 6;
   
   private static final int OUT1 = 7;
   private static final int OUT2 = 8;
   
   private int registerCount = 32;
   private int bitwidth = 32;
   
   private int[] values = new int[registerCount];
   
   public int[] getValues() {
      return values;
   }

   public static PluginInfo info = new PluginInfo(new String[]{
      "A MIPS style register; can read two registers at the same time"
   });

   public MipsRegisterFile() {
      // Three 5-bit addresses, 32 data bits and three 1-bit controls: 15 + 32 + 3 = 50 input bits.
      setInputSize(3*5+32+3);
      this.setOutputSize(2*32);
      this.setInMap(new int[]{5,5,5,32,1,1,1});
      this.setOutMap(new int[]{32,32});
      this.setLedSize(256);
      this.setLedRadix(16);
      this.setLabels(new String[]{"Rd 1 I", "Rd 2 I", "Wr add", "Wr dat", "Wr en","Clock", "Reset","Rd 1 O","Rd 2 O"});
   }
   
   public void panelSetup() {
      ((MipsRegisterFileView) view).panelSetup();
   }

   /** The copy gets registers of its own, not the source's. */
   @Override
   public MipsRegisterFile clone() {
      MipsRegisterFile other = (MipsRegisterFile) super.clone();
      other.values = values.clone();
      return other;
   }

    // message from outside to change state
  public void evalState(int source, int val) { }

    // method for model changes detection
  public void evalBundle(int pos, long val) {
      int write = 0;
      switch (pos) {
        case READ1:
           // A 5-bit address gives 0..31, the full index range of the 32 registers.
           putBundle(OUT1, values[(int) getBundle(READ1)]);
           break;
        case READ2:
           putBundle(OUT2, values[(int) getBundle(READ2)]);
           break;
        case CLOCK:
           // Both enable and clock must be 1; register 0 is written like any other.
           if((getBundle(ENABLE) == 1) && (getBundle(CLOCK) == 1)){
              write = (int)getBundle(WRITE);
              values[write] = (int) getBundle(DATA);
              this.show();
           }
           // A write reaches the outputs only when the clock returns to 0, or earlier if a read
           // address changes.
           if(getBundle(CLOCK) == 0) {
              putBundle(OUT1,values[(int) getBundle(READ1)]);
              putBundle(OUT2,values[(int) getBundle(READ2)]);
           }
           break;
        case RESET:
           // A fresh array holds all zeros, clearing every register at once.
           values = new int[registerCount];
           this.show();
           putBundle(OUT1, 0);
           putBundle(OUT2, 0);
           break;
     }
  }  
  
  /**
   * Copies each register into the view's text fields; bitwidth serves as the count and equals the
   * 32 registers.
   */
  private void show() {
      for (int i=0; i< bitwidth; i++) {
           ((MipsRegisterFileView) view).setReg(i,values[i]);
      }
  }
}
