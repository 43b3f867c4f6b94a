/*
 * Swing view for LEDDriver that shows one JSpinner cycling through blank, A–Z and 0–9. A spinner
 * change is passed to the driver's setValue, with blank sent as "@". The driver pushes values back
 * through setValue here, where "@" or "" is shown as blank. panelSetup creates the spinner and
 * must run before setEnabled or setValue.
 */
package plugins.led;

import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LEDDriverView extends UserPluginView implements ChangeListener {

	private static final long serialVersionUID = 1L;
	private static final int WD = 110;
	private static final int HT = 40;

	public LEDDriverView() {
	}

	public LEDDriverView(DLPlugIn theDoc) {
		super(theDoc);
	}

	public void setup() {
		setPolygon(null);
		setBGCOL(new Color(150, 255, 150));
		setWD(WD);
		setHT(HT);
		setNoName(true);
	}

	public void init() {
		super.init();
	}

	/**
	 * Setting the spinner from the driver also fires this listener. The driver's equal-value check
	 * ends that round trip.
	 */
	private ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			((LEDDriver) getDoc()).setValue(getSpinnerVal());
			if (getParent() != null)
				getParent().repaint();

		}
	};

	/**
	 * Converts the spinner's blank entry into the driver's "@" key.
	 */
	private String getSpinnerVal() {
		String ans = (String) spinner.getValue();
		if (" ".equals(ans))
			ans = "@";
		return ans;
	}

	/**
	 * Any other string is passed to SpinnerListModel, which throws IllegalArgumentException for
	 * entries not in digList.
	 */
	private void setSpinnerVal(String val) {
		if ((val.equals("")) || (val.equals("@")))
			spinner.setValue(Character.toString(' '));
		else
			spinner.setValue(val);
	}

	/**
	 * 37 entries: index 0 is blank, indices 1–26 are 'A'+(i-1), and indices 27–36 are '0'+(i-27).
	 */
	public static String[] digList = new String[37];
	JSpinner spinner;
	// Spinner entries: blank, then A-Z, then 0-9
	static {
		digList[0] = Character.toString(' ');
		for (int i = 1; i < 27; i++)
			digList[i] = Character.toString(((char) ('A' + (i - 1))));
		for (int i = 27; i < 37; i++)
			digList[i] = Character.toString(((char) ('0' + (i - 27))));
	}
	/**
	 * Rebuilds the panel from scratch with a 45-pixel-wide spinner. It shows the driver's current
	 * value, or blank when no document is attached.
	 */
	public void panelSetup() {
		removeAll();
		setLayout(new FlowLayout());
		SpinnerListModel slm = new SpinnerListModel(digList);
		spinner = new JSpinner(slm);
		spinner.addChangeListener(changeListener);
		spinner.setMinimumSize(new Dimension(45, spinner.getMinimumSize().height));
		spinner.setPreferredSize(new Dimension(45, spinner.getPreferredSize().height));
		add(spinner);
		setSpinnerVal((getDoc() == null) ? " " : ((LEDDriver) getDoc()).getValue());
		validate();
		repaint();
	}

	public void setEnabled(boolean flag) {
		super.setEnabled(flag);
		spinner.setEnabled(flag);
	}

	public void setValue(String value) {
		setSpinnerVal(value);
	}
}
