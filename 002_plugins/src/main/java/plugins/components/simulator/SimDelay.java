package plugins.components.simulator;

import garvivo.document.DLPlugIn;

public class SimDelay extends DLPlugIn {

	private static final long serialVersionUID = 1L;
	
	public static final PluginInfo info = new PluginInfo (
		new String[] { "Delay component for use with simulator" }
	);
	
	private int val;
	private Integer wakeAt, delay;
	
	public SimDelay() {
		val = 0;
		// MIN_VALUE marks that no delayed output is pending.
		wakeAt = Integer.MIN_VALUE;
		delay = 0;
		
		setInputSize(1);
		setOutputSize(1);
		
		startListeningForSimTimeEvents();
	}

	@Override
	public void evalState(int source, int val) {
		// The lock is taken on the object wakeAt holds, and that object changes when wakeAt is
		// reassigned.
		synchronized (wakeAt) {
			// Only the first change while the simulator is running is delayed; later changes
			// before the wake time, or any change while the simulator is off, go straight to the
			// output.
			if (isSimOn() && wakeAt == Integer.MIN_VALUE) {
				synchronized (delay) {
					wakeAt = getSimTime() + delay;
				}
				this.val = val;
			} else {
				putState(1, val);
			}
		}
	}

	@Override
	public void processSimEvent(int time) {
		synchronized (wakeAt) {
			// Fires only on the exact tick, so a time that skips past wakeAt leaves the output
			// pending.
			if (time == wakeAt) {
				putState(1, val);
				wakeAt = Integer.MIN_VALUE;
			}
		}
	}

	@Override
	public void simReset() {
		synchronized (wakeAt) {
			wakeAt = Integer.MIN_VALUE;
			// Reset copies the current input to the output at once and drops any pending value.
			val = getState(0);
			putState(1, val);
		}
	}
	
	public void setDelay(Integer value) {
		synchronized (delay) {
			delay = value;
		}
	}
	
	public Number getDelay() {
		synchronized (delay) {
			return delay;
		}
	}
}
