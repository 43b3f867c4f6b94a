/*
 * Draws a plugin as a pale yellow 150 by 25 panel; the constructor taking a plugin calls the
 * document's panelSetup after the superclass constructor.
 */
package plugins.old;

import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.Color;

public class Plugin2View extends UserPluginView {
    private static final long serialVersionUID = 1L;

    public Plugin2View () { }

    public Plugin2View (DLPlugIn p) {
        super(p);
        getDoc().panelSetup();
    }

    @Override
    public void setup() {

        setBGCOL(new Color(255, 255, 200));
        setWD(150);
        setHT(25);

    }

}
