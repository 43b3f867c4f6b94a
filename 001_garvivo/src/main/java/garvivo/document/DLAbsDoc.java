/*
 * Base document for an abstraction, a composite object whose state lives in a map of pin
 * documents: switches and switch banks count as inputs, and bulbs and bulb banks as outputs.
 * Incoming multi-bit values are spread bit by bit over consecutive pins. Output state changes are
 * re-fired through the connection manager one pin at a time. fixPin1 resizes the view and rebuilds
 * a ConnectMgr from the existing connections, and removes from the model any connection that
 * badInOut reports. Subclasses supply the pin maps and the list of inner objects, which reset
 * walks after the base reset.
 */
package garvivo.document;

import garvivo.connect.BadConnectionException;
import garvivo.connect.ConnectDoc;
import garvivo.connect.ConnectMgr;
import garvivo.document.pin.DLPinDoc;
import garvivo.state.StateChangeEvent;
import garvivo.view.DLAbstract;
import garvivo.view.DLObject;

import java.awt.Dimension;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.event.ChangeEvent;

public abstract class DLAbsDoc extends DLObjDoc implements Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Size that fixPin1 gives the view; it stays 0x0 until set.
	 */
	protected Dimension abSize = new Dimension(0, 0);

	public DLAbsDoc(int maxconnect, String base, DLObject view, int seqNo) {
		super(maxconnect, view, seqNo);
		setBase(base);
	}

	public DLAbsDoc(int maxconnect, DLObject view, int seqNo) {
		super(maxconnect, view, seqNo);
	}

	@Override
	public void addConnectDoc(ConnectDoc cx) {
		super.addConnectDoc(cx);
		connectToPin(getPinList(), cx);
	}

	/**
	 * Null entries in the pin map are skipped. Without a view, only the connections are rebuilt.
	 */
	public ConnectMgr fixPin1() {
		Collection<? extends DLPinDoc> pinList = getPinList().values();
		if (getView() != null) {
			((DLAbstract) getView()).pinSetup();
			getView().setSize(getAbSize());
		}
		ConnectMgr ans = new ConnectMgr(this);
		for (DLPinDoc pin : pinList) {
			if (pin == null) {
				continue;
			}
			// The flag is cleared while fixConnect moves this pin's connection and restored
			// afterwards, so the rebuild leaves it as it was.
			boolean exthold = pin.isExtConnect();
			pin.setExtConnect(false);
			fixConnect(pin.getPinNo(), ans);
			pin.setExtConnect(exthold); // restore value
		}
		return ans;
	}

	/**
	 * Looks up the connection on pinNo in the current manager and realigns its drawn end to the
	 * pin's offset. It then copies the connection into ans at the same pin, or removes it from the
	 * model if badInOut holds. A missing connection, or a null met on the way, ends the step
	 * quietly.
	 */
	private void fixConnect(int pinNo, ConnectMgr ans) {
		try {
			ConnectDoc cx = getConMgr().getIdx(pinNo);
			if (cx == null) {
				return;
			}
			if (cx.getView() != null) {
				cx.getView().reOffset(view, pinNo, view.getPosOffset(pinNo));
			}

			if (!cx.badInOut()) {
				ans.addConnectionAt(cx, pinNo);
			} else {
				getInModel().removeConnectDoc(cx);
			}
		} catch (NullPointerException e) {
			return;
		}
	}

	@Override
	public void evalState() {
		if (getOutPinList() == null) {
			return;
		}

		// Get output state

		for (DLPinDoc pin : getOutPinList().values()) {
			if (pin != null) {
				pin.evalState();
			}
		}
	}

	// hook this abstraction onto its output pins (and the pins of output banks)

	public void hookPins() throws BadConnectionException {
		// Bulb banks are unpacked, so each bulb in the bank gets this abstraction as an external
		// connection rather than the bank itself.
		for (DLPinDoc pin : getOutPinList().values()) {
			if (pin instanceof DLBulbBankDoc) {
				DLBulbBankDoc bulbBankDoc = (DLBulbBankDoc) pin;
				for (DLPinDoc pin1 : bulbBankDoc.getPins()) {
					pin1.addExternalConnect(this);
				}
			} else {
				(pin).addExternalConnect(this);
			}
		}
	}

	protected void connectToPin(HashMap<Integer, ? extends DLPinDoc> pinList, ConnectDoc cx) {
		// Marks as externally connected the pin that the connection manager reports cx lands on.
		DLPinDoc pin = pinList.get(getConMgr().myPin(cx));
		pin.setExtConnect(true);
	}

	@Override
	public void stateChanged(ChangeEvent evt) {
		StateChangeEvent sce = (StateChangeEvent) evt;
		int dpin = sce.getDPin();
		// Only output pins are re-fired here; every other pin goes to the base handler.
		if (isOutput(dpin)) {
			long oldval = (Long) sce.getOldVal();
			long val = (Long) sce.getNewVal();
			if (sce.getLen() == 1) {
				getConMgr().fireStateChange(dpin, (int) oldval, (int) val);
			} else {
				int oldval1, val1;
				int dpin1;

				// Multi-bit values go out lowest bit first, one pin each: len 3 with new value
				// 0b110 at dpin 4 fires pin 4 to 0, pin 5 to 1 and pin 6 to 1.
				for (int i = 0; i < sce.getLen(); i++) {
					oldval1 = (int) (oldval & 1);
					val1 = (int) (val & 1);
					oldval >>= 1;
					val >>= 1;
					dpin1 = dpin + i;
					getConMgr().fireStateChange(dpin1, oldval1, val1);
				}
			}
		} else {
			super.stateChanged(sce);
		}
	}

	/*
	 * Distributes the bits of newVal, lowest first, over the pins starting
	 * at dPin.
	 */
	@Override
	public synchronized void evalState(DLObjDoc source, int sPin, int dPin, long oldVal, long newVal, int idx, int len) {

		try {
			for (int i = 0; i < len; i++) {
				DLPinDoc pin = getPin(dPin + i);
				pin.setState(dPin, (int) (newVal & 1));
				newVal >>= 1;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public int getPowerState() {
		// Gives 0 while any input pin is live and -1 otherwise.
		return isHot() ? 0 : -1;
	}

	@Override
	public boolean isHot() {
		try {
			for (DLObjDoc obj : getInPinList().values()) {
				// An input counts as live once its state is above -1; a null input map reads as
				// not hot.
				if (obj.getState(0) > -1) {
					return true;
				}
			}
		} catch (NullPointerException ex) {
			return false;
		}
		return false;
	}

	public Dimension getAbSize() {
		return abSize;
	}

	public void setAbSize(Dimension abSize) {
		this.abSize = abSize;
	}

	@Override
	public int getState(int n) {
		if (getPinList() == null) {
			return -1;
		}
		// Pin numbers at or beyond the map's size read as -1, as does a null map. A bulb bank
		// entry reports the bulb it holds for pin n.
		if (n >= getPinList().size()) {
			return -1;
		}
		DLPinDoc pin = getPinList().get(n);
		return pin instanceof DLBulbBankDoc ? ((DLBulbBankDoc) pin).getPinWithNo(n).getState(0) : pin.getState(0);
	}

	public DLPinDoc getPin(int pinNo) {
		return getPinList().get(pinNo);
	}

	@Override
	public boolean isInput(int n) {
		if (getPinList() == null) {
			return false;
		}
		DLPinDoc pin = getPinList().get(n);
		if (pin == null) {
			return false;
		}
		// Pins missing from the map are neither inputs nor outputs.
		if (pin instanceof DLSwitchDoc || pin instanceof DLSwitchBankDoc) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isOutput(int n) {
		if (getPinList() == null) {
			return false;
		}
		DLPinDoc pin = getPinList().get(n);
		if (pin == null) {
			return false;
		}
		if (pin instanceof DLBulbDoc || pin instanceof DLBulbBankDoc) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getBase() {
		return base;
	}

	@Override
	public void setBase(String base) {
		this.base = base;
	}

	@Override
	public String getName() {
		// seqNo -1 means no number: base "A" gives "A", and base "A" with seqNo 3 gives "A3".
		return seqNo == -1 ? base : base + Integer.toString(seqNo);
	}

	public abstract Vector<? extends DLObjDoc> getDlObjects();

	public abstract HashMap<Integer, ? extends DLPinDoc> getPinList();

	public abstract HashMap<Integer, ? extends DLPinDoc> getInPinList();

	public abstract HashMap<Integer, ? extends DLPinDoc> getOutPinList();

	public abstract void fixPin();

	@Override
	public void reset(boolean b) {
		super.reset(b);
		// Every inner object is reset too, after the abstraction's own reset.
		for (DLObjDoc obj : getDlObjects()) {
			obj.reset(b);
		}
	}

	@Override
	public DLAbsDoc clone() {
		return (DLAbsDoc) super.clone();
	}
}
