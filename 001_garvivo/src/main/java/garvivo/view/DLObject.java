package garvivo.view;

import garvivo.CanvasPanel;
import garvivo.DLFrame;
import garvivo.DLModel;
import garvivo.document.DLObjDoc;
import garvivo.state.Simulate;
import garvivo.undo.DLObjMove;
import garvivo.undo.DLUndoableEdit;
import garvivo.util.DLTools;
import garvivo.view.util.TriggerPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;

public class DLObject extends JPanel implements Cloneable{

	public static final int GAP = 10, GAP2 = 10; // offset to next connector or scroll bar
	static final int WD = 40, HT = 40;
	static final String DELETE = "Delete", TRIGGER = "Trigger", COPY = "Copy";
	static final long serialVersionUID = 5019337787770569378L;
	static final Color[] COLD = { Color.black, Color.blue };
	static final Color[] HOT = { Color.red, Color.yellow };
	static final Color[] DISCONNECT = { Color.black, Color.lightGray };
	static final Color DISFILL =  new Color (110,110,110);
	public static final Color SELECT = new Color (180,180,180);		
	static final BasicStroke MULTISTROKE = new BasicStroke (3);
	static final BasicStroke SINGLESTROKE = new BasicStroke (1);
	protected transient Point oldLoc, offsetVec;
	protected transient boolean selected = false, dragging = false, splashed = false;
	protected transient JPopupMenu contextMenu;
	protected Color myColor; // should be transient, but go with default for now
	protected int mouseIdx = -1; // Index of pin under the mouse
// position of top connector, if this object has no connectors, it is null.
	protected Point[] connectOffset = null;
// meaningful control for keeping in message sequence
	protected int seqNo = -1;
// object model for this view
	protected transient DLObjDoc objDoc = null;
// set to false if you want no triggers
	protected boolean doTrigger = true;
	// trigger dialog error messages to pass on to TriggerPanel.triggerDialog
	private static final String[] triggerDialogMsgs= {
		 "", // none
		"Please select clock input and mode", "Please select mode" };
	protected JMenuItem deleteItem;
	protected JMenuItem copyItem;
	protected JMenuItem triggerItem;

	/**
	 * class TriggerPair
	 * holds the position of a trigger input and the desired trigger for that input
	 */
	public static class TriggerPair {
		public int pinNo = 0;
		public DLObjDoc.Trigger trigger = DLObjDoc.Trigger.BOTH;
		public TriggerPair (int pinNo, DLObjDoc.Trigger trigger) {
			this.pinNo = pinNo; this.trigger = trigger;
		}

		/**
		 * If either token is missing or malformed, the constructor returns early and the defaults
		 * stay: pin 0 and BOTH.
		 */
		public TriggerPair (String triggerpair) {
			StringTokenizer tok = new StringTokenizer (triggerpair);
			int pinNo = 0;
			DLObjDoc.Trigger trigger = DLObjDoc.Trigger.BOTH;
			try {
				pinNo = Integer.parseInt(tok.nextToken());
				trigger = Enum.valueOf(DLObjDoc.Trigger.class, tok.nextToken());
			} catch (Exception e) {
				return;
			}
			this.pinNo = pinNo; this.trigger = trigger;
		}
		public String toString() { return ""+pinNo+" "+trigger; }
	}
	
	/**
	 * public DLObject()
	 * default constructor
	 * sequence number is initialized to -1 for unassigned
	 */
	public DLObject() { this (-1); }
	
	/**
	 * public DLObject(int seqNo)
	 * @param seqNo sequence number for undefined order of construction
	 */
	public DLObject(int seqNo) {
		this.seqNo = seqNo;
	}

	/**
	 * public DLObject(DLObjDoc objDoc)
	 * creates the view and stores model and view pointers in objDoc and view
	 * also saves the seqNo in the model to associate the model with the view
	 * @param objDoc the model
	 */
	public DLObject (DLObjDoc objDoc) {
// create view
		this (objDoc.getSeqNo());
// save pointers to model and view
		setDoc (objDoc);
// save seqNo in model
		objDoc.setSeqNo (seqNo);
// initialize info in view from seqNo
		setLocation(objDoc.getLocation());
	}

