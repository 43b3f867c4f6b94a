/*
 * Draws a WBus as an upward arrow whose data input enters at the bottom, with the address pin on
 * the left and one right pin per output. The output pin count is read from the plugin's output
 * map, which has one entry per address bit.
 */
package plugins.components.bus;

import garvivo.document.DLPlugIn;
import garvivo.view.util.ProtoPluginView;
import garvivo.view.util.UserPluginView;

public class WBusView extends UserPluginView
{
	private static final long serialVersionUID = 1L;

	private static final int ARROW_WD = 8;
	private static final int ARROW_HT = 25;
	private static final int ADDRHT = 50;
	private static final int MARGIN = 40;
	private static final int HT = 350;
	private static final int WD = 100;

	public WBusView() {
		super();
	}

	public WBusView(DLPlugIn plugin) {
		super(plugin);
	}

	public void setup()
	{
		WBus busDoc = (WBus) getDoc();

		setNoName(true);
		setMARGIN(MARGIN);
		setHT(HT);
		setWD(WD);

		// add an up arrow
		int x1 = MARGIN;
		int x2 = MARGIN + 20;
		// HT - HT cancels out, so the base of the arrow head sits at ARROW_HT = 25; the tip is at
		// y 1 and the shaft runs down to 330.
		int topY = HT - HT + ARROW_HT;
		int leftArrow = x1 - ARROW_WD;
		int rightArrow = x2 + ARROW_WD;
		int midX = (x1 + x2) / 2;
		int tipY = 330;
		//     1        2    3       4     5      6   7
		int[][] poly = {{x1, x1, leftArrow, midX, rightArrow, x2, x2},
				{tipY, topY, topY, 1, topY, topY, tipY}};
		setPolygon(poly);
		setPolySize(7);

		// data input pin
		setBotPins(new ProtoPluginView.PinDesc[]{new ProtoPluginView.PinDesc(0, (x1 + x2) / 2, 20)});
		// address pin
		setLeftPins(new ProtoPluginView.PinDesc[]{new ProtoPluginView.PinDesc(1, HT - ADDRHT, MARGIN)});

		// output pins
		ProtoPluginView.PinDesc[] rightPins = new ProtoPluginView.PinDesc[busDoc.getOutMap().length];
		for (int i = 0; i < rightPins.length; i++)
				rightPins[i] = new ProtoPluginView.PinDesc(i + 2, 10 + (20 * (i + 1)) , MARGIN);
		setRightPins(rightPins);
	}
}
