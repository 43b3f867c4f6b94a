/*
 * Holds a view object with its location before and after a move; the points are kept as given, not
 * copied.
 */
package garvivo.undo;

import garvivo.view.DLObject;

import java.awt.Point;

public class DLObjMove {

	private DLObject obj;
	private Point oldLoc, newLoc;
	
	public DLObjMove(DLObject obj, Point oldLoc, Point newLoc) {
		super();
		this.obj = obj;
		this.oldLoc = oldLoc;
		this.newLoc = newLoc;
	}
	
	public Point getNewLoc() {
		return newLoc;
	}
	public Point getOldLoc() {
		return oldLoc;
	}
	public DLObject getObj() {
		return obj;
	}


}
