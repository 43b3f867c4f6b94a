package plugins.mic1;

import garvivo.document.DLPlugIn;

public class Mic1RegisterSet extends DLPlugIn {
	// Overview: Implements model of an MIC1 microarchitecture register
	// set. 32 bit data bus. 10 registers: MAR, MDR, PC, MBR, SP, LV, CPP,
	// TOS, OPC and H. H always drives the A bus; the B bus is selected by
	// the B control code and the C bus is loaded into the registers selected
	// by the C control bits.

	private static final long serialVersionUID = 1L;
	/**
	 * NMASK picks bit 7 of the 8 bit MBR; EMASK fills bits 8..31 for sign extension; BMASK keeps
	 * the low 8 bits.
	 */
	private static final long NMASK = 1<<7, EMASK = 0xffffff00L, BMASK = (1<<8)-1;
	private static final int IMASK = 0xffffffff;
	/**
	 * Reset values indexed like regVal: PC starts as all ones, SP 0x8010, LV 0x8000, CPP 0x4000,
	 * the rest zero.
	 */
	private static final int initVal[] = {0,0,IMASK,0,0x8010, 0x8000, 0x4000,0,0,0};
	// B bus control codes and number of registers.
	private static final int RMASK = 2, FMASK = 1, REGSIZE = 10;
	// register indices
	private static final int MARREG = 0, MDRREG = 1, PCREG = 2, MBRREG = 3, SPREG =4;
	private static final int LVREG = 5, CPPREG = 6, HREG = 9;
	
	// known circuit bundle locations
	private static final int CINPOS = 0, MDRIN = 1, MBRIN = 2, BPOS = 3, CPOS = 4, MEMCTL = 5, MEMSYNPOS = 6,
		CLOCKUPPOS = 7, RESETPOS = 8, AOUTPOS = 9, BOUTPOS = 10, MARPOS = 11, MDROPOS = 12, PCOPOS = 13,
		MBROPOS = 14;
	private int regVal[] = new int[REGSIZE];
	
	public Mic1RegisterSet() {
		super();
		construct();
	}
	
	public void construct() {
		// 92 input bits in total, matching the widths in setInMap in order.
		setInputSize(32+32+8+4+9+3+2+1+1);
		setOutputSize(5*32+8);
		setLedSize(0);
		setLabels(new String[] {"Cin(32)", "MDRi(32)", "MBRi(8)", "Bctl(4)", "Cctl(9)", "Memctl(3)", "Memsyn(2)", "<>", "Reset",
				"Aout(32)", "Bout(32)", "MARo(32)", "MDRo(32)", "PCo(32)", "MBRo(8)"});
		setInMap(new int[] {32,32,8,4,9,3,2,1,1});
		setOutMap(new int[] {32,32,32,32,32,8});
	}

	public void init() {
		reset();
		for (int i = 0; i < regVal.length; i++) {
			regVal[i] = initVal[i];
		}
		// MAR holds a word address, so it is shifted left 2 to give a byte address on the bus,
		// e.g. MAR 3 gives 12.
		putBundle(MARPOS, regVal[MARREG]<<2 & IMASK);
		putBundle(MDROPOS, regVal[MDRREG] & IMASK);
		putBundle(PCOPOS, regVal[PCREG]);
		putBundle(MBROPOS, regVal[MBRREG]);
		show();
	}