	/**
	 * public void setDoc(DLObjDoc objDoc)
	 * Links the model and this view, allocates the connector offsets and
	 * initializes the view.
	 */
	public void setDoc(DLObjDoc objDoc) {
		this.objDoc = objDoc;
		objDoc.setView(this);
		// Slots are allocated here but left null; subclasses are expected to fill the positions
		// they use.
		connectOffset = new Point [objDoc.getMaxconnect()];
		initView();
	}

	public void postDoc()  {}
	
	public void installDoc(DLObjDoc objDoc) {
		this.objDoc = objDoc;
		objDoc.setView(this);
	}

	protected int maxconnect() { return objDoc.getMaxconnect(); }

	/**
	 * protected void initView()
	 * Initializes the view. Sets the view up so it is visible on screen and
	 * sane. Sets up the necessary listeners for this to work.
	 */
	protected void initView() {
		setLayout(null);
		setFont(getFont().deriveFont(Font.BOLD));
		setMinimumSize(new Dimension(stdwd (), stdht()));
		setPreferredSize(new Dimension(stdwd (), stdht()));
		setSize(new Dimension (stdwd (), stdht()));
		selected = false;
		dragging = false;
		splashed = false;
		addNewMouseListeners();
	}

	/**
	 * protected void createPopup()
	 * Sets up the object's context menu with a copy item and, if triggers are
	 * enabled, a trigger item.
	 */
	protected void createPopup(){
		contextMenu = new JPopupMenu();
		// The Delete item is built but not added to the menu, so only Copy and, when enabled,
		// Trigger appear.
		contextMenu.add (new JMenuItem ("Actions:"));
		deleteItem = new JMenuItem("  Delete Object");
		deleteItem.addActionListener(new PopupActionListener());
		deleteItem.setActionCommand (DELETE);
		copyItem = new JMenuItem("  Copy Object");
		copyItem.addActionListener(new PopupActionListener());
		copyItem.setActionCommand (COPY);
		contextMenu.add(copyItem);
		if (doTrigger) {
			triggerItem = new JMenuItem("  Configure Trigger...");
			triggerItem.addActionListener(new PopupActionListener());
			triggerItem.setActionCommand (TRIGGER);
			contextMenu.add(triggerItem);
		}
	}

	public DLObject getParentObj() { 
		return (DLObject) getParent();
	}

	public void obj_mousePressed(MouseEvent e1) {
		// A splashed view forwards the press to its parent view, translating the point into the
		// parent's coordinates; with no parent view it only clears the splashed flag.
		if (isSplashed()) {
			if (getParent() instanceof DLObject) {
				e1.translatePoint (getX(), getY());
				getParentObj ().obj_mousePressed (e1);
				return;
			}
			setSplashed(false);
			return;
		}
		CanvasPanel canvas = getCanvas (this);
		if (canvas == null ) return;
		if (DLFrame.idle) return;
// test for simulate in progress
		if (DLFrame.frame.currentProject().isFreeze()) return;
		// The press point is kept so drags move the object by the mouse's offset from where it was
		// grabbed, and oldLoc is kept as the starting point for the undo edit.
		offsetVec = e1.getPoint();
		oldLoc = getLocation();
		DLFrame.frame.getRootPane().requestFocus(); // the frame's key listener, on the root pane, nudges and deletes the selection
		if (isSelected ()) {
			canvas.model.startSelected (e1.getPoint()); // save where you started
		} else if ((e1.getModifiers() & InputEvent.SHIFT_MASK) == 0)
			canvas.model.clearSelect(); // unshift button
		dragging = true;
	}

	public void obj_mouseDragged(MouseEvent e1) {
		if (isSplashed()) { // pass it on to parent
			e1.translatePoint (getX(), getY());
			getParentObj ().obj_mouseDragged (e1);
			return;
		}
		// Drags only move the object after a press that passed all the checks in obj_mousePressed.
		if (!dragging) return; // was a click that turned into a drag
		setLocation (new Point (getX() + e1.getX()-offsetVec.x,
			getY() + e1.getY()-offsetVec.y));
		CanvasPanel canvas = getCanvas (this);
		if (canvas == null) return;
		canvas.model.setDirty(true);
		if (isSelected ()) {
			canvas.model.moveSelected (objDoc, e1.getX(), e1.getY());
	        }
		canvas.repaint();
	}

