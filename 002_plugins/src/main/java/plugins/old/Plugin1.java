/*
 * Copies each input bit to its output at a width of 3 or 5; each action resizes the plugin through
 * setMeUp and then calls reInit.
 */
package plugins.old;

import garvivo.document.DLPlugIn;

public class Plugin1 extends DLPlugIn {
    private static final long serialVersionUID = 1L;
    public static DLPlugIn.PluginInfo info = new DLPlugIn.PluginInfo(new String[]{
            "My First PlugIn",
            "Writes input to output",
            "3 or 5 bits",
    });

    public Plugin1 () {
        setActions(new String[]{
            "size = 3",
            "size = 5",
        });
        setMeUp(3);
    }

    @Override
    public void performAction(int which) {
        switch (which) {
            case 0: setMeUp(3); break;
            case 1: setMeUp(5); break;
        }
        this.reInit();
    }

    /**
     * Sets the sizes and maps for the given bit width and enables
     * or disables the matching action buttons.
     */
    private void setMeUp (int val) {
        setInputSize(val);
        setOutputSize(val);
        setInMap(new int[]{val});
        setOutMap(new int[]{val});
        // With val 3, action 1 (size = 5) is enabled and action 0 is disabled, so only the width
        // not in use can be picked.
        actionEnable(val == 5 ? 0 : 1);
        actionDisable(val == 5 ? 1 : 0);
    }

    @Override
    public void evalState(int source, int val) {
        // Output slots follow input slots, so at width 3 input 1 is written to state 4.
        putState(source + getInputSize(), val);
    }

}
