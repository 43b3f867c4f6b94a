/*
 * A chip document that holds its own parts: gates, pins, LEDs and nested chips, each a DLObjDoc.
 * The parts are built either by deep-copying another chip through copyObjects or by taking them
 * from a cloned DLModel, where embedded cards are turned into chips. After either path the same
 * steps run: detach, then fixPin and hookPins to build the connection manager, then flatten.
 * flatten lifts the parts of each nested FLATTEN chip into this chip, and reHookPins joins the
 * wires that ran through that chip's pins. The LED panel, enabling and priming are passed through
 * the part list, and toModel turns the parts back into a standalone model.
 */
package garvivo.document;

import garvivo.DLModel;
import garvivo.connect.BadConnectionException;
import garvivo.connect.ConnectDoc;
import garvivo.connect.ConnectMgr;
import garvivo.document.pin.DLPinBankDoc;
import garvivo.document.pin.DLPinDoc;
import garvivo.view.DLAbstract;
import garvivo.view.DLChip;
import garvivo.view.DLLed;
import garvivo.view.DLObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;

public class DLChipDoc extends DLAbsDoc implements Serializable, Emitter {
// Chip is composed of DLObjDocs, and therefore has almost all the capability
	// it needs. However, not all DLObjDocs are in a chip (some are in a card).

	// Generated serialVersionUID
	private static final long serialVersionUID = 1L;

	public static final int SOFT = 0;
	public static final int HARD = 1;
	public static final boolean PINONLY = false;
	/**
	 * Read through the nested chip by flatten(): a chip whose flag is true is dissolved into its
	 * container. listConnections also uses it to choose how nesting depth is measured. Nothing
	 * shown here sets it to false.
	 */
	private boolean FLATTEN = true;

	/**
	 * Holds every part of the chip, the pin documents included. flatten() replaces this vector
	 * rather than editing it in place.
	 */
	protected Vector<DLObjDoc> dlObjects = new Vector<DLObjDoc>();

	/**
	 * pinList is keyed by pin number, while inPinList and outPinList are keyed by pin position
	 * (getPos), as copyObjects fills them. maxconnect is reset to pinList.size() after each
	 * rebuild.
	 */
	protected HashMap<Integer, DLPinDoc> pinList = new HashMap<Integer, DLPinDoc>(),
			inPinList = new HashMap<Integer, DLPinDoc>(),
			outPinList = new HashMap<Integer, DLPinDoc>();

	/**
	 * Transient, so it comes back false after deserialization. setEnabled compares against it to
	 * skip repeated calls.
	 */
	protected transient boolean enabled = false;

	/**
	 * Bundles the five results of copyObjects. create(DLChipDoc) keeps the lists and pin maps, and
	 * only toModel uses ncxlist.
	 */
	private class ChipObjs {
		Vector<DLObjDoc> dlObjects;
		protected HashMap<Integer, DLPinDoc> pinList;
		protected HashMap<Integer, DLPinDoc> inPinList, outPinList;
		protected Vector<ConnectDoc> ncxlist;			
		ChipObjs(Vector<DLObjDoc> dlObjects,
				HashMap<Integer, DLPinDoc> pinList, HashMap<Integer, DLPinDoc> inPinList,
				HashMap<Integer, DLPinDoc> outPinList, Vector<ConnectDoc> ncxlist) {
			this.dlObjects = dlObjects;
			this.pinList = pinList;
			this.inPinList = inPinList;
			this.outPinList = outPinList;
			this.ncxlist = ncxlist;			
		}
	}
	
	public DLChipDoc(int maxconnect, String base, DLObject chip, int seqNo) {
		super(maxconnect, base, chip, seqNo);
		ledsetup();
	}

	public DLChipDoc(DLObject view, int seqNo) {
		this(0, "", view, seqNo);
	}

	public DLChipDoc(int maxconnect, String base, int seqNo) {
		this(maxconnect, base, null, seqNo);
	}

