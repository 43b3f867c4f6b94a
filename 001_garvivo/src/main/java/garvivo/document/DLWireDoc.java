package garvivo.document;

import garvivo.DLModel;
import garvivo.view.DLObject;
import garvivo.view.DLWire;

import java.io.Serializable;

/**
 * Document model for wires (DLWire) that connect gates. The intelligence of wires is pitifully minimal. They do, however,
 * manage a minimal model of what they connect to.
 *
 */
public class DLWireDoc extends DLMultDoc implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * Maximum number of gates that input and output can connect to.
	 */
	public static final int MAXCONNECT = 3;
	/**
	 * Output pins are 1 and 2; pin 0 is the single input, matching inputSize of 1 and outputSize
	 * of 2.
	 */
	public static final int[] OUTPINS = {1, 2};
	private boolean hOrient = true;
	private int fDir = 0;
	private String direction = "right";
	
	/**
	 * Public and also exposed by getter and setter, so writes may bypass setWireNo.
	 */
	public	int	wireNo = 0;
	
	/**
	 * Constructor for DLWireDoc.
	 * @param view the view element of the object being modeled.
	 * @param seqNo the ID number for this element.
	 */
	public DLWireDoc(DLObject view, Integer seqNo) {
		super(MAXCONNECT, view, seqNo);
	}

	/**
	 * @see garvivo.document.DLObjDoc#getType()
	 */
	public DLModel.GateId getType() {
		return DLModel.GateId.WIRE;
	}

	/**
	 * @param toPin the pin to check for output possibility.
	 * @see garvivo.document.DLObjDoc#isOutputPos(int)
	 */
	@Override
    public boolean isOutputPos(int toPin) {
		// Any pin whose position is above 0 counts as an output; position 0 is the input.
		if (pinToPos(toPin) > 0) return true;
		return false;
	}

	/**
	 * Check if a pin is an input pin. For wires pin 0 is the model's input pin
	 * and pins 1 through the max # of connected objects are the output pins.
	 * @see garvivo.document.DLObjDoc#isInput(int)
	 */
	 public boolean isInput(int toPin) {
		if (pinToPos(toPin) == 0) return true;
		return false;
	}

	 /**
	  * @see garvivo.document.DLObjDoc#isOutput(int)
	  */
	 public boolean isOutput(int toPin) {
		if (pinToPos(toPin) > 0) return true;
		return false;
	}

	 /**
	  * Evaluate the state of the wire. Simply set the state of the wire to
	  * that of the input to the driver connection manager.
	  * @see garvivo.document.DLObjDoc#evalState()
	  */
	 @Override
    public void evalState() {
		// A wire not yet hooked to a connection manager keeps its current state instead of
		// failing.
		if (getConMgr() == null) return;
		// Position 0 is the driver, so the wire simply copies the state on its input.
		setState(getConMgr().stateOf(0));
	}

	/**
	 * @return the compass direction this wire points.
	 */
	public String getDirection() {
		return direction;
	}

	/**
	 * Set the direction the wire points and set the flag that says where the
	 * forward end is relative to the origin. The datamodel indicates that by
	 * the order of the endpoints in the array of points that make up the wire.
	 * And the views uses the direction and forward flag to figure out how to
	 * draw it and where the actual feet should go. So, we have to manually
	 * set the direction and forward position. And, in turn set the view to
	 * make itself based on this field.
	 * @TODO eliminate the fDir field and just use the direction field.
	 * @param dir the direction as an easy-to-read "left", "right", "up"
	 * or "down".
	 */
	public void setDirection(String dir) {
		// An unrecognized string leaves hOrient, fDir and direction unchanged, but the view is
		// still told to reorient.
		if (dir.equals("left")) {
			hOrient = true;
			fDir = 1;
			direction = dir;
		} else if (dir.equals("right")) {
			hOrient = true;
			fDir = 0;
			direction = dir;
		} else if (dir.equals("up")) {
			hOrient = false;
			fDir = 1;
			direction = dir;
		} else if (dir.equals("down")) {
			hOrient = false;
			fDir = 0;
			direction = dir;
		}
		((DLWire) view).setOrientation();
	}

	/**
	 * @return the int that tells how to use the array of points to draw the wire:
	 * 		0 for "right"/"down", 1 for "left"/"up".
	 */
	public int getFDir() {
		return fDir;
	}

	/**
	 * Setter for fDir, that which tells the view how to interpret the points
	 * array.
	 * @param dir the new forward-direction flag.
	 */
	public void setFDir(int dir) {
		// No check keeps fDir consistent with direction; callers must set both together.
		fDir = dir;
	}

	public boolean isHOrient() {
		return hOrient;
	}

	public void setHOrient(boolean orient) {
		hOrient = orient;
	}
	
	public int getWireNo() {
		return wireNo;
	}
	
	public void setWireNo(int wireNo) {
		this.wireNo = wireNo;
	}

	@Override
	public DLWireDoc clone() {
		// Shallow copy from the parent clone; wireNo, direction and flags are copied as plain
		// values.
		return (DLWireDoc)super.clone();
	}

	@Override
	public DLObject objForDoc() {
		return new DLWire(this);
	}

	@Override
	public int[] getOutPins() {
		return OUTPINS;
	}

	@Override
	public int inputSize() {
		return 1;
	}

	@Override
	public int outputSize() {
		return 2;
	}
}
