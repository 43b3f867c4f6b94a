/*
 * Shows the control store's current microinstruction as three read-only fields: the MPC, its
 * source text, and the 16 numeric fields under a header row. Mic1ControlStore builds the panel
 * through panelSetup and fills it through the three setters on every clock. panelSetup has to run
 * first, because the setters use fields it creates.
 */
package plugins.mic1;

import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Mic1CSView extends UserPluginView {
	private static final long serialVersionUID = 1L;
	private static final Font font = new Font("Monospaced", Font.PLAIN, 10);
	// Panel size;
	private static final int WDD = 480;
	private static final int HTT = 90;
	private static final Color BGCOL = new Color(200, 200, 255);

	/**
	 * These stay null until panelSetup runs, so calling a setter earlier throws
	 * NullPointerException.
	 */
	private JTextField irField, mpcField, malField;

	public Mic1CSView() {
		super();
	}

	public Mic1CSView(DLPlugIn p) {
		super(p);
	}

	public void panelSetup() {
		// Clearing first lets panelSetup run again without stacking duplicate components.
		removeAll();
		JLabel mpcLab = new JLabel("MPC");
		JLabel malLab = new JLabel("Instruction");
		irField = new JTextField(4);
		mpcField = new JTextField(5);

		// The header label below names 16 columns. show in Mic1ControlStore writes each value as
		// four characters, matching that spacing.
		malField = new JTextField(57);
		JLabel irLab = new JLabel(
				"ADD JMP JMN JMZ SL8 SR1   F ENA ENB INA INC   C  WR  RD  FT   B");
		// These arrays only apply shared styling; their order does not pair labels with fields.
		// irField ends up under the header row.
		JLabel[] labels = {mpcLab, malLab, irLab};
		JTextField[] fields = {irField, mpcField, malField};

		for (int i = 0; i < labels.length; i++) {
			labels[i].setHorizontalTextPosition(JLabel.LEFT);
			labels[i].setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			labels[i].setFont(font);
		}

		for (int i = 0; i < fields.length; i++) {
			fields[i].setFont(font);
			fields[i].setEditable(false);
			fields[i].setBackground(Color.white);
		}

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(3, 35, 0, 35));

		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		mainPanel.setLayout(new FlowLayout());
		mainPanel.setBackground(BGCOL);
		// Making preferred, minimum and maximum sizes equal pins the inner panel at 400x80
		// whatever the layout offers.
		mainPanel.setPreferredSize(new Dimension(400, 80));
		mainPanel.setMaximumSize(mainPanel.getPreferredSize());
		mainPanel.setMinimumSize(mainPanel.getPreferredSize());

		JPanel p = new JPanel();
		p.setBackground(BGCOL);
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.add(mpcLab);
		p.add(mpcField);
		mainPanel.add(p);

		p = new JPanel();
		p.setBackground(BGCOL);
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.add(malLab);
		p.add(malField);
		mainPanel.add(p);

		p = new JPanel();
		p.setBackground(BGCOL);
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.add(irLab);
		p.add(irField);
		mainPanel.add(p);

		add(mainPanel, BorderLayout.NORTH);
	}

	public void setMpc(String s) {
		mpcField.setText(s);
	}

	public void setMal(String s) {
		malField.setText(s);
	}

	public void setIr(String s) {
		irField.setText(s);
	}

	/**
	 * Fixes the plugin box at 480x90 and hides the name.
	 */
	public void setup() {
		setWD(WDD);
		setHT(HTT);
		setNoName(true);
	}
}
