package plugins.mips;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * A user-definable register with latching and triggering
 */

public class Register extends DLPlugIn
{

	private static final long serialVersionUID = 1L;

	// plugin pins
	private final static int INPOS = 0;
	private final static int CLOCKPOS = 1;
	private final static int RESETPOS = 2;
	private final static int OUTPOS = 3;

	// triggers
	private final static int RISING = 0, FALLING = 1, RISING_DELAY = 2, FALLING_DELAY = 3;

	// properties
	private final static String
		BITWIDTH = "BitWidth",
		TRIGGER = "Trigger",
		INITVAL = "InitVal",
		PRTNAME = "Print Name";

	/**
	 * These fields take their values from the properties in init(). The defaults apply only when a
	 * property is missing.
	 */
	private int bitWidth = 32;

	private long held = 0; // up to 64 bits; a new name, as saved circuits hold an int value
	private int initVal = 0;
	private int trigger = RISING_DELAY;
	private int evalCount = 0;

	public static DLPlugIn.PluginInfo info = new DLPlugIn.PluginInfo(new String[]
	{ "n bit register",
	 "< = write",
	  "> = read",
    "User-configurable initial value" });

	/**
	 * Generate new register with default properties. Called when
	 * dropped on canvas.
	 *
	 * @throws IOException
	 */

	public Register()
			throws IOException
	{
		// Trigger "2" is RISING_DELAY, the index used by the trigger constants and the options
		// list in getTrigger.
		super (new String[]
		{ BITWIDTH, "32",
		  TRIGGER, "2",
		  PRTNAME, "Register",
		  INITVAL, "0"
		});
		construct();
	}

	/**
	 * This is called with a properties object and is used for
	 * regeneration of the object on file read or copy/paste. This
	 * simply uses the base class method.
	 *
	 * @param prop
	 *            property set
	 */

	public Register(Properties prop)
	{
		super (prop);
		if (getProperty(BITWIDTH) != null)
		{
			bitWidth = getIntegerProperty(BITWIDTH);
		}
		construct();
	}

	/**
	 * Our custom panelSetup method.
	 */
	public void panelSetup()
	{
		((RegisterView) view).panelSetup();
	}

	/**
	 * This sets up input and output sizes, labels, pin mapping, bundling and
	 * actions.
	 */
	public void construct()
	{

		// Inputs are the data bundle plus one clock pin and one reset pin.
		setInputSize(bitWidth + 2);
		setOutputSize(bitWidth);
		setLabels(new String[]
		{ "in(" + bitWidth + ")", "<>", "Reset", "out(" + bitWidth + ")" });

		setInMap(new int[]
		{ bitWidth, 1, 1 });
		setOutMap(new int[]
		{ bitWidth });
		setActions(new String[]
		{ "Bit Width ...", "Initial Value ...", "Print Name ...", "Trigger ..." });

	}

	/**
	 * This reads the properties: print name, bit width, initial value and
	 * trigger, and resets the register to its initial value. It is called
	 * after an object's properties have been changed.
	 */
	@Override
	public void init()
	{
		if (getProperty(PRTNAME) == null || getProperty(PRTNAME).equals(""))
		{
			setProperty(PRTNAME, "Register");
		}
		setName(getProperty(PRTNAME));
		if (getProperty(BITWIDTH) != null)
		{
			bitWidth = getIntegerProperty(BITWIDTH);
		}
		if (getProperty(INITVAL) != null)
		{
			initVal = getIntegerProperty(INITVAL);
		}
		// Reloading the initial value here makes any init call, including reset, restart the
		// register.
		held = initVal & 0xffffffffL;
		show(held);
		putBundle(OUTPOS,initVal);
		if (getProperty(TRIGGER) != null)
		{
			trigger = getIntegerProperty(TRIGGER);
		}
		view.repaint();
	}

