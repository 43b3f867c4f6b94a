package plugins.fsm.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finite state machine read from a text description, one item a line ('#' starts a comment):
 * <pre>
 * name Traffic light          machine name
 * inputs car                  input bundle labels, label:width for a wider bundle
 * outputs R Y G               output bundle labels, label:width likewise
 * state Green 001 waits ...   state name, its outputs, description; the first state is the reset state
 *   1 Yellow                  rows of the state above: inputs, next state [, outputs]
 *   - Green
 * </pre>
 * Bits are written bundle by bundle, most significant bit first. In a row '-' is don't care;
 * in outputs it leaves the output unchanged. The first matching row wins; a row without
 * outputs gives the next state's outputs.
 */
public class FSMModel implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private String name = ""; // machine name
	private String[] inLabs = {}, outLabs = {}; // bundle labels
	private Integer[] inMap = {}, outMap = {}; // bundle widths
	private HashMap<String, State> states = new HashMap<String, State>(); // states by name
	private State first, current; // reset state, current state

	/** a state: name, outputs, rows and its source text */
	private static class State implements Serializable {
		private static final long serialVersionUID = 1L;
		String name, text = "";
		int[] out;
		ArrayList<Row> rows = new ArrayList<Row>();
	}

	/** a transition row: input pattern, next state, outputs (null = the next state's) */
	private static class Row implements Serializable {
		private static final long serialVersionUID = 1L;
		int[] in, out;
		String next;
	}

	/**
	 * read a machine description
	 * @param in the description
	 */
	public FSMModel(InputStream in) throws IOException {
		State st = null;
		try (BufferedReader rd = new BufferedReader(new InputStreamReader(in))) {
			for (String line; (line = rd.readLine()) != null; ) {
				String s = line.trim();
				if (s.length() == 0 || s.startsWith("#"))
					continue;
				String[] t = s.split("\\s+");
				if (t[0].equals("name"))
					name = s.substring(4).trim();
				else if (t[0].equals("inputs"))
					inLabs = labels(t, inMap = new Integer[t.length - 1]);
				else if (t[0].equals("outputs"))
					outLabs = labels(t, outMap = new Integer[t.length - 1]);
				else if (t[0].equals("state")) {
					st = new State();
					st.name = t[1];
					// Outputs are sized by the outputs line read so far, so it must come before
					// any state. With no outputs line the width is 0 and "001" throws "need 0
					// bits".
					st.out = bits(t[2], outMap);
					states.put(st.name, st);
					if (first == null)
						first = st;
				} else {
					Row r = new Row();
					// Rows likewise need the inputs line to come before them.
					r.in = bits(t[0], inMap);
					r.next = t[1];
					r.out = t.length > 2 ? bits(t[2], outMap) : null;
					st.rows.add(r);
				}
				// Only lines from the first state on are kept, untrimmed. Blank and '#' lines
				// never reach here.
				if (st != null)
					st.text += line + "\n";
			}
		}
		if (first == null)
			throw new IOException("no states");
		// Next states are checked only after the whole file is read, so a row may name a state
		// defined later.
		for (State s : states.values())
			for (Row r : s.rows)
				if (!states.containsKey(r.next))
					throw new IOException("unknown state " + r.next);
		reset();
	}

	/** labels of "label" or "label:width" tokens after the keyword; the widths go to map */
	private static String[] labels(String[] t, Integer[] map) {
		String[] labs = new String[map.length];
		for (int i = 0; i < map.length; i++) {
			// "car:2" gives the label car with width 2. A width that is not a number throws
			// NumberFormatException.
			String[] p = t[i + 1].split(":");
			labs[i] = p[0];
			map[i] = p.length > 1 ? Integer.parseInt(p[1]) : 1;
		}
		return labs;
	}

	/** pin values of a bit string, bundle by bundle, most significant bit first; '-' gives -1 */
	private static int[] bits(String s, Integer[] map) throws IOException {
		int[] ans = new int[size(map)];
		if (s.length() != ans.length)
			throw new IOException("need " + ans.length + " bits: " + s);
		// Pins are stored least significant first within each bundle. Widths {2,1} with "10-" give
		// {0, 1, -1}.
		for (int b = 0, base = 0; b < map.length; base += map[b++])
			for (int j = 0; j < map[b]; j++) {
				int v = "01-".indexOf(s.charAt(base + j));
				if (v < 0)
					throw new IOException("bad bit in " + s);
				ans[base + map[b] - 1 - j] = v == 2 ? -1 : v;
			}
		return ans;
	}

	/** total width of the bundles */
	private static int size(Integer[] map) {
		int n = 0;
		for (int w : map)
			n += w;
		return n;
	}

	/**
	 * clock the machine
	 * @param in the input pins
	 * @return the output pins (-1 = unchanged), null if no row matches
	 */
	public int[] trans(int[] in) {
		// A row entry of -1 matches any input. Any mismatch moves on to the next row.
		rows: for (Row r : current.rows) {
			for (int i = 0; i < in.length; i++)
				if (r.in[i] != -1 && r.in[i] != in[i])
					continue rows;
			// The state advances only on a match. With no match, current is left unchanged.
			current = states.get(r.next);
			// The returned array is the row's or the state's own array, not a copy.
			return r.out != null ? r.out : current.out;
		}
		return null;
	}

	/** back to the reset state */
	public void reset() { current = first; }

	/** a copy with a current state of its own; states and rows do not change once read */
	@Override
	public FSMModel clone() {
		try {
			// Shallow copy: the states map and the arrays are shared, and only current is
			// separate.
			return (FSMModel) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	public String getName() { return name; }
	public String getCurrentState() { return current.name; }
	/** @return the current state's source text */
	public String getStateDesc() { return current.text; }
	public int getInSize() { return size(inMap); }
	public int getOutSize() { return size(outMap); }
	public Integer[] getInMap() { return inMap; }
	public Integer[] getOutMap() { return outMap; }
	public String[] getInLabs() { return inLabs; }
	public String[] getOutLabs() { return outLabs; }
}
