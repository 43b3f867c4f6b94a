package garvivo.nav.dnd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Transfer of plain text: subclasses say what string a component gives, what a dropped string
 * does at its drop point, and what to clean up once an export is done.
 */
public abstract class StringTransferHandler extends TransferHandler {
    private static final long serialVersionUID = 1L;

    protected abstract String exportString(JComponent c);

    protected abstract void importString(JComponent c, String str, Point loc);

    protected abstract void cleanup(JComponent c, boolean remove);

    @Override
    protected Transferable createTransferable(JComponent c) {
        return new StringSelection(exportString(c));
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }

    /**
     * Only drops are taken, since the string goes where it is dropped.
     */
    @Override
    public boolean canImport(TransferSupport support) {
        return support.isDrop() && support.isDataFlavorSupported(DataFlavor.stringFlavor);
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (!canImport(support))
            return false;
        try {
            // The cast holds because stringFlavor always hands back a String.
            String str = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
            // getDropLocation throws for a paste, but canImport above has already turned pastes
            // away.
            importString((JComponent) support.getComponent(), str, support.getDropLocation().getDropPoint());
            return true;
        } catch (UnsupportedFlavorException | IOException e) {
            return false;
        }
    }

    @Override
    protected void exportDone(JComponent c, Transferable data, int action) {
        // Only MOVE asks the subclass to remove the exported text; a COPY, or a drag ended with no
        // action, still gets a cleanup call with remove false.
        cleanup(c, action == MOVE);
    }
}
