/*
 * A two-input OR gate on three pins, with pins 0 and 1 as inputs and pin 2 as the output. Inputs
 * of -1 are treated as absent rather than as 0.
 */
package garvivo.document;

import garvivo.DLModel;
import garvivo.view.DLObject;
import garvivo.view.DLOr;

import java.io.Serializable;

public class DLOrDoc extends DLMultDoc implements Serializable,Cloneable {
	private static final long serialVersionUID = 1L;
	public static final int MAXCONNECT =3;
	
	public DLOrDoc(DLObject view,Integer seqNo) {
		super(MAXCONNECT,view,seqNo);
	}
	
	public DLModel.GateId getType(){return DLModel.GateId.OR;}
	
	public void evalState() {
		int in0=getConMgr().stateOf(0);
		int in1=getConMgr().stateOf(1);
		// Both inputs absent gives -1, and one absent input passes the other through. Otherwise
		// the inputs are ORed bit by bit; for example, 0 and 1 give 1.
		if(in0==-1 && in1==-1) setState(-1);
		else if(in0==-1) setState(in1);
		else if(in1==-1) setState(in0);
		else setState(in0|in1);
	}
	
	public DLOrDoc clone(){
		return (DLOrDoc) super.clone();
	}
	
	@Override
	public DLObject objForDoc() {
		return new DLOr(this);
	}
	
	public int inputSize(){return MAXCONNECT-1;}
	public int outputSize(){return 1;}
}
