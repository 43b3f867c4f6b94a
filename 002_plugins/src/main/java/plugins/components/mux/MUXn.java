/*
 * Multiplexer plugin whose select size, bit width and display name are stored as properties. Both
 * constructors build the pins through construct, which also recomputes the bundle positions of the
 * select and the output. performAction stores a user choice, calls init to refresh the name and
 * cached fields and repaint, then runs construct and reInit to rebuild the layout. evalState reads
 * the select bundle and copies the chosen data bundle to the output.
 */
package plugins.components.mux;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class MUXn extends DLPlugIn
{
	private static final long serialVersionUID = 1L;

	public static final int SELECTSIZE = 5;

	private static final String SELECT_PROP = "Select";
	private static final String BITWIDTH_PROP = "Bitwidth";

	private static final String DEFAULT_SELECT = "0";
	private static final String DEFAULT_BITWIDTH = "1";

	// new property to allow name to be set by user
	private static final String NAME_PROP = "displayname";
	/**
	 * Used as the print name until the user changes it; init replaces an empty name with "MUX-n".
	 */
	private static final String DEFAULT_NAME = "MUX";

	/**
	 * S and OUT depend on the input count, so construct sets them: with n data inputs, the select
	 * is bundle n and the output is bundle n + 1.
	 */
	private int IN = 0, S, OUT;

	/**
	 * construct overwrites all four cached values from the properties before they are used.
	 */
	private int select = 2, bitWidth = 32, sWidth = 3, ss = 5;

	public static DLPlugIn.PluginInfo info =
		new DLPlugIn.PluginInfo(new String[]{"User-configurable n-way multiplexer",
			"n = 2 (default), 4, 8, 16, 32",
			"Default bitwidth is 1"});

	public MUXn() throws Exception
	{
		super(new String[]{SELECT_PROP, DEFAULT_SELECT, BITWIDTH_PROP, DEFAULT_BITWIDTH,
				NAME_PROP, DEFAULT_NAME});
		setActions(new String[]{"Set Select Size...", "Set Bit Width...", "Set Display Name..."});

		construct();
	}

	public MUXn(Properties props)
	{
		super(props);
		setActions(new String[]{"Set Select Size...", "Set Bit Width...", "Set Display Name..."});

		construct();
	}

	private void construct()
	{
		// Select index k gives 2^(k+1) data inputs and k+1 select bits; e.g. k = 1 gives 4 inputs,
		// the select at bundle 4, the output at 5 and an input size of 4 * bitWidth + 2.
		select = getSelect();
		bitWidth = getBitWidth();
		ss = getCurrentSelectSize();
		sWidth = select + 1;
		setPrintName(getProperty(NAME_PROP));
		S = IN + ss;
		OUT = S + 1;

		setInputSize(ss * bitWidth + sWidth);
		setOutputSize(bitWidth);

		// set up input commands
		int[] inmap = new int[ss + 1];
		java.util.Arrays.fill(inmap, bitWidth);
		// The last input-map entry is the select bundle, which comes after all the data bundles.
		inmap[ss] = sWidth;
		setInMap(inmap);
		setOutMap(new int[]{bitWidth});
		String[] labels = new String[ss + 2];
		for (int i = 0; i < ss; i++)
				labels[i] = new StringBuilder("I").append(i).append("(").append(bitWidth).append(")").toString();
		labels[ss] = sWidth == 1 ? "S" : new StringBuilder("S0-S").append(sWidth - 1).toString();
		labels[ss + 1] = new StringBuilder("O(").append(bitWidth).append(")").toString();
		setLabels(labels);
	}

	@Override
	public void init()
	{
		// fall back to a default display name if none is set
		if(getProperty(NAME_PROP) == null || getProperty(NAME_PROP).equals(""))
		{
			// A null or empty name is replaced and stored, so later reads of the property return
			// this default.
			setProperty(NAME_PROP, "MUX-n");
		}
		setPrintName(getProperty(NAME_PROP));
		// Cached values are read only when their properties are present; missing properties keep
		// the current fields.
		if(getProperty(BITWIDTH_PROP) != null)
		{
			bitWidth = getIntegerProperty(BITWIDTH_PROP);
		}
		if(getProperty(SELECT_PROP)!= null)
		{
			sWidth = getIntegerProperty(SELECT_PROP);
		}
		// Redraws the part so the updated print name is shown.
		view.repaint();
	}

	public void performAction(int n)
	{
		switch (n)
		{
			case 0:
				int select = getSelect();
				int ans = getSelectionSize(select);
				// A cancelled or unchanged choice returns before init, construct and reInit.
				if (select == ans)
						return;
				setSelect(ans);
				init();
				break;
			case 1:
				int bitWidth = getBitWidth();
				ans = getBitWidth(bitWidth);
				if (bitWidth == ans)
						return;
				setBitWidth(ans);
				init();
				break;
			// Renaming changes no pins, but it still passes through construct and reInit like the
			// other actions.
			case 2:
				changePrintName();
				init();
				break;
		}
		// Runs for any action index that does not return early, rebuilding sizes, maps and labels
		// from the stored properties.
		construct();
		reInit();
	}

	public void evalState(int source, int val)
	{
		// E.g. a select value of 3 reads data bundle 3 and writes it to bundle OUT.
		int choice = (int) getBundle(S);
		putBundle(OUT, (int) getBundle(IN + choice));
	}
	private void changePrintName()
	{
		String ans;
		// The prompt is prefilled with getInitString(); cancelling leaves the name property
		// unchanged.
		if ((ans = JOptionPane.showInputDialog(DLFrame.frame,
			"Enter Print Name", getInitString())) == null)
				return;

		setProperty(NAME_PROP, ans);
	}

	/**
	 * Same dialog as DeMUXn: it offers 2 to 32 inputs and returns the chosen index from 0 to 4, or
	 * current on Cancel.
	 */
	public static int getSelectionSize(int current)
	{
		JPanel butPanel = new JPanel();
		butPanel.setLayout(new BoxLayout(butPanel, BoxLayout.Y_AXIS));
		JRadioButton[] buts = new JRadioButton[SELECTSIZE];
		ButtonGroup bg = new ButtonGroup();
		for (int i = 0; i < buts.length; i++)
		{
			buts[i] = new JRadioButton(Integer.toString((int) Math.pow(2, i + 1)));
			bg.add(buts[i]);
			butPanel.add(buts[i]);
			if (current == i)
					buts[i].setSelected(true);
		}
		if (JOptionPane.CANCEL_OPTION == JOptionPane.showConfirmDialog(DLFrame.frame,
			butPanel, "Set Selection Size", JOptionPane.OK_CANCEL_OPTION))
				return current;
		for (int i = 0; i < buts.length; i++)
		{
			if (buts[i].isSelected())
					return i;
		}
		return current;
	}
	/**
	 * Returns a parsed width of at least 1; cancel, a value under 1, or non-numeric text keeps
	 * current.
	 */
	public static int getBitWidth(int current)
	{
		String ans;
		if ((ans = JOptionPane.showInputDialog(DLFrame.frame,
			"Enter Bit Width", current)) == null)
				return current;
		try
		{
			int val = Integer.parseInt(ans);
			if (val >= 1)
					return val;
		}
		catch (NumberFormatException ex)
		{
			JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
		}
		return current;
	}
	public int getSelect()
	{
		return getIntegerProperty(SELECT_PROP);
	}

	private int getBitWidth()
	{
		return getIntegerProperty(BITWIDTH_PROP);
	}

	private void setSelect(int select)
	{
		setProperty(SELECT_PROP, select);
	}

	private void setBitWidth(int bitwidth)
	{
		setProperty(BITWIDTH_PROP, bitwidth);
	}

	/**
	 * Maps a select index to its data-input count, e.g. 2 gives 8.
	 */
	public int getSelectSize(int n)
	{
		return (int) Math.pow(2, (n + 1));
	}
	public int getCurrentSelectSize()
	{
		return getSelectSize(getSelect());
	}
	public int getOutPos()
	{
		return OUT;
	}
}
