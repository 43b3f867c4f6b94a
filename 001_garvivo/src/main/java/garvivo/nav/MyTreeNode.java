/*
 * A Swing tree node whose user object is a CircuitManager. getModelManager, getProto and addNode
 * cast that object, so getProto and addNode need a manager to be set. addNode lets a caller reuse
 * an existing child whose prototype is equivalent instead of inserting a duplicate.
 */
package garvivo.nav;

import garvivo.DLModel;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

public class MyTreeNode extends DefaultMutableTreeNode {
    private static final long serialVersionUID = 1L;

    public MyTreeNode() {
        super();
    }

    /**
     * Returns the child holding an equivalent model, or the given node if there is none
     */
    public MyTreeNode addNode(MyTreeNode mn) {
        // Nothing is added here: mn's prototype is compared with each child's prototype through
        // equivalent, and the first match is returned. Otherwise mn itself is returned, and the
        // caller decides whether to insert it.
        CircuitManager cm = (CircuitManager)mn.getUserObject();
        DLModel newModel = cm.getProto();
        for (Enumeration<?> en=children(); en.hasMoreElements();) {
            MyTreeNode n = (MyTreeNode)en.nextElement();
            cm = (CircuitManager)n.getUserObject();
            DLModel oldModel = cm.getProto();
            if (newModel.equivalent(oldModel)) {
                return n;
            }
        }
        return mn;
    }

    public MyTreeNode(CircuitManager m) {
        super(m);
    }

    public MyTreeNode(CircuitManager m, boolean allowsChildren) {
        super(m, allowsChildren);
    }

    public CircuitManager getModelManager() {
        return (CircuitManager)getUserObject();
    }

    /**
     * This returns the prototype inside the circuit manager
     * @return
     */
    public DLModel getProto() {
        return ((CircuitManager)getUserObject()).getProto();
    }

}
