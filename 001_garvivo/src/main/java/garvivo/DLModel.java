package garvivo;

import garvivo.connect.BadConnectionException;
import garvivo.connect.ConnectDoc;
import garvivo.connect.Connection;
import garvivo.connect.Connector;
import garvivo.connect.util.PinPair;
import garvivo.document.DLAbsDoc;
import garvivo.document.DLBundlerDoc;
import garvivo.document.DLCardDoc;
import garvivo.document.DLChipDoc;
import garvivo.document.DLMultDoc;
import garvivo.document.DLObjDoc;
import garvivo.document.Emitter;
import garvivo.document.pin.DLPinBankDoc;
import garvivo.document.pin.DLPinDoc;
import garvivo.nav.CircuitManager;
import garvivo.nav.util.CircularCircuitException;
import garvivo.undo.DLObjMove;
import garvivo.undo.DLUndoableEdit;
import garvivo.util.IncompatableException;
import garvivo.util.NamedSSReg;
import garvivo.view.DLAnd;
import garvivo.view.DLAnd3;
import garvivo.view.DLBulb;
import garvivo.view.DLBulbBank;
import garvivo.view.DLBundler;
import garvivo.view.DLCard;
import garvivo.view.DLChip;
import garvivo.view.DLClock;
import garvivo.view.DLJK;
import garvivo.view.DLLabel;
import garvivo.view.DLLed;
import garvivo.view.DLNand;
import garvivo.view.DLNeg;
import garvivo.view.DLNib;
import garvivo.view.DLNor;
import garvivo.view.DLObject;
import garvivo.view.DLOne;
import garvivo.view.DLOr;
import garvivo.view.DLOr3;
import garvivo.view.DLPluginView;
import garvivo.view.DLSwitch;
import garvivo.view.DLSwitchBank;
import garvivo.view.DLWire;
import garvivo.view.DLXor;
import garvivo.view.DLZero;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * One circuit: its element documents, the connections between them and the pins it shows when
 * used as a card or chip. Canvas edits go through it, and it posts the delete, connect and
 * disconnect undo edits; the ue* methods replay edits and post nothing.
 */
