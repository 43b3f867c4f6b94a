package garvivo.document.pin;

import garvivo.DLModel;
import garvivo.connect.BadConnectionException;
import garvivo.connect.ConnectDoc;
import garvivo.connect.InternalConnectDoc;
import garvivo.document.DLObjDoc;
import garvivo.view.DLObject;
import garvivo.view.DLPin;

import java.awt.Point;
import java.io.Serializable;

/**
 * Abstract class for thin pins and parts of fat pins. The primary abstraction
 * for communication between gates and other elements.
 *
 * Goes without saying that we're talking about doc objects here.
 */
public abstract class DLPinDoc extends DLObjDoc implements Serializable, Cloneable, Comparable<DLPinDoc> {
	private static final long serialVersionUID = 1L;

	protected int pinNo;

	protected int bankNo;

	protected int pos;

	protected String label;

	protected boolean extConnect = false;

	/**
	 * Pointer to my parent, if any.
	 */
	protected DLPinBankDoc bank = null;

	protected int preferredPinNo;


	/**
	 * Create a pin object doc.
	 * @param _maxconnect the # of objects this pin can connect to.
	 * @param _view the view model used to paint this pin.
	 * @param _seqNo ID number for this pin.
	 */
	public DLPinDoc(int _maxconnect, DLObject _view, int _seqNo) {
		super(_maxconnect, _view, _seqNo);
		// -1 marks a pin not yet numbered and with no preferred number.
		preferredPinNo = -1;
		pinNo = -1;
	}

	public DLPinDoc(int _maxconnect, DLObject _view) {
		super(_maxconnect, _view, -1);
		preferredPinNo = -1;
		pinNo = -1;
	}

	/**
	 * Create a pin doc w/o a view object.
	 * @param _maxconnect the # of objects this pin can connect to.
	 */
	public DLPinDoc(int _maxconnect) {
		this(_maxconnect, null);
		pinNo = -1;
		preferredPinNo = -1;
	}

	/**
	 * Getter for the pinNo field.
	 * @return the pinNo field value.
	 */
	public int getPinNo() {
		return pinNo;
	}

	/**
	 * Get the <code>i</code>th connection entry.
	 * <p>
	 * If the pin is part of a bank (i.e. is associated with the name of the
	 * bank, as opposed to a unique label) then connection 0 is the model
	 * connection associated with the bank itself. If the pin is thin, then
	 * connection 0 is the connection manager or remote source/sink as usual.
	 * </p>
	 * @param i the i'th item
	 * @see garvivo.document.DLObjDoc#getConnect(int)
	 */
	@Override
	public ConnectDoc getConnect(int i) {
		// A banked pin's connection 0 is taken from the bank at this pin's slot, not from its own
		// list.
		if (isInBank() && i == 0)
			return bank.getConnect(bankNo);
		else
			return super.getConnect(i);
	}

	/**
	 * Add an external connection between this pin's model and a gate or pin
	 * model. Typically for intra-bank/bus connections.
	 * @param doc the model to add as an input.
	 * @return the internal connection between objects.
	 * @see DLObjDoc#addExternalConnect(DLObjDoc)
	 * @throws BadConnectionException
	 */
	public InternalConnectDoc addExternalConnect(DLObjDoc doc) throws BadConnectionException {
		// Source pin defaults to 1 and the destination pin to this pin's own number.
		return addExternalConnect(doc, 1, getPinNo());
	}

	/**
	 * Add an external connection between this pin's model and a gate model or
	 * pin model
	 * @param doc the model to hook up.
	 * @param sPin the pin number on the pin model
	 * @param dPin the pin number on the external object
	 * @return the internal connection built here.
	 * @see DLObjDoc#addExternalConnect
	 * @throws BadConnectionException
	 */
	public InternalConnectDoc addExternalConnect(DLObjDoc doc, int sPin, int dPin) throws BadConnectionException {
		InternalConnectDoc cx = new InternalConnectDoc(this, doc, sPin, dPin);
		// Requires a connection manager; a pin without one fails here.
		getConMgr().add(cx);
		return cx;
	}

	/**
	 * Comparison based on pin number.
	 *
	 * @see Comparable#compareTo(Object)
	 */
	public int compareTo(DLPinDoc other) {
		// Subtraction ordering; fine for small pin numbers but can overflow for values far apart.
		return pinNo - other.pinNo;
	}

