/*
 * Sizes and draws a DeMUXn from its current select size. The height grows by one 10-pixel gap per
 * output, and the background colour depends on the select index. One right pin is placed per
 * output, with the data input on the left and the select on the bottom.
 */
package plugins.components.mux;

import garvivo.document.DLPlugIn;
import garvivo.view.util.ProtoPluginView;
import garvivo.view.util.UserPluginView;

public class DeMUXnView extends UserPluginView
{
	private static final long serialVersionUID = 1L;

	private static final int GAP = 10;
	private static final int WD = 170;
	private static final int NAMEX = 50;
	private static final int SPINX = 60;
	private static final int SPINHT = 14;
	private static final java.awt.Color[] BGC = {new java.awt.Color(100, 255, 100), new java.awt.Color(100, 100, 255),
			new java.awt.Color(255, 100, 100), new java.awt.Color(100, 255, 255)};

	public DeMUXnView() {
		super();
	}

	public DeMUXnView(DLPlugIn plugin) {
		super(plugin);
	}

	public void setup()
	{
		int ss = mDoc().getCurrentSelectSize();
		// Indices 0 to 3 each pick their own colour; larger ones (16 or 32 outputs) reuse the last
		// colour.
		setBGCOL(mDoc().getSelect() < BGC.length ? BGC[mDoc().getSelect()] : BGC[BGC.length - 1]);
		// E.g. 8 outputs give a height of 10 * 11 = 110 pixels.
		setHT(GAP * (ss + 3));
		setWD(WD);
		setNameX(NAMEX);
		setNameY((getHT() / 2) + 5);
		int z1 = getMARGIN(), z2 = getWD() - getMARGIN();
		int[][] poly = new int[2][];
		poly[0] = new int[]{z1, z2, z2, z1};
		int[] polyY = new int[4];
		// Unset entries stay 0, so the right edge runs from the top to full height while the left
		// edge spans 20 to height minus 20, which gives the trapezoid its widening shape.
		polyY[0] = 20;
		polyY[2] = getHT();
		polyY[3] = getHT() - 20;
		poly[1] = polyY;
		setPolygon(poly);
		ProtoPluginView.PinDesc[] rightPins = new ProtoPluginView.PinDesc[ss];
		for (int i = 0; i < rightPins.length; i++)
				rightPins[i] = new ProtoPluginView.PinDesc(i + 2, GAP * (i + 2), getMARGIN());
		ProtoPluginView.PinDesc[] leftPins = {new ProtoPluginView.PinDesc(0, (getHT() / 2) - 5, getMARGIN())};
		ProtoPluginView.PinDesc[] botPins = {new ProtoPluginView.PinDesc(1, SPINX, SPINHT)};
		setLeftPins(leftPins);
		setRightPins(rightPins);
		setBotPins(botPins);
	}

	private DeMUXn mDoc()
	{
		return (DeMUXn) getDoc();
	}
}
