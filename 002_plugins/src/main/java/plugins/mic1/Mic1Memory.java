/*
 * Acts as the IJVM memory unit. It holds program, constant and stack segments in a Mic1MMVMemory
 * with an MMIO panel, and loads either a chosen .ijvm file or the built-in echo program. On each
 * clock it first delivers reads and fetches queued on the previous clock, then writes at once and
 * queues the new requests, so data arrives one clock late. MemSyn reports which outputs were
 * refreshed. Register values come from a Mic1RegisterSet located at reset. panelSetup creates mem
 * and mmio and init creates the queues, and both must run before any reset or clock.
 */
package plugins.mic1;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import plugins.mic1.util.BadMagicNumberException;
import plugins.mic1.util.MMIO;
import plugins.mic1.util.Mic1MMVMemory;
import plugins.mic1.util.MicTools;

// Control Inputs
// ---------------
// MemCtl
// Bit 0 FE Fetch, address in PC
// Bit 1 RD Memory Read
// Bit 2 WR Memory Write
//
//	----------------------
//	Inputs / Outputs
//	----------------------
//	32 Mem address in MAR
//	32 Data In in MDR
//	32 PC
//	Memctl 
//  32 Dat  Word read from memory
//  8 Byt   Byte fetched from memory
//  2 MemSyn  out to regset
//

public class Mic1Memory extends DLPlugIn {
	private static final long serialVersionUID = 1L;

	private static final int PCIDX = 0; // index of pc
	private static final int CPIDX = 1; // index of cpp
	private static final int SPIDX = 2; // index of sp

	// Memory inputs
	private static final int MARPOS = 0;
	private static final int MDRPOS = 1;
	private static final int PCPOS = 2;
	private static final int CTLPOS = 3;

	// Clock and reset inputs
	private static final int CLPOS = 4;
	private static final int RESPOS = 5;

	// Memory outputs
	private static final int DATPOS = 6;
	private static final int BYTPOS = 7;
	private static final int MEMSYNPOS = 8;

	private static final String DEFAULT_FILE = "echo";

	public static final int INITPC = 0x0000;
	public static final int INITSP = 0x8010;
	public static final int INITLV = 0x8000;
	public static final int INITCPP = 0x4000;

	/**
	 * Base addresses for segments 0, 1 and 2, set in memSetup.
	 */
	public static final int pcStart = 0x00000;
	public static final int constantStart = 0x10000;
	public static final int stackStart = 0x20000;
	public static final int pcLen = 400;
	public static final int dataLen = 400;
	
	private MMIO                     mmio;
	private Mic1MMVMemory            mem;
	/**
	 * Each flag is 1 only on a clock that delivered a word or a byte. They combine into MemSyn as
	 * reSyn*2+feSyn, so delivering both gives 3.
	 */
	private int reSyn = 0;
	private int feSyn = 0;

	/**
	 * Null or empty selects the built-in echo.ijvm.
	 */
	private String currentMacFile = null;

	private Queue rAddHold; // read addresses, served on the next clock
	private Queue fAddHold; // fetch addresses, served on the next clock

	private Mic1RegisterSet regset = null;

	public Mic1Memory() {
		super();

		currentMacFile = getInitString();

		// 32+32+32+3+1+1 gives 101 input bits, and 32+8+2 gives 42 output bits.
		setInputSize(101);
		setOutputSize(42);

		setInMap(new int[] {32, 32, 32, 3, 1, 1});
		setOutMap(new int[] {32, 8, 2});
		setLedSize(0);

		setActions(new String[] {"Initial IJVM File...", "Clear Initial IJVM File..."});

		setLabels(new String[] {"MAR(32)", "MDR(32)", "PC(32)", "Memctl(3)",
				"<", "Res", "Dat(32)", "Byt(8)", "MemSyn(2)",});
	}

	public void init() {
		rAddHold = new Queue();
		fAddHold = new Queue();
	}
	
