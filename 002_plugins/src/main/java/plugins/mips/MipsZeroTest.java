/*
 * Outputs 1 when its input bundle of configurable width is zero, and 0 otherwise. The width is
 * kept as the plugin mode, and the constructor builds the pins from it. The Bit Width action asks
 * for a new width, stores it with setMode, rebuilds the pins and reinitialises.
 */
package plugins.mips;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import javax.swing.JOptionPane;

public class MipsZeroTest extends DLPlugIn
{
	private static final long serialVersionUID = 1L;
	private final static int INPOS = 0;
	private final static int OUTPOS = 1; 
		private int bitWidth = 32;

	public static DLPlugIn.PluginInfo info = new DLPlugIn.PluginInfo(new String[]
	{
			"n bit zero test"
	});

	public MipsZeroTest()
	{
		this(32, 0);
	}

	public MipsZeroTest(int mode, long data)
	{
		super(mode, data);
		setActions(new String[]
		{ "Bit Width ..."
		});
		bitWidth = mode;
		construct();
	}

	public void construct()
	{
		setInputSize(bitWidth);
		setOutputSize(1);
		setLabels(new String[]
		{ "in(" + bitWidth + ")", "out"});
		setInMap(new int[]
		{ bitWidth});
		setOutMap(new int[]
		{ 1});
	}

	public void init()
	{
		setPrintName("Zero test");
	}

	public void performAction(int n)
	{
		switch (n)
		{
		case 0:
			getBitWidth();
			// Keeping the width in mode lets the two-argument constructor read it back as
			// bitWidth.
			setMode(bitWidth);
			construct();
			reInit();
			break;
		}
	}

	public void evalState(int source, int val)
	{
	}

	public void evalBundle(int pos, long val)
	{
		intToBinPos(OUTPOS,(binToIntPos(INPOS) ==0)?1:0);
	}

	private void getBitWidth()
	{
		String ans;

		if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Bit Width",
				bitWidth)) == null)
		{
			return;
		}
		try
		{
			bitWidth = Integer.parseInt(ans);
			// A width outside 1 to 64 falls back to 32. A non-numeric answer leaves bitWidth
			// unchanged, and performAction still rebuilds the pins with that width.
			if (bitWidth < 1 || bitWidth > 64)
			{
				bitWidth = 32;
			}
			init();
		}
		catch (NumberFormatException ex)
		{
			JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value",
					"Number Error", JOptionPane.ERROR_MESSAGE);
		}
	}

}
