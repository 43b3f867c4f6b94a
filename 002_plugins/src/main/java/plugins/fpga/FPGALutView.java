package plugins.fpga;

import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FPGALutView extends UserPluginView {

	private static final long serialVersionUID = 1L;
	private static final Color BGCOL = new Color(200,150,255);
	private static final int SWID = 44;  // width of individual Selection JSpinners
	private static final int SHT = 18;		// height of individual Selection JSpinners
	private static final int VSP = 1;	// vertical spacing between components
	private static final int HSP = 1;	// horizontal spacing between components
	private static final int LMARG = 5;  // left margin of panels
	private static final int RMARG = 5; // right margin of panels
	private static final int TMARG = 5;	// top margin of panels
	private static final int BMARG = 10;	// bottom margin of panels
	private static final int LABHT = 15;	// height of the title label

	private JSpinner [][] lSpinners;

	public FPGALutView(){
		super();
	}

	public FPGALutView(DLPlugIn doc){
		super(doc);
	}

	public void setup(){
		this.setPolygon(null);
		this.setBGCOL(BGCOL);


		// Height grows by one spinner row plus spacing per table entry: with tblSize 8 this is
		// 19*8 + 5 + 10 + 15 = 182, rounded below to 190.
		int ht = (SHT + VSP) * ((FPGALut)this.getDoc()).getTblSize() + TMARG + BMARG + LABHT;
		// Width takes one spinner plus spacing per output column, plus the side margins used by
		// the border in setup; with lutOut 2 and MARGIN 0 this is 45*2 + 10 = 100.
		int wd = (SWID + HSP) * ((FPGALut)this.getDoc()).getLutOut() + (2 * this.getMARGIN()) + LMARG + RMARG;

		// set height and width in multiples of ten:
		ht = (int)(10.0*Math.ceil((double)ht/10.0));
		wd = (int)(10.0*Math.ceil((double)wd/10.0));

		this.setHT(ht);
		this.setWD(wd);

		this.setNoName(true);
		this.setBorder(BorderFactory.createEmptyBorder(TMARG,LMARG+this.getMARGIN(),BMARG,RMARG+this.getMARGIN()));	// set a margin of 5,5,10,5 plus MARGIN at the sides

	}

	public void panelSetup(){
		this.removeAll();


		int tblSize = ((FPGALut)this.getDoc()).getTblSize();
		int lutOut = ((FPGALut)this.getDoc()).getLutOut();
		int val;


		this.setLayout(new BorderLayout());

		// ****** put all spinners in 'this' onto the panel ************

		lSpinners = new JSpinner [tblSize][lutOut];
		JPanel mainPanel = new JPanel();


		mainPanel.setBackground(BGCOL);
		mainPanel.setLayout(new GridLayout(tblSize, lutOut, HSP, VSP));
		for(int i = 0; i < tblSize;i++){
				for (int j = 0; j < lutOut;j++){
					// Grid cell j shows table column lutOut-1-j, so with lutOut = 4 the leftmost
					// spinner edits column 3; the listener gets colIdx, not j, so edits land on
					// the column shown.
					int colIdx = lutOut - j - 1;				// reverse the order of display - MSB on left, LSB on right
					val = Integer.valueOf(((FPGALut)this.getDoc()).getTable(i,colIdx));
					// Each cell is limited to 0 or 1 with step 1, so the table only ever receives
					// single bits from this view.
					SpinnerModel model = new SpinnerNumberModel(val, 0, 1, 1);
					lSpinners [i][j] = new JSpinner(model);
					lSpinners [i][j].addChangeListener(new spinnerListener(i,colIdx));
					mainPanel.add(lSpinners [i][j]);
				}
		}

		this.add(mainPanel,BorderLayout.CENTER);

		JPanel tmp = new JPanel();
		tmp.setBackground(BGCOL);
		JLabel lab = new JLabel("Lookup Table");
		lab.setFont(FPGAClbView.labFont);
		tmp.add(lab);
		this.add(tmp,BorderLayout.NORTH);

		this.validate();
		this.repaint();
	}
	/**
	 * Spinners are enabled or disabled together with the view; it must not be called before
	 * panelSetup has filled lSpinners.
	 */
	public void setEnabled(boolean flag){
		super.setEnabled(flag);
		for(JSpinner [] row : lSpinners){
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
		 * Writes the new bit straight into the table, then repaints the parent only when the view
		 * is attached.
		 */
		public void stateChanged(ChangeEvent e){
			JSpinner spinner = (JSpinner)e.getSource();
			((FPGALut)FPGALutView.this.getDoc()).setTable(row, col, (Integer)spinner.getValue());
			if(FPGALutView.this.getParent() != null)
			FPGALutView.this.getParent().repaint();	// force parent repaint
		}
	}
}
