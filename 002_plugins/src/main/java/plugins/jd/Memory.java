/*
 * Simulates a block of word-addressed memory in a circuit. A 32-bit data bus, a 32-bit address
 * bus, a write-enable pin and a clock feed a 32-bit output bus. The base address and the size in
 * bytes live in the plug-in's mode and data, which the two-argument constructor reads back.
 * evalState turns each byte address into a word index relative to the base. It reads when the
 * address changes and on rising clock edges, and writes on falling edges when writing is enabled.
 * Words can also be preloaded, in order, from a hex text file.
 */
package plugins.jd;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Scanner;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class Memory extends DLPlugIn {
	
    private static final long serialVersionUID = 1L;
    
    /**
     * Bus positions count the inputs first, so DATAOUT is position 4, after the four input groups
     * set in construct.
     */
    private static final int DATAIN = 0;
    private static final int ADDRESS = 1;
    private static final int WRENABLE = 2;
    private static final int CLOCK = 3;
    private static final int DATAOUT = 4;
    
    private int DATAWIDTH = 32;
    private int ADDRWIDTH = 32;
    
    public static PluginInfo info = new PluginInfo(new String[]{
        "8, 16, or 32 bit register",
        "< = write",
        "> = read",
        "User-configurable initial value"
    });
    
    private int baseaddr;
    private int size;
    private int[] memory;
    private String initfile = "plugins\\data.txt";
    
    public Memory() {
        // The default block starts at base 0x10000 and holds 256*1024 = 262144 bytes, which the
        // constructor turns into 65536 words.
        this(0x10000, 256*1024);
    }
    
    public Memory(int mode, long data) {
        
        super(mode, data);
        baseaddr = mode;
        size = (int)data;
        
        // The array holds one int per 4-byte word, and size>>2 drops any remainder, so a size of
        // 10 gives 2 words.
        memory = new int[size>>2];
        construct();
    }
    
    public void construct() {
        
        setActions(new String[]{"set base address", "set memory size", "initialize from file"});
        // 32 data pins plus 32 address pins plus write enable and clock give 66 input pins.
        setInputSize(DATAWIDTH+ADDRWIDTH+2);
        setOutputSize(DATAWIDTH);
        
        setLabels(new String[] {
            "in("+DATAWIDTH+")", 
            "addr("+ADDRWIDTH+")",
           "WE", "<>",
           "out("+DATAWIDTH+")"
        });
        
        setInMap(new int[]{DATAWIDTH, ADDRWIDTH, 1, 1});
        setOutMap(new int[]{DATAWIDTH});
    }
    
    public void init() {
        setPrintName("Memory");
    }

    /** The copy gets a memory of its own, not the source's. */
    @Override
    public Memory clone() {
        Memory other = (Memory) super.clone();
        other.memory = memory.clone();
        return other;
    }
    
    public void performAction(int n) {
        
        switch(n) {
            case 0:
                getBaseAddress();
                break;
            case 1:
                getMemorySize();
                break;
            case 2:
                initFromFile();
                break;
        }
    }
    
    private void getBaseAddress() {
        
        String ans;
        // A cancelled dialog returns null and leaves the base unchanged.
        if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter the memory base address", this.baseaddr)) == null) return;
        try {
            long input = Long.parseLong(ans);
            // Values outside 0 to 4 GiB fall back to 0x10000, and the int cast keeps only the low
            // 32 bits of what remains.
            if(input < 0 || input > (long)4*1024*1024*1024) input = 0x10000;
            baseaddr = (int)input;
            // The base is stored as the mode so that a rebuilt Memory(mode, data) starts at the
            // same base.
            setMode(baseaddr);
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private void getMemorySize() {
        
        String ans;
        if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter the memory size", this.size)) == null) return;
        try {
            long input = Long.parseLong(ans);
            if(input < 0 || input > (long)4*1024*1024*1024) input = 0x10000;
            // The new size is stored in data and the array is resized, keeping the words it holds.
            size = (int)input;
            // Arrays.copyOf pads a larger array with zero words and cuts a smaller one from the
            // end, so shrinking from 1024 to 512 bytes keeps words 0 to 127.
            memory = Arrays.copyOf(memory, size>>2);
            // The size is stored as data so that the two-argument constructor rebuilds the array
            // at this size.
            setData(size);
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private void initFromFile() {
        try {
            
            //choose the file before continuing
            JFileChooser fileChooser = new JFileChooser();
            int returnVal = fileChooser.showOpenDialog(DLFrame.frame);
            if(returnVal == JFileChooser.APPROVE_OPTION){
            	System.out.println("You chose to open this file: " +
            			fileChooser.getSelectedFile().getName());
            }
            else {
            	return;
            }
            
            File file = fileChooser.getSelectedFile();
            // A missing file makes Scanner throw FileNotFoundException, which is an IOException,
            // so the handler below reports it in a dialog.
            Scanner scan = new Scanner(file);
            
            // addr is a byte address; memory holds one word per index
            int addr = 0;
            
            while(scan.hasNext()){
            	
            	// Each whitespace-separated token is parsed as hex, so FFFFFFFF reads as
            	// 4294967295 and the int cast stores -1. Words fill from index 0 whatever the base
            	// address is.
            	long word = Long.parseLong(scan.next(), 16);
            	memory[addr >> 2] = (int)word;
            	
            	System.out.println(addr+":"+memory[addr >> 2]);
            	addr = addr+4;
            }
        }
        catch (IOException ex) {
            JOptionPane.showMessageDialog(DLFrame.frame, ex, "IO Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    public void evalState(int source, int val) {
        
        // Both buses are sampled before the switch, so a clock edge uses the data and address
        // present at that moment.
        int datain = binToIntPos(DATAIN);
        int addr = binToIntPos(ADDRESS);
        // Subtraction binds tighter than the shift. With base 0x10000, address 0x1000B masks to
        // 0x10008, minus the base gives 8, and the shift gives word 2. Addresses below the base
        // give a negative index.
        int reladdr = (addr & 0xfffffffc) - baseaddr >> 2; // byte address to word index
        
        System.out.println(this+" source:" + source + " val:" + val + "addr:"+addr+" rel addr:"+reladdr);
        // Only address and clock changes act here; a change on the data or write-enable pins alone
        // updates nothing.
        switch(pinToPos(source)) {
            case ADDRESS:
                System.out.println("addr:"+addr+" rel addr:"+reladdr);
                try{
                //read the data
                    intToBinPos(DATAOUT, memory[reladdr]);
                    System.out.println("output:"+memory[reladdr]);
                }
                catch(ArrayIndexOutOfBoundsException ex) {
                    intToBinPos(DATAOUT, 0);
                    System.out.println("array out of bounds");
                }
                break;
            case CLOCK:
                //write on the falling edge when enabled, output on the rising edge
                if(binToIntPos(WRENABLE) == 1 && val == 0)
                    try {
                        // An out-of-range write is dropped without any message.
                        memory[reladdr] = datain;
                    }catch(ArrayIndexOutOfBoundsException ex) {}
                if(val == 1)
                    try {
                        intToBinPos(DATAOUT, memory[reladdr]);
                    }catch(ArrayIndexOutOfBoundsException ex) {
                        intToBinPos(DATAOUT, 0);
                    }
                break;
        }
    }
}
