/*
 * Three-input AND gate document: it reads inputs 0 to 2 from its connection manager, sets one
 * output, and builds its DLAnd3 view on request. MAXCONNECT equals inputSize plus outputSize.
 */
package garvivo.document;

import garvivo.DLModel;
import garvivo.view.DLAnd3;
import garvivo.view.DLObject;

import java.io.Serializable;

public class DLAnd3Doc extends DLMultDoc implements Serializable {

	private static final long serialVersionUID = 1L;
	public final static int MAXCONNECT = 4;

	public DLAnd3Doc(DLObject view, Integer seqNo) {
		super(MAXCONNECT, view, seqNo);
	}

	@Override
	public DLModel.GateId getType() {
		return DLModel.GateId.AND3;
	}

	@Override
	public void evalState() {
		int in0 = getConMgr().stateOf(0);
		int in1 = getConMgr().stateOf(1);
		int in2 = getConMgr().stateOf(2);

		// -1 on every input gives -1, -1 on only some gives 0, and otherwise the bitwise AND
		// applies: inputs 1, -1, 1 give 0, and 1, 1, 1 give 1.
		if (in0 == -1 && in1 == -1 && in2 == -1) {
			setState(-1);
		} else if (in0 == -1 || in1 == -1 || in2 == -1) {
			setState(0);
		} else {
			setState(in0 & in1 & in2);
		}
	}

	@Override
	public DLAnd3Doc clone() {
		return (DLAnd3Doc) super.clone();
	}

	@Override
	public DLObject objForDoc() {
		return new DLAnd3(this);
	}

	@Override
	public int inputSize() {
		return 3;
	}

	@Override
	public int outputSize() {
		return 1;
	}

}
