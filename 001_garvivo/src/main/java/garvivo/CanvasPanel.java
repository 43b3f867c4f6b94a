/*
 * This panel is the circuit editor's drawing surface. It turns mouse presses, drags, releases and
 * clicks into placing new objects, rubber-band selection, single-pin and bundle connections, and
 * multi-point wire paths, then hands the results to the model. A set of public flags (addFlag,
 * deleteFlag, connectFlag, wireFlag, dragging, singleCon) records which action is in progress, and
 * clearAction resets all of them together. Connections move forward one connectCallback call at a
 * time, driven by connectFlag. The ue-prefixed methods apply or revert object lists, moves and
 * clipboards directly, while addCallback and recordMove post edits to ues. Registered connectors
 * get the first chance at each mouse event, and paintComponent draws the current state of every
 * action.
 */
package garvivo;

import garvivo.connect.BadConnectionException;
import garvivo.connect.ConnectDoc;
import garvivo.connect.Connector;
import garvivo.connect.ConnectorPanel;
import garvivo.connect.util.PinPair;
import garvivo.document.DLCardDoc;
import garvivo.document.DLObjDoc;
import garvivo.nav.util.CircularCircuitException;
import garvivo.state.Simulate;
import garvivo.undo.DLClipBoard;
import garvivo.undo.DLObjMove;
import garvivo.undo.DLUndoableEdit;
import garvivo.util.DLTools;
import garvivo.view.DLCard;
import garvivo.view.DLJK;
import garvivo.view.DLObject;
import garvivo.view.DLWire;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.undo.UndoableEditSupport;

/**
 * Both myFrame and model must be set before mouse events arrive, because the handlers and
 * clearAction dereference them without checking.
 */
