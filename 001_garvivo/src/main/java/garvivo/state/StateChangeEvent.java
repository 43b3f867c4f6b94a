/*
 * Carries a value change from a source object's pin to a destination object's pin, with old and
 * new values, an index and a length that defaults to 1. The tick checks read the values as Long,
 * and triggerCheck uses them with the destination's trigger mode for that input pin to decide
 * whether the change fires it.
 */
package garvivo.state;

import garvivo.document.DLObjDoc;

import javax.swing.event.ChangeEvent;

public class StateChangeEvent extends ChangeEvent {

	private static final long serialVersionUID = 5019337787770569378L;
	
	private Object oldVal, newVal;
	private DLObjDoc dest;
	private int sPin, dPin, idx, len;
	
	public StateChangeEvent(Object source) {
		super(source);
	}
	
	public StateChangeEvent(DLObjDoc source, DLObjDoc dest, int sPin, int dPin,
			Object oldVal, Object newVal, int idx) {
		this(source, dest, sPin, dPin, oldVal, newVal, idx, 1);
	}
	
	public StateChangeEvent(DLObjDoc source, DLObjDoc dest, int sPin, int dPin,
			Object oldVal, Object newVal, int idx, int len) {
		this(source);
		this.source = source;
		this.dest = dest;
		this.oldVal = oldVal;
		this.newVal = newVal;
		this.sPin = sPin;
		this.dPin = dPin;
		this.idx = idx;
		this.len = len;
	}
	
	public Object getNewVal() {
		return newVal;
	}
	
	public Object getOldVal() {
		return oldVal;
	}

	@Override
	public DLObjDoc getSource() {
		return (DLObjDoc)super.getSource();
	}

	public DLObjDoc getDest() {
		return dest;
	}
	
	public int getDPin() {
		return dPin;
	}

	public int getSPin() {
		return sPin;
	}
	
	public int getIdx() {
		return idx;
	}
	
	public int getLen() {
		return len;
	}
	

	/**
	 * Compares only the int part of each Long: old 0 and new 1 gives true, while old 0 and new 2
	 * gives false.
	 */
	public boolean isUpTick() {
		if (((Long)oldVal).intValue() == 0 && ((Long)newVal).intValue() == 1) {
			return true;
		}
		return false;
	}
	
	public boolean isDownTick() {
		if (((Long)oldVal).intValue() == 1 && ((Long)newVal).intValue() == 0) {
			return true;
		}
		return false;
	}
	
	public boolean triggerCheck() {
		// BOTH fires on any change, even between values other than 0 and 1; UP and DOWN fire only
		// on 0 to 1 and 1 to 0.
		DLObjDoc.Trigger t = dest.triggerInput(dPin);
		if (t.equals(DLObjDoc.Trigger.BOTH) || 
				(t.equals(DLObjDoc.Trigger.UP) && isUpTick()) || 
				(t.equals(DLObjDoc.Trigger.DOWN) && isDownTick())) {
			return true;
		}
		return false;
	}

}
