package plugins.components.alu;

import garvivo.document.DLPlugIn;

import java.io.IOException;
import java.util.Properties;

/***************************************************************
*
* N bit ALU using bundled data
* n = 8 or 16 selected by block main config menu
*
***************************************************************/

public class ALUn extends DLPlugIn {

  private static final long serialVersionUID = 1L;

  // Constants
  private static final int ABANK = 0; 

  private static final String WIDTH_PROP = "Width";
  private static final String DEFAULT_WIDTH = "8";

  // properties set at construction time
  private int BITWIDTH;
  private int BBANK; 
  // number of input pins of an "ALU" block
  //  - channel 0 and channel 1 (BITWIDTH bits each)
  //  - Cin, F1, F0 (1 bit each)
  private int CBANK; 
  private int COUT;
  private int CIN;
  private int F1;
  private int F0;


  public static final PluginInfo info = new PluginInfo(
    new String[]
     {
      "n bit ALU using bundled data (n = 8 or 16)",
      " 00: C = A + B",
      " 10: C = A & B",
      " 01: C = A + ~B",
      " 11: C = A | B"
      });

  public ALUn() throws IOException {
    // The default width "8" is stored as a property, so construct() can read it back.
    super(new String[] {WIDTH_PROP, DEFAULT_WIDTH}); 
    setActions(new String[] {"width = 8", "width = 16"});
    construct();
  }

  public ALUn(Properties props) {
    super(props); 
    // The actions are registered before construct(), which enables and disables them by index.
    setActions(new String[] {"width = 8", "width = 16"});
    construct();
  }

  @Override
  public void init() {
    // The print name follows the width, e.g. ALU-16.
    setPrintName("ALU-"+BITWIDTH);
  }


  private void construct() {
    BITWIDTH = getIntegerProperty(WIDTH_PROP);
    // Only the action for the other width stays enabled. Any width other than 8 is treated as 16
    // for the menu, but the pin layout still uses the stored value.
    actionEnable(BITWIDTH == 8 ? 1 : 0);
    actionDisable(BITWIDTH == 8 ? 0 : 1);
    BBANK = BITWIDTH;
    CIN = BBANK+BITWIDTH;
    F1 = CIN+1;
    F0 = F1+1;
    // C starts right after the last input. At width 8 the inputs are 0-18, C is 19-26 and Cout is
    // 27. At width 16, C is 35-50 and Cout is 51.
    CBANK = F0+1;
    COUT = CBANK+BITWIDTH;

    setInputSize(2*BITWIDTH+3);
    setOutputSize(BITWIDTH+1);

    setInMap(new int[] {BITWIDTH,BITWIDTH,1,1,1});
    setOutMap(new int[] {BITWIDTH, 1});

    setLabels(new String[] 
              {"A0-A"+(BITWIDTH-1), 
               "B0-B"+(BITWIDTH-1), 
               "Cin","f1", "f0", 
               "C0-C"+(BITWIDTH-1), 
               "Cout"});
  }


  // action 0 selects width 8, action 1 selects width 16
  public void performAction(int n) {
    // The property is written first because construct() reads the width back from it. Any n other
    // than 0 selects 16.
    setProperty(WIDTH_PROP, (n==0 ? 8 : 16));
    construct();
    reInit();
  }


  public void evalState(int source, int val) {
    // The outer switch is on F0 and the inner one on F1, while the info codes list f1 first. Other
    // select values leave every output unchanged.
    switch (getState(F0)) {
    case 0: // F0==0
      switch (getState(F1)) {
      case 0: // f1==0 
        {
          int[] a = aBank();
          int[] b = bBank();
          int cin = getState(CIN);

          int[] ans = fullAdd(a,b,cin);
          cBank(ans);
          putState(COUT, ans[BITWIDTH]);
        }
        break;
      case 1: // f1==1
        // The logic modes never write Cout.
        for (int i=0; i<BITWIDTH; i++) {
          cBank(i, aBank(i) & bBank(i));
        }
        break;
      }
      break;
    case 1: // F0==1
      switch (getState(F1)) {
      case 0: // f1==0 
        {
          int[] a = aBank();
          int[] b = bBank();
          int cin = getState(CIN);
          // With Cin=1 this gives A - B. At width 8, 5 - 3 is 00000101 + 11111100 + 1 = 1
          // 00000010, so C=2 and Cout=1.
          int[] c = invert(b);

          int[] ans = fullAdd(a,c,cin);
          cBank(ans);
          putState(COUT, ans[BITWIDTH]);
        }
        break;
      case 1: // f1==1
        for (int i=0; i<BITWIDTH; i++) {
          cBank(i, aBank(i) | bBank(i));
        }
        break;
      }
      break;
    }
  }

  // dirty - no array bounds checking -- not an issue as 
  // forced to use controlled values
  private int[] aBank() { return getData(ABANK); } 
  private int[] bBank() { return getData(BBANK); }
  private int aBank(int x) { return getState(x+ABANK); } 
  private int bBank(int x) { return getState(x+BBANK);}
  private void cBank(int x, int val) { putState(x+CBANK, val);}


  private void cBank(int[] val) {
    for (int i=0; i<BITWIDTH; i++)
      cBank(i, val[i]);
  }


  // base is a pin base offset (ABANK,BBANK)
  // dirty - no array bounds checking 
  private int[] getData(int base) {
    int[] ans = new int[BITWIDTH];
    for (int i=0; i<BITWIDTH; i++) {
      ans[i] = getState(i+base);
    }
    return ans;
  }

  private int[] invert(int[] x) {
    // This assumes each bit is 0 or 1.
    int[] ans = new int[x.length];
    for (int i=0; i<x.length; i++) {
      ans[i] = 1 - x[i];
    }
    return ans;
  }


  // LOGICAL definitions
  // Given two bits returns binary answer
  private int[] halfAdd(int x, int y) {
    return new int[]{x ^ y, x & y};
  }

  // Given 2 bits and carry, return sum and carry
  private int[] fullAdd(int x, int y, int c) {
    int[] ans1 = halfAdd(x,y);
    int[] ans2 = halfAdd(ans1[0],c);
    // The two half-adder carries can never both be 1, so OR gives the carry out.
    return new int[]{ans2[0], ans1[1] | ans2[1]};
  }


  /**
   * Index 0 is the least significant bit. The final carry lands at index BITWIDTH.
   */
  private int[] fullAdd(int[] x, int[] y, int cin) {
    int[] ans = new int[BITWIDTH+1];
    for (int i=0; i<BITWIDTH; i++) {
      int[] z = fullAdd(x[i],y[i],cin);
      ans[i] = z[0];
      cin = z[1];
    }
    ans[BITWIDTH] = cin;
    return ans;
  }

  /**
   * ALUnView reads this to pick its background colour.
   */
  public int getBITWIDTH(){
    return BITWIDTH;
  }

} // end class ALUn