public class CanvasPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * LON and LOFF are the only valid values of lightState, which indexes the two-element colour
	 * arrays below.
	 */
	public static final int LON = 0;
	static final int LOFF = 1;
	/**
	 * Direction codes accepted by nudge.
	 */
	static final int UP = 0;
	static final int DN = 1;
	static final int LF = 2;
	static final int RT = 3;
	/**
	 * Pixel step of one nudge: the big step or the small one.
	 */
	static final int NUDGEBIG = 5;
	static final int NUDGESMALL = 1;

	/**
	 * Wire points are stored shifted by -WIRESZ. Painting adds WIRESZ back for segment ends and
	 * draws the dot at p+WIREMARG with diameter WIREDIAM. Example: a click that snaps to (100,100)
	 * is stored as (95,95), its line end is (100,100), and its oval box runs from 97 to 103,
	 * centred on 100.
	 */
	public static final int WIRERAD = 3;
	public static final int WIREMARG = WIRERAD - 1;
	public static final int WIRESZ = WIRERAD * 2 - 1;
	public static final int WIREDIAM = WIRESZ + 1;

	// ----------------------------------------------
	// Color schemes

	static final Color idleColor = new Color(230, 230, 230);
	static final Color unpoweredColor = new Color(230, 230, 250);
	static final Color gridColor = new Color(200, 200, 200);
	/**
	 * Hairline dashed stroke (5 on, 3 off, 8 on, 3 off), used for the band rectangle and for the
	 * pending connection or bundle outline.
	 */
	static final Stroke markee = new BasicStroke(0, BasicStroke.CAP_ROUND,
			BasicStroke.JOIN_ROUND, 1, new float[] { 5, 3, 8, 3 }, 0);

	public static final Color mainBg[] = { Color.white, new Color(30, 30, 30) };
	public static final Color lineColor[] = { Color.black, Color.blue };
	public static final Color hotColor[] = { Color.red, Color.yellow };

	/**
	 * Holds the pending object to place, or the source of a connection; clearAction sets it back
	 * to null.
	 */
	private DLObject newObj = null; // object being added or connected
	/**
	 * Source pin position of a pending single connection; -1 means no pin.
	 */
	private int newCidx = -1;
	/**
	 * Captured at construction and restored by clearAction and by cancel clicks.
	 */
	private Cursor oldCursor = getCursor();
	private Cursor newCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
	private Point startPoint = new Point(0, 0);
	/**
	 * Starts as the same object as startPoint, but both are later replaced by fresh Points from
	 * events, so neither ever changes the other.
	 */
	private Point curPoint = startPoint;

	/**
	 * One grid tile gridSpace pixels square. paintComponent refills it on every paint, and tPaint
	 * repeats it over the panel.
	 */
	private transient java.awt.image.BufferedImage image;

	private transient TexturePaint tPaint;

	public int lightState = LON; // or LOFF

	public DLFrame myFrame;

	public DLModel model;

	public Vector<DLObject> selects = new Vector<DLObject>();

	public boolean connectMode;

	public boolean dragging = false;

	public boolean singleCon = false;

	public boolean deleteFlag = false;

	public boolean addFlag = false;

	public boolean banding = false;

	public boolean gridOn = true;

	public boolean gridShow = true;

	/**
	 * 0 means no connection in progress, 1 waits for a source, 2 has its source and waits for a
	 * target. 3 exists only inside connectCallback before clearAction resets it.
	 */
	public int connectFlag = 0;

	/**
	 * Last mouse position. It is the free end of the pending connection line and the anchor of the
	 * bundle outline.
	 */
	public int dx, dy;

	public int gridSpace = 10;

	/**
	 * -1 when no wire is being drawn; otherwise it counts left clicks since the wire began.
	 */
	public int wireFlag = -1;

	/**
	 * Rubber point that follows the mouse while a wire is drawn, stored with the same -WIRESZ
	 * shift as the points in wires.
	 */
	private Point wire1 = null;

	private Vector<Point> wires = null;

	/**
	 * Connectors are not Swing children. They are kept here so they can be painted and offered
	 * mouse events.
	 */
	private transient Vector<Connector> connectors = new Vector<Connector>();

	public transient UndoableEditSupport ues;

	/**
	 * Source pins of a pending bundle; newBundle is null for a single connection.
	 */
	public transient Vector<PinPair> newBundle = null;

	/**
	 * Rebuilt on each paint while banding, so getBandRect returns the last rectangle drawn.
	 */
	private transient Rectangle bandRect = null;

	/**
	 * Bundle outline rebuilt on each paint while dragging a bundle; canvas_mouseClicked and
	 * bundleCheck use it to find the target pins.
	 */
	private transient Polygon bandPoly = null;

	// -------------------------------------------------

	/**
	 * 
	 * @param myFrame
	 */
	public CanvasPanel(DLFrame myFrame) {
		super();
		this.myFrame = myFrame;
		// Every edit posted through ues reaches the frame's undo handler.
		this.ues = new UndoableEditSupport(this);
		ues.addUndoableEditListener(myFrame.undoHandler);
		try {
			// A failure here is only printed, which leaves the panel built but without mouse
			// listeners.
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 
	 * @param gridSpace
	 */
	public void setGridSpace(int gridSpace) {
		// gridSpace is public, but assigning it directly leaves tPaint on the old tile size. This
		// method resizes the tile and the paint together.
		this.gridSpace = gridSpace;
		image = new java.awt.image.BufferedImage(gridSpace, gridSpace,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		tPaint = new TexturePaint(image, new Rectangle(0, 0, gridSpace,
				gridSpace));
	}

	private void jbInit() throws Exception {
		// With no layout manager, every child view keeps the position given by setLocation.
		setLayout(null);
		setGridSpace(gridSpace);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				canvas_mouseClicked(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				canvas_mousePressed(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				canvas_mouseReleased(e);
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				canvas_mouseDragged(e);
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				canvas_mouseMoved(e);
			}
		});
	} // jbInit

	/**
	 * Snaps every object's view, not only the selected ones.
	 */
	public void snapToGrid() {
		for (DLObjDoc obj : model.dlObjects)
			obj.getView().fixGrid();
	}

	/**
	 * 
	 * @param obj
	 */
	public void addNewObj(DLObject obj) {
		// A wire switches into point-by-point drawing. Any other object waits for a click, where
		// canvas_mouseClicked centres it and calls addCallback.
		if (obj instanceof DLWire) {
			addConnector((DLWire) obj);
		}
		this.newObj = obj;
		addFlag = true;
		setCursor(newCursor);
	}

	/**
	 * Passes null to the model's removeCallback, then cancels whatever action was pending.
	 */
	public void removeObj() {
		model.removeCallback(null);
		clearAction();
		repaint();
	}

	/**
	 * 
	 * @param mode
	 *            true to connect, false to disconnect
	 */
	public void connectPair(boolean mode) {
		// Sets step 1, so the next connectCallback call raises connectFlag to 2 and records the
		// source.
		connectMode = mode;
		bandPoly = null;
		bandRect = null;
		connectFlag = 1;
		setCursor(newCursor);
	} // connectPair

	public void dropCircuit(String name, Point loc) throws BadConnectionException {
		// When newCardOrChip returns null, nothing is placed and newObj stays null.
		newObj = myFrame.projectManager.newCardOrChip(name);
		if (newObj == null) return;
		newObj.setLocation(loc);
		addCallback();
	}

	public void addCallback() {
		ues.postEdit(new DLUndoableEdit.UndoableObjectEdit(
				DLUndoableEdit.EditType.ADD, newObj, this));
		// The undo edit is posted before the object is added to the model. When the circular check
		// fails, the object is removed softly and the model keeps the dirty flag it had before.
		add(newObj);
		if (gridOn)
			newObj.fixGrid();
		// Placing a card keeps the current selection; any other new object clears it.
		if (!(newObj instanceof DLCard))
			model.clearSelect();
		try {
			// Only cards get the circular-definition check before being added.
			if (newObj instanceof DLCard)
				myFrame.projectManager.circCheck((DLCardDoc) (newObj.getDoc()));
			addToModel(true);
		} catch (CircularCircuitException e) {
			JOptionPane
					.showMessageDialog(
							this.myFrame,
							"Circular Definition Error: " + e.getMessage(),
							"Circuit Error", JOptionPane.ERROR_MESSAGE);
			boolean dirty = model.isDirty();
			model.ueRemove(newObj.getDoc(), false, DLModel.Degree.SOFT);
			model.setDirty(dirty);
			// Once the failed card has been removed, the project manager's state is reset.
			myFrame.projectManager.resetState();
		}
		clearAction();
		repaint();

	} // addCallback

	/**
	 * addCallback passes true here and ueAddObj passes false; the flag goes straight to
	 * model.addObj.
	 */
	public void addToModel(boolean softCheck) throws CircularCircuitException {
		model.addObj(newObj.getDoc(), softCheck);
	}

	/**
	 * Replays a recorded move by putting each object at its new location; ueUnMove below puts each
	 * back at its old one.
	 */
	public void ueMove(Vector<DLObjMove> objlist) {
		for (DLObjMove om : objlist)
			moveObj(om.getObj(), om.getNewLoc());
		repaint();
	} // ueMove

	public void ueUnMove(Vector<DLObjMove> objlist) {
		for (DLObjMove om : objlist)
			moveObj(om.getObj(), om.getOldLoc());
		repaint();

	} // ueUnMove

	// A connector dot moves with moveTo, which takes its legs along; fixGrid keeps the connector's
	// leg list in step.
	private static void moveObj(DLObject obj, Point to) {
		// moveTo takes the offset, not the target. Example: a dot at (40,40) moving to (50,30)
		// gets moveTo(10,-10).
		if (obj instanceof ConnectorPanel) {
			((ConnectorPanel) obj).moveTo(to.x - obj.getX(), to.y - obj.getY());
			obj.fixGrid();
		} else
			obj.setLocation(to.x, to.y);
	}

	/**
	 * Objects are re-added before any of the clipboard's connections are restored.
	 */
	public void ueAddClip(DLClipBoard board) {
		for (DLObjDoc obj : board.nobjlist)
			ueAddObj(obj.getView());
		for (ConnectDoc cx : board.ncxlist) {
			if (cx instanceof ConnectDoc)
				ueConnectDoc(cx);
		}
	}

	public void ueAddObjects(Vector<DLObject> selects) {
		for (DLObject obj : selects)
			ueAddObj(obj);
	} // ueAddObjects

	/**
	 * The view is added to the panel before the model; a circular-definition failure takes it off
	 * the panel again.
	 */
	public void ueAddObj(DLObject obj) {
		add(obj);
		model.clearSelect();
		try {
			// addToModel reads newObj, so it is set first; clearAction clears it again afterwards.
			newObj = obj;
			addToModel(false);
		} catch (CircularCircuitException e) {
			JOptionPane
					.showMessageDialog(this, "Circular Definition Error: "
							+ e.getMessage(), "Circuit Error",
							JOptionPane.ERROR_MESSAGE);
			remove(obj);
		}
		clearAction();
	}

	public void ueRemoveClip(DLClipBoard board) {
		// Uses HARD removal, where addCallback's failure path uses SOFT.
		for (DLObjDoc obj : board.nobjlist)
			model.ueRemove(obj, false, DLModel.Degree.HARD);
		for (ConnectDoc cx : board.ncxlist) {
			if (cx instanceof ConnectDoc)
				ueDisConnectDoc(cx);
		}
	}

	public void ueRemoveObjects(Vector<DLObject> selects) {
		for (DLObject obj : selects)
			ueRemoveObj(obj);
	} // ueRemoveObjects

	public void ueRemoveObj(DLObject obj) {
		// Uses the model's one-argument ueRemove, unlike the clipboard path, which passes the
		// removal degree itself.
		model.ueRemove(obj.getDoc());
	}

	public void ueConnectDocs(Vector<ConnectDoc> cxs) {
		for (ConnectDoc connectDoc : cxs) {
			model.ueConnect(connectDoc);
		}
	}

	public void ueConnectDoc(ConnectDoc cx) {
		model.ueConnect(cx);
	}

	public void ueDisConnectDocs(Vector<ConnectDoc> cxs) {
		for (ConnectDoc connectDoc : cxs) {
			model.ueDisconnect(connectDoc);
		}
	}

	public void ueDisConnectDoc(ConnectDoc cx) {
		model.ueDisconnect(cx);
	}

	/**
	 * A null object only cancels the pending action. A non-null one is handed to the model, and in
	 * that branch no repaint is requested here.
	 */
	public void removeCallback(DLObject obj) {
		if (obj == null) {
			clearAction();
			repaint();
			return;
		}
		model.removeCallback(obj.getDoc());
		clearAction();
	}

	/**
	 * 
	 * @param obj
	 */
	public void connectCallback(DLObject obj) {
		// A cidx of -1 means no pin was clicked; a null bundle means a single-pin connection.
		connectCallback(obj, -1);
	}

	/**
	 * 
	 * @param bundle
	 */
	public void connectCallback(Vector<PinPair> bundle) {
		connectCallback(null, -1, bundle);
	}

	/**
	 * 
	 * @param obj
	 * @param cidx
	 */
	public void connectCallback(DLObject obj, int cidx) {
		connectCallback(obj, cidx, null);
	}

	/**
	 * 
	 * @param obj
	 * @param cidx
	 * @param bundle
	 */
	public void connectCallback(DLObject obj, int cidx, Vector<PinPair> bundle) {
		if (bundle == null) {
			// Without a bundle, clicking empty space or a card away from any pin cancels the whole
			// connection.
			if ((obj == null) || ((obj instanceof DLCard) && cidx == -1)) {
				clearAction();
				repaint();
				return;
			}
		}
		// Example: connectPair sets 1, the first click gives 2 and stores the source, and the
		// second click gives 3, uses the target and then clearAction resets the flag to 0.
		connectFlag++;
		if (connectFlag == 2) {
			dragging = true;
			// Whether this is a single or bundle connection is fixed at step 2, and step 3
			// branches on it.
			singleCon = (bundle == null);
		}
		switch (connectFlag) {
		case 2:
			if (singleCon) {
				this.newObj = obj;
				this.newCidx = cidx;
				// Disconnecting a single pin needs no target, so the model gets a null target and
				// pin -1.
				if (!connectMode) {
					model.connectCallback(connectMode, obj, null, cidx, -1);
					clearAction();
					repaint();
				}
			} else {
				// A bundle with no pins cancels the connection.
				if (bundle.size() == 0) {
					clearAction();
					repaint();
					return;
				}
				newBundle = bundle;
				newObj = obj;
				this.newCidx = cidx;
				// Disconnecting a bundle needs no target bundle either.
				if (!connectMode) {
					buildBundle(newBundle, null);
					clearAction();
					repaint();
				}
				// else leave newBundle and newObj set for pane highlight
			}
			if (singleCon) {
				myFrame.setStatus("Click left to select <font color=red>target</font> of the "
						+ (connectMode ? "" : "dis") + "connection");
			} else {
				myFrame.setStatus("Drag over pins to select the <font color=red>target</font> of the bundle "
						+ (connectMode ? "" : "dis") + "connection");
			}
			return;
		case 3:
			if (singleCon) {
				if (newBundle == null) {
					if (bundle != null) // a bundle can't target a single pin
					{
						JOptionPane
								.showMessageDialog(DLFrame.frame,
										"Illegal Connection");
						// After the message, breaking out falls through to clearAction, which
						// cancels the connection.
						break;
					}
					// ignore connections to self, except between pins of a JK
					if (obj != null
							&& (!obj.equals(newObj)
									|| (obj instanceof DLJK && (newCidx != cidx)))) {
						model.connectCallback(connectMode, newObj, obj,
								newObj.posToPin(newCidx), obj
										.posToPin(cidx));
						break;
					}
					// Clicking the source itself keeps step 2 and the rubber line, so the user can
					// pick another target.
					connectFlag = 2;
					dragging = true;
					return;
				} else {
					model.connectCallback(connectMode, newObj, newBundle
							.elementAt(0).obj, cidx, newBundle.elementAt(0).pinNo);
				}
				break;
			}
			// Pairs target positions cidx, cidx+1, and so on with the source pins in order.
			// Positions at or past getMaxconnect, and pairs that badInOut rejects, are dropped, so
			// the target list can be shorter. Example: with 4 source pins, a click on position 6
			// of an 8-pin object keeps positions 6 and 7 only. With cidx -1, the bundle passed in
			// becomes the target.
			if (cidx != -1) {
				bundle = new Vector<PinPair>();
				for (int i = cidx; i < cidx + newBundle.size(); i++) {
					PinPair pinPair = newBundle.elementAt(i - cidx);
					if ((i < obj.getObjDoc().getMaxconnect())
							&& !ConnectDoc.badInOut(pinPair.obj.getObjDoc(),
									obj.getObjDoc(), pinPair.pinNo, i))
						bundle.add(new PinPair(obj, obj.posToPin(i)));
				}
			}
			// Clears the outline so a stale one is not reused by the next click.
			bandPoly = null;
			buildBundle(newBundle, bundle);
			break;
		} // switch
		clearAction();
		repaint();
	} // connectCallback

	/**
	 * A null destination asks the model for a disconnect of the source bundle only.
	 */
	private void buildBundle(Vector<PinPair> srcBundle,
			Vector<PinPair> dstBundle) {
		model.bundleCallback(connectMode, srcBundle, dstBundle);
	}

	void clearAction() {
		clearAction(true);
	}

	/**
	 * Resets every action flag, but leaves selects, banding and connectMode alone. Passing false
	 * leaves the simulation's frame power untouched; the empty-canvas click uses that.
	 */
	void clearAction(boolean doFramePower) {
		newObj = null;
		newBundle = null;
		bandPoly = null;
		bandRect = null;
		deleteFlag = false;
		addFlag = false;
		connectFlag = 0;
		dragging = false;
		singleCon = false;
		wireFlag = -1;
		wires = null;
		setCursor(oldCursor);
		myFrame.clearIdle();
		if (doFramePower)
			Simulate.setFramePower(true);
	} // clearAction

	void canvas_mousePressed(MouseEvent e) {
		checkConnectors(e);
		// When the frame is idle, a press does nothing unless a connection is under way.
		if (DLFrame.idle && connectFlag == 0)
			return;
		if (connectFlag > 1)
			return; // no banding in the middle of making bundles
		banding = true;
		bandPoly = null;
		bandRect = null;
		startPoint = e.getPoint();
		myFrame.getRootPane().requestFocus(); // the frame's key listener, on the root pane, nudges and deletes the selection
	} // canvas_MousePressed

	void canvas_mouseDragged(MouseEvent e) {
		// If a connector takes the drag, the band stops.
		if (checkConnectors(e)) {
			banding = false;
			return;
		}
		if (!banding && wireFlag < 0)
			return;
		curPoint = e.getPoint();
		repaint();
	} // canvas_MouseDragged

	void canvas_mouseReleased(MouseEvent e) {
		checkConnectors(e);
		int x1 = e.getX();
		int y1 = e.getY();
		// Squared distance from the press. Up to 25, meaning 5 pixels, counts as a click. Example:
		// 3 right and 4 down gives 25, a click; 5 and 1 gives 26, a band. A distance of 0 is not
		// passed on here.
		int dist = (x1 - startPoint.x) * (x1 - startPoint.x)
				+ (y1 - startPoint.y) * (y1 - startPoint.y);
		if (dist > 0 && dist <= 25) { // A boring old click!
			banding = false;
			canvas_mouseClicked(e);
			return;
		}
		if (!banding)
			return;
		banding = false;
		curPoint = e.getPoint();
		repaint();

		// Top-left corner of the band, whichever way the mouse was dragged.
		int xstart = Math.min(startPoint.x, curPoint.x);
		int ystart = Math.min(startPoint.y, curPoint.y);
		if (connectFlag == 0) // not currently connecting
		{
			// Grown by 10 pixels on every side. Example: a drag from (50,50) to (80,60) selects
			// with the rectangle (40,40,50,30). Shift is passed as the extend flag.
			Rectangle rect = new Rectangle(xstart - 10, ystart - 10, Math
					.abs(curPoint.x - startPoint.x) + 20, Math.abs(curPoint.y
					- startPoint.y) + 20);
			model.setSelecteds(rect, (e.getModifiers() & InputEvent.SHIFT_MASK) != 0);
		} else // currently connecting -> so start a bundle event
		{
			// The bundle rectangle is the exact band, with no margin.
			Rectangle rect = new Rectangle(xstart, ystart, Math
					.abs(curPoint.x - startPoint.x), Math.abs(curPoint.y
					- startPoint.y));
			getBundle(rect);
		}
	} // canvas_MouseReleased

	/**
	 * 
	 * @param rect
	 */
	public void getBundle(Rectangle rect) {
		Vector<PinPair> pp = new Vector<PinPair>();
		for (DLObjDoc obj : model.getDlObjects()) {
			DLObject view = obj.getView();
			// Collects every pin whose absolute position lies in rect, skipping pins with no
			// position offset.
			for (int i = 0; i < obj.getMaxconnect(); i++) {
				if (view.getPosOffset(i) != null) {
					Point p = new Point(view.getPosOffset(i));
					p.translate(view.getX(), view.getY());
					if (rect.contains(p))
						pp.add(new PinPair(view, i));
				}
			}
		}
		// Keeps only the pins of the same sex as the first one found, in model order. An empty
		// result reaches connectCallback, which cancels at step 2.
		if (pp.size() > 0) {
			DLObjDoc.Sex sx = pp.firstElement().obj.getDoc().getSex(
					pp.firstElement().pinNo);
			for (Iterator<PinPair> it = pp.iterator(); it.hasNext();) {
				PinPair ppx = it.next();
				if (!sx.equals(ppx.obj.getDoc().getSex(ppx.pinNo)))
					it.remove();
			}
		}
		connectCallback(pp);
	}

	public void fixGrid() {
		CanvasPanel canvas = (CanvasPanel) (this.getParent());
		int tmp = canvas.gridSpace;
		// Rounds the width and the position to the nearest multiple of the parent's gridSpace, and
		// keeps the height. Example: with 10, x 14 becomes 10 and x 15 becomes 20. The parent must
		// be a CanvasPanel.
		setSize(tmp * ((getWidth() + tmp / 2) / tmp), getHeight());
		setLocation(tmp * ((getX() + tmp / 2) / tmp), tmp
				* ((getY() + tmp / 2) / tmp));
	}

	public void fixCoords() {
		// Negative coordinates are clamped to 0. A position past the parent's far edge is pulled
		// back so that the far side meets the edge: parent width 800, panel width 60, x 810
		// becomes 740.
		if (getX() < 0)
			setLocation(new Point(0, getY()));
		if (getY() < 0)
			setLocation(new Point(getX(), 0));
		CanvasPanel canvas = (CanvasPanel) (this.getParent());
		if (getX() > canvas.getWidth())
			setLocation(new Point(canvas.getWidth() - getWidth(), getY()));
		if (getY() > canvas.getHeight())
			setLocation(new Point(getX(), canvas.getHeight() - getHeight()));
	}

	/**
	 * Handles a click on the canvas: drawing wires, cancelling add, delete and
	 * connect actions, picking a bundle target and placing a new object.
	 */
	void canvas_mouseClicked(MouseEvent e) {
		if (checkConnectors(e))
			return;

		// Each left click adds a snapped, shifted point unless it repeats the last one, so the
		// second click of a double click adds nothing. A double click finishes the wire, and any
		// other button cancels it.
		if (wireFlag >= 0) { // new wire
			if (e.getButton() == MouseEvent.BUTTON1) {
				wireFlag++;
				wire1 = gridify(e.getPoint());
				wire1.translate(-WIRESZ, -WIRESZ);
				if (wire1 != null
						&& (wires.size() == 0
								|| !wire1.equals(wires.get(wires.size() - 1))))
					wires.add(wire1);

				repaint();
				if (e.getClickCount() != 2)
					return;
				wireCallback();
			}
			clearAction();
			newObj = null;
			setCursor(oldCursor);
			myFrame.clearIdle();
			repaint();
		} else if (deleteFlag && DLTools.isButton3(e)) {
			model.clearSelect();
			removeCallback(null);
			repaint();
		} else if (addFlag && DLTools.isButton3(e)) {
			model.clearSelect();
			newObj = null;
			dragging = false;
			singleCon = false;
			setCursor(oldCursor);
			myFrame.clearIdle();
			repaint();
		} else if ((connectFlag > 0 && (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)) {
			model.clearSelect();
			connectCallback((DLObject) null);
		} else if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
			clearAction();
			model.clearSelect();
			connectPair(true);
			myFrame.setConnecting(true);
		} else if (connectFlag > 0) // banding
		{
			if (bandPoly != null) {
				for (DLObjDoc obj : model.dlObjects) {
					Vector<PinPair> pp = bundleCheck(obj);
					if (pp.size() > 0) {
						connectCallback(pp);
						return;
					}
				}
			}
			clearAction();
			model.clearSelect();
			repaint();
		} // banding
		else if (newObj == null)
		{
			clearAction(false);
			model.clearSelect();
			repaint();
		} else {
			// The new object is centred on the click point.
			newObj
					.setLocation(e.getX() - newObj.getWidth() / 2, e.getY()
							- newObj.getHeight() / 2);
			if (addFlag) {
				addCallback();
			}
			repaint();
		}
	} // canvas_MouseClicked

	/**
	 * Collects the pins of obj, starting at the first one inside the band
	 * polygon, that have the same sex as that pin.
	 */
	private Vector<PinPair> bundleCheck(DLObjDoc obj) {
		Vector<PinPair> ans = new Vector<PinPair>();
		try {
			if (obj.getView() == null)
				return ans;
			DLObject view = obj.getView();
			int start = -1;
			for (int i = 0; i < obj.getMaxconnect(); i++) {
				// bundleCheck tests the pin offset, moved by the view's location, against bandPoly,
				// passing over the source pins, which the outline encloses too. A null bandPoly
				// raises a NullPointerException, which is caught below and leaves the answer empty.
				if (!newBundle.contains(new PinPair(view, i)) && bandPoly.contains(view.getX()
						+ view.getPosOffset(i).x, view.getY() + view.getPosOffset(i).y)) {
					start = i;
					break;
				}
			}
			// From that first pin onward, takes every pin with the same sex, including pins
			// outside the outline. Example: if pin 3 is first inside and pins 3, 5 and 7 share its
			// sex, the answer is those three.
			if (start >= 0) {
				DLObjDoc.Sex sx = obj.getSex(start);
				for (int i = start; i < obj.getMaxconnect(); i++) {
					if (sx.equals(obj.getSex(i)))
						ans.add(new PinPair(view, i));
				}
			}
		} catch (java.lang.NullPointerException e) {
		}
		return ans;
	}

	void canvas_mouseMoved(MouseEvent e) {
		checkConnectors(e);
		// The mouse position is tracked always, but repaints happen only at step 2 of a connection
		// or while drawing a wire.
		dx = e.getX();
		dy = e.getY();
		if (connectFlag != 2 && wireFlag < 0)
			return;
		if (wireFlag >= 0) {
			// The rubber point snaps to the grid as the mouse moves.
			wire1 = gridify(e.getPoint());
			wire1.translate(-WIRESZ, -WIRESZ);
		}

		repaint();
	} // canvas_MouseMoved

	/**
	 * Paints the background or grid, the connections, the selection band, the
	 * pending connection or bundle outline and any wire being drawn.
	 * 
	 * @param g
	 *            the graphics context
	 */
	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		// The tile is refilled each time with the current background and given a 2-by-2 dot in its
		// corner, giving one dot every gridSpace pixels. The background is idle grey first, then
		// unpowered, then the light scheme.
		if (gridShow && lightState == LON) {
			java.awt.Graphics gridGraphics = image
					.getGraphics();
			gridGraphics.setColor(DLFrame.idle ? idleColor : !Simulate
					.isFramePower() ? unpoweredColor : mainBg[lightState]);
			gridGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			gridGraphics.setColor(gridColor);
			gridGraphics.drawRect(0, 0, 1, 1);
			Graphics2D tiler = (Graphics2D) g;
			tiler.setPaint(tPaint);
			tiler.fill(new Rectangle(0, 0, getWidth(), getHeight()));
		} else {
			setBackground(DLFrame.idle ? idleColor : !Simulate.isFramePower() ? unpoweredColor
					: mainBg[lightState]);
			super.paintComponent(g);
		}
		// The model may still be null before setModel is called.
		if (model != null)
			model.drawConnections(g, lineColor[lightState],
					hotColor[lightState]);
		drawConnectors(g);

		g.setColor(lineColor[lightState]);
		if (banding) {
			int xstart = Math.min(startPoint.x, curPoint.x);
			int ystart = Math.min(startPoint.y, curPoint.y);
			bandRect = new Rectangle(xstart, ystart, Math.abs(curPoint.x
					- startPoint.x), Math.abs(curPoint.y - startPoint.y));
			Stroke holdStroke = g2d.getStroke();
			g2d.setStroke(markee);
			g2d.draw(bandRect);
			g2d.setStroke(holdStroke);
		}
		if (dragging) {
			// A pending disconnection is drawn in red.
			if (!connectMode)
				g.setColor(Color.red);
			Stroke holdStroke = g2d.getStroke();
			g2d.setStroke(markee);
			if (singleCon) {
				// Line from the mouse to the source pin's connect point.
				try {
					g.drawLine(dx, dy, newObj.getX()
							+ newObj.getConnectOffset(newCidx).x, newObj.getY()
							+ newObj.getConnectOffset(newCidx).y);

				} catch (java.lang.NullPointerException e) {
				}
			} else {
				// Quadrilateral from the first and last source pins to the mouse, as tall as the
				// span of the source pins; kern turns it around for input pins. Example, with both
				// pins on one output object at (100,50) and (100,90) and the mouse at (200,60):
				// (95,45), (205,55), (205,105), (95,95).
				DLObject tObj = newBundle.firstElement().obj;
				int tPinNo = newBundle.firstElement().pinNo;
				Point tPt = tObj.getPosOffset(tPinNo);
				DLObject bObj = newBundle.lastElement().obj;
				int bPinNo = newBundle.lastElement().pinNo;
				Point bPt = bObj.getPosOffset(bPinNo);
				int kern = 5;
				if (tObj.getDoc().isInput(tPinNo))
					kern = -kern;
				int[][] poly = {
						{ tPt.x + tObj.getX() - kern, dx + kern, dx + kern,
								bPt.x + bObj.getX() - kern },
						{ tPt.y + tObj.getY() - 5, dy - 5,
								dy + (bPt.y - tPt.y) + 5,
								bPt.y + bObj.getY() + 5 } };
				bandPoly = new Polygon(poly[0], poly[1], 4);
				g2d.draw(bandPoly);

				FontMetrics fm = g2d.getFontMetrics();
				String tmp = Integer.toString(newBundle.size());
				// The pin count is centred between the first two x coordinates and placed between
				// the top-right and bottom-left y values.
				int x0 = (poly[0][0] + poly[0][1] - fm.stringWidth(tmp)) / 2;
				int y0 = (poly[1][1] + poly[1][3]) / 2 + 5;
				g2d.drawString(tmp, x0, y0);
			}
			g2d.setStroke(holdStroke);
		}
		if (wires != null) {
			Point wire0 = null;
			if (wires.size() > 0) {
				// Only the first point gets a dot. Each point is shifted back by WIRESZ and joined
				// to the one before it.
				for (Point p : wires) {
					if (wire0 == null)
						g.drawOval(p.x + WIREMARG, p.y + WIREMARG, WIREDIAM,
								WIREDIAM);
					Point q = (Point) (p.clone());
					q.translate(WIRESZ, WIRESZ);
					if (wire0 != null)
						g.drawLine(wire0.x, wire0.y, q.x, q.y);
					wire0 = q;
				}
			}
			if (wire1 == null)
				return;

			// Dot and rubber segment to the point under the mouse.
			g.drawOval(wire1.x + WIREMARG, wire1.y + WIREMARG, WIREDIAM,
					WIREDIAM);
			Point q = (Point) (wire1.clone());
			q.translate(WIRESZ, WIRESZ);
			if (wire0 != null)
				g.drawLine(wire0.x, wire0.y, q.x, q.y);
		}

	} // paintComponent

	/**
	 * Get the nearest grid point
	 * **/
	public Point gridify(Point p) {
		// Rounds to the nearest grid line, with halves rounding up for non-negative input. With
		// 10, 14 gives 10 and 15 gives 20.
		int xg = gridSpace * ((p.x + gridSpace / 2) / gridSpace);
		int yg = gridSpace * ((p.y + gridSpace / 2) / gridSpace);
		return new Point(xg, yg);
	}

	/**
	 * True during a run of nudges made with next set. The old locations are then recorded once,
	 * and finishNudge posts one move edit for the whole run.
	 */
	boolean nudging = false;

	public void recordOldLocs() {
		for (DLObject obj : selects)
			obj.setOldLoc(obj.getLocation());
	}

	/**
	 * The locations saved by recordOldLocs must belong to the same selection; each object's old
	 * and current location become one undoable move.
	 */
	public void recordMove() {
		Vector<DLObjMove> v = new Vector<DLObjMove>();
		for (DLObject obj : selects)
			v.add(new DLObjMove(obj, obj.getOldLoc(), obj.getLocation()));
		ues.postEdit(new DLUndoableEdit.UndoableMoveEdit(
				DLUndoableEdit.EditType.MOVE, v, this));
	}

	public void finishNudge() {
		nudging = false;
		recordMove();
	}

	public void nudge(boolean small, int direction, boolean next) {
		// Example: three big nudges right made with next, then finishNudge, give one undo step of
		// 15 pixels. A nudge without next records and posts its own edit.
		if (next) {
			if (!nudging)
				recordOldLocs();
			nudging = true;
		} else
			recordOldLocs();
		int size = small ? NUDGESMALL : NUDGEBIG;
		for (Iterator<DLObject> i = selects.iterator(); i.hasNext();) {
			DLObject obj = i.next();
			switch (direction) {
			case UP:
				obj.setLocation(obj.getX(), obj.getY() - size);
				break;
			case DN:
				obj.setLocation(obj.getX(), obj.getY() + size);
				break;
			case LF:
				obj.setLocation(obj.getX() - size, obj.getY());
				break;
			case RT:
				obj.setLocation(obj.getX() + size, obj.getY());
				break;
			}
			// Each nudged object is clamped inside the canvas.
			obj.fixCoords();
		}
		if (!next)
			recordMove();
		// Any nudge marks the model dirty.
		model.setDirty(true);
		repaint();
	}

	public Rectangle getBandRect() {
		return bandRect;
	}

	public Polygon getBandPoly() {
		return bandPoly;
	}

	/**
	 * @return the model
	 */
	public DLModel getModel() {
		return model;
	}

	/**
	 * @param model
	 */
	public void setModel(DLModel model) {
		this.model = model;
	}

	/**
	 * 
	 * @param obj
	 */
	private void addConnector(DLWire obj) {
		// Starts wire drawing with an empty point list; the wire object is kept as newObj.
		this.newObj = obj;
		wireFlag = 0;
		wire1 = null;
		wires = new Vector<Point>();
	}

	private void wireCallback() {
		// Fewer than two points create no connector. A circular-definition error here is only
		// printed.
		if (wires.size() > 1) {
			Connector cnc = new Connector(wires, this);
			cnc.setSeqNo(model.nextObjectIdx(cnc));
			try {
				model.addObj(cnc, true);
			} catch (CircularCircuitException e) {
				e.printStackTrace();
			}
		}
	}

	public void addObjDoc(DLObjDoc obj, int i) {
		// Connectors get a reference to this canvas instead of becoming Swing children; other
		// views are inserted at child index i.
		if (obj instanceof Connector)
			((Connector) obj).setCanvas(this);
		else
			this.add(obj.getView(), i);
	}

	/**
	 * 
	 * @param cnc
	 */
	public void addConnector(Connector cnc) {
		// A connector is registered at most once.
		if (!connectors.contains(cnc))
			connectors.add(cnc);
	}

	/**
	 * 
	 * @param cnc
	 */
	public void removeConnector(Connector cnc) {
		connectors.remove(cnc);
	}

	/**
	 * 
	 * @param g
	 */
	private void drawConnectors(Graphics g) {
		for (Connector cnc : connectors) {
			cnc.drawConnections(g);
		}
	}

	/**
	 * 
	 * @param e
	 * @return whether a connector captured the event
	 */
	private boolean checkConnectors(MouseEvent e) {
		// In a frozen project, connectors get no mouse events.
		if (DLFrame.frame.currentProject().isFreeze())
			return false;
		boolean ans = false;
		for (Connector cnc : connectors) {
			// Because of the short-circuit, once one connector captures the event the later ones
			// are not asked.
			ans = ans || cnc.polyCapture(e);
		}
		return ans;
	}

} // CanvasPanel