	public void obj_mouseReleased(MouseEvent e1) {
		int x1 = e1.getX(), y1 = e1.getY();
		int dist = 0;
		if (offsetVec != null)
			dist = (x1-offsetVec.x)*(x1-offsetVec.x) + (y1-offsetVec.y)*(y1-offsetVec.y);
		// dist is the squared distance from the press point, so 25 means within 5 pixels; a
		// release exactly at the press point gives 0 and is not treated as a click here.
		if (dist > 0 && dist <= 25) { // normal click is within 5 pixels
			obj_mouseClicked (e1);
			return;
		}
		if (isSplashed()) { // pass it on to parent
			e1.translatePoint (getX(), getY());
			getParentObj ().obj_mouseReleased (e1);
			return;
		}
		if (!dragging) return; // was a click that turned into a drag
		dragging = false;
		// Coordinates are clamped before the move is recorded so the undo edit stores the final
		// on-canvas position.
		fixCoords();
		CanvasPanel canvas = getCanvas (this);
		if (canvas == null) return;
		Vector<DLObjMove> v = new Vector<DLObjMove> ();
		// With a selection the model fills the vector with one move per selected object; otherwise
		// only this object's move from oldLoc is recorded.
		if (isSelected ())
			canvas.model.stopSelected(v);
		else
			v.add (new DLObjMove (this, oldLoc, getLocation()));
		// An undo edit is posted only when the object actually moved, so a press and release in
		// place leaves the undo stack untouched.
		if (!oldLoc.equals (getLocation())) {
			canvas.ues.postEdit (new DLUndoableEdit.UndoableMoveEdit(
				DLUndoableEdit.EditType.MOVE, v, canvas));
		}
		if (canvas.gridOn) fixGrid();
		canvas.repaint();
	}

	public void fixGrid () {
		CanvasPanel canvas = getCanvas (this);
		if (canvas == null) return;
		int tmp = canvas.gridSpace;
		// Integer division rounds to the nearest grid multiple; with gridSpace 10, a width of 44
		// becomes 40 and 45 becomes 50. Only the width is snapped, the height is left as is.
		setSize (tmp*((getWidth()+tmp/2)/tmp), getHeight());
		// Same rounding for the location, so x 37 snaps to 40 and x 32 to 30; the model location
		// follows through the overridden setLocation.
		setLocation (tmp*((getX()+tmp/2)/tmp), tmp*((getY()+tmp/2)/tmp));
	}

	protected void obj_mouseClicked(MouseEvent e1) {
		if (isSplashed()) {
			if (e1.getClickCount() == 2)
				((DLAbstract)getParentObj ()).obj_mouseClicked (e1);
			return;
		}
		CanvasPanel canvas = getCanvas (this);
// button three outside connect mode shows the context menu
		if (canvas != null && canvas.connectFlag == 0 &&
			DLTools.isButton3(e1) && !e1.isAltDown()) {
			showContextMenu (e1);
			return;
		}
// if double alt click, just send out connection list
		if (e1.getClickCount() ==2 && e1.isAltDown()) {
			objDoc.listConnections(0);
			return;
		}
		if (canvas == null) return;
		canvas.dragging = false;
		if (canvas.deleteFlag) {
			if (DLTools.isButton3(e1)) { // button three, leave delete state
				canvas.removeCallback(null);
			} else { // delete this object and its connections
				canvas.removeCallback(this);
			}
			return;
		}
		if (canvas.connectFlag > 0) {
			if (DLTools.isButton3(e1)) {
				canvas.connectCallback((DLObject)null);
				return;
			} // button three, leave connect state
			// In connect mode a left click passes the chosen connector on, and processing
			// continues to selection after that.
			canvas.connectCallback(this, connectIndex(canvas.connectMode, e1));
		}
// test for simulate in progress
		if (DLFrame.idle) return;
		if (!e1.isShiftDown()) { // individual select and deselect all others
			objDoc.setSelected(true);
		} else // shifted once toggles state
			objDoc.setSelected(!isSelected());
	}

	protected void showContextMenu(MouseEvent e1){
		createPopup();
		contextMenu.show(this, e1.getX(), e1.getY());
	}

	protected void obj_mouseMoved(MouseEvent e1) {
		if (isSplashed()) return;
		CanvasPanel canvas = getCanvas (this);
		if (canvas == null) return;
		if (canvas.dragging) {
			canvas.dx=e1.getX() + getX();
			canvas.dy=e1.getY() + getY();
			canvas.repaint();
		} 
		mouseIdx = -1;
		if (canvas.connectFlag == 0) return;
		mouseIdx = choosePin(e1);
		canvas.repaint();
	}

