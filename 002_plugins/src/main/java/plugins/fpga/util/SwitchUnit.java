package plugins.fpga.util;

import java.io.Serializable;

// switch unit
public class SwitchUnit implements Serializable {
	private static final long serialVersionUID = 1L;
	private int wid; // width
	private int bitWidth; // number of bits to select output
	private int[] select; // select values (zero at first)

	/**
	 * constructor
	 * @param wid chain width
	 * @param bitWidth select bit width
	 */
	public SwitchUnit(int wid, int bitWidth) {
		this.wid = wid;
		this.bitWidth = bitWidth;
		select = new int[wid];
	}

	/**
	 * get the input value chosen by the select value
	 * @param idx output idx
	 * @param val input values
	 * @return selected value
	 */
	public int getState(int idx, int[] val) {
			// select[idx] is an index into val and must be below val.length; e.g. bitWidth 2 can
			// address inputs 0 to 3.
			return val[select[idx]];
	}

	/**
	 * load initialization
	 * @param s initialization string
	 */
	public void loadInit(String s) {
		for (int i = 0; i < wid; i++) {
			if (s != null && s.length() >= bitWidth) {
				// Consumes bitWidth binary characters per output, most significant first; outputs
				// past the end of the string select input 0.
				select[i] = Integer.parseInt(s.substring(0, bitWidth), 2);
				s = s.substring(bitWidth);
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
		for (int i = 0; i < wid; i++) {
			StringBuffer s = new StringBuffer(Integer.toBinaryString(select[i]));
			// Zero padding keeps each select exactly bitWidth characters, which loadInit relies
			// on.
			while (s.length() < bitWidth)
				s.insert(0, "0");
			ans.append(s);
		}
		return ans.toString();
	}

	/**
	 * set select value
	 * @param j idx
	 * @param val new value
	 */
	public void setSelect(int j, int val) {
		select[j] = val;
	}
	
	/**
	 * get select dec value
	 * @param j idx
	 * @return dec value
	 */
	public int getSelect(int j) {
		return select[j];
	}

	/**
	 * set one bit of a select value
	 * @param i output idx
	 * @param j bit idx
	 * @param val bit value
	 */
	public void setSelectBit(int i, int j, int val) {
		// Clears bit j, then ORs in val; val must be 0 or 1.
		int mask = ~(1<<j);
		int tmp = select[i] & mask;
		select[i] = tmp | (val<<j);
	}
	
	/**
	 * get one bit of a select value
	 * @param i output idx
	 * @param j bit idx
	 * @return bit value
	 */
	public int getSelectBit(int i, int j) {
		return (select[i] & (1<<j)) >>> j;
	}
}
