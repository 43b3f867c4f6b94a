package garvivo.connect;

import garvivo.CanvasPanel;
import garvivo.DLFrame;
import garvivo.connect.util.PinPair;
import garvivo.undo.DLObjMove;
import garvivo.undo.DLUndoableEdit;
import garvivo.util.DLTools;
import garvivo.view.DLObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Component that represents a point in a connector object
 */
public class ConnectorPanel extends DLObject implements Serializable {
	
/**
 * The connector panel chain is serialized along with its document, so the version number stays
 * fixed.
 */
private static final long serialVersionUID = 1L;

/**
 * The dot is a DIAM-pixel circle drawn MARG pixels inside a 2*SZ square, so 2+6 = 8 of the 10
 * pixels are covered.
 */
private static final int DIAM = 6;
private static final int MARG = 2;
private static final int SZ = 5;

// buffer around center line, in pixels
private static final double BUF1 = 6.0;


private ConnectDoc connectDoc = null;

/* --------------------------------
 * GUI element support
 * -------------------------------- */

/** Dot position, as an absolute location */
Point p0;

/** The next dot position, a virtual point */
private Point p1;

private Polygon poly = null;

/** The previous panel, or null if this is first
  */  
private ConnectorPanel prevPanel = null;

/** The next panel, or null if this is last */
ConnectorPanel nextPanel;


// True if this dot is the first or last of a series
boolean first = false;
boolean last = false;
boolean hilite = false; 	// highlight poly if true
boolean drawovals = false;	// outline+fill oval
boolean dragging = false;
boolean mouseInPoly = false;

public ConnectorPanel(Point p0, Connector doc) {
    this.p0 = p0;
    setDoc(doc);
    addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            con_mouseClicked(e);
        }
        public void mouseEntered(MouseEvent e) {
            con_mouseEntered(e);
        }
        public void mouseExited(MouseEvent e) {
            con_mouseExited(e);
        }
    });
    initLoc();
}

/**
 * Sets the dot first, so the polygons of this leg and the previous leg follow the new point before
 * the bounds are recomputed.
 */
private void reInit(Point p) {
    setDot(p);
    initLoc();
    repaint();
}

/** 	Computes location, width, height
 */
private void initLoc() {
    // Resize component to cover endpoint
    Point topLeft = new Point(p0.x-SZ, p0.y-SZ);
    int sz = 2*SZ;

    // The component is a 10x10 square centered on p0. A dot at (40,40) gives bounds (35,35,10,10).
    setBounds(topLeft.x, topLeft.y, sz, sz);

    // Recompute leg vector
    connectorDoc().reLeg(id(), p0);
}

/** Fixes grid-point
  */
@Override
public void fixGrid() {
    // A grid fix only resizes and re-legs. Snapping to the grid happens in fixDot.
    initLoc();
}

/** Move the panel by dx,dy.
 */
public void moveTo(int dx, int dy) {
    // Translate the component
    Point loc = getLocation();
    loc.translate(dx, dy);

    setLocation(loc);
    // set the dot
    setDot(new Point(getX() + SZ, getY() + SZ));
}

public Connector connectorDoc() {
    return (Connector) getDoc();
}

/** Sets the dot for the panel
  * @param p	The location for the dot
  */
private void setDot(Point p) {
    this.p0 = p;
    if (p1 != null) {
    	poly = buildPoly(p0, p1);
    }
    // The previous panel's leg ends at this dot, so its polygon has to be rebuilt as well.
    if (prevPanel != null) {
	prevPanel.setNextDot(p0);
    }
}

/** Sets the next dot
  * @param p    The location for the dot
  */
private void setNextDot(Point p) {
    this.p1 = p;
    // A null next dot marks the last panel, which has no leg polygon.
    if (p == null) {
	poly = null;
    } else {
	poly = buildPoly(p0, p1);
    }
}

/** Creates a new clickable polygon, given two dot positions.
  * @param dp0	The location of this dot
  * @param dp1	The location of the next dot
  * @return 	A polygon fit to the dot positions
  */  

