/*
 * A bank of switch pins that acts as a multi-output source, where every pin below maxconnect is an
 * output. addPin wires each added pin to the bank at the pin's bank number. When a switch changes,
 * stateChanged writes the new value straight into that switch and re-fires it on the bank's own
 * ConnectMgr for the same pin index. prime and setEnabled pass on to every switch, and all pins
 * must be DLSwitchDoc or the casts fail.
 */
package garvivo.document;

import garvivo.DLModel;
import garvivo.connect.BadConnectionException;
import garvivo.document.pin.DLPinBankDoc;
import garvivo.document.pin.DLPinDoc;
import garvivo.state.StateChangeEvent;
import garvivo.view.DLObject;
import garvivo.view.DLSwitchBank;

import javax.swing.event.ChangeEvent;

public class DLSwitchBankDoc extends DLPinBankDoc implements Emitter {
	private static final long serialVersionUID = 1L;
	

	@Override
	public DLModel.GateId getType(){return DLModel.GateId.SWITCHBANK;}
	
	public DLSwitchBankDoc(DLObject view,int seqNo) {
		super(view,seqNo);
	}
	
	public DLSwitchBankDoc(int seqNo){
		super(null,seqNo);
	}
	
	@Override
	public boolean isInput(int n){return false;}
	
	@Override
	public boolean isOutput(int n){
		return n<getMaxconnect()?true:false;
	}
	
	@Override
	public void addPin(DLPinDoc doc){
		super.addPin(doc);
		try {
			// A BadConnectionException is printed and ignored, and the pin stays in the bank.
			doc.addExternalConnect(this, 0, doc.getBankNo());
		} catch (BadConnectionException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void stateChanged(ChangeEvent evt) {
		StateChangeEvent stateEvt=(StateChangeEvent) evt;
		int pin0=stateEvt.getDPin();
		// The event carries Long values; they are narrowed to int.
		int oldVal=((Long)stateEvt.getOldVal()).intValue();
		int newVal=((Long)stateEvt.getNewVal()).intValue();
		DLSwitchDoc doc=(DLSwitchDoc) pins.get(pin0);
		// This writes the switch's state directly, so it skips DLSwitchDoc.setState and its
		// connect-flag and power checks.
		doc.state.set(newVal);
		getConMgr().fireStateChange(pin0, oldVal, newVal);
	}
	
	
	public int getState(int pin){
		// The pin number is used as the list index as given.
		return pins.get(pin).getState(0);
	}
	
	public void setState(int pinNo,int stateVal){
		// Unlike getState, this subtracts loPin before indexing the pins list.
		DLSwitchDoc doc=(DLSwitchDoc) pins.get(pinNo-loPin);
		doc.setState(stateVal);
	}
	
	@Override
	public DLSwitchBank objForDoc() {
		DLSwitchBank obj=new DLSwitchBank(-1);
		obj.installDoc(this);
		return obj;
	}
	
	@Override
	public DLSwitchBankDoc clone(){
		return (DLSwitchBankDoc) super.clone();
	}

	@Override
	public void prime() {
		for(DLPinDoc doc:pins){
			((DLSwitchDoc)doc).prime();
		}
	}
	
	public void setEnabled(boolean enabled){
		for(DLPinDoc doc:pins){
			((DLSwitchDoc)doc).setEnabled(enabled);
		}
	}
	
	@Override public Sex getSex() {
		return Sex.INNIE;
	}
	
	
	@Override
	public boolean isFat() {
		return isFatPin();
	}
}
