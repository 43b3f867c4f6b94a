/*
 * Holds a CircuitManager inside a Swing component so it can be handled where a JComponent is
 * expected. Its text is the manager's own toString.
 */
package garvivo.nav.util;

import garvivo.nav.CircuitManager;

import javax.swing.JComponent;

public class MMWrapper extends JComponent {
    private static final long serialVersionUID = 1L;
    private CircuitManager mm;

    public MMWrapper(CircuitManager mm) {
        this.mm = mm;
    }

    @Override
    public String toString() {
        return mm.toString();
    }

    public CircuitManager getCardManager() {
        return mm;
    }

}