public class DLModel implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Element types. The first twenty follow DLFrame.Command AND..CONNECTOR in order; toString
	 * gives the XML element name, which is also the default base name of a document.
	 */
	public static enum GateId {
		AND("and", "And", DLAnd.class), AND3("andthree", "And-3", DLAnd3.class),
		OR("or", "Or", DLOr.class), OR3("orthree", "Or-3", DLOr3.class), XOR("xor", "Xor", DLXor.class),
		NOT("neg", "Not", DLNeg.class), NAND("nand", "Nand", DLNand.class), NOR("nor", "Nor", DLNor.class),
		SWITCH("switch", "Switch", DLSwitch.class), SWITCHBANK("switch_bank", "Switch Bank", DLSwitchBank.class),
		BULB("bulb", "Bulb", DLBulb.class), BULBBANK("bulb_bank", "Bulb Bank", DLBulbBank.class),
		ONE("one", "High Source", DLOne.class), ZERO("zero", "Low Source", DLZero.class),
		JK("jk", "JK Flipflop", DLJK.class), LED("led", "LED", DLLed.class),
		BUNDLER("bundler", "Bundler", DLBundler.class), CLOCK("clock", "Clock", DLClock.class),
		/**
		 * CONNECTOR and WIRE share DLWire as their view class.
		 */
		NIB("nib", "Non-inverting Buffer", DLNib.class), CONNECTOR("connector", "Connector", DLWire.class),
		LABEL("label", "Label", DLLabel.class), CARD("card", "Card", DLCard.class), CHIP("chip", "Chip", DLChip.class),
		PLUGIN("plugin", "Plugin", DLPluginView.class), WIRE("wire", "Wire", DLWire.class),
		/**
		 * PSEUDOPIN has no view class; getMyClass returns null for it.
		 */
		PSEUDOPIN("pseudopin", "Pseudo Pin", null);

		private final String tag, desc;
		private final Class<? extends DLObject> myClass;

		GateId(String tag, String desc, Class<? extends DLObject> myClass) {
			this.tag = tag;
			this.desc = desc;
			this.myClass = myClass;
		}

		/** The label shown to the user. */
		public String getDesc() { return desc; }

		/** The view class DLFrame builds when the user inserts this type. */
		public Class<? extends DLObject> getMyClass() { return myClass; }

		@Override
		public String toString() { return tag; }
	}

	/** HARD is the full form, with registrations and connections; SOFT the shallow one. */
	public static enum Degree { SOFT, HARD }

	Vector<DLObjDoc> dlObjects = new Vector<DLObjDoc>();
	Vector<ConnectDoc> connectDocs = new Vector<ConnectDoc>();
	// pinList is keyed by pin number (bank members one by one); the in and out maps by position
	HashMap<Integer, DLPinDoc> pinList = new HashMap<Integer, DLPinDoc>(),
			inPinList = new HashMap<Integer, DLPinDoc>(),
			outPinList = new HashMap<Integer, DLPinDoc>();

	/** True only while prime() runs: unchanged values still propagate and events run at once. */
	public transient boolean priming = false;

	private String name;
	private boolean chipModel = false, inUse = false, deletePinConnects = false;
	private DLCardDoc cardDoc = null;
	// next free seqNo per base name and per type name, so base+seqNo stays unique
	private HashMap<String, Integer> counters = new HashMap<String, Integer>();
	private NamedSSReg reg = new NamedSSReg();

	private transient boolean dirty = false;
	private transient CircuitManager circuitManager;
	private transient CanvasPanel canvas;
	private transient DLCard splashCard;				// card showing the views while splashed
	private transient Vector<DLCard> unsplashed;		// cards fixSplash(false) contracted
	private transient HashSet<DLChipDoc> chipDocs = new HashSet<DLChipDoc>();
	private transient Point grab;						// grab point of a selection drag

	public DLModel() {
		this(DLFrame.UNTITLED);
	}

	public DLModel(String name) {
		this.name = name;
	}

	// ------------------------------------------------------------------
	// Name and flags

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public void setMyName(String name) {
		setName(name);
		setDirty(true);
	}

	@Override
	public String toString() { return name; }

	/** Two models are the same circuit when they carry the same name. */
	public boolean equivalent(DLModel other) {
		// Compares names only, so two different models with the same name count as equivalent.
		return name.equals(other.getName());
	}

	public boolean isDirty() { return dirty; }

	public void setDirty(boolean dirty) { this.dirty = dirty; }

	public boolean isChipModel() { return chipModel; }

	public void setChipModel(boolean chipModel) { this.chipModel = chipModel; }

	public boolean isInUse() { return inUse; }

	public void setInUse(boolean inUse) { this.inUse = inUse; }

	public boolean isProto() {
		// False for a model with no circuit manager.
		return circuitManager != null && circuitManager.getProto() == this;
	}

	public CircuitManager getCircuitManager() { return circuitManager; }

	public void setCircuitManager(CircuitManager cm) { circuitManager = cm; }

	public boolean isDeletePinConnects() { return deletePinConnects; }

	/** Asks every card installing this model to drop its connections (the pins changed). */
	public void setDeletePinConnects() { deletePinConnects = true; }

	public void clearDeletePinConnects() { deletePinConnects = false; }

	/** A model whose views sit on an editing canvas cannot be expanded inside a card. */
	public boolean isLocked() { return canvas != null; }

	/** Opens the circuit of this card instance (its prototype) on the canvas. */
	public void protofy() {
		DLFrame.frame.currentModel(circuitManager.getProto());
	}

	// ------------------------------------------------------------------
	// Contents

	public Vector<DLObjDoc> getDlObjects() { return dlObjects; }

	public void setDlObjects(Vector<DLObjDoc> v) { dlObjects = v; }

	public Vector<ConnectDoc> getConnectDocs() { return connectDocs; }

	public void setConnectDocs(Vector<ConnectDoc> v) { connectDocs = v; }

	public HashMap<Integer, DLPinDoc> getPinList() { return pinList; }

	public void setPinList(HashMap<Integer, DLPinDoc> m) { pinList = m; }

	public HashMap<Integer, DLPinDoc> getInPinList() { return inPinList; }

	public void setInPinList(HashMap<Integer, DLPinDoc> m) { inPinList = m; }

	public HashMap<Integer, DLPinDoc> getOutPinList() { return outPinList; }

	public void setOutPinList(HashMap<Integer, DLPinDoc> m) { outPinList = m; }

	/** The cards placed directly in this model. */
	public Vector<DLCardDoc> getCardList() {
		Vector<DLCardDoc> ans = new Vector<DLCardDoc>();
		for (DLObjDoc d : new Vector<DLObjDoc>(dlObjects))
			if (d instanceof DLCardDoc) ans.add((DLCardDoc) d);
		return ans;
	}

	/** The chips placed directly in this model. */
	public Vector<DLChipDoc> getChipList() {
		Vector<DLChipDoc> ans = new Vector<DLChipDoc>();
		for (DLObjDoc d : new Vector<DLObjDoc>(dlObjects))
			if (d instanceof DLChipDoc) ans.add((DLChipDoc) d);
		return ans;
	}

	/** A snapshot of the models of all cards in this model, nested ones included. */
	public Vector<DLModel> subModels() {
		Vector<DLModel> ans = new Vector<DLModel>();
		for (DLCardDoc card : getCardList()) {
			// A card without a model adds nothing, including nothing nested.
			if (card.getModel() == null) continue;
			ans.add(card.getModel());
			ans.addAll(card.getModel().subModels());
		}
		return ans;
	}

	public DLCardDoc getCardDoc() { return cardDoc; }

	public void setCardDoc(DLCardDoc cardDoc) { this.cardDoc = cardDoc; }

	/** Records a chip made from this model. */
	public void addChipDoc(DLChipDoc chipDoc) { chipDocs.add(chipDoc); }

	/** Orders the objects by type, then by seqNo. */
	public void reSort() {
		dlObjects.sort(Comparator.comparing(DLObjDoc::getType).thenComparingInt(DLObjDoc::getSeqNo));
	}

	public void reNameCardChip(String oldName, String newName) {
		for (DLObjDoc d : new Vector<DLObjDoc>(dlObjects))
			if ((d instanceof DLCardDoc || d instanceof DLChipDoc) && oldName.equals(d.getBase()))
				d.setBase(newName);
		// Marked dirty even when no base matched.
		setDirty(true);
	}

	// ------------------------------------------------------------------
	// Sequence numbers

	private int peek(String key) {
		Integer n = counters.get(key);
		return n == null ? 0 : n;
	}

	private int take(String key) {
		// Hands out the current value and stores the next one, so the first object of a key gets
		// 0.
		int n = peek(key);
		counters.put(key, n + 1);
		return n;
	}

	private void raise(String key, int seqNo) {
		// Only ever raises a counter. With the counter at 3 and seqNo 5 it becomes 6; with it at 7
		// and seqNo 5 it stays 7. Loaded or restored objects therefore never lower the next number
		// handed out.
		if (peek(key) <= seqNo) counters.put(key, seqNo + 1);
	}

	/** The seqNo the next object of this type would get; nothing is used up. */
	public int nextSeqNo(GateId id) { return peek(key(id)); }

	public int nextObjectIdx(GateId id) { return take(key(id)); }

	public int nextObjectIdx(DLObjDoc doc) { return take(doc.getBase()); }

	/** Keeps the counters of the object's base and type above its seqNo. */
	public void fixObjCtr(DLObjDoc doc) {
		raise(doc.getBase(), doc.getSeqNo());
		raise(key(doc.getType()), doc.getSeqNo());
	}

	// cards and chips both take the circuit's name as base, so they share one counter
	private static String key(GateId id) { return (id == GateId.CHIP ? GateId.CARD : id).toString(); }

	// ------------------------------------------------------------------
	// Adding and removing objects

	/**
	 * Adds the document to the model only; the caller places its view. With softCheck a card
	 * that contains this circuit is refused.
	 */
	public void addObj(DLObjDoc doc, boolean softCheck) throws CircularCircuitException {
		if (softCheck && doc instanceof DLCardDoc) circCheck((DLCardDoc) doc);
		dlObjects.add(doc);
		doc.setInModel(this);
		fixObjCtr(doc);
		// Adding a pin renumbers all pins, so other pins' numbers and positions can shift.
		if (doc instanceof DLPinDoc) fixPins();
		// a connector coming back through undo needs all its panels on the canvas again
		if (doc instanceof Connector && canvas != null) ((Connector) doc).setCanvas(canvas);
		setDirty(true);
	}

	private void circCheck(DLCardDoc card) throws CircularCircuitException {
		// A card of this very circuit is refused, and so is one whose nested models include it.
		// For example, model "A" refuses a card of "B" when B's model holds a card of "A".
		boolean circular = name.equals(card.getBase());
		if (card.getModel() != null)
			for (DLModel m : card.getModel().subModels())
				circular = circular || name.equals(m.getName());
		if (circular)
			throw new CircularCircuitException(card.getBase() + " contains " + name);
	}

	/** Registers a new member pin of a pin bank; renumbers the pins when fix is set. */
	public void addCallback(DLObjDoc obj, boolean fix) {
		if (fix) fixPins();
		setDirty(true);
	}

	/** Takes a pin that left its bank out of the model; cx also drops its connections. */
	public void removeObj(DLObjDoc obj, boolean cx) {
		if (cx) removeAllConnectsTo(obj);
		dlObjects.remove(obj);
		fixPins();
		setDirty(true);
	}

	/** Deletes the selection (doc null or selected) or the one document, as one undoable step. */
	public void removeCallback(DLObjDoc doc) {
		Vector<DLObjDoc> docs = new Vector<DLObjDoc>();
		// && binds tighter than ||. If doc is null or selected, the whole selection goes; if doc
		// is unselected, only doc goes.
		for (DLObjDoc d : new Vector<DLObjDoc>(dlObjects))
			if (d == doc || (doc == null || doc.isSelected()) && d.isSelected()) docs.add(d);
		remove(docs, true, true);
	}

	public void ueRemove(DLObjDoc doc) {
		ueRemove(doc, false, Degree.HARD);
	}

	/** Removes the document and its view; HARD also drops its connections, post records an undo edit. */
	public void ueRemove(DLObjDoc doc, boolean post, Degree degree) {
		remove(new Vector<DLObjDoc>(Arrays.asList(doc)), post, degree == Degree.HARD);
	}

	private void remove(Vector<DLObjDoc> docs, boolean post, boolean withCx) {
		Vector<ConnectDoc> cxs = new Vector<ConnectDoc>();
		Vector<DLObject> views = new Vector<DLObject>();
		boolean pins = false;
		for (DLObjDoc d : docs) {
			// Connections are taken out before the document. The same list goes into the UNCON
			// edit so undo can restore them.
			if (withCx)
				for (ConnectDoc cx : connectsTo(d)) {
					removeConnectDoc(cx);
					cxs.add(cx);
				}
			// Deselected first so the removed document no longer counts as part of the selection.
			d.setSelected(false);
			dlObjects.remove(d);
			if (d instanceof DLBundlerDoc) ssUnregister((DLBundlerDoc) d);
			DLObject v = d.getView();
			// A Connector owns several panels, so it takes itself off the canvas; other views are
			// removed from whatever panel holds them.
			if (d instanceof Connector) ((Connector) d).removeFromCanvas();
			else if (v != null && v.getParent() != null) v.getParent().remove(v);
			if (v != null) views.add(v);
			pins = pins || d instanceof DLPinDoc;
		}
		// Pins are renumbered once, after all removals, not once per pin.
		if (pins) fixPins();
		setDirty(true);
		// The UNCON edit is posted even when cxs is empty. Nothing is posted without a canvas.
		if (post && canvas != null) {
			// undoing the compound re-adds the objects first, then their connections
			canvas.ues.beginUpdate();
			canvas.ues.postEdit(new DLUndoableEdit.UndoableConnectDocsEdit(DLUndoableEdit.EditType.UNCON, cxs, canvas));
			canvas.ues.postEdit(new DLUndoableEdit.UndoableObjectsEdit(DLUndoableEdit.EditType.DEL, views, canvas));
			canvas.ues.endUpdate();
		}
		repaint();
	}

	/**
	 * Drops a card whose connections already moved to a chip: its instance goes back to the pool.
	 * dlObjects is left alone, since DLChipDoc.substitute is iterating it.
	 */
	public void removeCard(DLCardDoc card) {
		DLModel m = card.getModel();
		card.unInstall();
		if (m != null) m.setInUse(false);
	}

	/** Puts the card where the chip was and moves the chip's connections to it. */
	public void substCardForChip(DLCardDoc card, DLChipDoc chip) {
		// SOFT leaves the chip's connections in connectDocs so the loop below can move them to the
		// card.
		ueRemove(chip, false, Degree.SOFT);
		dlObjects.add(card);
		card.setInModel(this);
		fixObjCtr(card);
		for (ConnectDoc cx : new Vector<ConnectDoc>(connectDocs)) {
			// A connection from the chip to itself gets both ends moved and is added to the card
			// once.
			if (cx.getSource() != chip && cx.getDest() != chip) continue;
			if (cx.getSource() == chip) cx.reSource(card);
			if (cx.getDest() == chip) cx.reDest(card);
			card.addConnectDoc(cx);
		}
		card.fixPin();
		if (canvas != null) canvas.add(card.getView());
		setDirty(true);
		repaint();
	}

	// ------------------------------------------------------------------
	// Connections

	public static void cxCopy(Vector<ConnectDoc> ocxlist, Vector<ConnectDoc> ncxlist,
			HashMap<DLObjDoc, DLObjDoc> map, Degree degree) {
		for (ConnectDoc cx : ocxlist) {
			DLObjDoc s = map.get(cx.getSource()), d = map.get(cx.getDest());
			// A connection with an end outside the map is dropped, e.g. one leaving a copied
			// selection.
			if (s == null || d == null) continue;
			try {
				// copies whose views belong to them get a drawn connection, others a bare one
				DLObject sv = s.getView(), dv = d.getView();
				ConnectDoc ncx = sv != null && dv != null && sv.getDoc() == s && dv.getDoc() == d
						? Connection.createConnection(sv, dv, cx.getSPin(), cx.getDPin(), false, cx.getMultiplicity()).getConnectDoc()
						: ConnectDoc.createConnectDoc(s, d, cx.getSPin(), cx.getDPin(), false, cx.getMultiplicity());
				// HARD also registers the copy with its ends' managers; SOFT leaves it
				// unregistered.
				if (degree == Degree.HARD) DLObjDoc.cxAddToMgrDirect(ncx);
				ncxlist.add(ncx);
			} catch (BadConnectionException e) {
				// A connection that cannot be rebuilt is printed and skipped; the others are still
				// copied.
				e.printStackTrace();
			}
		}
	}

	/** Adds and registers the connection; no undo edit. */
	public void addConnect(ConnectDoc cx) {
		connectDocs.add(cx);
		DLObjDoc.cxAddToMgr(cx);
		setDirty(true);
	}

	/** Connects again; prime() lets the destination see the source's current state. */
	public void ueConnect(ConnectDoc cx) {
		addConnect(cx);
		prime();
		repaint();
	}

	public void ueDisconnect(ConnectDoc cx) {
		removeConnectDoc(cx);
		setDirty(true);
		repaint();
	}

	/** Removes the connection from the model and from both ends; no undo edit. */
	public void removeConnectDoc(ConnectDoc cx) {
		// Removing a connection that is not in the model does nothing, so a second call is
		// harmless.
		if (!connectDocs.remove(cx)) return;
		cx.getSource().deleteConnectDoc(cx);
		// For a connection from a document to itself the document is told only once.
		if (cx.getDest() != cx.getSource()) cx.getDest().deleteConnectDoc(cx);
	}

	public void removeAllConnectsTo(DLObjDoc doc) {
		for (ConnectDoc cx : connectsTo(doc)) removeConnectDoc(cx);
	}

	private Vector<ConnectDoc> connectsTo(DLObjDoc doc) {
		// For a multi-document every member in mDocs counts as an end, so connections on any
		// member are found.
		List<DLObjDoc> ends = doc instanceof DLMultDoc ? Arrays.<DLObjDoc>asList(((DLMultDoc) doc).mDocs)
				: Arrays.asList(doc);
		Vector<ConnectDoc> ans = new Vector<ConnectDoc>();
		for (ConnectDoc cx : new Vector<ConnectDoc>(connectDocs))
			if (ends.contains(cx.getSource()) || ends.contains(cx.getDest())) ans.add(cx);
		return ans;
	}

	/** mode true connects pin0 of obj0 to pin1 of obj1; false removes what is on pin0 (a position) of obj0. */
	public void connectCallback(boolean mode, DLObject obj0, DLObject obj1, int pin0, int pin1) {
		if (!mode) {
			Vector<ConnectDoc> v = new Vector<ConnectDoc>();
			// pin0 comes in as a position and is turned into a pin number before matching.
			int pin = obj0.posToPin(pin0);
			for (ConnectDoc cx : connectDocs)
				if (cx.overlap(obj0.getDoc(), null, pin, -1)) v.add(cx);
			disconnect(v);
			return;
		}
		try {
			connect(Connection.createConnection(obj0, obj1, pin0, pin1, true, 1).getConnectDoc());
		} catch (BadConnectionException e) {
			JOptionPane.showMessageDialog(DLFrame.frame, e.getMessage(), "Connection Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** mode true bundles src onto dst; false removes every connection on the src pins. */
	public void bundleCallback(boolean mode, Vector<PinPair> src, Vector<PinPair> dst) {
		if (!mode) {
			Vector<ConnectDoc> v = new Vector<ConnectDoc>();
			// The contains test keeps a connection that spans several src pins from being listed,
			// and undone, twice.
			for (PinPair pp : src)
				for (ConnectDoc cx : connectDocs)
					if (!v.contains(cx) && cx.overlap(pp.obj.getDoc(), null, pp.pinNo, -1)) v.add(cx);
			disconnect(v);
			return;
		}
		try {
			connect(Connection.createConnection(src, dst, true).getConnectDoc());
		} catch (BadConnectionException e) {
			JOptionPane.showMessageDialog(DLFrame.frame, e.getMessage(), "Bundle Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void connect(ConnectDoc cx) throws BadConnectionException {
		// A pin holds one connection: fan-out goes through a Connector.
		if (cx.getSource().atSourcePin(cx) != null || cx.getDest().atDestPin(cx) != null)
			throw new BadConnectionException("Pin already connected: " + cx.getSource() + "/" + cx.getSPin() + "   " + cx.getDest() + "/" + cx.getDPin());
		// The undo edit is posted only after the connection is in place; a refused pin throws
		// before anything changes. Needs a canvas, whose ues receives the edit.
		ueConnect(cx);
		canvas.ues.postEdit(new DLUndoableEdit.UndoableConnectDocEdit(DLUndoableEdit.EditType.CON, cx, canvas));
	}

	private void disconnect(Vector<ConnectDoc> v) {
		// Nothing to remove means no undo edit either.
		if (v.isEmpty()) return;
		for (ConnectDoc cx : v) removeConnectDoc(cx);
		setDirty(true);
		// One connection gets a single edit, several get one compound edit, so one undo restores
		// them all.
		canvas.ues.postEdit(v.size() == 1 ? new DLUndoableEdit.UndoableConnectDocEdit(DLUndoableEdit.EditType.UNCON, v.get(0), canvas)
				: new DLUndoableEdit.UndoableConnectDocsEdit(DLUndoableEdit.EditType.UNCON, v, canvas));
		repaint();
	}

	/** Draws every connection that has a view onto the panel holding this model. */
	public void drawConnections(Graphics g, Color lineCol, Color hotCol) {
		for (ConnectDoc cx : new Vector<ConnectDoc>(connectDocs))
			if (cx.getView() != null)
				cx.getView().drawConnection(g, lineCol, hotCol, new Point(0, 0), getCanvas());
	}

	// ------------------------------------------------------------------
	// Selection and dragging (the views keep canvas.selects)

	public void clearSelect() {
		for (DLObjDoc d : new Vector<DLObjDoc>(dlObjects)) d.setSelected(false);
	}

	public void setSelecteds(Rectangle r, boolean shift) {
		for (DLObjDoc d : new Vector<DLObjDoc>(dlObjects)) d.setSelected(r, shift);
	}

	/** p is the grab point inside the dragged component. */
	public void startSelected(Point p) {
		grab = p;
		for (DLObject v : canvas.selects) v.setOldLoc(v.getLocation());
	}

	/** Moves the other selected objects by the step the dragged one has just made. */
	public void moveSelected(DLObjDoc dragged, int x, int y) {
		// The offset is measured from the grab point stored by startSelected.
		int dx = x - grab.x, dy = y - grab.y;
		for (DLObjDoc d : new Vector<DLObjDoc>(dlObjects)) {
			if (d == dragged || !d.isSelected()) continue;
			// A Connector moves its own legs and panels; other documents have one view to shift.
			if (d instanceof Connector) ((Connector) d).moveTo(dx, dy);
			else d.getView().setLocation(d.getView().getX() + dx, d.getView().getY() + dy);
		}
	}

	public void stopSelected(Vector<DLObjMove> v) {
		for (DLObject o : canvas.selects) v.add(new DLObjMove(o, o.getOldLoc(), o.getLocation()));
	}

	// ------------------------------------------------------------------
	// Canvas and splash

	/** The panel holding the views: the card while splashed, else the canvas (or null). */
	public JPanel getCanvas() {
		return splashCard != null ? splashCard : canvas;
	}

	/** Shows the model on c; SOFT adds only the views not on it yet, HARD puts all of them back. */
	public void setCanvas(CanvasPanel c, Degree degree) {
		// Contracts an expanded card first so its views go back to this model's coordinates before
		// they are placed.
		unSplash();
		// HARD first takes every view off the previous canvas.
		if (degree == Degree.HARD) clearCanvas();
		canvas = c;
		c.setModel(this);
		for (DLObjDoc d : new Vector<DLObjDoc>(dlObjects)) {
			// The parent test keeps a view already on c from being added twice.
			if (d instanceof Connector) ((Connector) d).setCanvas(c);
			else if (d.getView() != null && d.getView().getParent() != c) c.add(d.getView());
		}
		c.revalidate();
		c.repaint();
	}

	/** Takes the views off the canvas and unbinds the two. */
	public void clearCanvas() {
		if (canvas == null) return;
		for (DLObjDoc d : new Vector<DLObjDoc>(dlObjects)) {
			if (d instanceof Connector) ((Connector) d).removeFromCanvas();
			else if (d.getView() != null && d.getView().getParent() == canvas) canvas.remove(d.getView());
		}
		canvas.selects.clear();
		// Unbinds only if the canvas still shows this model, since another model may have taken it
		// over.
		if (canvas.model == this) canvas.setModel(null);
		canvas.repaint();
		canvas = null;
	}

	/** {top left, bottom right} of the views; (0,0),(0,0) for an empty model. */
	public Point[] computeBounds() {
		Rectangle r = null;
		for (DLObjDoc d : new Vector<DLObjDoc>(dlObjects)) {
			Vector<DLObject> vs = new Vector<DLObject>();
			if (d instanceof Connector) vs.addAll(((Connector) d).getPanels());
			else if (d.getView() != null) vs.add(d.getView());
			for (DLObject v : vs) r = r == null ? v.getBounds() : r.union(v.getBounds());
		}
		if (r == null) return new Point[] { new Point(0, 0), new Point(0, 0) };
		// The bottom right lies just outside the views: a single view at (10,20) of size 30x40
		// gives {(10,20),(40,60)}.
		return new Point[] { r.getLocation(), new Point(r.x + r.width, r.y + r.height) };
	}

	/** Moves the views by t into (mode true) or out of the card that shows this model. */
	public void splashify(Point t, boolean mode) {
		// Needs a card document whose view is a DLCard.
		DLCard card = (DLCard) cardDoc.getView();
		for (DLObjDoc d : new Vector<DLObjDoc>(dlObjects)) {
			if (d instanceof Connector) {
				Connector c = (Connector) d;
				// The move happens before the panels change parents, in both directions.
				c.moveTo(t.x, t.y);
				if (mode) c.setCanvas(card);
				else c.removeFromCanvas();
			} else {
				DLObject v = d.getView();
				if (v == null) continue;
				v.setLocation(v.getX() + t.x, v.getY() + t.y);
				if (mode) card.add(v);
				else card.remove(v);
			}
			d.setSplashed(mode);
		}
		splashCard = mode ? card : null;
	}

	/** Contracts the card showing this model, if it is expanded. */
	public void unSplash() {
		if (splashCard != null) splashCard.splashCanvas(false);
	}

	/** false contracts the expanded cards (inner ones first) before a save; true expands them again. */
	public void fixSplash(boolean mode) {
		if (!mode) {
			unsplashed = new Vector<DLCard>();
			for (DLCardDoc c : getCardList()) {
				// Recursing first contracts inner cards before outer ones. On the way back outer
				// cards expand first, then the inner ones.
				if (c.getModel() != null) c.getModel().fixSplash(false);
				if (c.getView() instanceof DLCard && ((DLCard) c.getView()).splashMode) {
					unsplashed.add((DLCard) c.getView());
					((DLCard) c.getView()).splashCanvas(false);
				}
			}
		} else if (unsplashed != null) {
			// Does nothing unless fixSplash(false) ran before.
			for (DLCard v : unsplashed) v.splashCanvas(true);
			for (DLCardDoc c : getCardList())
				if (c.getModel() != null) c.getModel().fixSplash(true);
			unsplashed = null;
		}
	}

	private void repaint() {
		if (getCanvas() != null) getCanvas().repaint();
	}

	// ------------------------------------------------------------------
	// Simulation

	/** Makes every Emitter send its state, so that the initial values reach every element. */
	public void prime() {
		priming = true;
		try {
			// Three passes over one snapshot. Every element is reset before any Emitter sends, and
			// nothing is finished until all have sent.
			Vector<DLObjDoc> docs = new Vector<DLObjDoc>(dlObjects);
			for (DLObjDoc d : docs) d.rePrime();
			for (DLObjDoc d : docs)
				if (d instanceof Emitter) ((Emitter) d).prime();
			for (DLObjDoc d : docs) d.dePrime();
		} finally {
			// Cleared even if an element throws, otherwise every later event would run as if
			// priming.
			priming = false;
		}
	}

	public void setEnabled(boolean enabled) {
		for (DLObjDoc d : new Vector<DLObjDoc>(dlObjects))
			if (d instanceof Emitter) ((Emitter) d).setEnabled(enabled);
	}

	// ------------------------------------------------------------------
	// Pins

	private static int pinKey(DLPinDoc p) {
		// Without a preferred or current number a pin sorts last: a new pin with pinNo -1 and no
		// preference comes after every numbered one.
		return p.getPreferredPinNo() >= 0 ? p.getPreferredPinNo() : p.getPinNo() >= 0 ? p.getPinNo() : Integer.MAX_VALUE;
	}

	/** Switches, bulbs and their banks in pin order: preferred number, else current number, new ones last. */
	private Vector<DLPinDoc> pinDocs() {
		Vector<DLPinDoc> ans = new Vector<DLPinDoc>();
		for (DLObjDoc d : new Vector<DLObjDoc>(dlObjects))
			if (d instanceof DLPinDoc && ((DLPinDoc) d).getSex() != DLObjDoc.Sex.NEUTER) ans.add((DLPinDoc) d);
		ans.sort(Comparator.comparingInt(DLModel::pinKey));
		return ans;
	}

	/**
	 * Numbers the pins densely from 0 (a bank takes one number per member) and gives positions
	 * to inputs first, then outputs; a fat bank takes one position.
	 */
	public void fixPins() {
		Vector<DLPinDoc> pins = pinDocs();
		pinList.clear();
		inPinList.clear();
		outPinList.clear();
		// Dense numbering example: a single pin, a bank of 4, then a single pin get 0, 1 and 5; n
		// ends at 6.
		int n = 0;
		for (DLPinDoc p : pins) {
			p.setPinNo(n);
			if (p instanceof DLPinBankDoc) {
				for (DLPinDoc q : ((DLPinBankDoc) p).getPins()) pinList.put(q.getPinNo(), q);
				n += ((DLPinBankDoc) p).size();
			} else
				pinList.put(n++, p);
		}
		// pos keeps counting across both passes, so outputs start after the last input.
		int pos = 0;
		for (DLObjDoc.Sex sex : new DLObjDoc.Sex[] { DLObjDoc.Sex.INNIE, DLObjDoc.Sex.OUTIE }) {
			HashMap<Integer, DLPinDoc> map = sex == DLObjDoc.Sex.INNIE ? inPinList : outPinList;
			for (DLPinDoc p : pins) {
				if (p.getSex() != sex) continue;
				if (!(p instanceof DLPinBankDoc)) {
					p.setPos(pos);
					map.put(pos++, p);
					continue;
				}
				DLPinBankDoc bank = (DLPinBankDoc) p;
				// An empty bank gets neither a position nor a map entry.
				if (bank.size() == 0) continue;
				bank.setPos(pos);
				for (DLPinDoc q : bank.getPins()) {
					q.setPos(pos);
					if (!bank.isFat()) map.put(pos++, q);
				}
				// Members of a fat bank share the bank's position. For example, inputs at 0 and 1
				// and an output fat bank of 3 give every member position 2, and the map holds the
				// bank at 2; a thin bank would fill 2, 3 and 4.
				if (bank.isFat()) map.put(pos++, bank);
			}
		}
	}

	/** Registers one new single pin; it takes the next pin number. */
	public void fixPins(DLPinDoc pin) {
		pin.setInModel(this);
		fixObjCtr(pin);
		fixPins();
	}

	/** Lets the user reorder the pins; cards using this circuit are told the new order. */
	public void pinNumberDialog() {
		Vector<DLPinDoc> pins = pinDocs();
		final DefaultListModel<DLPinDoc> lm = new DefaultListModel<DLPinDoc>();
		for (DLPinDoc p : pins) lm.addElement(p);
		final JList<DLPinDoc> list = new JList<DLPinDoc>(lm);
		final JButton up = new JButton("Up"), down = new JButton("Down");
		ActionListener mover = e -> {
			// Up moves the selected entry one place toward the top, Down one place toward the
			// bottom.
			int i = list.getSelectedIndex(), j = i + (e.getSource() == up ? -1 : 1);
			// No selection, or a move past either end, does nothing.
			if (i < 0 || j < 0 || j >= lm.size()) return;
			lm.add(j, lm.remove(i));
			list.setSelectedIndex(j);
		};
		up.addActionListener(mover);
		down.addActionListener(mover);
		JPanel buttons = new JPanel(new GridLayout(0, 1));
		buttons.add(up);
		buttons.add(down);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(list));
		panel.add(buttons, BorderLayout.EAST);
		// Cancelling, or leaving the order as it was, changes nothing and tells no card.
		if (JOptionPane.showConfirmDialog(DLFrame.frame, panel, "Renumber Pins", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION || pins.equals(Arrays.asList(lm.toArray())))
			return;
		// Old numbers are taken before fixPins clears pinList.
		HashMap<DLPinDoc, Integer> was = new HashMap<DLPinDoc, Integer>();
		for (Map.Entry<Integer, DLPinDoc> e : pinList.entrySet()) was.put(e.getValue(), e.getKey());
		int n = 0;
		// Preferred numbers are dense, and a bank takes as many numbers as it has members,
		// matching fixPins.
		for (int i = 0; i < lm.size(); i++) {
			lm.get(i).setPreferredPinNo(n);
			n += lm.get(i) instanceof DLPinBankDoc ? ((DLPinBankDoc) lm.get(i)).size() : 1;
		}
		fixPins();
		// order[new pin number] = old pin number
		Integer[] order = new Integer[pinList.size()];
		// With two pins swapped, order is {1, 0}: new pin 0 was old pin 1.
		for (int i = 0; i < order.length; i++) order[i] = was.get(pinList.get(i));
		// The order array is sent as the new value, under the circuit's name.
		circuitManager.firePropertyChange(name, null, order);
		setDirty(true);
		repaint();
	}

	// ------------------------------------------------------------------
	// Named sources and sinks of bundlers

	public void ssRegister(DLBundlerDoc b) throws IncompatableException { reg.register(b); }

	public void ssUnregister(DLBundlerDoc b) { reg.unregister(b); }

	public void ssCheckSize(DLBundlerDoc b) throws IncompatableException { reg.checkSize(b); }

	public String ssToName(DLBundlerDoc b) { return reg.ssToNameGet(b); }

	// ------------------------------------------------------------------
	// Copy and serialization

	/**
	 * A deep copy: new documents with their own views and connections, cards with their own
	 * instances. It has no card, canvas or selection and is not in use.
	 */
	@Override
	public DLModel clone() {
		DLModel m;
		try {
			// super.clone copies fields shallowly, so every collection and per-model field is
			// replaced below. Otherwise the copy would share them with this model.
			m = (DLModel) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
		HashMap<DLObjDoc, DLObjDoc> map = new HashMap<DLObjDoc, DLObjDoc>();
		m.dlObjects = new Vector<DLObjDoc>();
		for (DLObjDoc d : new Vector<DLObjDoc>(dlObjects)) {
			// Connector legs are copied so moving the copy's legs leaves the original's in place.
			DLObjDoc c = d.clone();
			// Cards, chips, bundlers and plug-ins clone their own views
			if (c instanceof Connector) {
				((Connector) c).setLegs(new Vector<Point>(((Connector) c).getLegs()));
				((Connector) c).panelsForDoc();
			} else if (!(d instanceof DLAbsDoc) && d.getView() != null)
				d.getView().clone().installDoc(c);
			// Unhooks the copy from what it was cloned from.
			c.detach();
			m.dlObjects.add(c);
			map.put(d, c);
			// Extra members of a multi-document are mapped as well, so connections to them find
			// their copies in cxCopy.
			if (d instanceof DLMultDoc && ((DLMultDoc) d).getMultiplicity() > 1)
				for (int i = 1; i < ((DLMultDoc) d).mDocs.length; i++)
					map.put(((DLMultDoc) d).mDocs[i], ((DLMultDoc) c).mDocs[i]);
		}
		// The copy starts with no named bundler registrations.
		m.reg = new NamedSSReg();
		// Counters are copied so the copy keeps handing out unused seqNos.
		m.counters = new HashMap<String, Integer>(counters);
		m.pinList = new HashMap<Integer, DLPinDoc>();
		m.inPinList = new HashMap<Integer, DLPinDoc>();
		m.outPinList = new HashMap<Integer, DLPinDoc>();
		m.chipDocs = new HashSet<DLChipDoc>();
		m.cardDoc = null;
		m.inUse = false;
		m.canvas = null;
		m.splashCard = null;
		m.unsplashed = null;
		m.grab = null;
		// Every document must point at the new model before fixPins and before the connections are
		// rebuilt.
		for (DLObjDoc c : m.dlObjects) c.setInModel(m);
		m.fixPins();
		// Connections come last, once the map holds every end.
		m.connectDocs = new Vector<ConnectDoc>();
		cxCopy(connectDocs, m.connectDocs, map, Degree.HARD);
		return m;
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// Initializers of transient fields do not run on deserialization, so chipDocs would
		// otherwise be null.
		chipDocs = new HashSet<DLChipDoc>();
		// The validation callback runs after the whole object graph has been read, not at this
		// point.
		s.registerValidation(this::buildViews, 0);
	}

	/**
	 * Views are transient: rebuild them so a loaded circuit shows and runs. This waits until the
	 * whole file is read, as a document may still be half read when its model is.
	 */
	private void buildViews() {
		for (DLObjDoc d : dlObjects) {
			if (d instanceof Connector) {
				// Only connectors still without panels get new ones.
				if (((Connector) d).getPanels() == null) ((Connector) d).panelsForDoc();
			} else if (d.getView() == null) {
				DLObject v = d.objForDoc();
				// The view takes the location stored in the document.
				v.setLocation(d.getLocation());
				if (v instanceof DLCard && ((DLCardDoc) d).getModel() != null) {
					((DLCard) v).init();
					((DLCard) v).aInit();
					((DLCard) v).pinSetup();
					// The size is set last, after the card's pins are set up.
					v.setSize(((DLCardDoc) d).getAbSize());
				}
			}
		}
	}
}
