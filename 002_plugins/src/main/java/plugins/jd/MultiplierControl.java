/*
 * Drives a multiplier datapath as a clocked state machine. On each rising clock edge it takes the
 * next state from the next table, shows it on the LEDs, and sets the mux select, the register
 * numbers and the ALU controls for that state. Reset returns to state 10, whose row sends the next
 * edge to state 0.
 */
package plugins.jd;

import garvivo.document.DLPlugIn;

public class MultiplierControl extends DLPlugIn {
	
	private static final long serialVersionUID = 1L;
	
	private static final int CARRY = 0;
	private static final int CLOCK = 1;
	private static final int MUX = 2;
	private static final int READ1 = 3;
	private static final int READ2 = 4;
	private static final int WRITE = 5;
	private static final int WRENABLE = 6;
	private static final int ALUFUN = 7;
	
	/**
	 * C, M1 and M2 serve both as mux selects and as register numbers 0, 1 and 2 on the read and
	 * write buses.
	 */
	private static final int C = 0;
	private static final int M1 = 1;
	private static final int M2 = 2;
	
	private static final int A = 0;
	private static final int INCA = 1;
	private static final int ADD = 2;
	private static final int ADDWC = 3;
	
	/**
	 * Rows are states and columns are the carry value. From reset the states run 0 to 5. State 5
	 * goes to 8 on carry 0 or to 6 on carry 1, and 6 then 7 lead to 8. State 8 returns to 4 on
	 * carry 0 or moves to 9, which only leads to itself.
	 */
	private static final int next[][] = {
		{1,1}, {2,2}, {3,3}, {4,4}, {5,5},
		{8,6}, {7,7}, {8,8}, {4,9}, {9,9}, {0,0}
	};
	
	public static final PluginInfo info = new PluginInfo(new String[]{"multiplier control unit"});
	
	private int state;
	
	public MultiplierControl() {
		
		state = 10;
		
		setActions(new String[] {"Reset"});
		
		setInputSize(2);
		setOutputSize(20);
		
		setLedSize(2);
		setLedRadix(10);
		
		setInMap(new int[]{1,1});
		// Output widths in position order are a 2-bit mux, three 5-bit register numbers, a 1-bit
		// write enable and a 2-bit ALU function, 20 pins in all.
		setOutMap(new int[]{2,5,5,5,1,2});
		setLabels(new String[]{
			"carry", "clock", "mux",
			"read1", "read2", "write",
			"wr enable", "alu fn"
		});
	}
	
	public void init() {
		setPrintName("Control");
		setLeds(10);
	}
	
	public void performAction(int n) {
		if(n==0){
			state = 10;
		}
	}
	
	public void evalState(int source, int val) {
		if(source==CLOCK && val == 1) {
			state = next[state][binToIntPos(CARRY)];
			setLeds(state);
			// Each case assigns only the groups it lists, so states 0 and 1 do not set the read
			// numbers or the ALU function.
			switch(state) {
			case 0: 
				intToBinPos(MUX, M1); intToBinPos(WRITE, 2);
				intToBinPos(WRENABLE, 1); 
				break;
			case 1:
				intToBinPos(MUX, M2);  intToBinPos(WRITE, 3);
				intToBinPos(WRENABLE, 1); 
				break;
			case 2: 
				intToBinPos(MUX, C); intToBinPos(READ1, C);
				intToBinPos(WRITE, 1); intToBinPos(WRENABLE, 1); intToBinPos(ALUFUN, INCA);
				break;
			case 3: 
				intToBinPos(MUX, C); intToBinPos(READ1, C);
				intToBinPos(WRITE, 4); intToBinPos(WRENABLE, 1); intToBinPos(ALUFUN, A);
				break;
			case 4:
				intToBinPos(MUX, C); intToBinPos(READ1, 4); intToBinPos(READ2, 4);
				intToBinPos(WRITE, 4); intToBinPos(WRENABLE, 1); intToBinPos(ALUFUN, ADD);
				break;
			case 5: 
				intToBinPos(MUX, C); intToBinPos(READ1, 3); intToBinPos(READ2, 3);
				intToBinPos(WRITE, 3); intToBinPos(WRENABLE, 1); intToBinPos(ALUFUN, ADDWC);
				break;
			case 6: 
				intToBinPos(MUX, C); intToBinPos(READ1, 4); intToBinPos(READ2, 2);
				intToBinPos(WRITE, 4); intToBinPos(WRENABLE, 1); intToBinPos(ALUFUN, ADD);
				break;
			case 7:
				intToBinPos(MUX, C); intToBinPos(READ1, 3); intToBinPos(READ2, C);
				intToBinPos(WRITE, 3); intToBinPos(WRENABLE, 1); intToBinPos(ALUFUN, ADDWC);
				break;
			case 8:
				intToBinPos(MUX, C); intToBinPos(READ1, M1); intToBinPos(READ2, M1);
				intToBinPos(WRITE, M1); intToBinPos(WRENABLE, 1); intToBinPos(ALUFUN, ADD);
				break;
			case 9:
				intToBinPos(READ1, 3); intToBinPos(READ2, 4);
				// C is 0, so state 9 turns write enable off.
				intToBinPos(WRENABLE, C);
				break;
			}
		}
	}
}
