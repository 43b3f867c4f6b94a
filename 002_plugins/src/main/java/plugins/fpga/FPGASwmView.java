/*
 * Shows a switch-matrix plugin's select bits as a grid of 0/1 spinners, with one row per matrix
 * output and one column per select bit. setup sizes the view from the document's output count and
 * bit width, and panelSetup rebuilds the grid from the document's current bits. Each spinner's
 * listener writes its value back to the document and repaints the parent. panelSetup must run
 * before setEnabled, because the spinner array is only created there.
 */
package plugins.fpga;

import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FPGASwmView extends UserPluginView {

	private static final long serialVersionUID = 1L;
	private static final Color BGCOL = new Color(255,200,150);
	private static final int SWID = 44;  // width of individual Selection JSpinners
	private static final int SHT = 23;		// height of individual Selection JSpinners
	private static final int VSP = 1;	// vertical spacing between components
	private static final int HSP = 1;	// horizontal spacing between components
	private static final int LMARG = 5;  // left margin of panels
	private static final int RMARG = 5; // right margin of panels
	private static final int TMARG = 5;	// top margin of panels
	private static final int BMARG = 10;	// bottom margin of panels
	private static final int LABHT = 20;	// height of the title label

	/**
	 * Indexed as [output][display column], so column 0 holds the most significant bit; this stays
	 * null until panelSetup runs.
	 */
	private JSpinner [][] mSpinners;

	public FPGASwmView(){
		super();
	}

	public FPGASwmView(DLPlugIn doc){
		super(doc);
		this.getDoc().panelSetup();
	}

	public void setup(){
		this.setPolygon(null);
		this.setBGCOL(BGCOL);


		// For example, 2 outputs give (23+1)*2 + 5 + 10 + 20 = 83, which is rounded up to 90.
		int ht = (SHT + VSP) * ((FPGASwm)this.getDoc()).getSwmOut() + TMARG + BMARG + LABHT;
		int wd = (SWID + HSP) * ((FPGASwm)this.getDoc()).getBitWidth() + (2 * this.getMARGIN()) + LMARG + RMARG;
		ht = (int)(10.0*Math.ceil((double)ht/10.0));
		wd = (int)(10.0*Math.ceil((double)wd/10.0));

		this.setHT(ht);
		this.setWD(wd);
		this.setNoName(true);
		this.setBorder(BorderFactory.createEmptyBorder(TMARG,LMARG+this.getMARGIN(),BMARG,RMARG+this.getMARGIN()));	// set a margin of 5,5,10,5 plus MARGIN at the sides


	}

	public void panelSetup(){
		int swmOut = ((FPGASwm)this.getDoc()).getSwmOut();
		int bitWidth = ((FPGASwm)this.getDoc()).getBitWidth();
		int val;

		this.removeAll();

		this.setLayout(new BorderLayout());

		// ****** put all spinners in 'this' onto the panel ************

		mSpinners = new JSpinner [swmOut][bitWidth];
		JPanel mainPanel = new JPanel();
		mainPanel.setBackground(BGCOL);
		mainPanel.setLayout(new GridLayout(swmOut, bitWidth, HSP, VSP));
		for(int i = 0; i < swmOut;i++){
				for (int j = 0; j < bitWidth;j++){
					// Maps a display column to a bit index: with bitWidth 3, column j=0 shows bit
					// 2 and column j=2 shows bit 0.
					int colIdx = bitWidth - j - 1;				// reverse the order of display - MSB on left, LSB on right
					val = Integer.valueOf(((FPGASwm)this.getDoc()).getSelectBit(i,colIdx));
					SpinnerModel model = new SpinnerNumberModel(val, 0, 1, 1);
					mSpinners [i][j] = new JSpinner(model);
					mSpinners[i][j].setPreferredSize(new Dimension(FPGASwmView.SWID,FPGASwmView.SHT));
					// The listener gets the bit index rather than the display column, so an edit
					// updates the bit that the spinner shows.
					mSpinners [i][j].addChangeListener(new spinnerListener(i,colIdx));
					mainPanel.add(mSpinners [i][j]);
				}
		}
		// The grid sits inside a JPanel with the default FlowLayout, which keeps the spinners at
		// their preferred size instead of stretching them over the CENTER area.
		JPanel tmp = new JPanel();
		tmp.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		tmp.setBackground(FPGASwmView.BGCOL);
		tmp.add(mainPanel);
		this.add(tmp,BorderLayout.CENTER);

		tmp = new JPanel();
		tmp.setBackground(FPGASwmView.BGCOL);
		JLabel lab = new JLabel("Switch Matrix");
		lab.setFont(FPGAClbView.labFont);
		tmp.add(lab);
		this.add(tmp,BorderLayout.NORTH);

		this.validate();
		this.repaint();
	}
	/**
	 * Throws NullPointerException if called before panelSetup has filled mSpinners.
	 */
	public void setEnabled(boolean flag){
		super.setEnabled(flag);
		for(JSpinner [] row : mSpinners){
			for(JSpinner sp : row){
				sp.setEnabled(flag);
			}

		}
	}



	private class spinnerListener implements ChangeListener {
		int row;
		int col;
		public spinnerListener(int r, int c){
			row = r;
			col = c;
		}
		/**
		 * setSelectBit also saves the whole selection into the bitfile property and recomputes the
		 * outputs, so a single click updates both the saved state and the logic.
		 */
		public void stateChanged(ChangeEvent e){
			JSpinner spinner = (JSpinner)e.getSource();
			((FPGASwm)FPGASwmView.this.getDoc()).setSelectBit(row, col, (Integer)spinner.getValue());
			if(FPGASwmView.this.getParent() != null)
			FPGASwmView.this.getParent().repaint();	// force parent repaint
		}
	}
}
