/*
 * Describes how the ALUn block is drawn, in the same notched shape as the 4 bit view but at 147 by
 * 87. setup reads the width from the ALUn document, so the background colour reflects the width at
 * the moment setup runs.
 */
package plugins.components.alu;

import garvivo.document.DLPlugIn;
import garvivo.view.util.ProtoPluginView;
import garvivo.view.util.UserPluginView;

import java.awt.Color;

/***************************************************************
*
* N bit ALU using bundled data
* n = 8 or 16 selected by block main config menu
*
***************************************************************/

public class ALUnView extends UserPluginView {

  private static final long serialVersionUID = 1L;

  private static final int MARGIN = 35;
  private static final int HT = 87;
  private static final int WD = 147;
  private static final int NAMEX = 55;
  private static final int NAMEY = 47;

  /**
   * Indexed by width: 0 for 8 bits, 1 for any other width.
   */
  private static final Color[] bgCol = {
    new Color(255,255,100), // pale yellow
    new Color(100,255,255)  // pale cyan
  };

  public ALUnView() {}

  public ALUnView(DLPlugIn plugin) {
    super(plugin);
  }

  public void setup() {
    // The cast throws ClassCastException if the document is not an ALUn.
    int idx = ((ALUn)getDoc()).getBITWIDTH() == 8 ? 0 : 1;
    setBGCOL(bgCol[idx]);
    // With the margin fixed at 35, z1 is 35, z2 is 112 and z3 is 50.
    setMARGIN(MARGIN);
    setHT(HT);
    setWD(WD);
    setNameX(NAMEX);
    setNameY(NAMEY);

    final int z1 = MARGIN;
    final int z2 = WD - MARGIN;
    final int z3 = z1+15;

    // Same notched outline as the 4 bit view, with the y points stretched to the taller body
    // ending at 86.
    int[][] poly = {
        {z1,z2,z2,z1,z1,z3,z3,z1},
        {1,29,58,86,58,48,38,29}
      };
    setPolygon(poly);

    ProtoPluginView.PinDesc[] topPins = {
        new ProtoPluginView.PinDesc(2,76,16)
      };
    ProtoPluginView.PinDesc[] leftPins = {
        new ProtoPluginView.PinDesc(0,14,MARGIN),
        new ProtoPluginView.PinDesc(1,72,MARGIN)
      };
    // The f1 and f0 positions are fixed at 71 and 86, not derived from the margin as in the 4 bit
    // view.
    ProtoPluginView.PinDesc[] botPins = {
        new ProtoPluginView.PinDesc(3,71,15),
        new ProtoPluginView.PinDesc(4,86,20)
      };
    ProtoPluginView.PinDesc[] rightPins = {
        new ProtoPluginView.PinDesc(5,34,MARGIN),
        new ProtoPluginView.PinDesc(6,53,MARGIN)
      };
    setTopPins(topPins);
    setLeftPins(leftPins);
    setBotPins(botPins);
    setRightPins(rightPins);
  }

} // end class ALUnView
