package plugins.fsm;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import plugins.fsm.util.FSMModel;

public class FSMView extends UserPluginView {
	private static final long serialVersionUID = 1L;
	static final Font labFont = new Font("Ariel", Font.PLAIN, 11); // label font
	private static final Color BGCOL = new Color(200, 100, 200); // backgound
	private static final int HT = 200,  // default standard height
	WD = 250,   // default standard width
	LMARG = 5,  // left margin
	RMARG = 5,  // right margin
	TMARG = 5,  // top margin
	BMARG = 5;  // bottom margin
	private JTextArea display; // state description display
	private JTextField stateDisp; // current state display

	/**
	 * constructor
	 */
	public FSMView() {}

	/**
	 * constructor called by UserPluginFrame
	 * @param plugin the upf plugin
	 */
	public FSMView(DLPlugIn plugin) {
		super(plugin); // pass it up
	}

	/**
	 * set up display
	 */
	public void setup() {
		setBGCOL(BGCOL);
		setHT(HT);
		setWD(WD);
		setNoName(true);
		// The side borders add the base view's margin to the local margins.
		setBorder(BorderFactory.createEmptyBorder(TMARG, LMARG + this.getMARGIN(), BMARG, RMARG + this.getMARGIN()));
	}

	/**
	 * set up panel
	 */
	public void panelSetup() {
		// The document must be an FSM, or this cast throws.
		FSMModel fsm = ((FSM)(getDoc())).getFsm();
		// Clears earlier components so a repeated setup does not stack a second set.
		removeAll();
		String name = fsm.getName();
		display = new JTextArea();
		stateDisp = new JTextField();
		display.setEditable(false);
		stateDisp.setEditable(false);
		display.setFont(labFont);
		stateDisp.setFont(labFont);

		setLayout(new BorderLayout());
		JPanel main = new JPanel();
		main.setLayout(new BorderLayout());
		JPanel labPanel = new JPanel();
		labPanel.setBackground(BGCOL.brighter());
		main.setBackground(BGCOL);
		JLabel lab = new JLabel(name);
		lab.setFont(labFont);
		labPanel.add(lab);
		add(labPanel, BorderLayout.NORTH);
		main.add(stateDisp, BorderLayout.NORTH);
		main.add(new JScrollPane(display), BorderLayout.CENTER);
		add(main, BorderLayout.CENTER);

		// setState needs the fields created above; calling it before panelSetup has run would
		// dereference null fields.
		setState(fsm);
		validate();
		repaint();
	}

	/**
	 * update current state
	 * @param fsm the model
	 */
	public void setState(FSMModel fsm) {
		stateDisp.setText(fsm.getCurrentState());
		display.setText(fsm.getStateDesc());
	}

	/**
	 * a filter for fsm files
	 */
	public static class FsmFilter extends FileFilter {
		/**
		 * accepts a given file
		 * @param f the file
		 * @return whether or not to display it
		 */
		public boolean accept(File f) {
			// Directories are always accepted so the chooser can navigate through them.
			if (f.isDirectory()) {
				return true;
			}
			// getExtension lowercases, so "FSM" and "fsm" both match.
			String s = getExtension(f);
			if (s != null) {
				if (s.equals("fsm"))
					return true;
				else
					return false;
			}
			return false;
		}

		/**
		 * get description (what file types are displayed)
		 * @return the description
		 */
		public String getDescription() {return "*.fsm";}

		/**
		 * get the extension (what the end of the name looks like)
		 * @param f the file
		 * @return the string
		 */
		public static String getExtension(File f) {
			String ext = null;
			String s = f.getName();
			int i = s.lastIndexOf('.');
			// i > 0 rejects names starting with a dot, such as ".fsm", and i < length-1 rejects a
			// trailing dot; both give null.
			if (i > 0 &&  i < s.length() - 1) {
				ext = s.substring(i+1).toLowerCase();
			}
			return ext;
		}
	}

	/**
	 * lets you select a file for input and returns a file name
	 * @return the input file
	 */
	public static File newInputFile() {
		JFileChooser theFileChooser;
		File currentFile;
		currentFile = null;
		theFileChooser = new JFileChooser(System.getProperty("user.dir"));
		theFileChooser.setFileFilter(new FsmFilter()); // custom filter
		theFileChooser.setDialogTitle("Open Program File");
		if (theFileChooser.showOpenDialog(DLFrame.frame) == JFileChooser.APPROVE_OPTION) {
			currentFile = theFileChooser.getSelectedFile();
			// Changes the process-wide user.dir so the next chooser opens in the directory just
			// used.
			System.setProperty("user.dir", currentFile.getParent());
		} else
			return null;
		return currentFile;
	}
}