	protected void obj_mouseEntered(MouseEvent e1) {
		if (isSplashed()) return;
		CanvasPanel canvas = getCanvas (this);
		if (canvas == null) return;
		canvas.myFrame.setStatus (objDoc.getQualifiedName(), true);
		mouseIdx = -1;
		if (canvas.connectFlag == 0) return;
		mouseIdx = choosePin(e1);
		canvas.repaint();
	}

	protected void obj_mouseExited(MouseEvent e1) {
		if (isSplashed()) return;
		CanvasPanel canvas = getCanvas (this);
		if (canvas == null) return;
		canvas.myFrame.resetStatus (true);
		mouseIdx = -1;
		setToolTipText(null);
		canvas.repaint();
	}

	/**
	 * public int choosePin(MouseEvent e1)
	 * chooses the connector near the mouse on the side of the box the mouse is on
	 * @param e1 mouse event with position
	 * @return index of closest connection, or -1 if not near enough
	 */
	public int choosePin(MouseEvent e1) {
		// Returns -1 when the view has no connectors; null entries in the array are skipped as
		// pins with no position.
		if (connectOffset == null) return -1;
		for (int i=0; i<connectOffset.length; i++) {
			if (connectOffset[i] == null) continue;
// next two lines make sure you must be on correct side of box
			if (e1.getX() < getWidth()/2 && connectOffset[i].x > getWidth()/2) continue;
			if (e1.getX() >= getWidth()/2 && connectOffset[i].x <= getWidth()/2) continue;
			if (Math.abs(connectOffset[i].y-e1.getY())>5) continue;
			return i;
		}
		return -1;
	}

	boolean hiliting (int n) {
		if (isSplashed()) return false;
		CanvasPanel canvas = getCanvas (this);
		if (canvas == null) return false;
		// In single connector mode only the pin under the mouse is highlighted, whatever the
		// connect flag is.
		if (canvas.singleCon) { // only one connector is active
			if (n == mouseIdx) return true;
			return false;
		}
		switch (canvas.connectFlag) {
// not connecting, nothing to hilite
			case 0: return false;
// single pin, hilite the one under the mouse or inside the rubberband
			case 1: {
// test if this rubberband select is picking this object, then search to see
// if this pin is included in the cut
				Rectangle bandRect = canvas.getBandRect();
				if (bandRect == null) {
					if (n == mouseIdx) return true;
					return false;
				}
				Point p = new Point (getConnectOffset (n));
				p.translate (getLocation().x, getLocation().y);
				return bandRect.contains (p); 
			}
// multiple pins, hilite each pin as you will make another connection
// or each newly pasted pin
			case 2: {
				// In multi-pin mode, when a new bundle starts on this object, the pins from the
				// bundle's first pin through as many positions as the bundle's size are
				// highlighted.
				if (canvas.newBundle != null &&
					canvas.newBundle.firstElement().obj.equals (this))
				{
					if (n >= pinToPos(canvas.newBundle.firstElement().pinNo) &&
						n < pinToPos(canvas.newBundle.firstElement().pinNo +
						canvas.newBundle.size())) return true;
					return false;
				}
// search to see if this pin is included in the cut
				Polygon bandPoly = canvas.getBandPoly();
				if (bandPoly == null) return false;
				Point p = new Point (getPosOffset (posToPin(n)));
				p.translate (getLocation().x, getLocation().y);
				return bandPoly.contains (p); 
			}
			}
		return false;
	}

	/**
	 * Walks up the parents until it reaches a CanvasPanel; returns null if the view is not on a
	 * canvas.
	 */
	protected CanvasPanel getCanvas (Component object) {
		while (object != null && !(object instanceof CanvasPanel))
			object = object.getParent();
		return (CanvasPanel) object;
	}

