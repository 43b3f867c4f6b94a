/*
 * A three-input OR gate on four pins, with pins 0 to 2 as inputs and pin 3 as the output.
 * evalState reads each input's state from the ConnectMgr, and inputSize and outputSize are fixed
 * at 3 and 1.
 */
package garvivo.document;

import garvivo.DLModel;
import garvivo.view.DLObject;
import garvivo.view.DLOr3;

import java.io.Serializable;

public class DLOr3Doc extends DLMultDoc implements Serializable,Cloneable{
	private static final long serialVersionUID = 1L;
	public static final int MAXCONNECT =4;
	
	public DLOr3Doc(DLObject view,Integer seqNo) {
		super(MAXCONNECT,view,seqNo);
	}
	
	public DLModel.GateId getType(){return DLModel.GateId.OR3;}
	
	public void evalState() {
		int in0=getConMgr().stateOf(0);
		int in1=getConMgr().stateOf(1);
		int in2=getConMgr().stateOf(2);
		if(in0>-1||in1>-1||in2>-1)setState(0);
		// The output is 1 if any input is above 0, and 0 otherwise, even when all inputs are -1.
		// For example, inputs -1, 1 and 0 give 1.
		setState((in0<=0 && in1<=0 && in2<=0)?0:1);
	}
	
	public DLOr3Doc clone(){
		return (DLOr3Doc) super.clone();
	}
	
	@Override
	public DLObject objForDoc() {
		return new DLOr3(this);
	}
	
	public int inputSize(){return 3;}
	public int outputSize(){return 1;}
}
