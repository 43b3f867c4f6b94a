package plugins.fpga.util;

import java.io.Serializable;

// logic unit for a LUT
public class LogicUnit implements Serializable {
	private static final long serialVersionUID = 1L;
	private int inputSize; // number of inputs
	private int bitWidth; // output bit width
	private int tblSize; // size of lookup table = 2^inputSize
	private int[] tbl; // table entries

	/**
	 * constructor
	 * @param inputSize number of LUT inputs
	 * @param bitWidth entry width in bits
	 */
	public LogicUnit(int inputSize, int bitWidth) {
		this.inputSize = inputSize;
		this.bitWidth = bitWidth;
		// The table has 2^inputSize entries; e.g. 3 inputs give 8 entries.
		tblSize = (int)Math.pow(2.0, inputSize);
		tbl = new int[tblSize];
	}
	
	/**
	 * load initialization
	 * @param s init value
	 */
	public void loadInit(String s) {
		for (int i = 0; i < tblSize; i++) {
			if (s != null && s.length() >= bitWidth) {
				// Consumes bitWidth binary characters per entry, most significant bit first; e.g.
				// bitWidth 2 and "0110" give tbl[0]=1, tbl[1]=2. Entries past the end of the
				// string become 0.
				tbl[i] = Integer.parseInt(s.substring(0, bitWidth), 2);
				s = s.substring(bitWidth);
			} else
				tbl[i] = 0;
		}
	}

	/**
	 * save initialization
	 * @return init value
	 */
	public String saveInit() {
		StringBuffer ans = new StringBuffer();
		for (int i = 0; i < tblSize; i++) {
			StringBuffer s = new StringBuffer(Integer.toBinaryString(tbl[i]));
			// Left-pads with zeros to bitWidth so loadInit can split the string at fixed widths.
			while (s.length() < bitWidth)
				s.insert(0, "0");
			ans.append(s);
		}
		return ans.toString();
	}

	/**
	 * set table entry
	 * @param row LUT address
	 * @param col entry bit
	 * @param val value of entry
	 */
	public void setTable(int row, int col, int val) {
		// Clears bit col, then ORs in val; val must be 0 or 1, or higher bits get set too.
		int mask = ~(1<<col);
		int tmp = tbl[row] & mask;
		tbl[row] = tmp | (val<<col);
	}

	/**
	 * get table entry
	 * @param row LUT address
	 * @param col entry bit
	 * @return value of entry
	 */
	public int getTable(int row, int col) {
		// The unsigned shift keeps col 31 returning 1 rather than -1.
		return (tbl[row] & (1<<col)) >>> col;
	}
	
	/**
	 * get LUT inputSize
	 * @return LUT inputSize
	 */
	public int getLutIn() {
		return inputSize;
	}

	/**
	 * get bitWidth
	 * @return bitWidth
	 */
	public int getLutOut() {
		return bitWidth;
	}
	
	/**
	 * get table size
	 * @return table size
	 */
	public int getTblSize() {
		return tblSize;
	}
	
	/**
	 * get entries
	 * @param addr input address
	 * @return entries
	 */
	public int[] getRow(int addr) {
		int[] ans = new int[bitWidth];
		// Bit i of the entry goes to ans[i], so the least significant bit comes first.
		for (int i = 0; i < bitWidth; i++)
			ans[i] = getTable(addr, i);
		return ans;
	}
}