	/**
	 * Passes other's view to super and then rebuilds every part through create. clone() sets its
	 * own view to null before calling this, so the copy starts without a view.
	 */
	public DLChipDoc(DLChipDoc other)
			throws BadConnectionException {
		super(other.maxconnect, other.base, (DLAbstract)other.view, other.seqNo);
		create(other);
	}

	/**
	 * @param base the base to set
	 */
	public void setBase(String base) {
		// The view is re-initialised after the base changes so it shows the new base.
		super.setBase(base);
		if (view != null)
			((DLChip)view).init();
	}

	public void create(DLChipDoc other)
			throws BadConnectionException {
		// Note: the Hashtables for in and out pins are filled
		// when the pins are copied.
		setInModel(other.getInModel());

		// copy and possibly flatten sub parts
		ChipObjs ans = copyObjects(other);
		
		dlObjects = ans.dlObjects;
		pinList = ans.pinList;
		inPinList = ans.inPinList;
		outPinList = ans.outPinList;
		// A chip exposes one connection slot per copied pin, so three copied pins give maxconnect
		// 3.
		this.maxconnect = this.pinList.size();
		// break book links to new objects
		detach();

		// fixPin installs a new connection manager, hookPins adds the chip's connection objects to
		// it, and flatten then dissolves nested chips into this one.
		fixPin();

		hookPins();

		flatten();
	}

	public void installModel(DLModel model)
			throws BadConnectionException {
		// The chip is registered with the model passed in, but the parts come from model.clone(),
		// so the lists installed below are those of the clone.
		model.addChipDoc(this);
		model = model.clone();
		setDlObjects(model.getDlObjects());
		setPinList(model.getPinList());
		setInPinList(model.getInPinList());
		setOutPinList(model.getOutPinList());
	
		substitute();

		this.maxconnect = this.pinList.size();

		// The ConnectMgr returned by fixPin1 is not kept here. create(DLModel) calls fixPin
		// afterwards, and that call installs one.
		fixPin1();
		if (this.getView() != null)
			((DLChip)(this.getView())).ledsetup();
		this.ledsetup();
	}
	
	/**
	 * Same steps as create(DLChipDoc), but the parts come from a model instead of another chip.
	 */
	public void create(DLModel model)
			throws BadConnectionException {

		installModel(model);

		detach();			// remove "book" links

		fixPin();		// set pin permutations
		hookPins();

		flatten();
		ledsetup();
	}

	/**
	 * Rebuilds dlObjects so every part belongs to this chip and to no model. Cards are swapped for
	 * chips, and the other parts lose their view.
	 */
	private void substitute()
			throws BadConnectionException {
		// If parts contains an embedded card, put in as a chip
		Vector<DLObjDoc> nDlObjects = new Vector<DLObjDoc>();
		for (Iterator<DLObjDoc> it = dlObjects.iterator(); it.hasNext();) {
			DLObjDoc obj = it.next();
			if (obj instanceof DLCardDoc) {
				// cardtoChip also removes the card from its own model.
				obj = cardtoChip((DLCardDoc)obj);
				it.remove();	
			} else {
				obj.setView(null);
			}
			obj.setInModel(null);
			obj.setInChip(this);
			nDlObjects.add(obj);
		}
		dlObjects = nDlObjects;
	}

