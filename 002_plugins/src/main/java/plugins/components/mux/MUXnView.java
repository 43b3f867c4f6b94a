/*
 * Lays out a multiplexer plug-in's outline and pins from its MUXn document. It uses the document's
 * current select size, select index and output position. setup sizes the shape from the number of
 * data inputs and picks a fill color by select index. It then draws a trapezoid and places one
 * left pin per input, one right pin at mid-height and one bottom pin.
 */
package plugins.components.mux;

import garvivo.document.DLPlugIn;
import garvivo.view.util.ProtoPluginView;
import garvivo.view.util.UserPluginView;

import java.awt.Color;

public class MUXnView extends UserPluginView {

	private static final long serialVersionUID = 1L;

	private static final int GAP = 10;

	private static final int WD = 170;

	private static final int NAMEX = 55;

	private static final int SPINX = 110;

	private static final int SPINHT = 14;

	private static final Color[] BGC = { new Color(100, 255, 100),
			new Color(100, 100, 255), new Color(255, 100, 100),
			new Color(100, 255, 255) };

	public MUXnView() {
		super();
	}

	public MUXnView(DLPlugIn plugin) {
		super(plugin);
	}

	@Override
	public void setup() {
		int selectSize = mDoc().getCurrentSelectSize();

		// Select indices 0 to 3 get their own color; any index of 4 or more reuses the last entry,
		// so index 6 gets BGC[3].
		setBGCOL(mDoc().getSelect() < BGC.length ? BGC[mDoc().getSelect()]
				: BGC[BGC.length - 1]);
		// Height grows with the inputs at GAP spacing plus three spare steps: 4 inputs give 10 *
		// (4 + 3) = 70.
		setHT(GAP * (selectSize + 3));
		setWD(WD);
		setNameX(NAMEX);
		setNameY(getHT() / 2 + 5);

		int left = getMARGIN();
		int right = getWD() - getMARGIN();
		// The left edge spans the full height and the right edge is inset by 20 at top and bottom,
		// which gives the trapezoid shape.
		setPolygon(new int[][] {
				new int[] { left, right, right, left },
				new int[] { 0, 20, getHT() - 20, getHT() } } );
		
		ProtoPluginView.PinDesc leftPins[] = new ProtoPluginView.PinDesc[selectSize];

		for (int i = 0; i < leftPins.length; i++) {
			// Offsets step by GAP from 2 * GAP: four inputs get 20, 30, 40 and 50, all inside the
			// height of 70.
			leftPins[i] = new ProtoPluginView.PinDesc(i, GAP * (i + 2), getMARGIN());
		}

		ProtoPluginView.PinDesc rightPins[] = {
				new ProtoPluginView.PinDesc(mDoc().getOutPos(), getHT() / 2 - 5,
						getMARGIN()) };

		// The bottom pin's index selectSize comes right after the left pins' indices 0 to
		// selectSize - 1.
		ProtoPluginView.PinDesc botPins[] = { new ProtoPluginView.PinDesc(selectSize, SPINX, SPINHT) };

		setLeftPins(leftPins);
		setRightPins(rightPins);
		setBotPins(botPins);
	}

	/**
	 * Only works when this view's document is a MUXn; anything else fails the cast.
	 */
	private MUXn mDoc() {
		return (MUXn) getDoc();
	}
}
