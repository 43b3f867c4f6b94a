/*
 * A constant-1 source with a single output pin. Its getState overloads always return 1, and
 * setState and reset do nothing. prime() re-sends the stored value as an unchanged change, which
 * fireStateChange passes on only while the model is priming. setEnabled changes only the stored
 * state (1 or -1), which getPowerState reads directly.
 */
package garvivo.document;

import garvivo.DLModel;
import garvivo.view.DLObject;
import garvivo.view.DLOne;

import java.io.Serializable;

public class DLOneDoc extends DLObjDoc implements Serializable,Cloneable,Emitter {
	private static final long serialVersionUID = 1L;
	public static final int MAXCONNECT = 1;
	
	public DLOneDoc(DLObject view,int seqNo) {
		super(MAXCONNECT,view,seqNo);
	}
	
	public void initDoc() {
		super.initDoc();
		setItemState(1);
	}

	@Override
	public int getState(){return 1;}
	
	@Override
	public int getState(int n){return 1;}
	
	public void setState(int n){return;}
	
	@Override
	public void reset(boolean b) {}
	
	public DLOneDoc clone(){
		return (DLOneDoc) super.clone();
	}
	
	@Override
	public boolean isInput(int n){return false;}
	
	@Override
	public boolean isOutput(int n){return true;}
	
	public DLModel.GateId getType(){return DLModel.GateId.ONE;}
	
	@Override
	public void prime(){
		int stateVal=state.get();
		fireStateChange(stateVal,stateVal);
	}

	
	/**
	 * Incoming changes are ignored, because the value is fixed.
	 */
	public synchronized  void evalState(DLObjDoc source, int sPin, int dPin, long oldVal, long newVal, int tPin,
	int cLen) {
		//do nothing
	}
	
	public void setEnabled(boolean enabled){
		setItemState(enabled?1:-1);
	}
	
	@Override
	public DLObject objForDoc() {
		return new DLOne(this);
	}

}
