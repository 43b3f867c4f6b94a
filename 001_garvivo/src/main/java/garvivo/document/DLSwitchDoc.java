/*
 * A single-pin, output-only user switch whose state is 0 or 1 while powered and -1 when disabled.
 * setState ignores changes while the canvas connect flag is set or frame power is off, and it
 * never stores a negative value. changePts is filled by SimPanel.initCP when the switch is created
 * and again on each relabel. clockPeriod is only stored and returned.
 */
package garvivo.document;

import garvivo.CanvasPanel;
import garvivo.DLModel;
import garvivo.document.pin.DLPinBankDoc;
import garvivo.document.pin.DLPinDoc;
import garvivo.simulator.SimPanel;
import garvivo.state.Simulate;
import garvivo.view.DLObject;
import garvivo.view.DLSwitch;

import java.awt.Point;
import java.io.Serializable;
import java.util.Vector;

public class DLSwitchDoc extends DLPinDoc implements Serializable,Cloneable,Emitter {
	private static final long serialVersionUID = 1L;
	public static final int MAXCONNECT = 1;
	private Vector<Integer> changePts = new Vector<Integer>();
	private int clockPeriod = 0;
	
	public DLSwitchDoc(DLObject view,int seqNo) {
		super(MAXCONNECT,view,seqNo);
		SimPanel.initCP(changePts);
	}
	
	@Override
	public void setLabel(String label) {
		super.setLabel(label);
		SimPanel.initCP(changePts);
	}
	
	public DLModel.GateId getType(){return DLModel.GateId.SWITCH;}
	
	@Override
	public boolean isInput(int n){return false;}
	
	@Override
	public boolean isOutput(int n){return true;}
	
	@Override
	public void initDoc() {
		super.initDoc();
		state.set(0);
	}

	@Override
	public synchronized void evalState(DLObjDoc source, int sPin, int dPin, long oldVal, long newVal, int tPin,
			int cLen) {
			// The incoming value is narrowed to int and goes through the guarded setState.
			setState((int) newVal);
		}
	

	@Override
	public void prime() {
		int oldstate=state.get();
		// The old and new values are the same, so the change is passed on only while the model is
		// priming.
		fireStateChange(oldstate, state.get());
	}

	public void setState(int state)	{
		try {
			// Any failure here, such as a null view or a parent that is not a CanvasPanel, is
			// swallowed, and the state change goes ahead.
			if(((CanvasPanel) view.getParent()).connectFlag>0)
				return;
		}catch(Exception e) {}
		if(Simulate.isFramePower())
			super.setState(Math.max(0,state));
	}
	
	@Override
	public void setEnabled(boolean enabled){
		setItemState(enabled?0:-1);
	}
	
	@Override
	public DLSwitchDoc clone(){
		DLSwitchDoc doc=(DLSwitchDoc) super.clone();
		// The copy starts switched off, with its own state object from DLObjDoc.clone.
		doc.state.set(0);
		return doc;
	}
	
	@Override
	public DLObject objForDoc() {
		return new DLSwitch(this);
	}
	
	@Override
	public Point getTranslatedLocation(Point loc) {
		DLPinBankDoc doc=getBank();
		Point loc1=new Point(loc);
		// Moves the point by the bank's position plus the switch view's height.
		loc1.translate(doc.getX(), doc.getY()+((DLSwitch)getView()).ht);
		return loc1;
	}
	
	@Override public Sex getSex() {
		return Sex.INNIE;
	}

	@Override
	public boolean isFat() {
		if(isInBank() && getBank().isFatPin()) return true;
		else return false;
	}

	public void toggle() {
		// For a state of 0 or 1, this flips 0 to 1 and 1 to 0.
		setState(1-getState());
	}

	public Vector<Integer> getChangePts() {
		return changePts;
	}

	public void setChangePts(Vector<Integer> changePts) {
		this.changePts = changePts;
	}

	public int getClockPeriod() {
		return clockPeriod;
	}

	public void setClockPeriod(int clockPeriod) {
		this.clockPeriod = clockPeriod;
	}
}