	/**
	 * Called when a custom popup menu item is selected.
	 *
	 * @param n
	 *            popup menu index
	 */
	public void performAction(int n)
	{
		switch (n)
		{
		case 0:
			getBitWidth();
			setProperty(BITWIDTH, bitWidth);
			construct();
			reInit();
			break;
		case 1: // Initial Value ...
			getInitialValue();
			setProperty(INITVAL, initVal);
			break;
		case 2: // Print Name ...
			changePrintName();
			break;
		case 3: // Trigger ...
			getTrigger();
			setProperty(TRIGGER, trigger);
			break;
		}

	}

	/**
	 * Called when a driver input changes state. Should respond with calls to
	 * putDriver()
	 *
	 * @param source
	 *            index of driver position that has changed state
	 * @param val
	 *            new state
	 */
	public void evalState(int source, int val)
	{
		// We have no drivers in this app...
	}

	/**
	 * Called when a bundler input trigger changes state. Should respond with
	 * calls to putBundle() for all bundler outputs.
	 *
	 * @param source
	 *            index of bundle position that has changed state
	 * @param val
	 *            new state
	 */
	public void evalBundle(int source, long val)
	{
		evalCount++;
		// Reset is checked before the clock, so a reset pulse wins over a clock edge.
		if (source == RESETPOS && val == 1)
		{ // reset overrides every thing
			init();
		} else
			if (source == CLOCKPOS)
		{
			switch (trigger)
			{
			case RISING:
				if (val == 1)
				{
					held = getBundle(INPOS);
					putBundle(OUTPOS, held);
					show(held);
				}
				break;
			case FALLING:
				if (val == 0)
				{
					held = getBundle(INPOS);
					putBundle(OUTPOS, held);
					show(held);
				}
				break;
			// Delay modes latch the input on one edge but put it on the output only on the
			// opposite edge. A register fed from another one on the same clock therefore reads the
			// old value first.
			case RISING_DELAY:
				if (val == 1)
				{
					held = getBundle(INPOS);
					show(held);
				} else
					putBundle(OUTPOS, held);
				break;
			case FALLING_DELAY:
				if (val == 0)
				{
					held = getBundle(INPOS);
					show(held);
				} else
					putBundle(OUTPOS, held);
				break;

			}
		}

	}

	/**
	 * Put a value into the LED bank
	 */
	private void show(long i)
	{
		((RegisterView) view).setReg(0, i);
	}

	private void setName(String name)
	{
		((RegisterView) view).setLabel(name);
	}
	private void getInitialValue()
	{
		String ans;

		if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Initial Value",
				initVal)) == null)
		{
			return;
		}
		try
		{
			// A "0x" prefix is read as hex, e.g. "0x1F" gives 31; anything else is read as
			// decimal.
			if (ans.startsWith("0x"))
				initVal = Integer.parseInt(ans.substring(2), 16);
			else
				initVal = Integer.parseInt(ans);
			setProperty(INITVAL, initVal);
			init();
		}
		catch (NumberFormatException ex)
		{
			JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value",
					"Number Error", JOptionPane.ERROR_MESSAGE);
		}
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
			// Widths outside 1..64 fall back to 32.
			if (bitWidth < 1 || bitWidth > 64)
			{
				bitWidth = 32;
			}
			setProperty(BITWIDTH, bitWidth);
			init();
		}
		catch (NumberFormatException ex)
		{
			JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value",
					"Number Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void changePrintName()
	{
		String ans;

		if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Print Name",
				getInitString())) == null)
		{
			return;
		}
		setProperty(PRTNAME, ans);
		init();
	}
	private void getTrigger()
	{
		Object[] options =
		{ "Rising Edge", "Falling Edge",
		"RisingEdge (Delay)", "Falling Edge (Delay)"
		};
		// The options are in the same order as the trigger constants, so the chosen index is the
		// trigger value. Cancel returns null, which matches no option and leaves the trigger
		// unchanged.
		Object selectedValue = JOptionPane.showInputDialog(null, "Choose one",
				"Input", JOptionPane.INFORMATION_MESSAGE, null, options,
				options[trigger]);
		for (int k = 0; k < options.length; k++)
		{
			if (options[k].equals(selectedValue))
			{
				trigger = k;
			    setProperty(TRIGGER, trigger);
			}
		}
	}
}
