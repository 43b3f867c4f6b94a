/*
 * Two-input AND gate document with one output; it reads inputs 0 and 1 from its connection
 * manager, and objForDoc builds its DLAnd view.
 */
package garvivo.document;

import garvivo.DLModel;
import garvivo.view.DLAnd;
import garvivo.view.DLObject;

import java.io.Serializable;

public class DLAndDoc extends DLMultDoc implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	public final static int MAXCONNECT = 3;

	public DLAndDoc(DLObject view, Integer seqNo) {
		super(MAXCONNECT, view, seqNo);
	}

	@Override
	public DLModel.GateId getType() {
		return DLModel.GateId.AND;
	}

	@Override
	public void evalState() {
		int in0 = getConMgr().stateOf(0);
		int in1 = getConMgr().stateOf(1);

		// Both inputs -1 gives -1, one -1 gives 0, and otherwise the bitwise AND applies: 1 and -1
		// give 0, and 1 and 1 give 1.
		if (in0 == -1 && in1 == -1) {
			setState(-1);
		} else if (in0 == -1 || in1 == -1) {
			setState(0);
		} else {
			setState(in0 & in1);
		}
	}

	@Override
	public DLAndDoc clone() {
		return (DLAndDoc) super.clone();
	}

	@Override
	public DLObject objForDoc() {
		return new DLAnd(this);
	}

	@Override
	public int inputSize() {
		return 2;
	}

	@Override
	public int outputSize() {
		return 1;
	}

}