private Polygon buildPoly(Point dp0, Point dp1) {
    double theta;
    // A horizontal leg would divide by zero, so theta is set to 90 degrees directly. cos gives
    // about 0 and sin gives 1, which offsets the corners vertically.
    if (dp0.y==dp1.y) {
	theta = Math.PI/2;
    } else {
	// theta is the angle of the leg measured from the vertical, which makes the buffer offset
	// perpendicular to the leg.
	theta = Math.atan((double)(dp1.x-dp0.x)/(dp1.y-dp0.y));
    }
    // Mount center line by ensuring p0 is left of p1
    Point pp0;
    Point pp1;
    pp0 = (dp0.x<dp1.x) ? dp0 : dp1;
    pp1 = (pp0==dp0) ? dp1 : dp0; 

    // The int cast truncates toward zero, so the band can be up to a pixel narrower than BUF1 on
    // each side.
    int xbuf = (int) (BUF1*Math.cos(theta));
    int ybuf = (int) (BUF1*Math.sin(theta));

    // The four corners run side A at p0, side B at p0, side B at p1, side A at p1, which keeps the
    // polygon from crossing itself.
    int[] xs = {pp0.x-xbuf, pp0.x+xbuf, pp1.x+xbuf, pp1.x-xbuf};
    int[] ys = {pp0.y+ybuf, pp0.y-ybuf, pp1.y-ybuf, pp1.y+ybuf};

    return new Polygon(xs, ys, 4);
}

public boolean polyCapture(MouseEvent e) {
    // Without a leg, the event counts as captured only while a drag is already in progress.
    if (poly==null) { return dragging; }
    switch (e.getID()) {
    case MouseEvent.MOUSE_RELEASED:
        poly_mouseReleased(e); break;
    case MouseEvent.MOUSE_MOVED:
    	if (poly.contains(e.getPoint())) {
    		if (!mouseInPoly) {
    			mouseInPoly = true;
    			poly_mouseEntered(e);
    		} else {
    			poly_mouseMoved(e);
    		}
    		
    	} else if (mouseInPoly) {
			mouseInPoly = false;
    		poly_mouseExited(e);
    	}
        break;
    case MouseEvent.MOUSE_DRAGGED:
        poly_mouseDragged(e); break;
    }
    // Release, move and drag are handled even outside the polygon, so a drag can continue off the
    // leg. Press and click count only inside it.
    if (!poly.contains(e.getPoint())) { return false; }
    switch(e.getID()) {
    case MouseEvent.MOUSE_PRESSED:
        poly_mousePressed(e); break;
    case MouseEvent.MOUSE_CLICKED:
        // A click inside the polygon is always consumed.
        poly_mouseClicked(e); return true;
    }
    return dragging;
}

public void obj_mouseEntered(MouseEvent e) {
    drawovals = true;
    repaint();
}

public void obj_mouseExited(MouseEvent e) {
    drawovals = false;
    repaint();
}

/** Propagates Mouse Pressed event to underlying canvas, after
  * translating to current scroll position.
  * @param e	The MouseEvent from the superclass
  */
public void obj_mousePressed(MouseEvent e) {
    if (isSplashed()) {
        e.translatePoint(getX(), getY());
        getParentObj().obj_mousePressed(e);
        return;
    }
    if (isSelected()) {
        e.translatePoint(getLocation().x, getLocation().y);
	poly_mousePressed(e);
    }
    // While the project is frozen, the press is still passed on, but no drag starts.
    if (DLFrame.frame.currentProject().isFreeze()) return;
    dragging = true;
    offsetVec = e.getPoint();
    oldLoc = getLocation();
    repaint();
}

/** Propagates Mouse Released event to underlying canvas, after
  * translating to current scroll position.
  * @param e	The MouseEvent from the superclass.
  */
public void obj_mouseReleased(MouseEvent e) {
    if (isSplashed()) {
        e.translatePoint(getX(), getY());
        getParentObj().obj_mouseReleased(e);
        return;
    }
    dragging = false;
    fixDot();
    canvas().repaint();
}

/** Deletes a dot.
  * @param e 	Event specifies the component clicked on
  */
public void con_mouseClicked(MouseEvent e) {
    // A right click on a dot removes that point from the connector.
    if (DLTools.isButton3(e)) {
	connectorDoc().changePoints(id(), e.getPoint(), Connector.Action.DELETE);

    }
}

public void con_mouseEntered(MouseEvent e) {
    // The tooltip shows the connector state in hexadecimal.
    setToolTipText(String.format("%x", connectorDoc().getMyState()));
}

public void con_mouseExited(MouseEvent e) {
    setToolTipText(null);
}

/** Intentionally unimplemented.
  * @param e 	The MouseEvent
  */
public void obj_mouseMoved(MouseEvent e) { 
	}

public void obj_mouseClicked(MouseEvent e) {
   if (
    (e.getClickCount()==1) &&
     	DLTools.isButton3(e) ) 
	{
	showContextMenu(e);
		
    } else 
    if 
      (	e.getClickCount()==1 && getParent() instanceof CanvasPanel) {
	 	int posNo = id(); 

	    // In connect mode, a bus with multiplicity above 1 sends one PinPair per wire, starting at
	    // the pin mapped from this position. For example, pin 4 with multiplicity 3 gives pins 4,
	    // 5 and 6.
	    if (canvas() instanceof CanvasPanel && 
		    ((CanvasPanel) canvas()).connectFlag > 0 && 
		    		connectorDoc().getMultiplicity()>1) 
	    {
		
		Vector<PinPair> bundle = new Vector<PinPair>();

		for (int i = connectorDoc().posToPin(posNo); 
		    i< connectorDoc().posToPin(posNo) + connectorDoc().getMultiplicity();  
		    i++)  
		{
			bundle.add(new PinPair(this, i));
 
		}
		
		((CanvasPanel) getParent()).connectCallback(bundle);
	    } else {
		super.obj_mouseClicked(e);
	    }

	
    } else {
	super.obj_mouseClicked(e);
    }
}

