package garvivo.document;

import garvivo.DLModel;
import garvivo.state.Simulate;
import garvivo.view.DLClock;
import garvivo.view.DLObject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class DLClockDoc extends DLObjDoc implements Serializable, Cloneable, Emitter, Runnable, ActionListener {

	// Generated serialVersionUID
	private static final long serialVersionUID = 1L;

	public static final int MAXCONNECT = 2;
	public static final int[] OUTPINS = {0, 1};
	/**
	 * While ON is true, or the output is still high, the clock thread keeps toggling.
	 */
	private volatile boolean ON = false;
	private int speed = 500;
	private transient Thread me = null;

	private transient JRadioButton on, off;

	/**
	 * Constructor
	 * @param view View of Clock object
	 * @param seqNo sequence number
	 */
	public DLClockDoc(DLObject view, int seqNo) {
		super(MAXCONNECT, view, seqNo);
		state.set(0);
	}

	public void setView(DLObject view) {
		super.setView(view);
		DLClock clock = (DLClock)view;
		if (clock != null)
			setControl(clock.getOn(), clock.getOff());
	}

	public void setControl(JRadioButton on, JRadioButton off) {
		this.on = on;
		this.off = off;
		if (on != null) {
			for (ActionListener listener : on.getActionListeners()) {
				on.removeActionListener(listener);
			}
			on.addActionListener(this);
		}
		if (off != null) {
			for (ActionListener listener : off.getActionListeners()) {
				off.removeActionListener(listener);
			}
			off.addActionListener(this);
		}
	}

	public void initDoc() {
		super.initDoc();
		if (view != null)
			setControl(((DLClock)view).getOn(), ((DLClock)view).getOff());
		state.set(0);
	}

	/**
	 * State is changed only by the clock thread.
	 */
	public void setState(int hiLo) {}

	/**
	 * Item state changes are ignored.
	 */
	public void setItemState(int state) {}

	public DLModel.GateId getType() {
		return DLModel.GateId.CLOCK;
	}

	/* DLObjDoc Interface */

	public boolean isInput(int pin) {return false;}
	public boolean isOutput(int pin) {return true;}

	public void run() {
		try {
			while (isON() || state.get() != 0) {
				// A half period per step, so the default speed of 500 gives 250 ms high and 250 ms
				// low.
				Thread.sleep(getSpeed()/2);
				// Loss of power stops the thread at once, even with the output left high.
				if (!Simulate.isPowered()) break;
				super.setState(1-state.get());
				view.getParent().repaint();
			}
		} catch (Exception e) {}
		// When the thread ends, the Off button is selected and the thread handle is cleared.
		off.setSelected(true);
		setMe(null);
	}

	/**
	 * Returns the me.
	 * @return Thread
	 */
	public Thread getMe() {
		return me;
	}

	/**
	 * Sets the me.
	 * @param me The me to set
	 */
	public void setMe(Thread me) {
		this.me = me;
	}

	/**
	 * Returns the oN.
	 * @return boolean
	 */
	public boolean isON() {
		return ON;
	}

	/**
	 * Sets the oN.
	 * @param oN The oN to set
	 */
	public void setON(boolean oN) {
		ON = oN;
	}

	/**
	 * Returns the speed.
	 * @return int
	 */
	public int getSpeed() {
		return speed;
	}

	/**
	 * Sets the speed.
	 * @param speed The speed to set
	 */
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public void toggle() {
		if (ON) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// A clock thread still running keeps toggling; a second one would race it.
					if (me != null && me.isAlive()) return;
					me = new Thread(DLClockDoc.this);
					me.start();
				}
			});
		}
	}

	public int getState(int pin) {
		int stateVal = state.get();
		// Pin 1 is the complement of pin 0.
		return pin == 0 ? stateVal : 1 - stateVal;
	}

	public void prime() {
		int stateVal = state.get();
		fireStateChange(stateVal, stateVal);
	}
	
	public void setEnabled(boolean enabled) {
		setItemState(enabled ? 0 : -1);
	}

	public void actionPerformed(ActionEvent e) {
		// Any event from a source other than the On button switches the clock off.
		ON = e.getSource().equals(on);
		toggle();
	}

	/**
	 * Create a copy, to include speed 
	 */
	public DLClockDoc clone() {

		DLClock clock = new DLClock(seqNo);
		DLClockDoc clockDoc = (DLClockDoc)clock.getDoc();
		clockDoc.setSpeed(this.speed);
		clockDoc.setLocation(this.x, this.y);
		return clockDoc;
	}

	public DLObject objForDoc() {
		return new DLClock(this);
	}

	public int[] getOutPins() {
		return OUTPINS;
	}

}