	/**
	 * Getter for the view; object this one is associated with. Convenience
	 * method: it does a cast.
	 * @return DLPin
	 */
	@Override
	public DLPin getView() {
		return (DLPin) view;
	}

	/**
	 * Set the pin number of the document.
	 * @uml.property name="pinNo"
	 */
	public void setPinNo(int _pinNo) {
		pinNo= _pinNo;
	}

	/**
	 * @return Returns the extConnect.
	 * @uml.property name="extConnect"
	 */
	public boolean isExtConnect() {
		return extConnect;
	}

	/**
	 * @param _extConnect The extConnect to set.
	 * @uml.property name="extConnect"
	 */
	public void setExtConnect(boolean _extConnect) {
		this.extConnect = _extConnect;
	}

	/**
	 * Getter for pin's label
	 *
	 * @return Returns the label.
	 * @uml.property name="label"
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Kept separate from bank, so a pin can hold a bank reference while not counting as banked.
	 */
	private boolean inBank = false;

	/**
	 * Set the pin's label. If the pin is in a bank (i.e. associated with the
	 * containing pinbank's name) then set the label for the bank, also.
	 *
	 * @param _label the label to instantiate
	 * @uml.property name="label"
	 */
	public void setLabel(String _label) {
		this.label = _label;
		if (isInBank()) {
			// Keeps the bank's per-slot label map in step so the label survives a later addPin for
			// that slot.
			getBank().setLabel(bankNo, _label);
		}
		// For a banked pin this dirties the bank's model, since getInModel defers to the bank.
		if (getInModel() != null)
			getInModel().setDirty(true);
	}

	/**
	 * Getter for my model. If the pin is in a bank, the model for that bank is
	 * returned.
	 *
	 * @return the model containing this pin, or its bank.
	 * @see DLObjDoc#getInModel
	 */
	@Override
	public DLModel getInModel() {
		if (isInBank()) {
			// A banked pin is assumed to have a non-null bank whenever inBank is true.
			return bank.getInModel();
		} else {
			return super.getInModel();
		}
	}

	/**
	 * Create a new pin w/ same content as the current one.
	 *
	 * @see garvivo.document.DLObjDoc#clone()
	 */
	@Override
	public DLPinDoc clone() {
		return (DLPinDoc) super.clone();
	}

	/**
	 * @see garvivo.document.DLObjDoc#toString()
	 */
	@Override
	public String toString() {
		return
		super.toString() + "(" + Integer.toString(pinNo) + ":" +
		label + ")";
	}

	/**
	 * @see garvivo.document.DLObjDoc#toLabel()
	 */
	@Override
	public String toLabel() {
		// Example: labelled "A" with pin 3 shows A (3); unlabelled pin 3 shows 3.
		return super.toLabel() + " \"" + (label != null ? label : Integer.toString(pinNo))
		+ (label != null ? (" (" + Integer.toString(pinNo) + ")") : "") + "\"";
	}

	/**
	 * @return Returns the bank.
	 */
	public DLPinBankDoc getBank() {
		return bank;
	}

	/**
	 * @param bank The bank to set.
	 */
	public void setBank(DLPinBankDoc bank) {
		this.bank = bank;
	}

	/**
	 * @return Returns the inBank.
	 */
	public boolean isInBank() {
		return inBank;
	}

	/**
	 * @param inBank The inBank to set.
	 */
	public void setInBank(boolean inBank) {
		this.inBank = inBank;
	}

	/**
	 * @return Returns the bankNo.
	 */
	public int getBankNo() {
		return bankNo;
	}

	/**
	 * @param bankNo The bankNo to set.
	 */
	public void setBankNo(int bankNo) {
		this.bankNo = bankNo;
	}

	public abstract Point getTranslatedLocation(Point p);

	public abstract Sex getSex();

	/**
	 * @return Returns the pos.
	 */
	public int getPos() {
		return pos;
	}

	/**
	 * @param pos The pos to set.
	 */
	public void setPos(int pos) {
		this.pos = pos;
	}

	public void setState(int pin, int state) {
		// The pin argument is ignored; a thin pin has one state.
		setState(state);
	}

	public int getPreferredPinNo() {
		return preferredPinNo;
	}


	public void setPreferredPinNo(int pinNo) {
		preferredPinNo = pinNo;
	}

	public abstract boolean isFat();
	
}
