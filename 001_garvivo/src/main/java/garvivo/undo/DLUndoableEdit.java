/*
 * Records one reversible change to the circuit canvas as a Swing undoable edit and replays it on
 * undo or redo. Each edit pairs an EditType, saying what happened, with an EditData tag, saying
 * which payload field holds the subject. undo and redo switch on both and call the matching ue*
 * method on the canvas, and undo applies the opposite action. The nested subclasses set the tag
 * and fill one payload field each. The canvas is looked up again on every replay, while the model
 * and circuit manager are captured once at construction.
 */
package garvivo.undo;

import garvivo.CanvasPanel;
import garvivo.DLFrame;
import garvivo.DLModel;
import garvivo.connect.ConnectDoc;
import garvivo.nav.CircuitManager;
import garvivo.view.DLObject;

import java.util.Vector;

import javax.swing.undo.AbstractUndoableEdit;

public class DLUndoableEdit extends AbstractUndoableEdit {
	private static final long serialVersionUID = 1L;

	/**
	 * Tag naming the payload field that undo, redo and getPresentationName read for this edit.
	 */
	public enum EditData {
		CLIPBOARD,CONNECT,CONNECTS,BUNDLE,BUNDLES,MOVE,OBJECT,OBJECTS,BUSWIDTH,BUSDIM
	}

	protected EditType type;
	protected EditData edata;

	/**
	 * Payload fields: each subclass constructor sets only the one matching its EditData tag, and
	 * the rest stay null.
	 */
	protected DLClipBoard clipBoard = null;
	protected Vector<DLObjMove> moves = null;
	protected DLObject obj = null;
	protected Vector<DLObject> objects = null;
	protected ConnectDoc connectDoc = null;
	protected Vector<ConnectDoc> connectDocs = null;
	
	protected DLModel model;
	protected CircuitManager circuitManager;
	
	/**
	 * When false, isSignificant reports false, so Swing's UndoManager undoes or redoes this edit
	 * together with a neighbouring significant edit instead of as its own step.
	 */
	protected boolean significant = true;

	/**
	 * Resolved through the frame's project manager on each call, not from the canvas passed to the
	 * constructor, so replay acts on whichever canvas is current then.
	 */
	protected CanvasPanel canvas() {
		return DLFrame.frame.getProjectManager().getCanvas();
	}

	public DLUndoableEdit(EditType type, CanvasPanel canvas, EditData edata, boolean significant) {
		this.type = type;
		this.edata = edata;
		this.significant = significant;
		
		this.model = canvas.getModel();
		// Left null when the constructor's canvas has no model.
		this.circuitManager = model==null ? null : model.getCircuitManager();
	}

	@Override
	public boolean isSignificant() {
		return significant;
	}

	@Override
	public void undo() {
		// super.undo() runs first: it throws CannotUndoException when the edit is not in an
		// undoable state, leaving the canvas untouched, and otherwise marks the edit as redoable.
		super.undo();
		switch(type){
		case ADD:
			switch(edata){
			case CLIPBOARD:
				canvas().ueRemoveClip(clipBoard);
				break;
			case OBJECT:
				canvas().ueRemoveObj(obj);
				break;
			case OBJECTS:
				canvas().ueRemoveObjects(objects);
				break;
			default:
				break;	
			}
			break;
		// DEL ignores edata and re-adds the objects vector, so a deletion has to be recorded as an
		// UndoableObjectsEdit; with any other payload, objects is null here.
		case DEL:
			canvas().ueAddObjects(objects);
			break;
		case CON:
			switch(edata){
			case CONNECT:
				canvas().ueDisConnectDoc(connectDoc);
				break;
			case CONNECTS:
				canvas().ueDisConnectDocs(connectDocs);
				break;
			default:
				break;	
			}
			break;
		case UNCON:
			switch(edata){
			case CONNECT:
				canvas().ueConnectDoc(connectDoc);
				break;
			case CONNECTS:
				canvas().ueConnectDocs(connectDocs);
				break;
			default:
				break;	
			}
			break;
		// A move is reverted from its DLObjMove records. The types UNMOVE, BUNDLE, UNBUNDLE and
		// BUS reach default and change only the edit's state.
		case MOVE:
			canvas().ueUnMove(moves);
			break;
		default:
			break;	
		}
	}

	@Override
	public void redo() {
		// Like undo, super.redo() throws CannotRedoException before any canvas change if redo is
		// not allowed.
		super.redo();
		switch(type){
		case ADD:
			switch(edata){
			case CLIPBOARD:
				canvas().ueAddClip(clipBoard);
				break;
			case OBJECT:
				canvas().ueAddObj(obj);
				break;
			case OBJECTS:
				canvas().ueAddObjects(objects);
				break;
			default:
				break;	
			}
			break;
		case DEL:
			canvas().ueRemoveObjects(objects);
			break;
		case CON:
			switch(edata){
			case CONNECT:
				canvas().ueConnectDoc(connectDoc);
				break;
			case CONNECTS:
				canvas().ueConnectDocs(connectDocs);
				break;
			default:
				break;	
			}
			break;
		case UNCON:
			switch(edata){
			case CONNECT:
				canvas().ueDisConnectDoc(connectDoc);
				break;
			case CONNECTS:
				canvas().ueDisConnectDocs(connectDocs);
				break;
			default:
				break;	
			}
			break;
		case MOVE:
			canvas().ueMove(moves);
			break;
		default:
			break;	
		}
	}

