package plugins.old;

import garvivo.view.util.UserPluginView;

public class Plugin1View extends UserPluginView {
    private static final long serialVersionUID = 1L;

    @Override
    public void setup() {
        // A 10 by 10 body leaves room only for the pin symbols.
        setWD(10);
        setHT(10);
        // override default appearance, so only input and output symbols are drawn
        setNoName(true);   // no name
    }

}