	/** The copy gets registers of its own, not the source's. */
	@Override
	public Mic1RegisterSet clone() {
		Mic1RegisterSet other = (Mic1RegisterSet) super.clone();
		other.regVal = regVal.clone();
		return other;
	}

	
	public void evalState(int source, int val) {
	}

	
	public void evalBundle(int pos, long val) {
		// this is a clocked element, so we only look at the incoming data if the
		// the clock is being enabled.
		if  (pos == RESETPOS) {
			if (val == 1) {
				init();
				show();
				return;   // clock reset has priority over clock up -- return immediately if clock reset is on
				
			}
		}
		// MEMCTL bit 0 is fetch, bit 1 read and bit 2 write; they are sampled before the clock
		// edge is handled.
		boolean feCtl = getStatePos(MEMCTL) == 1;   // fetch op
		boolean rdCtl = getStatePos(MEMCTL, 1) == 1; // read op
		boolean wrCtl = getStatePos(MEMCTL, 2) == 1; // write op
		if (pos == CLOCKUPPOS) {
			if (val == 1) {
				int memSyn = (int) getBundle(MEMSYNPOS);
				// MEMSYN bit 1 signals read data ready for MDR, bit 0 signals fetched byte ready
				// for MBR.
				boolean rdSyn = ((memSyn&(1<<1)) >> 1) == 1;
				boolean feSyn = (memSyn&1) == 1;
				upClock (wrCtl, rdCtl, feCtl, rdSyn, feSyn);
				show();
			} else if (val == 0) {
				downClock(wrCtl, rdCtl, feCtl);
				show();
			}
		}
	}

	
	private void upClock(boolean wrCtl, boolean rdCtl, boolean feCtl, boolean rdSyn, boolean feSyn) {
		// latch memory results, then drive the A and B buses...
		doIOin(rdSyn, feSyn);
		putBundle(AOUTPOS, regVal[HREG] & IMASK); // A bus is always driven by H
		int bcon = (int) (getBundle(BPOS));
		doBOut(bcon);
	}

	 
	private void downClock(boolean wrCtl, boolean rdCtl, boolean feCtl) {
		//load C-mapped registers (MBR is not loadable from C)...
		int cval = (int) getBundle(CINPOS);
		int ccon = (int) (getBundle(CPOS));
		for (int i = 0; i < REGSIZE; i++) {
			if (i != MBRREG) {
				if (ccon % 2 == 1) {
					// setting C as specified to [i]
					regVal[i] = cval;
				}
				ccon = ccon / 2;
			}
		}
		// Memory addresses are only put out after the C bus is stored, so a read or write uses the
		// value just written to MAR or MDR.
		doIOout(wrCtl, rdCtl, feCtl);
	}

	
	private void doIOin(boolean rdSyn, boolean feSyn) {
		if (rdSyn) {
			int mdr = (int) getBundle(MDRIN);
			regVal[MDRREG] = mdr;
		}
		if (feSyn) {
			// Only the low 8 bits of the fetched value are kept in MBR.
			int mbr = (int) getBundle(MBRIN) & 0xff;
			regVal[MBRREG] = mbr;
			putBundle(MBROPOS, regVal[MBRREG]);
		}
	}
	
	
	private void doIOout(boolean wrCtl, boolean rdCtl, boolean feCtl) {
		if (rdCtl) {   // initiate a read from memory...
			putBundle(MARPOS, regVal[MARREG]<<2 & IMASK);
		}
		if (feCtl) {
			putBundle(PCOPOS, regVal[PCREG]);
		}
		if (wrCtl) {   // initiate a write to memory...
			putBundle(MARPOS, regVal[MARREG]<<2 & IMASK);
			putBundle(MDROPOS, regVal[MDRREG] & IMASK);
		}	
	}
	
	private void doBOut(int idx) {
		switch (idx) {
		case 0:  // B = MDR
			putBundle(BOUTPOS, regVal[MDRREG] & IMASK);
			break;
		case FMASK: // B = PC
			putBundle(BOUTPOS, regVal[PCREG] & IMASK);
			break;
		case RMASK:   // B = MBR with sign extension
			int tmp = regVal[MBRREG] & IMASK;
			// If MBR bit 7 is set, bits 8..31 are filled with ones, e.g. 0x80 gives 0xffffff80.
			int extbit = ((tmp & NMASK) != 0 ? (int) EMASK : 0);
			putBundle(BOUTPOS, tmp | extbit);
			break;
		case (RMASK | FMASK):  // B= MBRU - 32 bit unsigned MBR number as operand
			tmp = regVal[MBRREG] & IMASK;
			putBundle(BOUTPOS, BMASK&tmp);
			break;
		// Codes 4 to 8 equal the register indices, so regVal[idx] selects SP through OPC directly.
		case 4:   // B = SP, LV, CPP, TOS or OPC
		case 5:
		case 6:
		case 7:
		case 8:
			putBundle(BOUTPOS, regVal[idx] & IMASK);
			break;
		default:
			// Codes 9 and up, which include H, put 0 on B.
			putBundle(BOUTPOS, 0); // no operation... output B is undefined
			break;
		}
	}
	
	private void show() {
		for (int i = 0; i < regVal.length; i++) {
			((Mic1RegisterSetView)this.view).setReg(i, regVal[i]);
		}
	}
	
	public static PluginInfo info; 
	static {
		
		info = new PluginInfo(	new String[] {"Mic1 register set"}); 
	}

	// register accessors

	public int lv() {
		return regVal[LVREG];
	}
	
	public int pc() {
		return regVal[PCREG];
	}
	
	public int sp() {
		return regVal[SPREG];
	}
	
	public int cpp() {
		return regVal[CPPREG];
	}
}
