/*
 * Computes one of four functions of two operand buses and a carry in, chosen by a 2-bit function
 * code, and drives a result bus plus a carry out. The width is 8, 16 or 32 bits, picked from the
 * menu and stored as mode 0, 1 or 2. setMeUp resizes the pins and labels, and the menu entry for
 * the current width is disabled.
 */
package plugins.jd;

import garvivo.document.DLPlugIn;

/**
 * ALU computing on unsigned 8, 16 or 32-bit operands; carry out is the bit above the width.
 */
public class MyALUn extends DLPlugIn {
	
	private static final long serialVersionUID = 1L;
	
	private static final int ABANK = 0;
	private static final int BBANK = 1;
	private static final int CIN = 2;
	private static final int FN = 3;
	private static final int CBANK = 4;
	private static final int COUT = 5;
	
	private int BITWIDTH;
	
	private static final int A = 0;
	private static final int INCA = 1;
	private static final int ADD = 2;
	private static final int ADDWC = 3;
	
	public static final PluginInfo info = new PluginInfo(new String[]{
		"n bit ALU using bundled data (n = 8, 16, or 32)",
		" 00: C = A",
		" 01: C = A + 1",
		" 10: C = A + B",
		" 11: C = A + B + CIN",
	});
	
	public MyALUn() {
		this(0,0);
	}
	
	public MyALUn(int mode, long data) {
		super(mode, data);
		
		setActions(new String[] {"width = 8", "width = 16", "width = 32"});
		
		// Mode 0 gives 8 bits, 1 gives 16 and any other value 32, matching the action index that
		// performAction stores with setMode.
		setMeUp(mode == 0? 8: (mode == 1? 16 : 32));
		actionEnable(1);
		actionDisable(0);
		actionEnable(2);		
	}
	
	public void init() {
		setPrintName("ALU-"+BITWIDTH);
	}
	
	private void setMeUp(int bw) {
		BITWIDTH = bw;
		
		setInputSize(2*BITWIDTH+3);
		setOutputSize(BITWIDTH+1);
		setInMap(new int[]{BITWIDTH, BITWIDTH, 1, 2});
		setOutMap(new int[]{BITWIDTH, 1});
		
		setLabels(new String[]{
			"A0-A"+(BITWIDTH-1), "B0-B"+(BITWIDTH-1), "Cin", "fn", "C0-C"+(BITWIDTH-1), "Cout"
		});
		
		setLedSize(8);
		setLedRadix(16);
	}
	
	public void performAction(int n) {
		
		switch(n){
		
		case 0:
			setMeUp(8);
			actionEnable(1);
			actionDisable(0);
			actionEnable(2);
			break;
		case 1:
			setMeUp(16);
			actionEnable(0);
			actionDisable(1);
			actionEnable(2);
			break;
		case 2:
			setMeUp(32);
			actionEnable(0);
			actionEnable(1);
			actionDisable(2);
			break;
		}
		setMode(n);
		reInit();
	}

	private void put32(int pos, int data) {
		
		// The sign bit goes to the top pin on its own, and the other 31 bits go through intToBin,
		// covering 32 pins from the group's first pin.
		int high = data<0? 1 : 0;
		int low = data&0x7fffffff;
		
		int pin = posToPin(pos);
		putState(pin+31, high);
		intToBin(pin, pin+30, low);
	}
	
	public void evalState(int source, int val) {
		
		// Masking with 0xffffffffL reads the operands as unsigned, so 0xFFFFFFFF counts as
		// 4294967295 rather than -1.
		long a = (long)binToIntPos(ABANK) & 0xffffffffL;
		long b = (long)binToIntPos(BBANK) & 0xffffffffL;
		
		long c = 0;
		switch(binToIntPos(FN)){
		case A:
			c = a;
			break;
		case INCA:
			c = a + 1;
			break;
		case ADD:
			c = a + b;
			break;
		case ADDWC:
			c = a + b + binToIntPos(CIN);
			break;
		default:
			c = 0;
			break;
		}
		
		// Carry is set when the result reaches 2^width. At 32 bits, 0xFFFFFFFF + 1 is 0x100000000,
		// so cout is 1 and the int result is 0.
		int cout = c >= 1L << BITWIDTH? 1 : 0;
		int cbank = (int)c;
		
		put32(CBANK, cbank);
		intToBinPos(COUT, cout);
		setLeds(cbank);
	}

	public int getBITWIDTH() {
		return BITWIDTH;
	}
}
