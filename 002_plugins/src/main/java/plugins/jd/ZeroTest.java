/*
 * Drives a single output pin to 1 when the whole input bus reads zero, and to 0 otherwise. The
 * input width, 1 to 64 bits, is stored as the mode and read back by the two-argument constructor.
 * Changing the width rebuilds the pins through construct and reInit.
 */
package plugins.jd;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import javax.swing.JOptionPane;

public class ZeroTest extends DLPlugIn {

    private static final long serialVersionUID = 1L;

    /** binary input bus */
    private static final int INPOS = 0;
    /** binary output bus */
    private static final int OUTPOS = 1;

    /** bit width of the input */
    private int bitWidth = 32;

    public static PluginInfo info = new PluginInfo(new String[] {
        "n bit zero test"
    });

    public ZeroTest() {
        this(32, 0);
    }

    public ZeroTest(int mode, long data) {

        super(mode, data);

        setActions(new String[] {"Bit Width ..."});
        bitWidth = mode;
        construct();
    }

    public void construct() {

        setInputSize(bitWidth);
        setOutputSize(1);
        
        setLabels(new String[] {
           "in("+bitWidth+")", "out"
        });

        setInMap(new int[] {bitWidth});
        setOutMap(new int[] {1});
    }

    public void performAction(int n) {

        switch(n) {
        case 0:
            getBitWidth();
            setMode(bitWidth);
            construct();
            reInit();
            break;
        }
    }

    public void evalState(int source, int val) {
        // Source and value are ignored, so any input change re-tests the full bus. It is read as a
        // long so that widths up to 64 bits count.
        intToBinPos(OUTPOS, binToLongPos(INPOS) == 0 ? 1 : 0);
    }

    private void getBitWidth() {

        String ans;
        if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Bit Width", Integer.valueOf(this.bitWidth))) == null) return;

        try {
            bitWidth = Integer.parseInt(ans);
            // Widths outside 1 to 64 fall back to 32, and a non-numeric entry leaves the old
            // width.
            if(bitWidth < 1 || bitWidth > 64) bitWidth = 32;
            init();
        }
        catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
