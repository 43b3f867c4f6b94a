/*
 * Deep-copies a selection of objects and the connections among them. clonedContent clones each
 * document, gives the copy panels, a cleared bundler name or a cloned view by kind, offsets it by
 * 10,10 and detaches it. An original-to-copy map lets cxCopy rebuild the connections between the
 * copies. clone runs the same copy on the held lists, so each call yields fresh objects.
 */
package garvivo.undo;

import garvivo.DLModel;
import garvivo.connect.ConnectDoc;
import garvivo.connect.Connector;
import garvivo.document.DLAbsDoc;
import garvivo.document.DLBundlerDoc;
import garvivo.document.DLObjDoc;
import garvivo.view.DLObject;

import java.awt.Point;
import java.util.HashMap;
import java.util.Vector;

public class DLClipBoard implements Cloneable {

	public Vector<DLObjDoc> nobjlist;
	public Vector<ConnectDoc> ncxlist;

	public DLClipBoard(Vector<DLObjDoc> nobjlist, Vector<ConnectDoc> ncxlist) {
		this.nobjlist = nobjlist;
		this.ncxlist = ncxlist;
	}

	public static DLClipBoard clonedContent(Vector<DLObjDoc> oobjlist, Vector<ConnectDoc> ocxlist) {
		HashMap<DLObjDoc,DLObjDoc> origToCopy = new HashMap<DLObjDoc,DLObjDoc>();
		Vector<DLObjDoc> nobjlist = new Vector<DLObjDoc>();
		for (DLObjDoc d : oobjlist) {
			DLObject dlo1 = d.getView();
			DLObjDoc d2 = d.clone();
			if (d2 instanceof Connector) {
				((Connector)d2).panelsForDoc();
			} else if (d instanceof DLAbsDoc) {
				if (d2 instanceof DLBundlerDoc) {
					((DLBundlerDoc)d2).setNameSS("");
				}
			} else {
				// Objects that are neither connectors nor DLAbsDoc get a cloned view bound to the
				// new document.
				DLObject dlo2 = dlo1.clone();
				dlo2.installDoc(d2);		
			}
			Point p = new Point(d.getLocation());
			p.translate(10, 10);
			d2.setLocation(p);
			d2.detach();
			nobjlist.add(d2);
			origToCopy.put(d, d2);
		}
		// An empty selection yields null rather than an empty clipboard, so cloning an empty
		// clipboard also gives null.
		if (nobjlist.size() == 0) return null;
		Vector<ConnectDoc> ncxlist = new Vector<ConnectDoc>();
		DLModel.cxCopy(ocxlist, ncxlist, origToCopy, DLModel.Degree.HARD);
		return new DLClipBoard(nobjlist, ncxlist);
	}

	@Override
	public DLClipBoard clone() {
		return DLClipBoard.clonedContent(nobjlist, ncxlist);
		
	}

}
