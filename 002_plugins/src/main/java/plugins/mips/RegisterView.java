/*
 * Provides the register plugin's panel, a name label above one read-only hex field. The DLPlugIn
 * constructor calls the document's panelSetup, which for Register calls back into this view's
 * panelSetup to build the components. Register then sets the label through setLabel and the shown
 * value through setReg. leds and name stay null until panelSetup has run, so setReg, setLabel and
 * resetLeds need it to run first.
 */
package plugins.mips;

import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * User defined view for register plugin
 */
public class RegisterView extends UserPluginView
{

	private static final int HT = 60, WD = 150, HGAP = 2, REGISTERS = 1;

	private JTextField[] leds;

	private static Color BGCOL = new Color(255, 255, 200);

	public final static String[] regName =
	{ "0"};

	private static final Font font = new Font("Monospaced", Font.PLAIN, 11);
	private static final Font font1 = new Font("Monospaced", Font.PLAIN, 9);

	private static final long serialVersionUID = 1L;

	public JLabel name;

	public RegisterView()
	{
		super();
	}

	public RegisterView(DLPlugIn plugin)
	{
		super(plugin);
		getDoc().panelSetup();
	}

	public void setup()
	{
		setBGCOL(BGCOL);
		setMARGIN(30);
		setHT(HT);
		setWD(WD);
		// The label added in panelSetup shows the name instead.
		setNoName(true);
		// we setup our panel decoration in the panelSetup() function
	}

	public void panelSetup()
	{
		// doc should take care of removal of components on ReInit
		removeAll();

		leds = new JTextField[REGISTERS];

		for (int i = 0; i < REGISTERS; i++)
		{
			// Eight zeros match the minimum number of digits that setReg formats.
			leds[i] = new JTextField("00000000");
			leds[i].setEditable(false);
			leds[i].setFont(font);
		}

		JPanel ledPanel = new JPanel();
		ledPanel.setBackground(getBGCOL());
		ledPanel.setLayout(new GridLayout(1, REGISTERS,
				0,
				RegisterView.HGAP));

		for (int i = 0; i < REGISTERS; i++)
		{
			Box rBox = Box.createHorizontalBox();
			rBox.add(Box.createHorizontalStrut(3));
			rBox.add(leds[i]);
			ledPanel.add(rBox);
		}
		setLayout(new BorderLayout());

		setBorder(BorderFactory.createEmptyBorder(2,35,5,35));
		JScrollPane scroller = new JScrollPane(ledPanel);

		// Register.init replaces this text with the print name through setLabel.
		name = new JLabel("16-bit Register");
		name.setHorizontalAlignment(SwingConstants.CENTER);
		name.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		name.setFont(name.getFont().deriveFont(12F));

		add(name, BorderLayout.NORTH);
		add(scroller, BorderLayout.CENTER);
	}

	public void resetLeds()
	{
		for (int i = 0; i < REGISTERS; i++)
		{
			leds[i].setText("00000000");
			leds[i].setEditable(false);
			// The font is derived again on each reset, so the field shrinks to 8 points, below the
			// 11-point font set in panelSetup.
			leds[i].setFont(leds[i].getFont().deriveFont(8F));
		}
	}

	public void setLabel(String lbl)
	{
		name.setText(lbl);
	}
	public void setReg(int reg, long data)
	{
		// Shows at least 8 hex digits, e.g. 255 gives "000000ff"; a register wider than 32 bits
		// may show more.
		leds[reg].setText(String.format("%08x",data));
	}
	
}