	protected void hilitify (Graphics2D g2, int n, Color c) {
		if (hiliting(n)) { // this pin is marked
			g2.setStroke (MULTISTROKE);
			g2.setColor (HOT[0]);
		} else {
			g2.setStroke (SINGLESTROKE);
			g2.setColor (c);
		}
	}

// these methods draw the connector lines for components with their connector
// pins on the left or the right; left pins come first in the index order
	protected void drawPins (int[] oEnd, Graphics2D g2, Color c) {
// control pin(s)
		int top = objDoc.getMaxconnect()-1;
		for (int i = 0; i<top; i++) {
			hilitify (g2,  i, c);
			g2.drawLine(connectOffset[i].x,connectOffset[i].y, oEnd[i],
				connectOffset[i].y);
		}
// output pin
		hilitify (g2, top, c);
		g2.drawLine(oEnd[top],connectOffset[top].y,connectOffset[top].x, 
			connectOffset[top].y);
	}

	protected void drawPins (int[] lEnd, int[] rEnd, Graphics2D g2, Color c) {
		drawPins (lEnd, rEnd, g2, c,-1000);
	}

	protected void drawPins (int[] lEnd, int[] rEnd, Graphics2D g2, Color c,
		int cldn)
	{
		// Left pins use indices 0 to topl-1, and right pins follow them in connectOffset.
		int topl = lEnd.length, topr = topl+rEnd.length;
// input pins
		for (int i = 0; i<topl; i++) {
			hilitify (g2, i, c);
			// cldn selects one left pin to draw with a small circle before its end: a positive
			// value draws a white-filled circle, and a negative value draws the line in full under
			// a white outline. The default -1000 matches no pin, so every line is drawn plain.
			if (i != Math.abs(cldn)) {
				g2.drawLine(connectOffset[i].x,connectOffset[i].y, lEnd[i],
					connectOffset[i].y);
			} else if (i == cldn) {
				g2.drawLine(connectOffset[i].x,connectOffset[i].y, lEnd[i]-7,
					connectOffset[i].y);
				Color hold = g2.getColor();
				g2.setColor(Color.white);
				g2.fillOval(lEnd[i]-7, connectOffset[i].y-3, 6, 6);
				g2.setColor (hold);
				g2.drawOval(lEnd[i]-7, connectOffset[i].y-3, 6, 6);
			} else if (i == -cldn) {
				Color hold = g2.getColor();
				g2.setColor(Color.white);
				g2.drawOval(lEnd[i]-7, connectOffset[i].y-3, 6, 6);
				g2.setColor (hold);
				g2.drawLine(connectOffset[i].x,connectOffset[i].y, lEnd[i],
					connectOffset[i].y);
			}
		}
// output pins
		for (int i = topl; i<topr; i++) {
			hilitify (g2, i, c);
			g2.drawLine(rEnd[i-topl],connectOffset[i].y,connectOffset[i].x,connectOffset[i].y);
		}
	}

	public int connectIndex(boolean connectType, MouseEvent e1) { return -1; }

	public void fixCoords() {
		if (getX() < 0) setLocation(new Point (0, getY()));
		if (getY() < 0) setLocation(new Point (getX(), 0));
		CanvasPanel canvas = getCanvas (this);
		if (canvas == null) return;
		// The object is pulled back only once its origin is past the canvas edge, and it is then
		// placed flush with that edge.
		if (getX() > canvas.getWidth())
			setLocation(new Point (canvas.getWidth()-getWidth(), getY()));
		if (getY() > canvas.getHeight())
			setLocation(new Point (getX(), canvas.getHeight()-getHeight()));
	}

/**
 * public int getLightIdx()
 * @return lightIdx if component under this object, zero otherwise
 */
	public int getLightIdx () {
		CanvasPanel comp = getCanvas(this);
		if (comp != null) return comp.lightState;
		return 0;
	}

	public void paintComponent (Graphics g) {
		g.setColor(selectLine());
		paintTrigger (g);
	}

// draws the trigger glyph beside the trigger pin
	protected void paintTrigger (Graphics g) {
		TriggerPair pair = objDoc.getTriggerPair();
		// A negative pinNo means there is no trigger glyph to draw.
		if (pair.pinNo >=0) {
			Font hold = g.getFont();
			g.setFont (g.getFont().deriveFont(Font.BOLD, 6f));
			g.drawString(
				pair.trigger.glyph,0,(pair.pinNo+1)*HT/maxconnect()-1);
			g.setFont (hold);				
		}
	}

/**
 * public Color selectLine()
 * @return color Line to outline this object based on state and lite
 */
	public Color selectLine() {
		int state = !Simulate.isFramePower() ? -1 : getObjDoc().getPowerState();
		int lon = getLightIdx();
		// Selection overrides the state colour. With frame power off the state is -1, and the
		// light index picks between the two colours of each pair.
		return isSelected() ? SELECT : 
			state == -1 ? DISCONNECT [lon] : 
				state == 1 ? HOT[lon] : COLD[lon];
	}
	public void selectFill (Graphics g, Color c) { g.setColor(selectFill(c)); }
/**
 * public Color selectFill (Color c)
 * @return color to fill this object based on state and lite
 */
	public Color selectFill (Color c) {
// select color
		int state = !Simulate.isFramePower() ? -1 : getObjDoc().getPowerState();
		// Unpowered fills are darkened twice, or three times if selected. Powered fills are
		// darkened once when selected, brightened when the state is 1, and otherwise left
		// unchanged.
		return state == -1 ? 	
			isSelected() ? c.darker().darker().darker() :
			c.darker().darker() :
			isSelected() ? c.darker() : state == 1 ? c.brighter() : c;
	}

