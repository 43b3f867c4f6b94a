/*
 * Pairs a view object with one of its pin numbers and, at construction, builds the matching
 * document-level pair from that object's document.
 */
package garvivo.connect.util;

import garvivo.view.DLObject;

import java.io.Serializable;

public class PinPair implements Serializable {
	private static final long serialVersionUID = 1L;
	public DLObject obj;
	public int pinNo;
	public PinPairDoc pinPairDoc;

	public PinPair(DLObject obj, int pinNo) {
		this.obj = obj;
		this.pinNo = pinNo;
		this.pinPairDoc = new PinPairDoc(obj.getDoc(), pinNo);
	}

	@Override
	public String toString() {
		return "[" + this.obj + ", " + this.pinNo + "]";
	}

	public PinPairDoc getDoc() {
		return pinPairDoc;
	}

	@Override
	public boolean equals(Object o) {
		// Both the object and the exact pin number must match; unlike PinPairDoc, a pin number of
		// -1 is not treated as a wildcard here.
		if (o instanceof PinPair && this.obj.equals(((PinPair) o).obj) && this.pinNo == ((PinPair) o).pinNo) {
			return true;
		} else {
			return false;
		}
	}
}
