/*
 * Draws the reader as a small 20x30 pink box. It also offers the number prompt Mic1Reader uses to
 * edit its width and delay.
 */
package plugins.mic1;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.Color;

import javax.swing.JOptionPane;

public class Mic1ReaderView extends UserPluginView {
    private static final long serialVersionUID = 1L;

    public Mic1ReaderView() {
        super();
    }

    public Mic1ReaderView(DLPlugIn p) {
        super(p);
    }

    public void setup() {
        setPolygon(null);
        setBGCOL(new Color(255, 200, 200));
        setWD(20);
        setHT(30);
        setNoName(true);
    }

    /**
     * Returns the parsed integer. Cancel returns current, and non-numeric input such as "abc"
     * shows an error and returns current. Zero and negatives pass through, so the caller has to
     * range-check.
     */
    public static int getParam(int current, String param) {
        String ans;
        if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter " + param, Integer.valueOf(current))) == null) {
            return current;
        }

        try {
            return Integer.parseInt(ans);
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
            return current;
        }
    }
}
