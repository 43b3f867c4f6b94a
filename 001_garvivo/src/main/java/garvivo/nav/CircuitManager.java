package garvivo.nav;

import garvivo.DLFrame;
import garvivo.DLModel;
import garvivo.document.DLCardDoc;
import garvivo.document.DLChipDoc;
import garvivo.nav.util.TopSortable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.undo.UndoManager;

/**
 * Keeps the prototype model of a circuit together with its tree node,
 * undo handling and property change listeners.
 */
public abstract class CircuitManager implements TopSortable {
    private static final long serialVersionUID = 1L;
    protected DLModel proto;
    protected MyTreeNode protoRoot;
    /**
     * Undo state and listeners are transient, so after deserialization these fields are null, not
     * fresh objects.
     */
    private transient UndoManager undoManager = new UndoManager();
    private transient DLFrame.UndoAction undoAction = new DLFrame.UndoAction(undoManager);
    private transient DLFrame.RedoAction redoAction = new DLFrame.RedoAction(undoManager);
    private transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public CircuitManager(DLModel proto) {
        this.proto = proto;
        // Undo and redo actions are linked both ways so each one can update the other's enabled
        // state.
        undoAction.setRedoAction(redoAction);
        redoAction.setUndoAction(undoAction);
        proto.setCircuitManager(this);
        // The prototype starts out as not in use
        proto.setInUse(false);
    }

    public abstract DLModel checkOutInstance();

    public CircuitManager() {
        this(new DLModel());
    }

    public CircuitManager(DLModel newModel, CircuitManager oldMm) {
        // A tree node is created only when the old manager already had one, so a manager that was
        // never in the tree stays out of it.
        this(newModel);
        if (oldMm != null && oldMm.protoRoot != null) {
            protoRoot = new MyTreeNode(this);
        }
    }

    /**
     * The predecessors are the managers of the cards used in the prototype.
     */
    @Override
    public Set<TopSortable> getPredecessors() {
        // A set, so a card model used several times in the prototype counts as one predecessor for
        // the topological sort.
        Set<TopSortable> tsList = new HashSet<>();
        for (DLCardDoc cardDoc : proto.getCardList()) {
            tsList.add(cardDoc.getCardManager());
        }
        return tsList;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Equality follows the prototype only; hashCode is not overridden, so equal managers may
        // still land in different hash buckets.
        if (o instanceof CircuitManager) {
            if (((CircuitManager)o).proto.equals(proto))
                return true;
        }
        return false;
    }

    /**
     * @return the proto
     */
    public DLModel getProto() {
        return proto;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return proto.toString();
    }

    /**
     * We get the name from the model
     * @return the name
     */
    public String getName() {
        // The name is the prototype's toString, so it changes whenever the model is renamed.
        return proto.toString();
    }

    /**
     * @return the protoRoot
     */
    public MyTreeNode getProtoRoot() {
        return protoRoot;
    }

    /**
     * @param protoNode the protoRoot to set
     */
    public void setProtoRoot(MyTreeNode protoNode) {
        protoRoot = protoNode;
    }


    /**
     * @return the undoManager
     */
    public UndoManager getUndoManager() {
        return undoManager;
    }

    /**
     * @return the undoAction
     */
    public DLFrame.UndoAction getUndoAction() {
        return undoAction;
    }

    /**
     * @return the redoAction
     */
    public DLFrame.RedoAction getRedoAction() {
        return redoAction;
    }

    /**
     * Is the Schematic dirty?
     *
     * @return
     */
    public boolean isDirty() {
        return proto.isDirty();
    }

    /**
     * Set the dirty status for the schematic
     *
     * @param b
     */
    public void setDirty(boolean b) {
        proto.setDirty(b);
    }

    public void putBack(DLModel h) {
        // Every one of the submodels has to be put back as well
        for(DLModel m : h.subModels()) unInstall(m);
        unInstall(h);
    }

    private void unInstall(DLModel m1) {
        if (m1.getCardDoc() != null)
            m1.getCardDoc().unInstall();
        m1.setInUse(false);
    }

    /**
     * Set the name of the model
     *
     * @param name
     */
    public void setName(String name) {
        proto.setMyName(name);
    }

    /**
     * Convenience method that passes along to the property change manager
     *
     * @param listener PropertyChangeListener
     */

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // A listener already registered, by equals, is not added again, so one property change
        // reaches it only once.
        PropertyChangeListener[] p = pcs.getPropertyChangeListeners();
        for (int i = 0; i < p.length; i++)
            if (listener.equals(p[i]))
                return;
        pcs.addPropertyChangeListener(listener);
    }

    /**
     * @return List List of PropertyChangeListeners
     */

    public PropertyChangeListener[] getPropertyChangeListeners() {
        // anything coming goes out, we don't want to give them our list,
        // since they can hose the system
        return pcs.getPropertyChangeListeners();
    }

    /**
     * Convenience method that passes along to the property change manager
     *
     * @param listener PropertyChangeListener
     */

    public void removePropertyChangeListener(
        PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Convenience method that passes along to the property change manager
     *
     * @param propertyName String
     * @param listener PropertyChangeListener
     */

    public void removePropertyChangeListener(String propertyName,
        PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Convenience method that passes along to the property change manager
     *
     * @param propertyName String
     * @param index int
     * @param oldValue Object
     * @param newValue Object
     */

    public void fireIndexedPropertyChange(String propertyName, int index,
        Object oldValue, Object newValue) {
        pcs.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
    }

    /**
     * Convenience method that passes along to the property change manager
     *
     * @param propertyName String
     * @param oldValue Object
     * @param newValue Object
     */

    public void firePropertyChange(String propertyName, Object oldValue,
        Object newValue) {
        pcs.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Convenience method that passes along to the property change manager
     *
     * @param event PropertyChangeEvent
     */

    public void firePropertyChange(PropertyChangeEvent event) {
        pcs.firePropertyChange(event);
    }

    /**
     * @return the prototype, marked as in use
     */
    public DLModel checkOutProto() {
        // Unlike checkOutInstance, this gives the shared prototype itself; edits go straight to
        // the prototype.
        proto.setInUse(true);
        return proto;
    }

    /**
     * Retrieve a clone that is ready to be modified and put back
     * @return
     */
    public DLModel checkOutProtoClone() {
        // The clone is not registered with this manager and is not pooled.
        DLModel m = proto.clone();
        m.setInUse(true);
        return m;
    }

    public void reNameCardChip(String oldName, String newName) {
        proto.reNameCardChip(oldName, newName);
    }


    /**
     * This returns true if delete is not possible
     * as the deleted model is being used in this model
     * @param name
     * @return
     */
    public boolean using(String name) {
        for (DLCardDoc cardDoc : proto.getCardList()) {
            // Both cards and chips count, so a model is reported as used if it appears either way.
            if (name.equals(cardDoc.getBase())) {
                return true;
            }
        }
        for (DLChipDoc chipDoc : proto.getChipList()) {
            if (name.equals(chipDoc.getBase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param newProto
     */
    public void invalidate(DLModel newProto) {
        // The prototype is replaced by a clone, so later edits to newProto do not reach this
        // manager.
        if (!proto.equals(newProto))
            proto = newProto.clone();
    }

    /**
     * Reset the model to its baseline; nothing to do by default
     */
    public void reset() {
    }
}
