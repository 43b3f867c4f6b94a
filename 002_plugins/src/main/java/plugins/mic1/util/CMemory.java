package plugins.mic1.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;

/**
 * Mic-1 control store contents: 512 microinstructions read from a text file, one per line as
 * "<hex address>: <36 bits in Ctl order, spaces ignored> <MAL text>"; '#' starts a comment line.
 * Addresses the file leaves out hold "goto err1".
 */
public class CMemory implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final int SIZE = 512;
	/**
	 * The jump address of the default "goto err1" entry.
	 */
	private static final int ERR = 0x0FE;

	/** MIR fields, in MIR order, with their widths in bits. */
	public static enum Ctl {
		/**
		 * The widths add up to 36, the length of the bit string read for each line.
		 */
		ADDR(9), JMPC(1), JAMN(1), JAMZ(1), SLL8(1), SRA1(1), F(2), ENA(1), ENB(1), INVA(1),
		INC(1), C(9), WR(1), RD(1), FT(1), B(4);

		private final int width;

		Ctl(int width) {
			this.width = width;
		}
	}

	private ArrayList<EnumMap<Ctl, Integer>> mir = new ArrayList<EnumMap<Ctl, Integer>>();
	private String[] cmnt = new String[SIZE];

	public CMemory(URL url) throws IOException {
		// One map is shared by every address the file leaves out.
		EnumMap<Ctl, Integer> err = new EnumMap<Ctl, Integer>(Ctl.class);
		for (Ctl c : Ctl.values()) {
			err.put(c, 0);
		}
		err.put(Ctl.ADDR, ERR);
		for (int i = 0; i < SIZE; i++) {
			mir.add(err);
			cmnt[i] = "goto err1";
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			int colon = line.indexOf(':');
			// The hex address comes before the colon. A line without a colon, or an address of 512
			// or more, throws.
			int addr = Integer.parseInt(line.substring(0, colon).trim(), 16);
			// Collects the 36 bits, skipping spaces; what follows them is the MAL text.
			StringBuffer bits = new StringBuffer();
			int i = colon + 1;
			// Stops after 36 bits or at the first char that is neither a bit nor a blank. i then
			// points to the MAL text.
			for (; i < line.length() && bits.length() < 36; i++) {
				char ch = line.charAt(i);
				if (ch == '0' || ch == '1') {
					bits.append(ch);
				} else if (ch != ' ' && ch != '\t') {
					break;
				}
			}
			EnumMap<Ctl, Integer> m = new EnumMap<Ctl, Integer>(Ctl.class);
			int pos = 0;
			for (Ctl c : Ctl.values()) {
				// Fields are taken in Ctl order, so fewer than 36 bits makes substring throw.
				m.put(c, Integer.parseInt(bits.substring(pos, pos + c.width), 2));
				pos += c.width;
			}
			mir.set(addr, m);
			cmnt[addr] = line.substring(i).trim();
		}
		in.close();
	}

	/** The microinstruction fields at address mpc (0..511). */
	public EnumMap<Ctl, Integer> getMir(int mpc) {
		return mir.get(mpc);
	}

	/** The MAL text of the microinstruction at address mpc. */
	public String getCmnt(int mpc) {
		return cmnt[mpc];
	}
}
