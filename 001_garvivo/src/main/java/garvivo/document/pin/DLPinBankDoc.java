package garvivo.document.pin;

import garvivo.DLModel;
import garvivo.view.DLObject;
import garvivo.view.DLPinBank;
import garvivo.view.DLSwitch;

import java.awt.Point;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

/**
 * Parent for model elements that represent a collection of related ports such as buses or pin collections that are pretty collections but don't have any logic behind them
 * Mainly, a pin bank contains a vector of pin docs which are the parts that actually do stuff, more or less.
 */
public abstract class DLPinBankDoc extends ProtoFatPin implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Vector containing the documents for the pins that make up this pin bank.
	 */
	protected Vector<DLPinDoc> pins = new Vector<>();
	
	/**
	 * Map of the individual pin numbers to their custom names, if specified.
	 */
	private HashMap<Integer, String> labels = new HashMap<>();
	
	/**
	 * @param _view the view object to associate with this object, usually a pin view object.
	 * @param _seqNo a sequence ID number for this instance.
	 */
	public DLPinBankDoc(DLObject _view, int _seqNo) {
		super(_view, _seqNo);
	}
	
	@Override
	public void initDoc() {
		super.initDoc();
		state.set(0);
	}

	/**
	 * Translates a doc to the type of view object it likes.
	 */
	@Override
	public DLObject objForDoc() {
		DLPinBank obj = DLPinBank.objForDoc(this);
		obj.installDoc(this);
		return obj;
	}
	
	public void setPins(Vector<DLPinDoc> _pins) {
		this.pins = _pins;
	}
	
	/**
	 * @return the view object that represents this doc.
	 */
	public DLPinBank getPinBank() {
	    return (DLPinBank)this.getView();
	}
	
	/**
	 * @return size of the pin array.
	 */
	public int size() {
		return pins.size();
	}
	
	/**
	 * Add a pin to the end of the pin array, fixing its parent status and
	 * connect presets.
	 * @param doc the doc to add to the array.
	 */
	public void addPin(DLPinDoc doc) {
		doc.setBank(this);
		doc.setInBank(true);
		doc.setBankNo(pins.size());
		// Bank-relative index and global pin number are both taken from the size before the add,
		// e.g. a bank at pin 4 with 2 pins gives the new pin bankNo 2 and pinNo 6.
		doc.setPinNo(getPinNo() + pins.size());
		String label = null;
		// A pin carrying a label records it for its slot; an unlabeled pin takes any label already
		// stored for that slot.
		if ((label = doc.getLabel()) != null) {
			labels.put(doc.bankNo, label);
		} else {
			label = labels.get(doc.bankNo);
			if (label != null) {
				doc.setLabel(label);
			}
		}
		// Added last so size() above still reflects the index this pin will occupy.
		pins.add(doc);
	}
	
	/**
	 * Remove the specified pin doc from the pins list
	 * @param doc the doc to remove from the list.
	 */
	public void removePin(DLPinDoc doc) {
		pins.remove(doc);
		doc.setExtConnect(false);
	}
	
	/**
	 * Create a clone of the pin bank doc and all its pins.
	 */
	@Override
	public DLPinBankDoc clone() {
		DLPinBankDoc doc = (DLPinBankDoc)super.clone();
		// The copy needs its own vector and label map so edits to the clone do not touch the
		// original.
		doc.pins = new Vector<>();
		doc.labels = (HashMap<Integer, String>)this.labels.clone();
		for (DLPinDoc pin : pins) {
			// The copy starts at 0; the source pin keeps its state.
			DLPinDoc copy = pin.clone();
			copy.getAtomicState().set(0);
			// The copy is detached and then re-added, which points its bank at the new clone and
			// renumbers it.
			copy.detach();
			doc.addPin(copy);
		}
		return doc;
	}
	
	/**
	 * @return the Vector containing all the pin nodes for this pin bank.
	 */
	public Vector<? extends DLPinDoc> getPins() {
	    return pins;
	}
	public void setLabel(Integer bank, String label) {
		labels.put(bank, label);
	}

	/**
	 * Sets the label in the model and also makes the displayed label match.
	 * @param label the new label for this pin bank.
	 * @see garvivo.document.pin.DLPinBankDoc#setLabel(Integer, String)
	 */
	@Override
	public void setLabel(String label) {
		super.setLabel(label);
		((DLPinBank)view).setLabelDisplay(label);
	}
	
	public DLPinDoc getPin(int i) {
	    return  pins.get(i);
	}

	/**
	 * @see garvivo.document.DLObjDoc#connectSize()
	 */
	@Override
	public int connectSize() {
		// Total of every member pin's connections; an empty bank gives 0.
		int ans = 0;
		for (DLPinDoc pin : pins) {
			ans += pin.connectSize();
		}
		return ans;
	}

	/**
	 * Sets the labels for each individual pin.
	 * @param labels the labels, in pin order.
	 */
	public void setLabels(String[] labels) {
		// Labels beyond the number of pins raise an index exception; fewer labels leave the rest
		// as they were.
		for (int i = 0; i < labels.length; i++) {
			pins.get(i).setLabel(labels[i]);
		}
		if (getInModel() != null)
			getInModel().setDirty(true);
	}


	/**
	 * Translate the location of this point to the location of the actual
	 * upper left corner of the switchbank.
	 * @see garvivo.document.pin.DLPinDoc#getTranslatedLocation(Point)
	 */
	@Override
	public Point getTranslatedLocation(Point loc) {
		DLPinBankDoc doc = getBank();
		Point loc1 = new Point(loc);
		// Offset by the bank's origin plus the view's height, which assumes the view is a
		// DLSwitch.
		loc1.translate(doc.getX(), doc.getY() + ((DLSwitch) getView()).ht);
		return loc1;
	}
	
	public boolean isFatPin() {
		return fatPin;
	}
	
	/**
	 * Set to represent a fat pin - split out all the component pins to have
	 * blank labels.
	 */
	public void setFatPin(boolean fatPin) {
		this.fatPin = fatPin;
		if (fatPin) {
		    // Fat mode blanks every member label so only the bank label shows.
		    for (int i = 0; i < pins.size(); i++) {
		        pins.get(i).setLabel("");
		    }
		} else {
		    setLabel("");
		    // Clearing loPin and hiPin to -1 makes getPinNo fall back to the plain pin number.
		    setLoPin(-1);
		    setHiPin(-1);
		}
		DLModel model = getInModel();
		if (model != null) {
		    // The model is asked to renumber pins and refresh pin connections after the mode
		    // change.
		    model.fixPins();
		    model.setDeletePinConnects();
		    model.setDirty(true);
		}
		// A bank with no view or no parent yet skips the repaint silently.
		try {
		    ((DLPinBank) view).setFatPin(fatPin);
		    view.getParent().repaint();
		} catch (NullPointerException e) { }	
	}

	/**
	 * If given a number on the fat pin range, translate it to the corresponding index into the
	 * pins array and return the pin at that index.
	 * @param _pinNo the apparent number, i.e. position, of the pin.
	 * @return the ith pin, where i = _pinNo - loPin, i.e. index = position - offset.
	 */
	public DLPinDoc getPinWithNo(int _pinNo) {
		// Example: with loPin 8, pin number 10 maps to index 2. Numbers outside the range raise an
		// index exception.
		return getPin(_pinNo - loPin);
	}

    /**
     * @see garvivo.document.pin.DLPinDoc#setPinNo(int)
     */
    @Override
    public void setPinNo(int _pinNo) {
        super.setPinNo(_pinNo);
        setLoPin(_pinNo);
        // hiPin is one past the last member, e.g. start 4 with 3 pins gives loPin 4 and hiPin 7.
        setHiPin(_pinNo + size());
        int ctr = _pinNo;
        for (DLPinDoc pin : pins) {
            // Members are numbered consecutively from the bank's first number in vector order.
            pin.setPinNo(ctr++);
        }
    }

    /**
     * @param b passed on to each pin's reset.
     * @see garvivo.document.DLObjDoc#reset(boolean)
     */
    @Override
    public void reset(boolean b) {
        for (DLPinDoc pin : pins) {
            pin.reset(b);
        }        
    }
    
	 /*
     * @return always null for a pin bank.
     */
	@Override
	public int[] getOutPins() {
		// A bank reports no output pins of its own.
		return null;
    }
   /**
    * Instruct each sub-pin to repeat its operation.
    */
    @Override
    public void rePrime() {
    	// The bank primes itself first, then each member pin.
    	super.rePrime();
        for (DLPinDoc pin : pins) {
            pin.rePrime();
        }
    }
    /**
     * Instructs each sub-pin to cancel prime commands
     */
    @Override
    public void dePrime() {
    	super.dePrime();
        for (DLPinDoc pin : pins) {
            pin.dePrime();
        }
    }
}
