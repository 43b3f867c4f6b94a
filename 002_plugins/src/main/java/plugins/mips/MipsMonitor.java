package plugins.mips;

import garvivo.document.DLPlugIn;

/*
 * MIPS Monitor (output terminal)
 */
public class MipsMonitor extends DLPlugIn {
    private static final long serialVersionUID = 1L;

    /* Constructor */
    public MipsMonitor() {
        setInputSize(1);
        setLabels(new String[]{"Reset"});
    }

    @Override
    public void panelSetup() {
        ((MipsMonitorView) view).panelSetup();
    }

    // evaluates the plugIn based on one pin value change
    public void evalState(int source, int val) {
    }

    // evaluates the plugIn based on pin value change
    public void evalBundle(int source, long val) {
    }

    /**
     * These methods assume the view is a MipsMonitorView with its panel built.
     */
    public void clear() {
        ((MipsMonitorView) view).clear();
    } //clear

	/**
	 * Addresses print in hex and values in signed decimal, one line per access.
	 */
	public void recordWrite(String printname, int addr, int data) {
		((MipsMonitorView)view).append(String.format("%s Write: Addr: %4x Value: %d\n",printname, addr, data));
	}

	public void recordRead(String printname, int addr, int data) {
		((MipsMonitorView)view).append(String.format("%s Read:  Addr: %4x Value: %d\n",printname, addr, data));
	}

} //MipsMonitor