	public int stdwd () { return WD; }
	public int stdht () { return HT; }

	public void setSelected (boolean b) {
// action, when changed, add to or delete from center's list of selected
		if (getCanvas (this) != null) {
			CanvasPanel canvas = getCanvas (this);
			// The canvas list of selects is changed only on a real change of state, so selecting
			// twice never adds the object twice.
			if (b && !selected) canvas.selects.add (this);
			else if (!b && selected) canvas.selects.remove (this);
// enable and disable delete, cut and copy based on whether anything is selected
			canvas.myFrame.cutCopyEnabled(
				canvas.selects.size() !=0);
		}
		selected = b;
	}
	
	public boolean isSelected() { return selected; }

	public String toString() {
		return objDoc.getQualifiedName();
	}

	/**
	 * public DLObject clone()
	 * Clones this view, copying its points and attaching fresh mouse listeners.
	 */
	public DLObject clone() {
		try {
			// super.clone is shallow, so the mutable Points are copied to keep the clone from
			// moving the original's points. The connectOffset array is copied, but its Points are
			// still shared.
			DLObject newObject = (DLObject) super.clone();
			newObject.selected = false; // a copy starts unselected, so that paste can select it
			if (oldLoc != null) newObject.oldLoc = (Point) oldLoc.clone();
			if (offsetVec != null) newObject.offsetVec = (Point) offsetVec.clone();
			if (connectOffset != null) newObject.connectOffset = 
				connectOffset.clone();
			// The clone would otherwise share the anonymous listeners, which call the original
			// object's handlers.
			newObject.addNewMouseListeners();
			newObject.setLocation (this.getLocation());
			return newObject;
		} catch (CloneNotSupportedException e) {
			   // This should never happen
			   e.printStackTrace();
			   return null;
		}
	}
	
	public void setLocation(Point p) {
		super.setLocation(p);
		// Every move also updates the model location, so objDoc must be set before any setLocation
		// call.
		objDoc.setObjLocation(p.x, p.y);
	}

	public void setLocation(int x, int y) {
		super.setLocation(x, y);
		objDoc.setObjLocation (x,y);
	}
	
