/*
 * Document for a single bulb that takes the state reaching its first connection and repaints its
 * view when evaluated. A bulb can sit inside a bulb bank, and the bank's position and fat-pin
 * setting then shape its location and fat flag.
 */
package garvivo.document;

import garvivo.DLModel;
import garvivo.connect.ConnectDoc;
import garvivo.document.pin.DLPinBankDoc;
import garvivo.document.pin.DLPinDoc;
import garvivo.view.DLBulb;
import garvivo.view.DLObject;

import java.awt.Point;
import java.io.Serializable;

public class DLBulbDoc extends DLPinDoc implements Serializable {
	private static final long serialVersionUID = 1L;
	public final static int MAXCONNECT = 2;

	public DLBulbDoc(DLObject view, int seqNo) {
		super(MAXCONNECT, view, seqNo);
	}

	@Override
	public DLModel.GateId getType() {
		return DLModel.GateId.BULB;
	}

	@Override
	public void evalState() {
		ConnectDoc cx = getConMgr().getIdx(0);
		// A -1 from the connection becomes 0, so the state stored here is never below 0.
		setState(Math.max(stateOf(cx), 0));
		if (view != null) {
			view.repaint();
		}
	}

	@Override
	public synchronized void evalState(DLObjDoc source, int sPin, int dPin, long oldVal, long newVal, int idx, int len) {
		// Takes the new value as given, so unlike evalState it does not clamp -1.
		setState((int) newVal);
	}

	@Override
	public void setPowered(boolean powered) {
		super.setPowered(powered);
		// Turning power on re-reads the input so that the bulb catches up.
		if (powered) {
			evalState();
		}
	}

	@Override
	public DLBulbDoc clone() {
		return (DLBulbDoc) super.clone();
	}

	@Override
	public DLObject objForDoc() {
		return new DLBulb(this);
	}


	@Override
	public DLPinBankDoc getBank() {
		return super.getBank();
	}

	@Override
	public void setBank(DLPinBankDoc bank) {
		super.setBank(bank);
	}

	@Override
	public Point getTranslatedLocation(Point loc) {
		DLPinBankDoc doc = this.getBank();
		Point loc1 = new Point(loc);
		// Offsets by the bank's position plus the view's wd and ht: loc (2,3), a bank at (100,50),
		// wd 10 and ht 20 give (112,73).
		loc1.translate(doc.getX() + ((DLBulb) this.getView()).wd, doc.getY() + ((DLBulb) this.getView()).ht);
		return loc1;
	}

	@Override
	public Sex getSex() {
		return Sex.OUTIE;
	}

	@Override
	public boolean isFat() {
		// Checking isInBank first keeps getBank from being used for a bulb outside any bank.
		return isInBank() && getBank().isFatPin();
	}

}
