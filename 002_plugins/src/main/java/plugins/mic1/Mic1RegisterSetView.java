/*
 * Builds the read-only display for the register set: a column of ten labelled text fields, one per
 * register, in the same index order the register set uses. `panelSetup` creates the fields. The
 * register set's `show` then pushes every register through `setReg` after each reset or clock
 * edge. The fields therefore must exist before the first `setReg` call.
 */
package plugins.mic1;

import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Mic1RegisterSetView extends UserPluginView {
	private static final long serialVersionUID = 1L;
	private static final int WDD = 230, HTT = 230;
	private static Color BGCOL = new Color(255,255,200);

	/**
	 * Every label is three characters wide (names are left-padded with spaces), so the monospaced
	 * fields line up in one column.
	 */
	private static final String[] labText = new String[] {"MAR", "MDR", " PC", "MBR", " SP", " LV", "CPP", "TOS", "OPC", "  H"};
	private static final Font font = new Font("Monospaced", Font.PLAIN, 12);

	private static final int REGSIZE = 10;

	public Mic1RegisterSetView() {
		super();
	}

	public Mic1RegisterSetView(DLPlugIn doc) {
		super(doc);
	}
	
	
	public void setup() {
		setPolygon(null);
		setBGCOL(BGCOL);
		setMARGIN(45);
		setWD(WDD);
		setHT(HTT);
		setNoName(true);
	}
	
	
	private JTextField[]regFields;
	
	public void panelSetup() {
		this.removeAll();
		this.setBorder(BorderFactory.createEmptyBorder(10,45,10,45));
		this.setLayout(new FlowLayout());
		JPanel mainPanel = new JPanel();
		mainPanel.setPreferredSize(new Dimension(100,200));
		mainPanel.setMaximumSize(mainPanel.getPreferredSize());
		mainPanel.setMinimumSize(mainPanel.getPreferredSize());
	    // The fields are recreated on every `panelSetup`, so earlier field references stop being
	    // updated.
	    regFields = new JTextField[REGSIZE];
	    mainPanel.setBackground(BGCOL);
		mainPanel.setLayout(new GridLayout(REGSIZE, 1, 0, 2));
		for (int i = 0; i < REGSIZE; i++) {
			regFields[i] = new JTextField(9);
			regFields[i].setFont(font);
			regFields[i].setEditable(false);
			regFields[i].setBackground(Color.white);
			JLabel lab = new JLabel(labText[i]);
			lab.setFont(font);
			lab.setHorizontalTextPosition(JLabel.LEFT);
			JPanel p = new JPanel();
			p.setBackground(BGCOL);
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			p.add(lab);
			p.add(Box.createHorizontalStrut(7));
			p.add(regFields[i]);
			mainPanel.add(p);
		}
		this.add(mainPanel);
	}
	
	public void setReg(int add, int val) {
		// Index 3 is MBR, an 8-bit register, so it shows two hex digits padded with six spaces to
		// match the eight-character width of the other fields. For example, 0x7f shows as "
		// 7f", while -1 in any other register shows as "ffffffff".
		String fmt = (add == 3 ? "      %02x" : "%08x");
		regFields[add].setText(String.format(fmt,  val));
	}

}
