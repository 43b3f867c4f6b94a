/*
 * Describes how the ALU4 block is drawn: setup fixes a pink 140 by 82 body, an outline polygon and
 * the place of each pin. Pin indexes 0 to 6 follow the label order of ALU4, so A and B sit on the
 * left, Cin on top, f1 and f0 at the bottom, and C and Cout on the right.
 */
package plugins.components.alu;

import garvivo.document.DLPlugIn;
import garvivo.view.util.ProtoPluginView;
import garvivo.view.util.UserPluginView;

import java.awt.Color;

/***************************************************************
*
* 4 bit ALU using bundled data
*
***************************************************************/

public class ALU4View extends UserPluginView {

  private static final long serialVersionUID = 1L;

  private static final int HT = 82;
  private static final int WD = 140;
  /**
   * Centres a name about 30 wide: (140-30)/2 gives 55.
   */
  private static final int NAMEX = (WD-30)/2;
  private static final int NAMEY = 45;

  public ALU4View() {}

  public ALU4View(DLPlugIn plugin) {
    super(plugin);
  }

  public void setup() {
    setBGCOL(new Color(255,200,200));
    setHT(HT);
    setWD(WD);
    setNameX(NAMEX);
    setNameY(NAMEY);

    // The margin is read from the base view, so z1 and z2 inset the outline by it on each side.
    final int margin = getMARGIN();
    final int z1 = margin;
    final int z2 = WD - margin;
    final int z3 = z1+15;

    // Paired x and y rows: the left edge steps in to z3 between y 36 and 45 to cut the notch, and
    // the right edge spans only y 27 to 54.
    int[][] poly = {
        {z1,z2,z2,z1,z1,z3,z3,z1},
        {1,27,54,81,54,45,36,27}
      };
    setPolygon(poly);

    ProtoPluginView.PinDesc[] topPins = {
      new ProtoPluginView.PinDesc(2,73,15)
    };
    ProtoPluginView.PinDesc[] leftPins = {
      new ProtoPluginView.PinDesc(0,13,margin),
      new ProtoPluginView.PinDesc(1,68,margin)
    };
    ProtoPluginView.PinDesc[] botPins = {
      new ProtoPluginView.PinDesc(3,25+3*(WD-2*margin)/5,15),
      new ProtoPluginView.PinDesc(4,25+4*(WD-2*margin)/5,20)
    };
    ProtoPluginView.PinDesc[] rightPins = {
      new ProtoPluginView.PinDesc(5,32,margin),
      new ProtoPluginView.PinDesc(6,49,margin)
    };
    setTopPins(topPins);
    setLeftPins(leftPins);
    setBotPins(botPins);
    setRightPins(rightPins);
  }

} // end class ALU4View