	// For each chip in the list of components extract the objects it
	// contains, so that they may be simulated without instantiating
	// the chip. Only do this if the chip has FLATTEN true.
	// The name of the flattened object is constructed from the chip
	// name and the contained object name, separated by a colon.
	public void flatten()
			throws BadConnectionException {
		// Example: nested chip U1 holds parts with paths "" and "G2". They move here with paths
		// "U1" and "U1:G2", and the chip object U1 itself is dropped from the list.
		Vector<DLObjDoc> ndlObjects = new Vector<DLObjDoc>();
		for (DLObjDoc obj : dlObjects) {
			if (obj instanceof DLChipDoc &&
					((DLChipDoc)obj).FLATTEN) {
				DLChipDoc chip = (DLChipDoc)obj;
				Vector<DLObjDoc> chipDocs = chip.dlObjects;
				// This must run before the parts are moved. It rewires around the nested chip's
				// pins and removes those pins, so they are not copied up.
				reHookPins(chip);

				for (DLObjDoc chipDoc : chipDocs) {
					String objPath = chipDoc.getPath();
					chipDoc.setPath(chip.getName() +
							(objPath == null || objPath.length() == 0 ? "" :
								(":" + objPath)));
					chipDoc.setInChip(this);
					ndlObjects.add(chipDoc);
				}
			} else {
				ndlObjects.add(obj);
			}
		}
		dlObjects = ndlObjects;
	}
	
	// hook sub-pins to their double on pinlist, then remove pinlist double;
	// this in effect moves DLPinDocs from target to source
/*
 *    v----(obj2)---s--+  c
 *    d                |  h
 *    e     ch-in      p  i
 * (obj1)---source     i  p
 *          target     n  -
 */
	private void reHookPins(DLChipDoc chip)
			throws BadConnectionException {

		// Pin banks are removed outright and are not rewired.
		for (Iterator<DLObjDoc> it = chip.dlObjects.iterator(); it.hasNext();) {
			DLObjDoc doc = it.next();
			if (doc instanceof DLPinBankDoc) it.remove();
		}

		// First, do the source pins.
		for (DLPinDoc pin : chip.pinList.values()) {
			if (pin.getSex().equals(DLObjDoc.Sex.OUTIE)) continue;
			ConnectDoc cx = pin.getConnect(0);
			if (cx == null) continue;
			DLObjDoc dest = cx.getDest();
			int dPin = cx.getDPin();
			ConnectDoc chipCx = chip.getConnect(pin.getPinNo());
			if (chipCx == null) {
				cx.cleanup();
				continue;
			}
			DLObjDoc source = chipCx.getSource();
			int sPin = chipCx.getSPin();
			cx.cleanup();
			chipCx.cleanup();
			ConnectDoc newCx = ConnectDoc.createConnectDoc(source, dest, sPin, dPin, false);
			source.addConnectDoc(newCx);
			dest.addConnectDoc(newCx);
			chip.dlObjects.remove(pin);
		}

		// Now do the dest pins.
		for (DLPinDoc pin : chip.pinList.values()) {
			if (pin.getSex().equals(DLObjDoc.Sex.INNIE)) continue;
			ConnectDoc cx = pin.getConnect(0);
			if (cx == null) continue;
			DLObjDoc source = cx.getSource();
			int sPin = cx.getSPin();
			ConnectDoc chipCx = chip.getConnect(pin.getPinNo());
			if (chipCx == null) { cx.cleanup(); continue; }
			DLObjDoc dest = chipCx.getDest();
			int dPin = chipCx.getDPin();
			cx.cleanup();
			chipCx.cleanup();
			ConnectDoc newCx = ConnectDoc.createConnectDoc(source, dest, sPin, dPin, false);
			source.addConnectDoc(newCx);
			dest.addConnectDoc(newCx);
			chip.dlObjects.remove(pin);
		}

	}

