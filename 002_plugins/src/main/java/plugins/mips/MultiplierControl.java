/*
 * Steps through a fixed eleven-state sequence that drives a multiplier datapath. On each falling
 * edge of the clock input it looks up the next state from the current state and the carry input,
 * shows the state on the LEDs and writes that state's mux, register read and write selects, write
 * enable and ALU function. An output that a state does not set keeps its previous value. State 10
 * is the start state; the Reset action returns to it without changing the outputs, which change at
 * the next falling edge.
 */
package plugins.mips;

import garvivo.document.DLPlugIn;

/**
 * Control unit for a multiplier
 */

public class MultiplierControl extends DLPlugIn
{
		private static final long serialVersionUImips = 1L;

	/**
	 * Inputs carry and clock are bundles 0 and 1. Outputs 2 to 7 follow the out map widths 2, 5,
	 * 5, 5, 1 and 2, which add up to the 20 output bits.
	 */
	private final static int
		CARRY = 0,
		CLOCK = 1,
		MUX = 2,
		READ1 = 3,
		READ2 = 4,
		WRITE = 5,
		WRENABLE = 6,
		ALUFUN = 7;

	//input bundle inputs
	private final static int C = 0, M1 = 1, M2 = 2;
	
	//input fun field
	private final static int A = 0, INCA = 1, ADD = 2, ADDWC = 3;
	
	// next state, indexed by current state and carry
	private final static int
	 	next[][] = new int[][]
	 	 { {1, 1},
	       {2, 2},
	 	   {3, 3},
	       {4, 4},
	       {5, 5},
	       {8, 6},
	       {7, 7},
	       {8, 8},
	       {4, 9},
	       {9, 9},
	       {0, 0}};
	
	public final static PluginInfo info = new PluginInfo(new String[]
	{ "multiplier control unit"
	});

	// state
	private int state = 10;

	public MultiplierControl()
	{
		setActions(new String[]{"Reset"});
		setInputSize(2);
		setOutputSize(20);
		setLedSize(2);
		setLedRadix(10);
		setInMap(new int[] {1,1});
		setOutMap(new int[] {2,5,5,5,1,2});
		setLabels(new String[] { "carry",
								"clock",
								"mux",
								"read1",
								"read2",
								"write",
								"wr enable",
								"alu fn"});
	}

	public void init()
	{
		setPrintName("Control");
		// Shows the start state 10 until the first clock edge.
		setLeds(10);
	}

	public void performAction(int n)
	{
		switch (n)
		{
			case 0:
				state = 10;
				break;
		}
	}

	public void evalState(int source, int val)
	{
	}

	public void evalBundle(int pos, long val)
	{
		if (pos == CLOCK)
		{
			if (val == 0) {
				// From reset the sequence is 10, 0, 1, 2, 3, 4, 5. At state 5 a carry of 0 jumps
				// to 8, while a carry of 1 goes through 6 and 7 to 8. At state 8 a carry of 0
				// loops back to 4 and a carry of 1 goes to 9, which then repeats. The carry must
				// be 0 or 1 because it indexes a column of next.
				state = next[state][(int) getBundle(CARRY)];
				setLeds(state);
				switch (state)
				{
					case 0:
						putBundle(MUX, 1);
						putBundle(WRITE,2);
						putBundle(WRENABLE,1);
						break;
					case 1:
						putBundle(MUX,2);
					 	putBundle(WRITE,3);
					 	putBundle(WRENABLE,1);
						break;
					case 2:
						// A is simply 0 here. The ALUFUN values use the same 0 to 3 codes as
						// MultiplierALU's fn input.
						putBundle(MUX, A);
						putBundle(READ1,0);
						putBundle(WRITE,1);
						putBundle(WRENABLE,1);
						putBundle(ALUFUN,INCA);
						break;
					case 3:
						putBundle(MUX, A);
						putBundle(READ1,0);
						putBundle(WRITE,4);
						putBundle(WRENABLE,1);
						putBundle(ALUFUN,A);
						break;
					case 4:
						putBundle(MUX, A);
						putBundle(READ1,4);
						putBundle(READ2,4);
						putBundle(WRITE,4);
						putBundle(WRENABLE,1);
						putBundle(ALUFUN,ADD);
						break;
					case 5:
						putBundle(MUX, A);
						putBundle(READ1,3);
						putBundle(READ2,3);
						putBundle(WRITE,3);
						putBundle(WRENABLE,1);
						putBundle(ALUFUN,ADDWC);
						break;
					case 6:
						putBundle(MUX, A);
						putBundle(READ1,4);
						putBundle(READ2,2);
						putBundle(WRITE,4);
						putBundle(WRENABLE,1);
						putBundle(ALUFUN,ADD);
						break;
					case 7:
						putBundle(MUX, A);
						putBundle(READ1,3);
						putBundle(READ2,0);
						putBundle(WRITE,3);
						putBundle(WRENABLE,1);
						putBundle(ALUFUN,ADDWC);
						break;
					case 8:
						putBundle(MUX, A);
						putBundle(READ1,1);
						putBundle(READ2,1);
						putBundle(WRITE,1);
						putBundle(WRENABLE,1);
						putBundle(ALUFUN,ADD);
						break;
					case 9:
						putBundle(READ1,3);
						putBundle(READ2,4);
						// The last state turns off register writes and leaves the reads on
						// registers 3 and 4.
						putBundle(WRENABLE,0);
						break;
				}
		    }
		}
	}
}
