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
	public void init() {
		// A plug-in read from a file or copied is not built by the constructor, so it starts
		// listening here; removing first keeps it to one registration.
		stopListeningForSimTimeEvents();
		startListeningForSimTimeEvents();
	}

	@Override
	public void evalState(int source, int val) {
		// The lock is taken on this plug-in, since the object wakeAt holds changes when it is
		// reassigned.
		synchronized (this) {
			// Only the first change while the simulator runs with a delay above 0 is delayed; a
			// change before the wake time returns the 1-bit input to the output's level and drops
			// the pending value. Such a change, or any change with no delay or while the simulator
			// is off, goes straight to the output.
			if (isSimOn() && delay > 0 && wakeAt == Integer.MIN_VALUE) {
				synchronized (delay) {
					wakeAt = getSimTime() + delay;
				}
				this.val = val;
			} else {
				wakeAt = Integer.MIN_VALUE;
				putState(1, val);
			}
		}
	}

	@Override
	public void processSimEvent(int time) {
		synchronized (this) {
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
		synchronized (this) {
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