	protected void addNewMouseListeners(){
		MouseListener[] mls = getMouseListeners();
		/* first remove any old listeners, in case this is a clone */
		for(MouseListener ml:mls){ removeMouseListener(ml);}
		// Attach actions that need MouseEvent information to 
		// mouse buttons (JPanel method)
		addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent e1) { obj_mouseClicked (e1); }
			public void mousePressed(MouseEvent e1) { obj_mousePressed (e1); }
			public void mouseReleased(MouseEvent e1) { obj_mouseReleased (e1); }
			public void mouseEntered(MouseEvent e1) { obj_mouseEntered (e1); }
			public void mouseExited(MouseEvent e1) { obj_mouseExited (e1); }
		});
		MouseMotionListener[] mmls = getMouseMotionListeners();
		/* first remove any old listeners, in case this is a clone */
		for (MouseMotionListener mml:mmls) {removeMouseMotionListener(mml);}
		addMouseMotionListener( new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e1) { obj_mouseDragged (e1); }
			public void mouseMoved(MouseEvent e1) { obj_mouseMoved (e1); }
		});
	}

	Color nameColor () { return Color.green; }
	public void setInModel(DLModel model) { objDoc.setInModel (model); }

	/**
	 * public void stateChanged (ChangeEvent e1)
	 * @param e1 ChangeEvent
	 * Passes the change on to the model, if there is one
	 */
	public void stateChanged (ChangeEvent e1) {
		if(objDoc !=  null)
			objDoc.stateChanged (e1);
	
	}
	public Point[] getConnectOffset() { return connectOffset; }
	public boolean isDragging() { return dragging; }
	public void setDragging(boolean dragging) { this.dragging = dragging; }
	public int getMaxconnect(int maxconnect) { return objDoc.getMaxconnect(); }
	public int getMouseIdx() { return mouseIdx; }
	public void setMouseIdx(int mouseIdx) { this.mouseIdx = mouseIdx; }
	public Color getMyColor() { return myColor; }
	public void setMyColor(Color myColor) { this.myColor = myColor; }
	public DLObjDoc getObjDoc() { return objDoc; }
	public DLObjDoc getDoc() { return objDoc; }
	public String getType() { return objDoc.getType().toString(); }
	public void setObjDoc(DLObjDoc objDoc) { this.objDoc = objDoc; }
	public Point getOffsetVec() { return offsetVec; }
	public void setOffsetVec(Point offsetVec) { this.offsetVec = offsetVec; }
	public Point getOldLoc() { return oldLoc; }
	public void setOldLoc(Point oldLoc) { this.oldLoc = oldLoc; }
	public boolean isSplashed() { return splashed; }
	public void setSplashed(boolean splashed) { this.splashed = splashed; setEnabled (!splashed); }
	public void triggerDisable() { doTrigger = false; }

// pinNo is always the position given for the model
	public int pinToPos(int pinNo) { return pinNo; }
	public int posToPin(int pinPos) { return pinPos; }

	/**
	 * Gives the output's index counted from the first output position; objects with no outputs
	 * return 0.
	 */
	public int outPos (int pinNo) {
		if (objDoc.outputSize() == 0) return 0;
		int pos = pinToPos (pinNo);
		int pos0 = pinToPos(objDoc.inputSize());
		return pos-pos0;
	}

	public int totOutPos () {
		if (objDoc.outputSize() == 0) return 0;
		// Gives the number of output positions: the last output's offset plus one.
		return outPos (pinToPos (objDoc.inputSize()+objDoc.outputSize()-1))+1;
	}

	public Point getPosOffset (int pinNo) { 
		return getConnectOffset (pinNo);
	}

// offset of the given pin, or the center of the object if that pin has none
	public Point getConnectOffset(int pinNo) {
		if (connectOffset == null)
			return new Point (0,0);
		// Out-of-range or unset pins report the object's centre, so callers always get a point.
		if (pinNo < 0 || pinNo >= connectOffset.length || connectOffset[pinNo] == null)
			return new Point (getWidth()/2, getHeight()/2);
		return connectOffset[pinNo];
	}

/**
 * public void triggerSetup ()
 * Allows a context menu call to setup the TriggerPair preferences for this object
 */
	public void triggerSetup() {
		// Triggers are configured only for objects with at least two inputs.
		if (objDoc.inputSize() < 2) return;
		TriggerPair pair = objDoc.getTriggerPair();
		int msgNo = 0;
		TriggerPair pair1 = pair;
		while (true) {
			pair1 = TriggerPanel.triggerDialog(this, pair1, triggerDialogMsgs[msgNo]);
			// A null result from the dialog re-asks with the clock and mode message. A pin with
			// NONE as its trigger re-asks for a mode. The loop ends only on an accepted pair.
			if (pair1 == null)
				msgNo = 1;
			else if (pair1.pinNo < 0 || !pair1.trigger.equals(DLObjDoc.Trigger.NONE)) {
					objDoc.setTriggerPair(pair1);
				repaint();
				return;
			} else msgNo = 2;
		}
	}

	public class PopupActionListener implements ActionListener{
		protected PopupActionListener() {}
		public void actionPerformed(ActionEvent e1) {
			if (e1.getActionCommand().equals(DELETE)){
				CanvasPanel canvas = getCanvas (DLObject.this);
				if (canvas == null) return;
// delete this object and its connections
				canvas.removeCallback(DLObject.this);
			} else
			if (e1.getActionCommand().equals(COPY)){
				DLFrame.frame.duplicate(DLObject.this);
			} else
			if (e1.getActionCommand().equals(TRIGGER)) {
				DLObject.this.triggerSetup();
			}
		}
	}
}
