/*
 * Lays out the on-screen shape of an RBus: a tall strip drawn as a downward arrow, with one left
 * pin per data input, the address pin near the bottom and the output pin under the arrow tip. The
 * number of left pins comes from the plugin's input map, so the view follows the bus's configured
 * input count.
 */
package plugins.components.bus;

import garvivo.document.DLPlugIn;
import garvivo.view.util.ProtoPluginView;
import garvivo.view.util.UserPluginView;

public class RBusView extends UserPluginView
{
	private static final long serialVersionUID = 1L;

	private static final int ARROW_WD = 8;
	private static final int ARROW_HT = 25;
	private static final int ADDRHT = 50;
	private static final int MARGIN = 40;
	private static final int HT = 350;
	private static final int WD = 68;

	public RBusView() {
		super();
	}

	public RBusView(DLPlugIn plugin) {
		super(plugin);
	}

	public void setup()
	{
		RBus busDoc = (RBus) getDoc();

		setNoName(true);
		setMARGIN(MARGIN);
		setHT(HT);
		setWD(WD);

		// add a down arrow
		int x1 = MARGIN;
		// The shaft spans x 40 to 60 from y 1 down to 305; the head flares out to 32 and 68 and
		// meets at x 50, y 330.
		int x2 = MARGIN + 20;
		int bottomY = 305;
		int leftArrow = x1 - ARROW_WD;
		int rightArrow = x2 + ARROW_WD;
		int midX = (x1 + x2) / 2;
		int tipY = 330;
		//     1        2    3       4     5      6   7
		int[][] poly = {{x1, x1, leftArrow, midX, rightArrow, x2, x2},
				{1, bottomY, bottomY, tipY, bottomY, bottomY, 1}};
		setPolygon(poly);
		setPolySize(7);

		// input pins
		ProtoPluginView.PinDesc[] leftPins = new ProtoPluginView.PinDesc[busDoc.getInMap().length];
		for (int i = 0; i < leftPins.length - 1; i++)
				leftPins[i] = new ProtoPluginView.PinDesc(i, 20 * (i + 1), MARGIN);
		// The last input-map entry is the address, placed at 350 - 50 = 300, below the data pins
		// at 20, 40, 60 and 80.
		leftPins[leftPins.length - 1] = new ProtoPluginView.PinDesc(leftPins.length - 1, HT - ADDRHT, MARGIN);
		setLeftPins(leftPins);

		// output pin
		setBotPins(new ProtoPluginView.PinDesc[]{new ProtoPluginView.PinDesc(5, (x1 + x2) / 2, 20)});
	}
}