	/**
	 * Does nothing without a view. Only LEDs found directly in dlObjects are considered.
	 */
	public void ledsetup() {
		if (view == null) return;
		final Vector<DLLed.DLLedLet> v = new Vector<DLLed.DLLedLet>();
		for (DLObjDoc doc : getDlObjects()) {
			if (doc instanceof DLLedDoc) {
				DLLedDoc ledDoc = (DLLedDoc)doc;
				if (topLevel(doc)) {
					DLLed.DLLedLet ledLet = new DLLed.DLLedLet((DLChip)getView(), ledDoc);
					v.add(ledLet);
				} else {
					// An order of -1 keeps the LED off the panel in the loop below.
					ledDoc.setOrder(-1);
				}
			}
		}
		if (v.size() == 0) return;

		DLLed.DLLedLet[] ledArray = v.toArray(new DLLed.DLLedLet[0]);
		// The order comes from DLLedLet's compareTo.
		Arrays.sort(ledArray);
		JPanel ledPanel = ((DLChip)view).ledsetup();
		int ctr = 0;
		for (DLLed.DLLedLet led : ledArray) {
			if (led.ledDoc().getOrder() > -1) {
				ledPanel.add(led);
				ctr++;
			}
		}
		((DLChip)view).fixSize(ctr);
	}
	
	private boolean topLevel(DLObjDoc doc) {
		// Depends only on this chip's path, not on doc. All LEDs of a chip are shown only when the
		// chip's own path is empty.
		if (this.path.length() != 0) return false;
		return true;
	}

	/**
	 * Attach a view and hook up the pins.
	 */
	public void setup(DLAbstract chip)
			throws BadConnectionException {

		setView(chip);
		fixPin();
		hookPins();		// add in the Chip connection objects
	}

	public DLModel.GateId getType() {
		return DLModel.GateId.CHIP;
	}

	/**
	 * Every non-null connection of the old manager is removed from the containing model before the
	 * new manager replaces it.
	 */
	public void fixPin() {
		ConnectMgr newConMgr = fixPin1();

		for (ConnectDoc cx : getConMgr().values()) {
			if (cx != null) {
				getInModel().removeConnectDoc(cx);
			}
		}

		setConMgr(newConMgr);
	}

	/*
	 * Emitter Interface
	 */

	public void prime() {
		for (DLObjDoc objDoc : this.dlObjects) {
			if (objDoc instanceof Emitter)
				((Emitter)objDoc).prime();
		}
	}

	/**
	 * The early return stops the same value from being passed down to every emitter part again.
	 */
	public void setEnabled(boolean enabled) {
		if (this.enabled == enabled) return;
		this.enabled = enabled;
		for (DLObjDoc obj : dlObjects) {
			if (obj instanceof Emitter)
				((Emitter)obj).setEnabled(enabled);
		}
	}

	public Vector<DLObjDoc> getDlObjects() {
		return dlObjects;
	}

	public void setDlObjects(Vector<DLObjDoc> dlObjects) {
		this.dlObjects = dlObjects;
	}

	public HashMap<Integer, DLPinDoc> getInPinList() {
		return inPinList;
	}

	public void setInPinList(HashMap<Integer, DLPinDoc> inPinList) {
		this.inPinList = inPinList;
	}

	public HashMap<Integer, DLPinDoc> getOutPinList() {
		return outPinList;
	}

	public void setOutPinList(HashMap<Integer, DLPinDoc> outPinList) {
		this.outPinList = outPinList;
	}

	public HashMap<Integer, DLPinDoc> getPinList() {
		return pinList;
	}

	public void setPinList(HashMap<Integer, DLPinDoc> pinList) {
		this.pinList = pinList;
	}

	/**
	 * Builds a chip from the card's model and base, then moves the card's outside wires onto the
	 * chip. In each wire the end that was the card becomes the chip.
	 */
	public static DLChipDoc cardtoChip(DLCardDoc cardDoc)
			throws BadConnectionException {

		DLModel model = cardDoc.getModel();
		String qBase = cardDoc.getQualifiedBase();
		DLChipDoc ans = new DLChipDoc(model.getPinList().size(), qBase,
				cardDoc.getSeqNo());
		ans.create(model);
		ConnectMgr conMgr = cardDoc.getConMgr();
		ConnectDoc cx;
		// A fresh manager replaces the one that create built, so it holds only the wires moved
		// below.
		ans.setConMgr(new ConnectMgr(ans));
		Vector<ConnectDoc> seen = new Vector<ConnectDoc>();
		for (ConnectDoc ex : conMgr.values()) {
			cx = ex;
			// seen skips a ConnectDoc that values() yields more than once.
			if (cx == null || seen.contains(cx)) continue;
			// n is 0 when the card is the source end; otherwise the card is the destination.
			int n = cx.getSource() == cardDoc ? 0 : 1;
			if (n == 1) cx.setDest(ans); else cx.setSource(ans);
			ans.addConnectDoc(cx);
			seen.add(cx);
		}
		cardDoc.getInModel().removeCard(cardDoc);
		return ans;
	}

