/*
 * Shows and edits an FPGAClb as a grid of 0/1 spinners under a "Logic Block" title. The grid has
 * one row per table row and one column per output, then a spacer row, then a row of select
 * spinners. setup sizes the component from the table size and output count, rounded up to tens.
 * panelSetup builds the spinners from the plug-in's current values, and each spinner's listener
 * writes its cell back through setTable or setSelect and repaints the parent. Columns are shown
 * reversed, with the highest output on the left. The static methods prompt for a new input or
 * output size.
 */
package plugins.fpga;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FPGAClbView extends UserPluginView {

	private static final long serialVersionUID = 1L;

	final static Font labFont = new Font("Ariel", Font.PLAIN, 11);

	private static final Color BGCOL = new Color(150, 255, 200);

	private static final int SWID = 44;

	private static final int SHT = 18;

	private static final int VSP = 1; // vertical spacing

	private static final int HSP = 1; // horizontal spacing

	private static final int LMARG = 5; // left margin

	private static final int RMARG = 5; // right margin
	
	private static final int TMARG = 5;
	
	private static final int BMARG = 10;

	private static final int LABHT = 15; // height of label at top

	private JSpinner[][] lSpinners;

	private JSpinner[] dSpinners;

	public FPGAClbView() {
		super();
	}

	public FPGAClbView(DLPlugIn plugin) {
		super(plugin);
	}

	public void setup() {
		setPolygon(null);
		setBGCOL(BGCOL);
		// Table size 8 gives (18 + 1) * (8 + 2) + 5 + 10 + 15 = 220; the 2 adds the spacer row and
		// the select row.
		int ht = (SHT + VSP) * (((FPGAClb)getDoc()).getTblSize() + 2) + 
					  TMARG + BMARG + LABHT;
		int wd = (SWID + HSP) * ((FPGAClb)getDoc()).getLutOut() + 
						2 * getMARGIN() + LMARG + RMARG;
		// Rounds up to a multiple of 10: 223 becomes 230, and 220 stays 220.
		ht = (int)(Math.ceil(ht / 10.0) * 10);
		wd = (int)(Math.ceil(wd / 10.0) * 10);
		setHT(ht);
		setWD(wd);
		setNoName(true);
		// The border insets match the margins counted into the width and height above.
		setBorder(BorderFactory.createEmptyBorder(TMARG, LMARG + getMARGIN(),
				BMARG, RMARG + getMARGIN()));
	}

	public void panelSetup() {
		
		int tblSize = ((FPGAClb)getDoc()).getTblSize();
		int lutOut = ((FPGAClb)getDoc()).getLutOut();
		removeAll();
		setLayout(new BorderLayout());
		
		lSpinners = new JSpinner[tblSize][lutOut];
		dSpinners = new JSpinner[lutOut];
	
		JPanel mainPanel = new JPanel();
		mainPanel.setBackground(BGCOL);
		// Makes tblSize + 2 rows: the table rows, the spacer row and the select row.
		mainPanel.setLayout(new GridLayout(tblSize + 2, lutOut,
				HSP, VSP));
	
		// Create logic block spinners
		for (int i = 0; i < tblSize; i++) {
			for (int j = 0; j < lutOut; j++) {
				// Reverses the columns: with 2 outputs, screen column 0 shows table column 1.
				int col = lutOut - j - 1;
				int val = ((FPGAClb)getDoc()).getTable(i, col);
				SpinnerModel model = 
					new SpinnerNumberModel(val, 0, 1, 1);
				lSpinners[i][j] = new JSpinner(model);
				// The listener keeps the table column, not the screen column.
				lSpinners[i][j].addChangeListener(
						new LSpinnerListener(i, col));
				mainPanel.add(lSpinners[i][j]);
			}
		}
		
		for (int j = 0; j < lutOut; j++) {
			// One strut per column fills the spacer row, so the GridLayout puts the select
			// spinners on the last row.
			mainPanel.add(Box.createHorizontalStrut(HSP));
		}

		// Create data block spinners
		for (int j = 0; j < lutOut; j++) {
			int col = lutOut - j - 1;
			int val = ((FPGAClb)getDoc()).getSelect(col);
			SpinnerModel model = 
				new SpinnerNumberModel(val, 0, 1, 1);
			dSpinners[j] = new JSpinner(model);
			dSpinners[j].addChangeListener(
					new DSpinnerListener(col));
			mainPanel.add(dSpinners[j]);
		}

		add(mainPanel, BorderLayout.CENTER);
		
		JPanel tmp = new JPanel();
		tmp.setBackground(BGCOL);
		JLabel lab = new JLabel("Logic Block");
		lab.setFont(labFont);
		tmp.add(lab);
		add(tmp, BorderLayout.NORTH);
	
		validate();
		repaint();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Spinners follow the component's enabled state, so all editing switches on or off
		// together.
		for (JSpinner[] lSpinner : lSpinners) {
			for (JSpinner spinner : lSpinner) {
				spinner.setEnabled(enabled);
			}
		}
		for (JSpinner spinner : dSpinners) {
			spinner.setEnabled(enabled);
		}
	}

	private class LSpinnerListener implements ChangeListener {
		
		int row;
		int col;
		
		public LSpinnerListener(int row, int col) {
			this.row = row;
			this.col = col;
		}

		public void stateChanged(ChangeEvent e) {
			// The value is an Integer because every model was built from int values.
			JSpinner spinner = (JSpinner)e.getSource();
			((FPGAClb)getDoc()).
				setTable(row, col, (Integer)spinner.getValue());
			// Repaints the containing component only when this view has one.
			if (getParent() != null) {
				getParent().repaint();
			}
		}
	}
	
	private class DSpinnerListener implements ChangeListener {
		
		/**
		 * Holds the output column index, not a table row.
		 */
		int row;
		
		public DSpinnerListener(int row) {
			this.row = row;
		}

		public void stateChanged(ChangeEvent e) {
			JSpinner spinner = (JSpinner)e.getSource();
			((FPGAClb)getDoc()).
				setSelect(row, (Integer)spinner.getValue());
			if (getParent() != null) {
				getParent().repaint();
			}
		}
	}

	public static int newInputSize(int lutIn) {
		return commonGet("Input Size", lutIn);
	}

	public static int newOutputSize(int lutOut) {
		return commonGet("Output Size", lutOut);
	}

	/**
	 * Shows a dialog pre-filled with the current value. Cancel returns current; "4" returns 4; "0"
	 * or a negative number returns current without a message; "x" shows an error and returns
	 * current.
	 */
	private static int commonGet(String paramName, int current) {
		String ans;
		if ((ans = JOptionPane.showInputDialog(DLFrame.frame, 
				"Enter " + paramName, current)) == null) {
			return current;
		}
		try {
			int val = Integer.parseInt(ans);
			if (val >= 1) {
				return val;
			}
			return current;
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(DLFrame.frame,
					"Non-numerical Value",
					"Number Error", JOptionPane.ERROR_MESSAGE);
			return current;
		}
	}
}