/** Propagates Mouse Dragged event to underlying canvas, after
  * translating to current scroll position.
  * @param e	The MouseEvent coming from the Wrapper
  */
public void  obj_mouseDragged(MouseEvent e) { 
    if (isSplashed()) {
	e.translatePoint(getX(), getY());
	getParentObj().obj_mouseDragged(e);
	return;
    }
    if (! dragging) return;
            // Coordinates are translated to the parent's space before the event is handed to the
            // polygon handler.
            if (isSelected()) {
                e.translatePoint(getLocation().x, getLocation().y);
	        poly_mouseDragged(e);
            }

    moveTo(e.getX()-offsetVec.x, e.getY()-offsetVec.y);
    connectorDoc().getInModel().setDirty(true);
    canvas().repaint();
}


/** Actual handler
  *
  * @param e	MouseEvent (unused)
  * @see 	ConnectorPanel#obj_mouseEntered(MouseEvent)
  */
public void poly_mouseEntered(MouseEvent e) {
    super.obj_mouseEntered(e);
    if (isSplashed()) { 
	return; 
    }
    hilite = true;
    canvas().repaint();
}

/** Actual handler
  *
  * @param e	MouseEvent
  * @see 	ConnectorPanel#obj_mouseExited(MouseEvent)
  */
public void poly_mouseExited(MouseEvent e) {
    super.obj_mouseExited(e);
    if (isSplashed()) {
	return;
    }
    hilite = false;
    canvas().repaint();
}


public void poly_mouseMoved(MouseEvent e) {
    }

public void poly_mouseDragged(MouseEvent e) {
    if (isSplashed()) {
        e.translatePoint(getX(), getY());
        getParentObj().obj_mouseDragged(e);
	return;
    }
    if (! dragging) return;
    // dx,dy is the change since the last drag event, because offsetVec is reset below. ddx,ddy is
    // the pointer relative to this component.
    int dx = e.getX()-offsetVec.x;
    int dy = e.getY()-offsetVec.y;
    int ddx = e.getX() - getLocation().x;
    int ddy = e.getY() - getLocation().y;
    
    offsetVec = e.getPoint();

    if (canvas() == null) { return; }
    CanvasPanel cnvs = (CanvasPanel)canvas();
    connectorDoc().getInModel().setDirty(true);
    // A selected connector moves as a whole with the selection. Otherwise only this leg moves:
    // this dot and the next one.
    if (isSelected()) {
        connectorDoc().moveTo(dx, dy);
	cnvs.model.moveSelected(objDoc, ddx, ddy);
    } else {
        moveTo(dx, dy);
	// This assumes a next panel exists, which holds whenever poly is non-null.
	nextPanel.moveTo(dx,dy);
    }
    canvas().repaint();
}

/** Actual Mouse Press handler
  * @param e 	MouseEvent that bubbles to the top
  * 
  */
public void poly_mousePressed(MouseEvent e) {
     
    if (isSplashed()) {
        
        if (getParent() instanceof DLObject) {
            e.translatePoint(getX(), getY());
            getParentObj().obj_mousePressed(e);
        }  else {
	    setSplashed(false);
        }
        return;
    }

    if (DLFrame.idle) return;
    if (canvas()==null) return;
    CanvasPanel cnvs = (CanvasPanel) canvas();
    // The event point is cloned so that translating it does not change the event.
    Point q = (Point) e.getPoint().clone();
    q.translate(-getLocation().x, -getLocation().y);
    if (isSelected()) {
	cnvs.model.startSelected(q);
    } else {
	// Without Shift, pressing an unselected leg clears the current selection.
	if ((e.getModifiers() & InputEvent.SHIFT_MASK) == 0) {
            cnvs.model.clearSelect();
	}
	// The drag moves the next dot too, so its start is kept for the undo edit.
	nextPanel.oldLoc = nextPanel.getLocation();
    }
    dragging = true;
    offsetVec = e.getPoint();
    oldLoc = getLocation();
}






/** Actual Mouse Release handler
  * 
  * @param e 	The MouseEvent
  */
