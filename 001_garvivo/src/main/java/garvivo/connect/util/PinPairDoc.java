/*
 * Pairs an object document with a pin number, where -1 stands for any pin when two pairs are
 * compared.
 */
package garvivo.connect.util;

import garvivo.document.DLObjDoc;

import java.io.Serializable;

public class PinPairDoc implements Serializable {
	private static final long serialVersionUID = 1L;
	public DLObjDoc obj;
	public int pinNo;

	public PinPairDoc(DLObjDoc obj, int pinNo) {
		this.obj = obj;
		this.pinNo = pinNo;
	}

	@Override
	public String toString() {
		return "{" + this.obj + ", " + this.pinNo + "}";
	}

	@Override
	public boolean equals(Object o) {
		// The objects must be equal, and the pins match if they are equal or if either side is -1,
		// so {A, -1} equals {A, 3}.
		if (o instanceof PinPairDoc &&
			this.obj.equals(((PinPairDoc) o).obj) &&
			(this.pinNo == -1
				|| ((PinPairDoc) o).pinNo == -1
				|| this.pinNo == ((PinPairDoc) o).pinNo)) {
			return true;
		} else {
			return false;
		}
	}
}
