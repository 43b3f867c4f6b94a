package plugins.fsm;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Properties;

import javax.swing.JOptionPane;

import plugins.fsm.util.FSMModel;

/**
 * DL finite state machine
 */
public class FSM extends DLPlugIn {
	private static final long serialVersionUID = 1L;
	private static final String FILE_PROP = "file"; // property name
	private static final String DEFAULT_FILE = "resources/default.fsm"; // default program file
	private FSMModel fsm; // the FSM model
	private int inps, outps; // in ports, out ports
	private int clockPos, resetPos; // pin positions
	private int[] inMap, outMap; // in,out bundle sizes

	// indicate name of device
	public static DLPlugIn.PluginInfo info = new DLPlugIn.PluginInfo(new String[] {"Programmable Finite State Machine"});

	/**
	 * constructs the OBJ
	 */
	public FSM() throws Exception {
		// Default properties: the file property names the bundled program.
		super(new String[] {FILE_PROP, DEFAULT_FILE} );
		setActions(new String[] { "Load file..." });
		construct();
	}

	/**
	 * construct OBJ with specific parameters
	 * @param props the properties determining the construction
	 */
	public FSM(Properties props) throws Exception {
		super(props);
		setActions(new String[] { "Load file..." });
		construct();
	}
	
	/**
	 * construct it based on the file property
	 */
	private void construct() throws Exception {
		String filename = getProperty(FILE_PROP);
		// A null, empty or default name loads the bundled resource; any other name goes through
		// getInputStream.
		construct(new FSMModel(filename == null || filename.length() == 0 || filename.equals(DEFAULT_FILE) ?
				this.getClass().getResourceAsStream(DEFAULT_FILE) : getInputStream(filename)));
	}
	
	/**
	 * construct it based on an input file
	 * @param filename the file name
	 */
	private void construct(String filename) throws Exception {
		File file = new File(filename);
		construct(new FSMModel(new FileInputStream(file)));
	}

	/**
	 * construct it based on an FSM model
	 * @param fsm the model
	 */
	private void construct(FSMModel fsm) {
		this.fsm = fsm;
		fsm.reset();

		inps = fsm.getInSize();
		outps = fsm.getOutSize();

		int inlabs = inps;
		int outlabs = outps;

		// Clock and reset pins follow the data inputs; e.g. 3 inputs put the clock at 3 and reset
		// at 4.
		clockPos = inps;
		resetPos = clockPos + 1;
		// Reserves two trailing bundle slots, filled below as 1-bit clock and reset bundles.
		inMap = intConvert(fsm.getInMap(), 2);
		setInputSize(inps + 2);
		setOutputSize(outps);
		
		if (inMap != null) {
			inMap[inMap.length-2] = 1; // for clock
			inMap[inMap.length-1] = 1; // for reset
			setInMap(inMap);
		}

		outMap = intConvert(fsm.getOutMap(), 0);
		if (outMap != null) setOutMap(outMap);

		// Sized from the in/out sizes; the label arrays must not be longer than those sizes.
		String[] labs = new String[inlabs + outlabs + 2];
		String[] inLabs = fsm.getInLabs();
		String[] outLabs = fsm.getOutLabs();
		inlabs = inLabs.length;
		outlabs = outLabs.length;

		// input labels
		for (int i = 0; i < inlabs; i++)
			labs[i] = inLabs[i];

		// clock and reset
		labs[inlabs] = ">";
		labs[inlabs+1] = "Reset";

		// output labels
		for (int i = 0; i < outlabs; i++)
			labs[i+inlabs+2] = outLabs[i];
		setLabels(labs);
	}
	
	/**
	 * convert integer objects into normal array
	 * @param vals integer values
	 * @param addon additional elements
	 * @return equivalent values in int[]
	 */
	private int[] intConvert(Integer[] vals, int addon) {
		if (vals == null)
			return null;
		// The addon slots at the end stay 0 until the caller fills them.
		int[] ans = new int[vals.length+addon];
		for (int i = 0; i < vals.length; i++)
			ans[i] = vals[i];
		return ans;
	}
	
	/**
	 * initialize
	 */
	@Override
	public void init() {
		((FSMView)view).setState(fsm);
	}

	/**
	 * state update
	 * @param source source idx
	 * @param val source value
	 */
	public void evalState(int source, int val) {}
	
	/**
	 * incorporate input state changes
	 * @param pos the position
	 * @param val the value
	 */
	public void evalBundle(int pos, long val) {
		// Only nonzero values act, so a clock or reset going to 0 is ignored.
		if (val == 0)
			return;
		if (posToPin(pos) == resetPos) {
			fsm.reset();
			init();
		} else if (posToPin(pos) == clockPos) {
			int[] inp = new int[inps]; // inputs
			for (int i = 0; i < inps; i++)
				inp[i] = getState(i);

			int[] out = fsm.trans(inp);
			// A null result leaves the outputs and display unchanged.
			if (out == null)
				return;
			for (int i = 0; i < outps; i++) {
				// An entry of -1 leaves that output at its previous value; outputs sit after all
				// inputs, including clock and reset.
				if (out[i] != -1)
					putState(i + getInputSize(), out[i]);
			}
			init(); // update display
			return;
		}
	}

	/**
	 * custom deserialization resets the model
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject(); // deserialize
		// A restored instance always starts from the model's reset state.
		fsm.reset();
	}

	/**
	 * performs an action
	 * @param n the action number
	 */
	public void performAction(int n) {
		switch (n) {
		case 0: // load file
			// Kept so a failed load can fall back to the previous model.
			FSMModel oldFsm = fsm;
			File ans = FSMView.newInputFile();
			if (ans == null) return;
	
			try {
				construct(ans.getPath());
				// Stores only the file name, not the full path; construct() later resolves it
				// through getInputStream.
				setProperty(FILE_PROP, ans.getName());
				reInit();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(DLFrame.frame, "File Error", "Error", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
				construct(oldFsm);
			}
		}
	}
	
	/**
	 * the copy gets a machine of its own, so a clock of one does not move the other's state
	 */
	@Override
	public FSM clone() {
		FSM other = (FSM) super.clone();
		other.fsm = fsm.clone();
		return other;
	}

	/**
	 * get the model
	 * @return the model
	 */
	public FSMModel getFsm() {
		return fsm;
	}
}
