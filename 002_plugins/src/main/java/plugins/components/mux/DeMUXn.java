/*
 * Demultiplexer plugin whose select size and bit width are stored as properties, so the default
 * constructor and the Properties constructor both rebuild the same pin layout through construct.
 * performAction asks the user for a new value in a modal dialog, stores it, then reruns construct
 * and reInit so that sizes, maps and labels match. At evaluation, evalBundle reads the data and
 * select bundles, routes the data to one output and writes zero to the rest.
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

public class DeMUXn extends DLPlugIn
{
	private static final long serialVersionUID = 1L;

	/**
	 * Number of selectable sizes offered in the dialog, from 2 through 32 outputs.
	 */
	public static final int SELECTSIZE = 5;

	private static final String SELECT_PROP = "Select";
	private static final String BITWIDTH_PROP = "Bitwidth";

	private static final String DEFAULT_SELECT = "0";
	private static final String DEFAULT_BITWIDTH = "1";

	/**
	 * Bundle indices: data input 0, select 1, and outputs from 2 on, so output i is bundle OUT +
	 * i.
	 */
	private int IN = 0, S = IN + 1, OUT = S + 1;

	public static DLPlugIn.PluginInfo info =
		new DLPlugIn.PluginInfo(new String[]{"User-configurable n-way demultiplexer",
			"n = 2 (default), 4, 8, 16, 32",
			"Default bitwidth is 1"});

	public DeMUXn() throws Exception
	{
		super(new String[]{SELECT_PROP, DEFAULT_SELECT, BITWIDTH_PROP, DEFAULT_BITWIDTH});
		setActions(new String[]{"Set Select Size...", "Set Bit Width..."});


		construct();
	}

	public DeMUXn(Properties props)
	{
		super(props);
		setActions(new String[]{"Set Selection Size...", "Set Bit Width..."});

		construct();
	}

	// set up the number of inputs and ouputs
	// ss (# outputs) = 1<<(select# + 1)
	private void construct()
	{
		// Select index k gives 2^(k+1) outputs and needs k+1 select bits; e.g. k = 2 gives 8
		// outputs, a 3-bit select and an input size of bitWidth + 3.
		int select = getSelect();
		int bitWidth = getBitWidth();
		int ss = getCurrentSelectSize();
		int sWidth = select + 1;
		setPrintName(new StringBuilder("DEMUX-").append(ss).toString());
		setInputSize(bitWidth + sWidth);
		setOutputSize(ss * bitWidth);
		// set up input and output maps

		int[] outmap = new int[ss];
		java.util.Arrays.fill(outmap, bitWidth);
		setInMap(new int[]{bitWidth, sWidth});
		setOutMap(outmap);
		int i;
		String[] labels = new String[ss + 2];
		labels[0] = new StringBuilder("I(").append(bitWidth).append(")").toString();
		// A one-bit select is labelled "S"; wider ones show a range such as "S0-S2".
		labels[1] = (sWidth == 1 ? "S" : new StringBuilder("S0-S").append(sWidth - 1).toString());
		for (i = 2; i < ss + 2; i++)
				labels[i] = new StringBuilder("O").append(i - 2).append("(").append(bitWidth).append(")").toString();
		setLabels(labels);
	}

	public void performAction(int n)
	{
		switch (n)
		{
			case 0:
				int select = getSelect();
				int ans = getSelectionSize(select);
				// Returning before construct leaves the layout untouched when the dialog is
				// cancelled or the value is unchanged.
				if (select == ans)
						return;
				setSelect(ans);
				break;
			case 1:
				int bitWidth = getBitWidth();
				ans = getBitWidth(bitWidth);
				if (bitWidth == ans)
						return;
				setBitWidth(ans);
				break;
		}
		// Reached only after a change: construct rebuilds sizes and labels from the new property,
		// then reInit applies them.
		construct();
		reInit();
	}

	// bundled input is handled in evalBundle
	public void evalState(int source, int val)
	{
	}

	// get bundle, select appropriate output
	public void evalBundle(int pos, long val)
	{
		// choice is compared with every output index; e.g. choice 3 with 4 outputs sends the input
		// to O3 and zero to O0, O1 and O2.
		int choice = (int) getBundle(S);
		int ss = getCurrentSelectSize();
		// output zero if not selected
		for (int i = 0; i < ss; i++)
				putBundle(OUT + i, (i == choice ? (int) getBundle(IN) : 0));
	}

	/**
	 * Shows radio buttons for 2, 4, 8, 16 and 32 with the current index preselected, and returns
	 * the chosen index from 0 to 4.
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
		// Only Cancel keeps the old value; OK, or closing the window, falls through to whichever
		// button is selected.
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
	 * current, and non-numeric text also shows an error dialog.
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
	 * Maps a select index to its output count, e.g. 0 gives 2 and 4 gives 32.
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
