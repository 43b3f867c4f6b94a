/*
 * Works as the microprogram sequencer. The constructor loads control memory from a bundled
 * resource. On each clock pulse the code takes the next address, looks up that microinstruction,
 * packs its fields onto seven output bundles and updates Mic1CSView. A reset pulse forces the
 * following clock to run microinstruction 0.
 */
package plugins.mic1;

import garvivo.document.DLPlugIn;

import java.util.EnumMap;

import plugins.mic1.util.CMemory;
import plugins.mic1.util.CMemory.Ctl;

public class Mic1ControlStore extends DLPlugIn {
	private static final long serialVersionUID = 1L;
	
	public static PluginInfo info = new PluginInfo(
			new String[] {"Mic1 Control Store"});
	/**
	 * Positions 0-2 are inputs and 3-9 are outputs in setOutMap order.
	 */
	public static int MPCPOS = 0;
	public static int CLOCKPOS = 1;
	public static int RESETPOS = 2;
	public static int BPOS = 3;
	public static int MEMPOS = 4;
	public static int CPOS = 5;
	public static int ALUPOS = 6;
	public static int SHPOS = 7;
	public static int JAMPOS = 8;
	public static int ADDRPOS = 9;

	private CMemory cmem;

	private int mpc = 0;
	private boolean resetFlg = false;

	public Mic1ControlStore() {
		setInputSize(11);
		setOutputSize(36);
		setInMap(new int[] {9, 1, 1});
		// The output widths add up to 36: 4+3+9+6+2+3+9.
		setOutMap(new int[] {4, 3, 9, 6, 2, 3, 9});
		setLabels(new String[] {"MPC", "Cl", "Reset", "B(4)", "Mem(3)",
				"C(9)", "ALU(6)", "Sh(2)", "JAM(3)", "Addr(9)"});
		try {
			cmem = new CMemory(this.getClass().getResource("resources/mic1ijvm.mic1"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void evalState(int source, int val) {
	}

	public void evalBundle(int pos, long val) {
		if (pos == RESETPOS && val == 1) {
			mpc = 0;
			resetFlg = true;
		} else if (pos == CLOCKPOS && val == 1) {
			// After reset the first clock ignores the MPC input, which may still hold a stale
			// value, and runs address 0.
			if (resetFlg) {
				resetFlg = false;
			} else {
				mpc = (int) getBundle(MPCPOS);
			}

			outPut(mpc);
			
			show(mpc);
		}
	}

	private void outPut(int mpc) {
		EnumMap<Ctl, Integer> mir = cmem.getMir(mpc);
		// With no microinstruction at this address nothing is driven, so the outputs keep their
		// previous values.
		if (mir == null) {
			return;
		}

		putBundle(ADDRPOS, mir.get(Ctl.ADDR));

		int x = buildInt(mir, Ctl.JMPC, Ctl.JAMN, Ctl.JAMZ);
		putBundle(JAMPOS, x);

		x = buildInt(mir, Ctl.SLL8, Ctl.SRA1);
		putBundle(SHPOS, x);

		x = buildInt(mir, Ctl.F, Ctl.ENA, Ctl.ENB, Ctl.INVA, Ctl.INC);
		putBundle(ALUPOS, x);

		putBundle(CPOS, mir.get(Ctl.C));

		x = buildInt(mir, Ctl.WR, Ctl.RD, Ctl.FT);
		putBundle(MEMPOS, x);

		putBundle(BPOS, mir.get(Ctl.B));

	}

	/**
	 * Flags are packed most significant first. For example, F=3, ENA=1, ENB=1, INVA=0, INC=0 goes
	 * 3, 7, 15, 30, 60, which is binary 111100. F works as a 2-bit field only because it comes
	 * first.
	 */
	private int buildInt(EnumMap<Ctl, Integer> mir, Ctl... ctls) {
		int ans = 0;
		for (int i = 0; i < ctls.length; i++) {
			ans = ans * 2 + mir.get(ctls[i]);
		}
		return ans;
	}

	@Override
	public void panelSetup() {
		((Mic1CSView) view).panelSetup();
	}

	private void show(int mpc) {
		((Mic1CSView) view).setMpc(String.format("%3d ", mpc));
		EnumMap<Ctl, Integer> mir = cmem.getMir(mpc);
		
		StringBuffer ans = new StringBuffer();
		for (int j = 0; j < 16; j++) {
			// Prints the first 16 Ctl constants in declaration order, four characters each.
			ans.append(String.format("%3d ", mir.get(Ctl.values()[j])));
		}
		
		((Mic1CSView) view).setIr(ans.toString());
		((Mic1CSView) view).setMal(cmem.getCmnt(mpc));
	}
}
