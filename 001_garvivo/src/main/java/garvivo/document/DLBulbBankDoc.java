/*
 * Document for a bank of bulb pins handled as one object. Each added bulb is tied back to the bank
 * by an internal connection. Incoming state events set the named bulbs and fire one change per
 * bulb. The bank only receives, and its per-pin state is read through its connection manager.
 */
package garvivo.document;

import garvivo.DLModel;
import garvivo.connect.BadConnectionException;
import garvivo.connect.InternalConnectDoc;
import garvivo.document.pin.DLPinBankDoc;
import garvivo.document.pin.DLPinDoc;
import garvivo.state.StateChangeEvent;
import garvivo.view.DLBulbBank;
import garvivo.view.DLObject;

import java.io.Serializable;

import javax.swing.event.ChangeEvent;

public class DLBulbBankDoc extends DLPinBankDoc implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public DLModel.GateId getType() {
		return DLModel.GateId.BULBBANK;
	}

	public DLBulbBankDoc(DLObject view, int seqNo) {
		super(view, seqNo);
	}

	public DLBulbBankDoc(int seqNo) {
		super(null, seqNo);
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	@Override
	public boolean isInput(int n) {
		// Connection slots below getMaxconnect are inputs; isOutput is always false.
		if (n < getMaxconnect()) return true;
		else
			return false;
	}

	@Override
	public boolean isOutput(int n) {
		return false;
	}

	@Override
	public void addPin(DLPinDoc doc) {
		super.addPin(doc);
		try {
			// The internal connection ties the new pin to the bank by its bank number. A
			// BadConnectionException is printed, and the pin stays added.
			doc.getConMgr().add(new InternalConnectDoc(this, doc, doc.getBankNo(), 0));
		} catch (BadConnectionException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void evalState() {
		for (DLPinDoc pin : pins) pin.evalState();
	}

	/*
	 * Sets the state of the bulb pins named by the event and fires a state
	 * change for each of them.
	 */

	@Override
	public void stateChanged(ChangeEvent evt) {

		StateChangeEvent sce = (StateChangeEvent) evt;

		long val = (Long) sce.getNewVal();
		long oldval = (Long) sce.getOldVal();
		int dpin = sce.getDPin();

		// A single-bit event sets the bulb at dpin directly.
		if (sce.getLen() == 1) {
			DLBulbDoc doc = (DLBulbDoc) pins.get(dpin);
			doc.setState((int) val);
			fireStateChange((int) oldval, (int) val);
		} else {
			int val1, oldval1;

			// Wider values are split lowest bit first: len 2 with value 0b10 at dpin 0 sets bulb 0
			// to 0 and bulb 1 to 1, firing one change per bulb.
			for (int i = 0; i < sce.getLen(); i++) {
				val1 = (int) (val & 1);
				oldval1 = (int) (oldval & 1);
				val >>= 1;
				oldval >>= 1;
				DLBulbDoc doc = (DLBulbDoc) pins.get(dpin + i);
				doc.setState(val1);
				fireStateChange(oldval1, val1);
			}
		}
	}

	@Override
	public int getState(int n) {
		// The state of pin n is the state of the connection at index n in the manager.
		return stateOf(getConMgr().getIdx(n));
	}

	@Override
	public DLBulbBank objForDoc() {
		// The view is created with -1 and then given this document.
		DLBulbBank obj = new DLBulbBank(-1);
		obj.installDoc(this);
		return obj;
	}

	@Override
	public DLBulbBankDoc clone() {
		return (DLBulbBankDoc) super.clone();
	}

	@Override
	public Sex getSex() {
		return Sex.OUTIE;
	}

	@Override
	public boolean isFat() {
		return isFatPin();
	}

}