	private void memLoad() {
		try {
			InputStream in = this.getClass().getResourceAsStream("resources/ijvm.conf");
			// The configuration stream goes to MicTools before the program is read.
			MicTools.initIJVM(in);
			if (currentMacFile != null && !currentMacFile.equals("")) {
				mem.readMacStream(getInputStream(currentMacFile));
			} else {
				mem.readMacUrl(this.getClass().getResource("resources/echo.ijvm"));
			}
			// An exception skips recording the name, but memSetup still runs.
			setInitString(currentMacFile);
		} catch (BadMagicNumberException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		memSetup();
	}

	private void memSetup() {

		// Resetting before setting the three bases means every load starts from the same segment
		// layout.
		mem.reset();

		mem.setStartAddr(0,	pcStart);
		mem.setStartAddr(1,    constantStart);
		mem.setStartAddr(2,	stackStart);
	}

	public void panelSetup() {
	    mmio = new MMIO();
		// Each panelSetup builds a fresh memory and MMIO panel, then reloads the program into
		// them.
		mem = new Mic1MMVMemory(pcLen, dataLen, this, mmio);
		memLoad();
		((Mic1MemoryView) view).panelSetup();
	}

	public void performAction(int n) {

		File currentFile;

		switch (n) {
		case 0:
			currentFile = getMacMic("Load IJVM program", new IjvmFilter());
			if (currentFile == null)
				break;
			currentMacFile = currentFile.getName();
			memLoad();
			break;
		case 1:
			// The empty string makes memLoad fall back to echo.ijvm.
			currentMacFile = "";
			memLoad();
			break;
		default:
			break;
		}
	}

	public void evalState(int source, int val) {
	}

	public void evalBundle(int pos, long val) {
		
        if (pos == RESPOS && val == 1) {       // Reset from simulator
            memLoad();
            reset();
        } else if (pos == CLPOS && val == 1) {  //  Clock hit
            // doOut runs before this clock's controls are read. A read requested at clock t is
            // therefore delivered at clock t+1, never in the same clock.
            doOut();
            boolean feCtl = getStatePos(CTLPOS) == 1;
            boolean rdCtl = getStatePos(CTLPOS,1) == 1;
            boolean wrCtl = getStatePos(CTLPOS,2) == 1;
            // The write lands immediately. A read of the same address issued on this clock is
            // served next clock, so it sees the new value.
            if (wrCtl) {
                int addr = (int) getBundle(MARPOS);
                mem.write(addr, (int) getBundle(MDRPOS));
            }
            if (rdCtl) {
                rAddHold.add((int) getBundle(MARPOS));
            }
            if (feCtl) {
                fAddHold.add((int) getBundle(PCPOS));
            }
        }
	}
	
	// Called on a clock hit
	private void doOut() {
		reSyn = 0;
		feSyn = 0;
		int addr;
		int val;

		if (!rAddHold.isEmpty()) {
			addr = rAddHold.remove();
			val = mem.read(addr);           // Read queued address
			putBundle(DATPOS, val);
			reSyn = 1;
		}
		if (!fAddHold.isEmpty()) {
			addr = fAddHold.remove();
			// A fetch returns the top byte of the word at addr; for example, 0x12345678 yields
			// 0x12.
			val = (mem.read(addr) >>> 24)&0xFF;
			putBundle(BYTPOS, val);
			feSyn = 1;
		}
		putBundle(MEMSYNPOS, reSyn * 2 + feSyn);
	}


    public int pc(){
    	// Until getRegSet finds a register set, each accessor returns its INIT constant.
    	return regset == null ? INITPC : regset.pc();
    }
    
	public int sp() {
    	return regset == null ? INITSP : regset.sp();
	}

	public int macidx() {
		return pc();
	}
	
	public int lv() {
    	return regset == null ? INITLV : regset.lv();
	}

	public int cpp() {
    	return regset == null ? INITCPP : regset.cpp();
	}
	

	public void reset() {
		super.reset();
		// The search runs only while regset is null, so later resets reuse the first
		// Mic1RegisterSet found.
		getRegSet();
		putBundle(DATPOS, 0);
		putBundle(BYTPOS, 0);
		putBundle(MEMSYNPOS, 0);
		// New queues drop any reads or fetches still pending from before the reset.
		fAddHold = new Queue();
		rAddHold = new Queue();
		mem.reset();
		mmio.reset();
		view.validate();
	}

	public JPanel getDisplay() {
		return mem.getDisplay();
	}
	public MMIO getMmio() {
		return mmio;
	}

	private File getMacMic(String dTitle, FileFilter ff) {
		File currentFile = null;
		JFileChooser theFileChooser = new JFileChooser(System.getProperty("user.dir"));
		theFileChooser.addChoosableFileFilter(ff);
		theFileChooser.setFileFilter(ff);
		theFileChooser.setDialogTitle(dTitle);

		if (theFileChooser.showOpenDialog(DLFrame.frame) == JFileChooser.APPROVE_OPTION) {
			currentFile = theFileChooser.getSelectedFile();
			// Storing the folder in user.dir makes the next dialog open there.
			System.setProperty("user.dir", currentFile.getParent());
		}
		else
			return null;

		return currentFile;
	}


	public static class IjvmFilter extends FileFilter {
		/**
		 * Directories are accepted so the user can browse. A file passes only if its lowercased
		 * extension is ijvm, so PROG.IJVM matches.
		 */
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			}
			String extension = getExtension(f);
			if (extension != null) {
				if (extension.equals("ijvm")) {
					return true;
				}
			} else {
				return false;
			}
			return false;
		}

		// The description of this filter
		public String getDescription() {
			return "*.ijvm";
		}

		public static String getExtension(File f) {
			String ext = null;
			String s = f.getName();
			int i = s.lastIndexOf('.');

			// i > 0 rejects names that start with the dot, such as ".ijvm". The upper bound
			// rejects a trailing dot.
			if (i > 0 && i < s.length() - 1) {
				ext = s.substring(i + 1).toLowerCase();
			}
			return ext;
		}
	}
	
	private void getRegSet() {
		if (regset != null) {
			return;
		}
		Collection<DLPlugIn> plugins = getPluginSet();
		for (DLPlugIn p : plugins) {
			if (p instanceof Mic1RegisterSet) {
				regset = (Mic1RegisterSet) p;
				break;
			}
		}
	}
	

	/**
	 * A FIFO of addresses. remove on an empty queue throws from Vector.elementAt, so doOut checks
	 * isEmpty first.
	 */
	public static class Queue implements Serializable{
		private static final long serialVersionUID = 1L;
		
		private Vector<Integer> q;

		public Queue() {
			q = new Vector<Integer> ();
		}

		public void add(Integer n) {
			q.add(n);
		}

		public Integer remove() {
			Integer n = q.elementAt(0);
			q.remove(0);
			return n;
		}

		public boolean isEmpty() {
			if (q.size() == 0) {
				return true;
			} else {
				return false;
			}
		}
	}
}