	/**
	 * Create full clone Chip (no chip references).
	 */
	public DLChipDoc clone() {
		DLChip view = (DLChip)getView();
		try {
			// The view is cleared so the copy constructor hands null to the new document. It is
			// restored on both the success path and the failure path.
			this.view=null;

			DLChipDoc other = new DLChipDoc(this);
			other.setObjLocation(getLocation().x, getLocation().y);
			// The copy gets its own new DLChip only when the original had a view.
			if (view != null) {
				DLChip otherView = new DLChip(other);
				otherView.installDoc(other);
				other.ledsetup();
			}
			setView(view);
			other.ledsetup();
			this.ledsetup();			
			return other;
		} catch (BadConnectionException e) {
			e.printStackTrace();
			setView(view);
			return null;
		}
	}

	/**
	 * Debugging method to print connection list
	 * @param indent
	 */
	public void listConnections(int indent) {
		// When flattening, depth is the number of colons in the label; otherwise it is indent. The
		// parts are listed only when depth is at most listLevel.
		int i = FLATTEN ? countColon(this.toLabel()) : indent;
		super.listConnections(indent);
		
		if (i > listLevel) return;
		
			System.out.println();
			System.out.print(indent(indent) + "Inside --\n");
			for (DLObjDoc obj : this.dlObjects) {
				boolean isPin = obj instanceof DLPinDoc;
				obj.listConnections(indent + 1);
			}
			System.out.println(indent(indent) + "-------------");
	}
	
	/**
	 * Counts the colons, so "a:b:c" gives 2.
	 */
	private int countColon(String qualifiedName) {
		int ctr = 0, start=0;
		while (start >= 0) {
			start = qualifiedName.indexOf(':');
			if (start < 0) break;
			qualifiedName = qualifiedName.substring(start+1);
			ctr++;
		}
		return ctr;
	}
	
