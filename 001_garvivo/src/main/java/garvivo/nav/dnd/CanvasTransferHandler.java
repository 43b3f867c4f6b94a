/*
 * Places a circuit on the canvas from a dropped string at the drop point, using a string-based
 * transfer base class. A rejected connection is reported and the drop does nothing. On the export
 * side it returns null, and its cleanup does nothing.
 */
package garvivo.nav.dnd;

import garvivo.CanvasPanel;
import garvivo.connect.BadConnectionException;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class CanvasTransferHandler extends StringTransferHandler {
    private static final long serialVersionUID = 1L;

    /**
     * The target component is cast to CanvasPanel, so this handler is meant to be installed on a
     * CanvasPanel only.
     */
    @Override
    protected void importString(JComponent c, String str, Point loc) {
        // A rejected connection is printed and shown, and the drop has no effect.
        try {
            ((CanvasPanel)c).dropCircuit(str, loc);
        } catch (BadConnectionException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(c, e.getMessage(), "Connection Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    protected String exportString(JComponent c) {
        return null;
    }

    @Override
    protected void cleanup(JComponent c, boolean remove) {
        // nothing to clean up

    }

}