	@Override
	public String getPresentationName() {
		// Builds a label from the type's presentName plus a suffix. For example, ADD with OBJECTS
		// holding one object gives "Addition (" plus that object's toString plus ")", while three
		// objects give "Addition (paste)". Unmatched combinations give an empty string.
		switch(type){
		case ADD:
			switch(edata){
			case CLIPBOARD:
				return type.presentName + " (paste)";
			case OBJECT:
				return type.presentName + " (" + obj + ")";
			case OBJECTS:
				if(objects.size()==1) return type.presentName + " (" + objects.elementAt(0) + ")";
				else return type.presentName + " (paste)";
			default:
				return "";	
			}
		case DEL:
			switch(edata){
			case CLIPBOARD:
				return type.presentName + " (cut)";
			case OBJECT:
				return type.presentName + " (cut/delete)";
			case OBJECTS:
				if(objects.size()==1) return type.presentName + " (" + objects.elementAt(0) + ")";
				else return type.presentName + " (cut/delete)";
			default:
				return "";	
			}
		case CON:
			// Only connectDoc is read here, so an edit built with a connectDocs list shows "null"
			// as its suffix.
			return type.presentName + " (" + connectDoc + ")";
		case UNCON:
			return type.presentName + " (" + connectDoc + ")";
		case BUNDLE:
			return type.presentName;
		case UNBUNDLE:
			return type.presentName;
		case MOVE:
			return type.presentName;
		default:
			return "";	
		}
	}

	public enum EditType {
		//UNDO/REDO type
		ADD("Addition"),DEL("Deletion"),CON("Connection"),UNCON("Disconnection"),
		BUNDLE("Bundle"),UNBUNDLE("Unbundle"),MOVE("Move"),UNMOVE("Un-move"),BUS("Bus Parameter Change");
		/**
		 * Label prefix read by getPresentationName.
		 */
		String presentName;

		EditType(String presentName){
			this.presentName = presentName;
		}		
	}

	public static class UndoableClipboardEdit extends DLUndoableEdit {
		private static final long serialVersionUID = 1L;

		public UndoableClipboardEdit(EditType type, DLClipBoard clipBoard, CanvasPanel canvas) {
			// The shorter constructors in each subclass pass significant as true.
			this(type, clipBoard, canvas, true);
		}
		
		public UndoableClipboardEdit(EditType type, DLClipBoard clipBoard, CanvasPanel canvas, boolean significant) {
			super(type, canvas, EditData.CLIPBOARD, significant);
			this.clipBoard = clipBoard;
		}
		
	}

	public static class UndoableConnectDocEdit extends DLUndoableEdit {
		private static final long serialVersionUID = 1L;

		public UndoableConnectDocEdit(EditType type, ConnectDoc connectDoc, CanvasPanel canvas) {
			this(type, connectDoc, canvas, true);
		}
		
		public UndoableConnectDocEdit(EditType type, ConnectDoc connectDoc, CanvasPanel canvas, boolean significant) {
			super(type, canvas, EditData.CONNECT, significant);
			this.connectDoc = connectDoc;
		}
		
	}

	public static class UndoableConnectDocsEdit extends DLUndoableEdit {
		private static final long serialVersionUID = 1L;
		
		public UndoableConnectDocsEdit(EditType type, Vector<ConnectDoc> connectDoc, CanvasPanel canvas) {
			this(type, connectDoc, canvas, true);
		}
		
		public UndoableConnectDocsEdit(EditType type, Vector<ConnectDoc> connectDocs, CanvasPanel canvas, boolean significant) {
			super(type, canvas, EditData.CONNECTS, significant);
			this.connectDocs = connectDocs;
			// A null or empty list makes the edit insignificant whatever the caller passed, since
			// replaying it would change nothing.
			if(connectDocs==null || connectDocs.size()==0) this.significant=false;
		}
	
	}

	public static class UndoableMoveEdit extends DLUndoableEdit {
		private static final long serialVersionUID = 1L;

		public UndoableMoveEdit(EditType type, Vector<DLObjMove> moves, CanvasPanel canvas) {
			this(type, moves, canvas, true);
		}
		
		public UndoableMoveEdit(EditType type, Vector<DLObjMove> moves, CanvasPanel canvas, boolean significant) {
			super(type, canvas, EditData.MOVE, significant);
			this.moves = moves;
		}
		
	}

	public static class UndoableObjectEdit extends DLUndoableEdit {
		private static final long serialVersionUID = 1L;

		public UndoableObjectEdit(EditType type, DLObject obj, CanvasPanel canvas) {
			this(type, obj, canvas, true);
		}
		
		public UndoableObjectEdit(EditType type, DLObject obj, CanvasPanel canvas, boolean significant) {
			super(type, canvas, EditData.OBJECT, significant);
			this.obj = obj;
		}
		
	}

	public static class UndoableObjectsEdit extends DLUndoableEdit {
		private static final long serialVersionUID = 1L;

		public UndoableObjectsEdit(EditType type, Vector<DLObject> objects, CanvasPanel canvas) {
			this(type, objects, canvas, true);
		}
		
		public UndoableObjectsEdit(EditType type, Vector<DLObject> objects, CanvasPanel canvas, boolean significant) {
			super(type, canvas, EditData.OBJECTS, significant);
			this.objects = objects;
			// Same rule as for connection lists: a null or empty objects vector forces significant
			// to false.
			if(objects==null || objects.size()==0) this.significant=false;
		}
		
	}

}