	/**
	 * Deep-copies other's parts and the wires between them. The pin maps are rebuilt from the
	 * copied pins.
	 */
	private ChipObjs copyObjects(DLChipDoc other) {
		Vector<DLObjDoc> oobjlist = new Vector<DLObjDoc>(other.dlObjects);
		// new objects
		Vector<DLObjDoc> nobjlist = new Vector<DLObjDoc>();
		// new pins
		HashMap<Integer, DLPinDoc> nPinList = new HashMap<Integer, DLPinDoc>();
		HashMap<Integer, DLPinDoc> nInPinList = new HashMap<Integer, DLPinDoc>();
		HashMap<Integer, DLPinDoc> nOutPinList = new HashMap<Integer, DLPinDoc>();
		// new connections
		Vector<ConnectDoc> ncxlist = new Vector<ConnectDoc>();

		// Strip oobjlist of MultDoc copies (other than idx 0) and unconnected pins not on other's
		// pin list
		filter(oobjlist, other.getPinList());
		
		// Create new objects
		// Since pins are in objlist, copy them here.
		Vector<DLObjDoc> keptOldObjs = new Vector<DLObjDoc>();
		// Cards are rebuilt empty with a null view. Nested chips use the copy constructor, which
		// flattens them, and other parts are cloned. clonePtr links each old part to its copy.
		for (DLObjDoc oldobj : oobjlist) {
			try {
				DLObjDoc newobj;
				if (oldobj instanceof DLCardDoc) {
					DLCardDoc oldabs = (DLCardDoc)oldobj;
					newobj = new DLCardDoc(
							oldabs.maxconnect,
							oldabs.getQualifiedBase(),
							null,
							oldabs.getSeqNo());
				} else if (oldobj instanceof DLChipDoc) {
					DLChipDoc oldabs = (DLChipDoc)oldobj;
					newobj = new DLChipDoc(oldabs);
				} else {
					newobj = newDLObjDoc(oldobj);
				}
				newobj.setItemState(0);

				// The clock's speed is carried over explicitly.
				if (oldobj instanceof DLClockDoc) {
					((DLClockDoc)newobj).setSpeed(((DLClockDoc)oldobj).getSpeed());
				}
				newobj.setView(null);
				newobj.setInModel(null);		// must add to model!
				newobj.setInChip(this);

				// keptOldObjs and nobjlist are appended together, so equal indices pair an old
				// part with its copy. The wiring loop depends on this.
				keptOldObjs.addElement(oldobj);
				nobjlist.addElement(newobj);		// add object to list of model objects
				oldobj.clonePtr = newobj;

				// Only the index-0 part of a DLMultDoc adds copies 1 to multiplicity-1 from mDocs.
				// filter has already removed sub-objects, so each copy is added once.
				int multiplicity = 1;
				// If the old object is a DLMultDoc, there may be several copies to add
				if (oldobj instanceof DLMultDoc &&
						(multiplicity = ((DLMultDoc)oldobj).getMultiplicity()) > 1 &&
						((DLMultDoc)oldobj).getIdx() == 0) {
					for (int i=1; i<multiplicity; i++) {
						DLObjDoc omobj = ((DLMultDoc)oldobj).mDocs[i];
						DLObjDoc nmobj = ((DLMultDoc)newobj).mDocs[i];
						
						nmobj.setView(null);
						nmobj.setInModel(null);		// must add to model!
						nmobj.setInChip(this);

						keptOldObjs.add(omobj);
						// connect to list of model objects
						nobjlist.add(nmobj);
						// set pointers for re-connection
						omobj.clonePtr = nmobj;
					}
				}

				// A bank counts as a chip pin only if its first pin is on other's pin list. A fat
				// bank goes into the in or out map once, under its own position; otherwise each of
				// its pins is entered.
				if (oldobj instanceof DLPinBankDoc) {
					DLPinBankDoc opbDoc = (DLPinBankDoc)oldobj;
					if (opbDoc.size() == 0) continue;
					DLPinDoc oldPin = opbDoc.getPins().firstElement();
					if (!other.getPinList().containsValue(oldPin)) continue;
					DLPinBankDoc npbDoc = (DLPinBankDoc)newobj;
					int n = opbDoc.getPinNo();
					npbDoc.setPinNo(n);
					for (DLPinDoc pin : npbDoc.getPins()) {
						nPinList.put(pin.getPinNo(), pin);
					}
					// Whether the pin is an input is decided by the source chip, other.
					HashMap<Integer, DLPinDoc> xPinList = (other.isInput(n) ? nInPinList : nOutPinList);
					if (npbDoc.isFat()) {
						xPinList.put(((DLPinDoc)newobj).getPos(), (DLPinDoc)newobj);
					} else {
						for (DLPinDoc pin : npbDoc.getPins()) {
							xPinList.put(pin.getPos(), pin);
						}
					}
				} else if (oldobj instanceof DLPinDoc &&
						other.getPinList().values().contains(oldobj)) {
					DLPinDoc pin = (DLPinDoc)newobj;
					int n = pin.getPinNo();
					nPinList.put(n, pin);
					if (other.isInput(n))
						nInPinList.put(pin.getPos(), (DLPinDoc)newobj);
					else
						nOutPinList.put(pin.getPos(), (DLPinDoc)newobj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		oobjlist = keptOldObjs;
		
		// Now cut all ties with sources
		if (nobjlist.size() != 0) {
			// The copies are detached first, so only wires rebuilt below link them.
			for (DLObjDoc newobj : nobjlist) newobj.detach();

			// Copy Connections whose destination was also copied
			for (Iterator<DLObjDoc> newIt = nobjlist.iterator(),
					oldIt = oobjlist.iterator(); oldIt.hasNext();) {
				DLObjDoc oldobj = oldIt.next();
				DLObjDoc newobj = newIt.next();
				// A named bundler is linked to the copies of its partners, not to the partners.
				if (oldobj instanceof DLBundlerDoc)
					for (DLBundlerDoc o : ((DLBundlerDoc)oldobj).getNamedOther())
						if (oobjlist.contains(o)) ((DLBundlerDoc)newobj).addSS((DLBundlerDoc)o.clonePtr);
				Vector<ConnectDoc> newConnects = new Vector<ConnectDoc>();
				newConnects.addAll(oldobj.connects());
				for (ConnectDoc cx : newConnects) {
					// Each wire is copied once, from its source side, and only when its
					// destination was copied too.
					if (cx == null|| oldobj.equals(cx.getDest())) continue;
					DLObjDoc dest = cx.getDest();
					if (oobjlist.contains(dest)) {
						DLObjDoc destClone = dest.clonePtr;
						try {
							ConnectDoc cxt = ConnectDoc.createConnectDoc(newobj,
									destClone, cx.getSPin(), cx.getDPin(), false, cx.getMultiplicity());
							DLObjDoc.cxAddToMgrDirect(cxt);
							ncxlist.add(cxt);
						} catch (BadConnectionException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}
		return new ChipObjs(nobjlist, nPinList, nInPinList, nOutPinList, ncxlist);
	}

	/**
	 * Removes DLMultDoc sub-objects and pins that have no connections and are not on pins. For a
	 * non-empty bank, its pin 0 is checked against pins.
	 */
	private void filter(Vector<DLObjDoc> oobjlist, HashMap<Integer, DLPinDoc> pins) {
		for (Iterator<DLObjDoc> it = oobjlist.iterator(); it.hasNext();) {
			DLObjDoc oldobj = it.next();
			if (oldobj instanceof DLMultDoc &&
					((DLMultDoc)oldobj).isSubObj()) {
				it.remove();
			} else if (oldobj instanceof DLPinDoc &&
					oldobj.connectSize() == 0 && !pins.containsValue(oldobj instanceof DLPinBankDoc &&
					((DLPinBankDoc)oldobj).size() > 0 ? ((DLPinBankDoc)oldobj).getPin(0) : oldobj)) {
				it.remove();
			} 
		}
	}

	private DLObjDoc newDLObjDoc(DLObjDoc oldDoc) {
		return oldDoc.clone();
	}

	/**
	 * Copies this chip's parts into a new model marked as a chip model. The copies then point to
	 * the model and to no chip.
	 */
	public DLModel toModel() {
		ChipObjs cos = copyObjects(this);
		DLModel ans = new DLModel();
		ans.setDlObjects(cos.dlObjects);
		ans.setConnectDocs(cos.ncxlist);
		ans.setPinList(cos.pinList);
		ans.setInPinList(cos.inPinList);
		ans.setOutPinList(cos.outPinList);
		ans.setName(base);
		ans.setChipModel(true);
		for (DLObjDoc obj : ans.getDlObjects()) {
			obj.setInModel(ans);
			obj.setInChip(null);
		}
		return ans;
	}

	/**
	 * Returns null if the view cannot be built.
	 */
	public DLObject objForDoc() {
		try {
			return new DLChip(this);
		} catch (BadConnectionException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Default reading only, so enabled comes back false and the other transient state stays unset.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
	}

}
