package garvivo.document.pin;

import garvivo.view.DLObject;

public abstract class ProtoFatPin extends DLPinDoc {
	private static final long serialVersionUID = 1L;
	/**
	 * true if the pinbank is to be rendered as a fat pin array. If false,
	 * pins are represented individually. 
	 */
	protected boolean fatPin = false;

	/**
	 * -1 means no range is set; both ends are -1 until a range is assigned.
	 */
	protected int loPin = -1;
	
	/**
	 * hiPin is exclusive, one past the last pin in the range.
	 */
	protected int hiPin = -1;

	public ProtoFatPin(int _maxconnect, DLObject _view, int _seqNo) {
		super(_maxconnect, _view, _seqNo);
	}

	public ProtoFatPin(int _maxconnect) {
		super(_maxconnect);
	}

	public ProtoFatPin(DLObject _view, int _seqNo) {
		// A zero connection limit: the bank's own links come through its member pins.
		super(0, _view, _seqNo);
	}

	public boolean isFat() {
		return fatPin;
	}
	
	/**
	 * If the pin has a low index set, then return it. Otherwise, return the
	 * pin number.
	 *
	 * @return Returns the pinNo.
	 */
	public int getPinNo() {
		// With a range set, the pin reports its lowest number instead of its own.
		return getLoPin() ==  -1 ? super.getPinNo() : getLoPin();
	}
	/**
	 * @return Returns the loPin.
	 */
	public int getLoPin() {
		return loPin;
	}

	/**
	 * @param loPin The loPin to set.
	 */
	public void setLoPin(int loPin) {
		this.loPin = loPin;
	}

	/**
	 * @return Returns the hiPin.
	 */
	public int getHiPin() {
		return hiPin;
	}
	/**
	 * @param hiPin The hiPin to set.
	 */
	public void setHiPin(int hiPin) {
		this.hiPin = hiPin;
	}
	

}
