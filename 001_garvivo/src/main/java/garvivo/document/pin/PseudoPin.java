/*
 * Describes a pin on an owning doc that has no view of its own: the constructor records the owner
 * and sex and spans pin numbers from pinNo up to pinNo + cnt, marking itself fat when it covers
 * more than one pin.
 */
package garvivo.document.pin;

import garvivo.DLModel;
import garvivo.document.DLObjDoc;
import garvivo.view.DLObject;

import java.awt.Point;

public class PseudoPin extends ProtoFatPin {
	private static final long serialVersionUID = 1L;
	private DLObjDoc.Sex sex = null;
	DLObjDoc owner = null;

	public PseudoPin(DLObjDoc owner, DLObjDoc.Sex sex, int pinNo, int pos, int cnt) {
		super(0);
		this.owner = owner;
		this.sex = sex;
		setPinNo(pinNo);
		setLoPin(pinNo);
		setHiPin(pinNo + cnt);
		setPos(pos);
		// For example, pinNo 4 with cnt 3 gives loPin 4, hiPin 7 and a fat pin.
		fatPin = cnt > 1;			
	}

	@Override
	public DLModel.GateId getType() {
		return DLModel.GateId.PSEUDOPIN;
	}

	@Override
	public boolean isInput(int n) {
		// An OUTIE never takes input; otherwise n must be below the connection limit.
		return sex.equals(DLObjDoc.Sex.OUTIE) ? false : n < getMaxconnect();
	}

	@Override
	public boolean isOutput(int n) {
		return sex.equals(DLObjDoc.Sex.INNIE) ? false : n < getMaxconnect();
	}

	@Override
	public Sex getSex() {
		return sex;
	}

	@Override
	public Point getTranslatedLocation(Point p) {
		return p;
	}

	@Override
	public DLObject objForDoc() {
		return null;
	}

}
