/*
 * Draws the symbol for MipsStyleALU. setup sets the size, colour and name position, outlines an
 * eight-point polygon and attaches six pins: A and B on the left, the operation at the bottom,
 * result and zero on the right, and overflow on top.
 */
package plugins.mips;

import garvivo.document.DLPlugIn;
import garvivo.view.util.ProtoPluginView;
import garvivo.view.util.UserPluginView;

import java.awt.Color;

public class MipsStyleALUView  extends UserPluginView {
	
	private static final int
		HT = 82,
		WD = 140,
		GAP = 10,
		NAMEX = 55,
		NAMEY = 45;
	
	private static final Color BGCOL = new Color(100,200,255);

	private static final long serialVersionUID = 1L;

	
	public MipsStyleALUView() {
			super();
		}
		
		public MipsStyleALUView(DLPlugIn plugin) {
			super(plugin);
		}
	
	public void setup() {
		setBGCOL(BGCOL);
		setHT(HT);
		setWD(WD);
		setNameX(NAMEX);
		setNameY(NAMEY);
				
		int MyMARGIN = getMARGIN();
		int z1 = MyMARGIN ;
		int z2 = WD - MyMARGIN ;
		int z3 = MyMARGIN + 15;
		// Points run clockwise from the top left. The right edge spans y 27 to 54, and the left
		// edge steps in to MARGIN + 15 between y 36 and 45, which gives the notched outline inside
		// HT = 82.
		int[][] Poly = new int[][] {{z1,z2,z2,z1,z1,z3,z3,z1},{1,27,54,81,54,45,36,27} };
		setPolygon(Poly);
		// This must equal the eight points in each row of Poly.
		setPolySize(8);
		setPrintName("ALU");
		// pin indices follow the bundle order of MipsStyleALU: A, B, Op, Result, Zero, Overflow
		ProtoPluginView.PinDesc[] LeftPins = new ProtoPluginView.PinDesc[]{
				new ProtoPluginView.PinDesc(0,10,MyMARGIN),
				new ProtoPluginView.PinDesc(1,getHT()-10,MyMARGIN),
				};
		ProtoPluginView.PinDesc[] BotPins = new ProtoPluginView.PinDesc[]{
				new ProtoPluginView.PinDesc(2,WD/2,15)
				};
		ProtoPluginView.PinDesc[] RightPins = new ProtoPluginView.PinDesc[]{
				new ProtoPluginView.PinDesc(3,30,MyMARGIN),
				new ProtoPluginView.PinDesc(4,50,MyMARGIN)
				};
		ProtoPluginView.PinDesc[] TopPins = new ProtoPluginView.PinDesc[]{
				new ProtoPluginView.PinDesc(5,WD/2,15)
				};
		
		setTopPins(TopPins);
		setLeftPins(LeftPins);
		setBotPins(BotPins);
		setRightPins(RightPins);
		}

}
