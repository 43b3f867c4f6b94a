package plugins.components.alu;

import garvivo.document.DLPlugIn;

/***************************************************************
*
* 4 bit ALU using bundled data
*
***************************************************************/

public class ALU4 extends DLPlugIn {

  private static final long serialVersionUID = 1L;

  // Constants
  private static final int BITWIDTH = 4;
  // number of input pins of an "ALU" block
  //  - channel 0 and channel 1 (BITWIDTH bits each)
  //  - Cin, F1, F0 (1 bit each)
  private static final int ABANK = 0; 
  private static final int BBANK = ABANK+BITWIDTH; 
  /**
   * Outputs are numbered after the 11 inputs. C takes states 11-14 and Cout takes 15 (4+4+3 = 11).
   */
  private static final int CBANK = BBANK+BITWIDTH+3;
  private static final int COUT = CBANK+BITWIDTH;
  private static final int CIN = BBANK+BITWIDTH;
  private static final int F1 = CIN+1;
  private static final int F0 = F1+1;

  public static final PluginInfo info = new PluginInfo(
    new String[]
     {
      "4 bit ALU using bundled data (n = 8 or 16)",
      " 00: C = A + B",
      " 10: C = A & B",
      " 01: C = A + ~B",
      " 11: C = A | B"
      });

  public ALU4() {
    setInputSize(2*BITWIDTH+3);
    setOutputSize(BITWIDTH+1);

    setInMap(new int[] {BITWIDTH,BITWIDTH,1,1,1});
    setOutMap(new int[] {BITWIDTH, 1});

    setLabels(new String[] {"A0-A3", "B0-B3", "Cin","f1", "f0", "C0-C4", "Cout"});
  }

  public void evalState(int source, int val) {
    // The outer switch is on F0 and the inner one on F1. The info codes are written f1 f0, so "10"
    // (F1=1, F0=0) means AND. A select value other than 0 or 1 writes no output at all.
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
        // The logic modes never write Cout, so it keeps its last value.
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
          // With Cin=1 this gives A - B in two's complement. For 5 - 3: 0101 + 1100 + 1 = 1 0010,
          // so C=2 and Cout=1.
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

  // Banks contain BITWIDTH bits each
  // dirty - no array bounds checking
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
    // This assumes each bit is 0 or 1, and 1 - x flips it.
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
    // The two half-adder carries can never both be 1, so OR gives the carry. For 1+1+1 the sum is
    // 1 and the carry is 1.
    return new int[]{ans2[0], ans1[1] | ans2[1]};
  }


  /**
   * Index 0 is the least significant bit. The carry ripples upward, and the final carry ends up at
   * index BITWIDTH.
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

} // end class ALU4
