/*
 * A connection between two document objects that is never drawn; it keeps an optional index and
 * marks its text form with an "(I):" prefix.
 */
package garvivo.connect;

import garvivo.document.DLObjDoc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

public class InternalConnectDoc extends SingleConnectDoc {
    private static final long serialVersionUID = 1L;

    private int idx = -1;

    public InternalConnectDoc(DLObjDoc obj0, DLObjDoc obj1, int cPtrIn, int cPtrOut) 
        throws BadConnectionException {
        // Delegates with -1, the index getIdx reports when none was given.
        this(obj0, obj1, cPtrIn, cPtrOut, -1);
    }

    public InternalConnectDoc(DLObjDoc obj0, DLObjDoc obj1, int cPtrIn, int cPtrOut, int idx) 
        throws BadConnectionException {
        super(obj0, obj1, cPtrIn, cPtrOut, false);
	this.idx = idx;
    }

    public String toString() {
        return "(I):" + super.toString();
    }

    /**
     * Each drawing overload is empty, so nothing is painted.
     */
    public void drawConnection(Graphics g, Color lineCol, Color hotCol) { }

    public void drawConnection(Graphics g) { }

    public void drawConnection(Graphics g, Point p) { }

    public int getIdx() {
	return idx;
    }

    
}