public void poly_mouseReleased(MouseEvent e) {
    if (isSplashed()) {
        e.translatePoint(getX(), getY());
        getParentObj().obj_mouseReleased(e);
	return;
    }
    // Only a release that ends a leg drag has moved the next dot; the delayed edit of a dot drag
    // moves this dot alone.
    boolean leg = dragging;
    dragging = false;
    fixDot();
    // Both ends of the dragged leg are snapped to the grid.
    nextPanel.fixDot();
    if (canvas() == null) { return; }
    CanvasPanel cnvs = (CanvasPanel) canvas();
    Vector<DLObjMove> v = new Vector<DLObjMove>();
    if (isSelected()) {
        cnvs.model.stopSelected(v);
    } else {
        v.add(new DLObjMove(this, oldLoc, getLocation()));
        if (leg) v.add(new DLObjMove(nextPanel, nextPanel.oldLoc, nextPanel.getLocation()));
    }
    // Without a recorded start location, no undo edit can be posted.
    if (oldLoc == null) return;
    // add the move as an undoable event
    if (! oldLoc.equals(getLocation())) {
	cnvs.ues.postEdit(new DLUndoableEdit.UndoableMoveEdit(DLUndoableEdit.EditType.MOVE, v, cnvs));

    }
    // The starts are spent, so a later release on the canvas posts no second edit.
    oldLoc = null;
    if (leg) nextPanel.oldLoc = null;
}


/** Called from mouseClicked() on the poly
  * @param e 	MouseEvent that comes up from a DLObject
  */
public void poly_mouseClicked(MouseEvent e) {
    if (DLTools.isButton3(e)) {
	// A right click on a leg inserts a new point at the click position.
	connectorDoc().changePoints(id(), e.getPoint(), Connector.Action.ADD);
    } else {
	super.obj_mouseClicked(e);
    }
}

private void fixDot() {
    // snap the dot to the grid when placed on a canvas
    JPanel canvas = canvas();
    Point p = (canvas instanceof CanvasPanel) ? 
	    ((CanvasPanel) canvas).gridify(p0) : p0;
    // new dot should center on grid at this location
    reInit(p);
}

public ConnectorPanel getPrevPanel() {
    return prevPanel;
}

public void setPrevPanel(ConnectorPanel prevPanel) {
    this.prevPanel = prevPanel;
    // The first and last flags are only ever set, never cleared, so relinking a panel keeps its
    // end-point coloring.
    if (prevPanel == null) first = true;
}

public ConnectorPanel getNextPanel() {
    return nextPanel;
}

public void setNextPanel(ConnectorPanel nextPanel) {
    this.nextPanel = nextPanel;
    if (nextPanel == null) {
	last = true;
	setNextDot(null);
    } else {
	// The leg polygon runs from this dot to the next panel's current dot.
	setNextDot(nextPanel.p0);
    }
}

/** Returns the associated Canvas
  *
  * @return 	JPanel that renders this ConnectorPanel
 */
private JPanel canvas() {
    return connectorDoc().getCanvas();
}

/** Finds the position of this component in the connector's panel list
  *
  * @return 	Integer index of this
 */
int id() {
    // This is a linear search of the panel list, so the result changes whenever panels are
    // inserted or removed.
    return connectorDoc().getPanels().indexOf(this);
}

public void paintComponent(Graphics g) {
    Color col;

    if (isSelected()) {
	col = Connector.SCOL;
    } else if (drawovals || first || last) {
	col = connectorDoc() != null ? connectorDoc().computeColor() : Connector.BCOL;
    } else {
	col = Connector.BCOL;
    }
    g.setColor(col);
    
    g.drawOval(MARG, MARG, DIAM, DIAM);
    // The fill is drawn only when a ConnectDoc is attached. A plain dot is filled with the high
    // color when the state is 1.
    if (connectDoc != null) {
	col = col.equals(Connector.BCOL) ?
		( (connectorDoc().getState() == 1) ? Connector.HCOL : Connector.FCOL) : col;
	g.setColor(col);
	g.fillOval(MARG, MARG, DIAM, DIAM);
    }
}

@Override
public boolean isSelected() {
    return connectorDoc().isSelected();
}

@Override
public boolean isSplashed() {
    return connectorDoc().isSplashed();
}

@Override
public void setSplashed(boolean splashed) {
    connectorDoc().setSplashed(splashed);
}

@Override
public int connectIndex(boolean mode, MouseEvent e) {
    return id();
}

public ConnectDoc getConnectDoc() {
    return connectDoc;
}

public void setConnectDoc(ConnectDoc connectDoc) {
    this.connectDoc = connectDoc;
}

public Point getP0() 	{
	// This is derived from the bounds rather than the p0 field, so it reflects any move applied by
	// setLocation.
	return new Point(getX()+SZ, getY()+SZ);
}

}
