/*
 * Simulates a word-addressed memory mapped at a base address. evalBundle reads the data, address
 * and output-enable pins on each call, writes on a high clock with WE set, and drives the output
 * when OE is high. Contents can be preloaded from a file of hex words named in the init string,
 * which holds the file name and a print name separated by a comma. Reset reallocates the array,
 * reloads the file and locates a MipsMonitor among the plugins; after that, writes and reads are
 * reported to it, with consecutive repeats suppressed.
 */
package plugins.mips;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Scanner;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class MipsMemory extends DLPlugIn {
    private static final long serialVersionUID = 1L;
 
    /* Pin positions */
     // bundle position of each pin
     protected static final int DATAIN = 0;
     protected static final int ADDRESS = 1;
     protected static final int WRENABLE = 2;
     protected static final int OUTENABLE = 3;
     protected static final int CLOCK = 4;
     protected static final int RESET = 5;
     /**
      * DATAOUT 6 is the output that follows the six inputs listed in setInMap.
      */
     protected static final int DATAOUT = 6;

    /* Instance variables */
    private int DATAWIDTH = 32;  // data bus width
    private int ADDRWIDTH = 32; // address bus width

    /* indicates the plugIn info */
    public static PluginInfo info =
    new PluginInfo(new String[]{"Memory module"});

    /* protected instance variables */
    protected int baseaddr; // base address
    /**
     * size is in bytes and the array holds size >> 2 words, so the default 65536 gives 16384
     * words, and a size that is not a multiple of 4 drops its remainder.
     */
    protected int size;  // size of memory

    /* private instance variables for this class */
    private int[] memory;  // memory words
    /**
     * A single space, like the empty string, means no file; loadFile skips both.
     */
    private String initfile = "";
    private String printname = "";
    /**
     * Cached by the first reset that finds one; while null, no accesses are reported.
     */
    private MipsMonitor monitor = null;

    public MipsMemory() {
        // Defaults: 65536 bytes at base 0x40000 and an empty init string.
        this(65536, 0x40000L, "");
    }

    public MipsMemory(int mode, long data) {
        super(mode,data);

        this.baseaddr = (int) data;
        this.size = mode;
        this.memory = new int[this.size >> 2]; // word addressble
        construct();
    }

    public MipsMemory(int mode, long data, String initString) {
        super(mode,data,initString);

        this.baseaddr = (int) data;
        this.size = mode;
        this.memory = new int[this.size >> 2]; // word addressable
        // The init string is parsed first so initfile is known; the file is read at construction
        // as well as on each reset.
        parseInitString();
        loadFile(initfile);
        construct();
    }

    // set memory attributes here
    public void construct() {
        setActions(new String[]{"Set base address...",
        "Set memory size...", "Initialize from file...","Clear Initial Memory","Print Name..."});
        // Inputs are the data bus, the address bus and four control bits, in the order listed in
        // setInMap.
        setInputSize(DATAWIDTH + ADDRWIDTH + 4);
        setOutputSize(DATAWIDTH);
        setLabels(new String[]{"in(" + DATAWIDTH + ")",
        "addr(" + ADDRWIDTH + ")",
        "WE", "OE", "<>", "Reset", "out(" + DATAWIDTH + ")"});
        setInMap(new int[]{DATAWIDTH, ADDRWIDTH, 1, 1, 1, 1});
        setOutMap(new int[]{DATAWIDTH});
    }
    
    @Override
    public void init() {
        setPrintName(printname);
    }

    /** The copy gets a memory of its own, not the source's. */
    @Override
    public MipsMemory clone() {
        MipsMemory other = (MipsMemory) super.clone();
        other.memory = memory.clone();
        return other;
    }

    public void performAction(int action) {
        switch (action) {
            case 0:
            getBaseAddress();
            break;
            case 1:
            getMemorySize();
            break;
            // If the chooser is cancelled, initfile is unchanged, so the same file is loaded again
            // over the current contents.
            case 2:
            getFileName();
            loadFile(initfile);
            break;
            case 3:
            // Sets the no-file marker; current contents stay until the next reset reallocates the
            // array and then finds no file to load.
            initfile = " ";
            doInitString();
            break;
            case 4:
            changePrintName();
            break;
        }
    } //performAction

    /**
     * Example: the init string prog.hex,IMem sets initfile to prog.hex and printname to IMem;
     * missing parts keep the defaults of a single space and Memory.
     */
    private void parseInitString() {
        StringTokenizer tok = new StringTokenizer(getInitString(),",");
        initfile = " ";
        printname = "Memory";
        if (tok.hasMoreElements())
            initfile = tok.nextToken().trim();
        if (tok.hasMoreElements())
            printname = tok.nextToken().trim();
    } //parseInitString

    /**
     * Writes both values back in the same comma form that parseInitString reads.
     */
    private void doInitString() {
        setInitString(initfile + "," + printname);
    } //doInitString

    private void getBaseAddress() {
        String ans;
        if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter the memory base address",
        this.baseaddr)) == null) return;

        try {
            long input;
            if (ans.startsWith("0x")) {
                input = Long.parseLong(ans.substring(2), 16);
            } else {
                input = Long.parseLong(ans);
            }

            // Values below 0 or above 0x100000000 are replaced by 0x10000 rather than rejected;
            // the int cast then keeps only the low 32 bits.
            if ((input < 0) || (input > 0x100000000l))
                input = 0x10000;
            // The new base applies from the next access, since evalBundle subtracts it on every
            // call.
            this.baseaddr = (int) input;
            setData(this.baseaddr);
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value",
            "Number Error", JOptionPane.ERROR_MESSAGE);
        }
    } //getBaseAddress

    private void getMemorySize() {
        String ans;
        if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter the memory size",
        this.size)) == null) return;

        try {
            long input;
            if (ans.startsWith("0x")) {
                input = Long.parseLong(ans.substring(2), 16);
            } else {
                input = Long.parseLong(ans);
            }

            if ((input < 0) || (input > 0x100000000l))
                input = 0x10000;
            // The array is not resized here; the new size is used when the next reset reallocates
            // memory.
            this.size = (int) input;
            setMode(this.size);
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value",
            "Number Error", JOptionPane.ERROR_MESSAGE);
        }
    } //getMemorySize

    /**
     * Words go in from index 0, which is the base address, one per whitespace-separated token,
     * overwriting without clearing the rest; an error stops the load, and words stored before it
     * stay.
     */
    private void loadFile(String filename) {
        if ((filename.length() <= 0) || (filename.equals(" "))) return;
        try (InputStream in = getInputStream(filename);
            Scanner scan = new Scanner(in)) {
            int addr = 0;
            while (scan.hasNext()) {
                // Parsing as long accepts words up to ffffffff before the cast to int; a non-hex
                // token or a word past the end of memory is reported below.
                long word = Long.parseLong(scan.next(), 16);
                memory[addr] = (int)word;
                addr++;
            }
        } catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException ex) {
            JOptionPane.showMessageDialog(DLFrame.frame, ex, "IO Error",
            JOptionPane.ERROR_MESSAGE);
        }
    } //loadFile

    private void getFileName() {
        try {
            JFileChooser fileChooser = new JFileChooser(System.getProperty("user.dir"));
            int returnVal = fileChooser.showOpenDialog(DLFrame.frame);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                // Only the bare file name is kept, and user.dir is moved to the chosen folder,
                // where the next chooser then opens.
                initfile = file.getName();
                System.setProperty("user.dir", file.getParent());
                doInitString();
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(DLFrame.frame, ex, "IO Error",
            JOptionPane.ERROR_MESSAGE);
        }
    } //getFileName

    private void changePrintName() {
        String ans;

        if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Print Name", printname)) == null) return;
        printname = ans;
        doInitString();
        // The view is reinitialized so the new name shows; printname also labels each monitor
        // record.
        getView().init();
    } //changePrintName

    // evaluates the plugIn based on one pin value change
    public void evalState(int source, int val) {
    }

    // evaluates the plugIn based on pin value change
    public void evalBundle(int pos, long val) {

        // All pins are read on every call, so each case sees the current address and OE even when
        // a different pin changed.
        int datain = (int)getBundle(DATAIN);
        int addr = (int)getBundle(ADDRESS);
        int oe = (int)getBundle(OUTENABLE);
        // The low two address bits are dropped and the base is subtracted: with base 0x40000,
        // address 0x40006 gives word index 1; an address below the base gives a negative index,
        // which the catches below turn into an output of 0 or an ignored write.
        int reladdr = ((addr & ~3) -this.baseaddr)>> 2;

        switch (pos) {
            case RESET:
            // Only a high reset acts; reallocating the array discards earlier writes before the
            // file is reloaded.
            if (val == 1) {
                this.memory = new int[this.size >> 2]; // word addressable
                initMonitor();
                loadFile(initfile);
                if (oe == 1) {
                    try {
                        putBundle(DATAOUT, this.memory[reladdr]);
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        putBundle(DATAOUT, 0);
                    }
                }
            }
            break;
            case CLOCK:
            // Writes happen on a high clock with WE set; the monitor gets the full byte address,
            // not the word index.
            if (getBundle(WRENABLE) == 1 && val == 1) {
                try {
                    this.memory[reladdr] = datain;
                    outMonitorWrite(printname,addr,datain);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    // do nothing
                }
            }
            // Reads are driven on the low clock level, so a word written at the high level appears
            // at the output on the following low.
            if (val == 0 && oe == 1) {
                try {
                    putBundle(DATAOUT, this.memory[reladdr]);
                    outMonitorRead(printname,addr,this.memory[reladdr]);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    putBundle(DATAOUT, 0);
                }
            }
            break;
            case ADDRESS:
            // An address change updates the output when OE is high but, unlike the clock and OE
            // paths, does not report a read.
            if (oe == 1) {
                try {
                    putBundle(DATAOUT, this.memory[reladdr]);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    putBundle(DATAOUT, 0);
                }
            }
            break;
            case OUTENABLE:
            // Dropping OE forces the output to 0.
            if (oe == 0) {
                putBundle(DATAOUT, 0);
            } else {
                try {
                    putBundle(DATAOUT, this.memory[reladdr]);
                    outMonitorRead(printname,addr,this.memory[reladdr]);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    putBundle(DATAOUT, 0);
                }
            }
            break;
            case DATAIN:
            case WRENABLE:
            default:
            break;
        }
    } //evalBundle
	
	/**
	 * Last address and value reported for reads and for writes; the same pair is not reported
	 * twice in a row, and reset puts them back to -1.
	 */
	private int raddr = -1;
	private int rdata = -1;
	private int waddr = -1;
	private int wdata = -1;
	
	private void outMonitorWrite(String printname, int addr, int data) {
	    if (monitor == null) return;
		if ((waddr == addr) && (wdata == data)) return;
		monitor.recordWrite(printname, addr, data);
		waddr = addr; wdata = data;
	} //outMonitorWrite

	private void outMonitorRead(String printname, int addr, int data) {
	    if (monitor == null) return;
		if ((raddr == addr) && (rdata == data)) return;
		monitor.recordRead(printname, addr, data);
		raddr = addr; rdata = data;
	} //outMonitorRead

	/**
	 * The first MipsMonitor in the plugin set is cached and later resets only clear it; when none
	 * exists, the search runs again on each reset.
	 */
	private void initMonitor() {
		raddr = -1;
		rdata = -1;
		waddr = -1;
		wdata = -1;
		if (monitor != null) {
			monitor.clear();
			return;
		}
		Collection<DLPlugIn> plugins = this.getPluginSet();
		for (DLPlugIn plugIn : plugins) {
			if (plugIn instanceof MipsMonitor) {
				monitor = (MipsMonitor)plugIn;
				break;
			}
		}
		if (monitor != null) monitor.clear();
	} //initMonitor
	
    
} //MipsMemory
