package plugins.mic1.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * IJVM opcode table, read from ijvm.conf: one line per instruction,
 * "<opcode> <MNEMONIC> [operand kinds]", the kinds being byte, const, varnum, index or offset.
 */
public class MicTools {
	/**
	 * Every slot stays null until initIJVM succeeds, so getOp gives null for any opcode before
	 * that.
	 */
	private static String[][] ops = new String[256][];

	/** Reads the opcode table. */
	public static void initIJVM(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("no IJVM opcode table");
		}
		String[][] tbl = new String[256][];
		BufferedReader rd = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = rd.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] tok = line.split("\\s+");
			String[] op = new String[tok.length - 1];
			System.arraycopy(tok, 1, op, 0, op.length);
			// Integer.decode takes decimal, 0x hex or leading-0 octal. The & 0xFF keeps the index
			// inside the table, so 0x1FF lands in slot 0xFF.
			tbl[Integer.decode(tok[0]) & 0xFF] = op;
		}
		rd.close();
		// The new table replaces the old one only after the whole stream is read, so a read that
		// throws leaves the previous table in place.
		ops = tbl;
	}

	/**
	 * The mnemonic and operand kinds of an opcode, or null if it is not an IJVM instruction.
	 */
	public static String[] getOp(int opcode) {
		return ops[opcode & 0xFF];
	}
}
