package garvivo.document;

import garvivo.DLModel;
import garvivo.view.DLObject;
import garvivo.view.DLZero;

import java.io.Serializable;

/**
 * Doc model for constant 0 source on the canvas.
 */
public class DLZeroDoc extends DLObjDoc implements Serializable, Cloneable, Emitter {
	private static final long serialVersionUID = 1L;
	/**
	 * Has one output and that's it.
	 */
	public static final int MAXCONNECT = 1;

	/**
	 * Instantiate a zero obj for the canvas.
	 * @param view the zero pin's view
	 * @param seqNo the ID number of this object.
	 * @see garvivo.document.DLObjDoc#DLObjDoc(int, DLObject, Integer)
	 */
	public DLZeroDoc(DLObject view, int seqNo) {
		super(MAXCONNECT, view, seqNo);
	}

	/**
	 * Initialize the doc and set the model's version of the state to 0.
	 */
	@Override
	public void initDoc() {
		super.initDoc();
		// The constant source starts at 0 in the model before anything is primed.
		setItemState(0);
	}

	@Override
	public boolean isInput(int toPin) {
		return false;
	}

	@Override
	public boolean isOutput(int toPin) {
		return true;
	}

	/**
	 * Ignored so that no upstream evaluation can change the constant output.
	 */
	@Override
	public void setState(int _state) {/* do nothing */ }

	@Override
	public DLModel.GateId getType() {
		return DLModel.GateId.ZERO;
	}

	@Override
	public void prime() {
		int state = this.state.get();
		// Old and new values are the same, so listeners get the current value re-sent rather than
		// a transition.
		fireStateChange(state, state);
	}

    @Override
	public synchronized void evalState(DLObjDoc source,
			int sPin, int dPin, long oldVal, long newVal, int wireNo, int itemCnt) {
        // Do nothing
    }
	@Override
	public void setEnabled(boolean enabled) {
        // Disabling drives the output to -1, the same value used for an unconnected input
        // elsewhere.
        setItemState(enabled ? 0 : -1);
	}

	@Override
	public DLZeroDoc clone() {
		return (DLZeroDoc) super.clone();
	}

	@Override
	public DLObject objForDoc() {
		return new DLZero(this);
	}
}
