/*
 * Draws the ALU as an eight-point outline, a trapezoid with a notch cut into its wide left side.
 * It places A and B on the left, the control input on top, and C and the flags on the right.
 */
package plugins.mic1;

import garvivo.document.DLPlugIn;
import garvivo.view.util.ProtoPluginView;
import garvivo.view.util.UserPluginView;

import java.awt.Color;

public class Mic1ALUView extends UserPluginView {
	private static final long serialVersionUID = 1L;
	
	private static final int HT = 90;
	private static final int WD = 140;
	private static final int NAMEX = 55;
	private static final int NAMEY = 45;
	private static final Color BGCOL = new Color(100,200,255);
	
	public Mic1ALUView() {
		super();
	}

	public Mic1ALUView(DLPlugIn p) {
		super(p);
	}

	public void setup() {
		setBGCOL(BGCOL);
		setHT(HT);
		setWD(WD);
		setNameX(NAMEX);
		setNameY(NAMEY);
		setNoName(true);
		
		int margin = getMARGIN();
		int z1 = margin;
		// z1 and z2 are the left and right edges inset by the margin. z3 is the notch depth, 15
		// pixels in from the left edge.
		int z2 = WD - margin;
		int z3 = margin +15;
		
		// The first row holds x values and the second y values. Traced in order, the outline runs
		// from the full-height left edge to a 30-pixel-high right edge, then back, with a V notch
		// between y 30 and 60.
		int[][] poly = {{z1,z2,z2,z1,z1,z3,z3,z1},
				        {1,30,60,89,60,50,40,30}};
		setPolygon(poly);
		setPolySize(8);
		
		// Pin positions match the ALU's bundle order: A, B, ctl_i, C, ctl_o
		ProtoPluginView.PinDesc[] topPins = {new ProtoPluginView.PinDesc(2,90,20)};
		// A enters above the notch and B below it.
		ProtoPluginView.PinDesc[] leftPins = {new ProtoPluginView.PinDesc(0,10,margin),
				              new ProtoPluginView.PinDesc(1,80,margin)};
		ProtoPluginView.PinDesc[] rightPins = {new ProtoPluginView.PinDesc(3,40,margin),
				               new ProtoPluginView.PinDesc(4,50,margin)};
		
		setTopPins(topPins);
		setLeftPins(leftPins);
		setRightPins(rightPins);
    }
}
