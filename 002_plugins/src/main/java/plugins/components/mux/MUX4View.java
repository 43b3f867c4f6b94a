/*
 * Fixed layout for MUX4: a 170 by 70 blue box holding a trapezoid, with four data pins on the
 * left, the output on the right and the select on the bottom.
 */
package plugins.components.mux;

import garvivo.document.DLPlugIn;
import garvivo.view.util.ProtoPluginView;
import garvivo.view.util.UserPluginView;

public class MUX4View extends UserPluginView
{
	private static final long serialVersionUID = 1L;

	private final static java.awt.Color BGC = new java.awt.Color(100, 100, 255);
	private static final int HT = 70;
	private static final int WD = 170;
	private static final int NAMEX = 55;
	private static final int NAMEY = 40;

	public MUX4View() {
		super();
	}

	public MUX4View(DLPlugIn plugin) {
		super(plugin);
	}

	public void setup()
	{
		setBGCOL(BGC);
		setHT(HT);
		setWD(WD);
		setNameX(NAMEX);
		setNameY(NAMEY);
		// create polygon points ...
		int[][] poly = new int[2][];
		poly[0] = new int[]{30, 140, 140, 30};
		int[] polyY = new int[4];
		// polyY[0] stays 0, so the left edge at x 30 spans 0 to 70 while the right edge at x 140
		// spans only 20 to 50, narrowing toward the output.
		polyY[1] = 20;
		polyY[2] = 50;
		polyY[3] = HT;
		poly[1] = polyY;
		setPolygon(poly);
		// create pin descriptors ...
		ProtoPluginView.PinDesc[] leftPins = {new ProtoPluginView.PinDesc(0, 20, 30),
					new ProtoPluginView.PinDesc(1, 30, 30), new ProtoPluginView.PinDesc(2, 40, 30),
					new ProtoPluginView.PinDesc(3, 50, 30)};
		// Pin indices follow MUX4's bundles: 0 to 3 are data, 4 is the select and 5 is the output;
		// the left pins sit 10 apart starting at 20.
		ProtoPluginView.PinDesc[] rightPins = {new ProtoPluginView.PinDesc(5, 30, 30)};
		ProtoPluginView.PinDesc[] botPins = {new ProtoPluginView.PinDesc(4, 110, 14)};
		// install pin descriptors ...
		setLeftPins(leftPins);
		setRightPins(rightPins);
		setBotPins(botPins);
	}
}
