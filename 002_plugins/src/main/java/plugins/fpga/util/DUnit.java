package plugins.fpga.util;

import java.io.Serializable;

// D-unit
public class DUnit implements Serializable {
	private static final long serialVersionUID = 1L;
	private int wid; // width
	private byte[] state; // state
	private byte[] select; // 0: use input value; otherwise: use current state

	/**
	 * constructor
	 * @param wid chain width
	 */
	public DUnit(int wid) {
		this.wid = wid;
		state = new byte[wid];
		select = new byte[wid];
	}

	/**
	 * clock in new state
	 * @param val state bits
	 */
	public void clockIn(int[] val) {
		// val must hold at least wid entries; entries past wid are ignored.
		for (int i = 0; i < wid; i++)
			state[i] = (byte)val[i];
	}

	/**
	 * get output state
	 * @param idx bit
	 * @param val new value
	 * @return new state
	 */
	public int getState(int idx, int val) {
		// A select of 0 passes the incoming value through; any nonzero select returns the stored
		// state bit instead.
		return (select[idx] == 0 ? val : state[idx]);
	}

	/**
	 * load initialization
	 * @param s initialization string
	 */
	public void loadInit(String s) {
		int k = 0;
		for (int i = 0; i < wid; i++) {
			if (s != null && k < s.length()) {
				// One character per bit; a non-digit throws NumberFormatException, and a null or
				// short string leaves the remaining selects at 0.
				select[i] = (byte)Integer.parseInt(s.substring(k, k+1));
				k++;
			} else
				select[i] = 0;
		}
	}

	/**
	 * save initialization
	 * @return initialization string
	 */
	public String saveInit() {
		StringBuffer ans = new StringBuffer();
		for (int i = 0; i < wid; i++)
			ans.append(Integer.toString(select[i]));
		return ans.toString();
	}

	/**
	 * set select value
	 * @param j idx
	 * @param val new value
	 */
	public void setSelect(int j, int val) {
		select[j] = (byte)val;
	}
	
	/**
	 * get select bit
	 * @param j idx
	 * @return bit value
	 */
	public int getSelect(int j) {
		return select[j];
	}

	/**
	 * reset
	 */
	public void reset() {
		for (int i = 0; i < wid; i++)
			state[i] = 0;
	}
}
