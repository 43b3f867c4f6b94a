/*
 * Holds a value of 1 to 64 bits. It loads the input bus on a falling clock edge and drives the
 * value to the output bus on the next rising edge. The width lives in mode and the initial value
 * in data, and the two-argument constructor reads both back. The reset pin and a change of initial
 * value both reload the value through init, and construct rebuilds the pins, labels and LEDs after
 * a width change.
 */
package plugins.jd;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import javax.swing.JOptionPane;

/**
 * n bit register
 * @see DLFrame
 * @see DLPlugIn
 */
public class Register extends DLPlugIn {

    private static final long serialVersionUID = 1L;

    /** binary input bus */
    private static final int INPOS = 0;
    /** clock input pin */
    private static final int CLOCKPOS = 1;
    private static final int RESETPOS = 2;
    /** binary output bus */
    private static final int OUTPOS = 3;

    /** bit width of register */
    private int bitWidth = 32;
    /** current register value */
    private long held = 0; // up to 64 bits; a new name, as saved circuits hold an int ctr
    private int initVal = 0;

    public static PluginInfo info = new PluginInfo(new String[] {
        "n bit register",
        "< = write",
        "> = read",
        "User-configurable initial value"
    });

    public Register() {
        this(32, 0);
    }

    public Register(int mode, long data) {

        super(mode, data);
        setActions(new String[] {"Bit Width ...", "Initial Value ..."});

    	initVal = (int)data;
        bitWidth = mode;
        construct();
    }

    public void construct() {

        setInputSize(bitWidth+2);
        setOutputSize(bitWidth);
        // There is one hex LED digit per 4 bits, rounded up, so 32 bits give 8 digits and 5 bits
        // give 2.
        setLedSize((bitWidth+3)/4);
        setLedRadix(16);
        
        setLabels(new String[] {
             "in("+bitWidth+")",
            "<>", "Reset",
             "out("+bitWidth+")"
        });

        setInMap(new int[] {bitWidth,1,1});
        setOutMap(new int[] {bitWidth});
    }

    public void init() {
        // The mask zero-extends, so an initial value of -1 is held as 0xFFFFFFFF, while the output
        // gets the int -1 directly.
        held = initVal & 0xffffffffL;
        setLeds(held);
        intToBinPos(OUTPOS, initVal);
    }

    public void performAction(int n) {

        switch(n) {
        // setMode, construct and reInit run even when the dialog is cancelled, rebuilding at the
        // unchanged width.
        case 0:
            getBitWidth();
            setMode(bitWidth);
            construct();
            reInit();
            break;
        case 1:
        	getInitialValue();
        	break;
        }
    }

    public void evalState(int source, int val) {

        if(pinToPos(source) == RESETPOS) {
            init();
        }
        else if(pinToPos(source) == CLOCKPOS) {
            if(val == 0) {
                // Only the LEDs show the captured value at once; the output bus changes at the
                // next rising edge.
                held = binToLongPos(INPOS);
                setLeds(held);
            }
            else {
                longToBinPos(OUTPOS, held);
            }
        }
    }
    
    private void getInitialValue() {
        
        String ans;
        if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Initial Value",
                Integer.valueOf(this.initVal))) == null) return;

        try {
            // A failed parse throws before the assignment, so initVal keeps its old value.
            initVal = Integer.parseInt(ans);
            setData(initVal);
            init();
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void getBitWidth() {

        String ans;
        if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Bit Width", Integer.valueOf(this.bitWidth))) == null) return;

        try {
        	bitWidth = Integer.parseInt(ans);
        	// Widths outside 1 to 64 fall back to 32, and the long held value covers up to 64
        	// bits.
        	if(bitWidth < 1 || bitWidth > 64) bitWidth = 32;
            init();
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
