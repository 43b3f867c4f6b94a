package garvivo.document;

import garvivo.DLModel;
import garvivo.view.DLObject;
import garvivo.view.DLXor;

import java.io.Serializable;

/**
 * Document model for two-input XOR gates.
 *
 */
public class DLXorDoc extends DLMultDoc implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	/**
	 * Maximum number of inputs/outputs this can connect to.
	 */
	public static final int MAXCONNECT = 3;

	/**
	 * @param view the view object the represents this doc.
	 * @param seqNo the ID number for this element.
	 * @see garvivo.document.DLObjDoc#DLObjDoc(int, DLObject, Integer)
	 */
	public DLXorDoc(DLObject view, Integer seqNo) {
		super(MAXCONNECT, view, seqNo);
	}

	/**
	 * @see garvivo.document.DLObjDoc#getType()
	 */
	@Override
    public DLModel.GateId getType() {
		return DLModel.GateId.XOR;
	}

	/**
	 * Evaluate the state of the XOR gate based on the inputs. Note that if one
	 * input isn't connected but the other is, then the XOR gate simply passes
	 * the connected input through. If neither is connected the state is -1.
	 *
	 * @see garvivo.document.DLObjDoc#evalState()
	 */
	public void evalState() {
		// A state of -1 means no connection on that input.
		int in0 = getConMgr().stateOf(0);
		int in1 = getConMgr().stateOf(1);
		// Both inputs absent yields -1, so an unconnected gate reports the same unconnected state.
		if (in0 == -1 && in1 == -1) {
			setState(-1);
		} else if (in0 == -1)
			setState(in1);
		else if (in1 == -1)
			setState(in0);
		else
			setState(in0 ^ in1);
	}
	@Override
	public DLXorDoc clone() {
		return (DLXorDoc)super.clone();
	}

	@Override
	public DLObject objForDoc() {
		return new DLXor(this);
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
