/*
 * Drives a seven-bit output bundle from one character. The character is stored in the "value"
 * property and looked up in a static table of seven-element 0/1 patterns, and the pattern is put
 * on output bundle 0. init restores the saved value through setValue, which also updates the
 * spinner in LEDDriverView and the output. prime re-emits the stored pattern without touching the
 * view. Null or unmapped characters put all zeros, and the component has no inputs, so both
 * evaluation callbacks do nothing.
 */
package plugins.led;

import garvivo.document.DLPlugIn;

import java.util.HashMap;
import java.util.Properties;

public class LEDDriver extends DLPlugIn {
	
	private static final long serialVersionUID = 1L;

	private static final String VALUE_PROP = "value";
	private static final String DEFAULT_VALUE = "@";
	/**
	 * All-zero pattern used when the value is null or has no table entry; it matches the "@" blank
	 * entry.
	 */
	private static final int[] EMPTY = new int[7];
	private static final int OUT = 0;
	private static final int BITWIDTH = 7;
	
    public static DLPlugIn.PluginInfo info = new DLPlugIn.PluginInfo(
            new String[] {"7 Segment LED Driver", "Connect to 7 Segment LED"});

    private String value = DEFAULT_VALUE;
	
	/**
	 * Keys are single-character strings: "@" for blank, then A–Z and 0–9. Lookup is
	 * case-sensitive, so "a" finds no entry and putLED falls back to EMPTY.
	 */
	private static final HashMap<String, int[]> LEDMap = new HashMap<String, int[]>();
	static {
		LEDMap.put("@", new int[] {0,0,0,0,0,0,0});
		LEDMap.put("A", new int[] {1,1,1,1,1,1,0});
		LEDMap.put("B", new int[] {0,1,0,1,1,1,1});
		LEDMap.put("C", new int[] {1,1,0,0,1,0,1});
		LEDMap.put("D", new int[] {0,0,1,1,1,1,1});
		LEDMap.put("E", new int[] {1,1,0,1,1,0,1});
		LEDMap.put("F", new int[] {1,1,0,1,1,0,0});
		LEDMap.put("G", new int[] {1,1,0,0,1,1,1});
		LEDMap.put("H", new int[] {0,1,0,1,1,1,0});
		LEDMap.put("I", new int[] {0,1,0,0,1,0,0});
		LEDMap.put("J", new int[] {0,0,1,0,1,1,1});
		LEDMap.put("K", new int[] {1,1,0,1,1,1,0});
		LEDMap.put("L", new int[] {0,1,0,0,1,0,1});
		LEDMap.put("M", new int[] {1,0,0,1,1,1,0});
		LEDMap.put("N", new int[] {1,1,1,0,1,1,0});
		LEDMap.put("O", new int[] {1,1,1,0,1,1,1});
		LEDMap.put("P", new int[] {1,1,1,1,1,0,0});
		LEDMap.put("Q", new int[] {1,1,1,1,0,1,0});
		LEDMap.put("R", new int[] {1,1,0,0,1,0,0});
		LEDMap.put("S", new int[] {1,1,0,1,0,1,1});
		LEDMap.put("T", new int[] {1,0,1,0,0,1,0});
		LEDMap.put("U", new int[] {0,1,1,0,1,1,1});
		LEDMap.put("V", new int[] {0,0,0,0,1,1,1});
		LEDMap.put("W", new int[] {0,1,1,1,0,0,1});
		LEDMap.put("X", new int[] {0,1,1,1,1,1,0});
		LEDMap.put("Y", new int[] {0,1,1,1,0,1,1});
		LEDMap.put("Z", new int[] {1,0,1,1,1,0,1});
		LEDMap.put("0", new int[] {1,1,1,0,1,1,1});
		LEDMap.put("1", new int[] {0,0,1,0,0,1,0});
		LEDMap.put("2", new int[] {1,0,1,1,1,0,1});
		LEDMap.put("3", new int[] {1,0,1,1,0,1,1});
		LEDMap.put("4", new int[] {0,1,1,1,0,1,0});
		LEDMap.put("5", new int[] {1,1,0,1,0,1,1});
		LEDMap.put("6", new int[] {1,1,0,1,1,1,1});
		LEDMap.put("7", new int[] {1,0,1,0,0,1,0});
		LEDMap.put("8", new int[] {1,1,1,1,1,1,1});
		LEDMap.put("9", new int[] {1,1,1,1,0,1,1});
	}

	public LEDDriver(Properties props) {
		super(props);
		construct();
	}

	/**
	 * Builds the property set from key/value pairs, so a new driver starts with value "@".
	 */
	public LEDDriver() throws Exception {
		super(new String[] {
				VALUE_PROP, DEFAULT_VALUE
		});
		construct();
	}

	/**
	 * Declares no inputs and a single seven-bit output bundle; BITWIDTH must match the length of
	 * every table pattern.
	 */
	public void construct() {
		setInputSize(OUT);
		setOutputSize(BITWIDTH);
		setLabels(new String[] {"out(7)"});
		setOutMap(new int[] {BITWIDTH});
	}

	public void init() {
		setValue(properties.getProperty(VALUE_PROP));
	}

	public void prime() {
		putLED(properties.getProperty(VALUE_PROP));
	}

	public void evalState(int source, int state) {
	}

	public void evalBundle(int pos, long value) {
	}

	public String getValue() {
		return value;
	}
	/**
	 * The early return on an unchanged value stops a feedback loop. The view's spinner listener
	 * calls back into this method, so without it every update would rewrite the property and
	 * output again.
	 */
	public void setValue(String value) {
		if((value!=null)&&value.equals(this.value)) return;
		this.value = value;
		setProperty(VALUE_PROP, value);
		((LEDDriverView)view).setValue(value);
		putLED(value);
		
	}

	/**
	 * Example: "8" puts all seven bits to 1, while "?" is not in the table and puts all zeros.
	 */
	public void putLED(String value) {
		int[] ans = (value == null) ? EMPTY : LEDMap.get(value);
		if (ans == null)
			ans = EMPTY;
		putBundle(OUT, ans);
	}
}
