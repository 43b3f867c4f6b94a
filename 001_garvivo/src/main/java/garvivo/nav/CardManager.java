/*
 * Keeps a pool of working copies of a card's prototype model. checkOutInstance hands out a free
 * pooled copy, or else a fresh clone of the prototype, and marks it in use. Renames, name changes
 * and unsplash/reset go first to the prototype and then to each pooled copy. invalidate uninstalls
 * the pooled copies' card documents and empties the pool before the base class replaces the
 * prototype.
 */
package garvivo.nav;

import garvivo.DLModel;
import garvivo.document.DLCardDoc;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class CardManager extends CircuitManager {
    /**
     * A model stays in this pool after it is released; its in-use flag alone decides whether
     * checkOutInstance can hand it out again.
     */
    protected Vector<DLModel> instancePool;

    public CardManager(DLModel proto) {
        super(proto);
        instancePool = new Vector<>();
    }

    public CardManager(DLModel newModel, CircuitManager oldMm) {
        super(newModel, oldMm);
        instancePool = new Vector<>();
    }

    public CardManager() {
        instancePool = new Vector<>();
    }

    public List<DLModel> getInstancePool() {
        return instancePool;
    }

    public void unSplash() {
        proto.unSplash();
        for (DLModel mm : getInstancePool()) {
            mm.unSplash();
        }
    }

    @Override
    public void invalidate(DLModel newProto) {
        // Each pooled model's card document, where there is one, is uninstalled before the model
        // is removed from the pool.
        Iterator<DLModel> it = instancePool.iterator();
        while (it.hasNext()) {
            DLModel mm = it.next();
            DLCardDoc cardDoc = mm.getCardDoc();
            if (cardDoc != null) {
                cardDoc.unInstall();
            }
            it.remove();
        }
        instancePool = new Vector<>();
        // The pool is emptied first, so checkouts after the base class swaps in newProto clone the
        // new prototype rather than reuse copies of the old one.
        super.invalidate(newProto);
    }

    public void resetInstances() {
        // Unlike invalidate, this drops the pooled models without uninstalling their card
        // documents or clearing their in-use flags.
        instancePool = new Vector<>();
    }

    @Override
    public DLModel checkOutInstance() {
        // First check for a not in use model
        for (DLModel m : instancePool) {
            // The first free model in pool order wins: with a pool of [in use, free, free], the
            // second entry is marked in use and returned.
            if (!m.isInUse()) {
                m.setInUse(true);
                return m;
            }
        }
        // Return a clone of the prototype instead
        DLModel m = proto.clone();
        m.setCircuitManager(this);
        m.setInUse(true);
        instancePool.add(m);
        return m;
    }

    /* (non-Javadoc)
     * @see garvivo.nav.CircuitManager#setName(java.lang.String)
     */
    @Override
    public void setName(String name) {
        super.setName(name);

        // Pass the new name on to every instance
        for (DLModel m : instancePool) {
            m.setMyName(name);
        }
    }

    /* (non-Javadoc)
     * @see garvivo.nav.CircuitManager#reNameCardChip(java.lang.String, java.lang.String)
     */
    @Override
    public void reNameCardChip(String oldName, String newName) {
        super.reNameCardChip(oldName, newName);
        for (DLModel m : instancePool) {
            m.reNameCardChip(oldName, newName);
        }
    }

    /* (non-Javadoc)
     * @see garvivo.nav.CircuitManager#reset()
     */
    @Override
    public void reset() {
        getProto().unSplash();
        for (DLModel mm : instancePool) {
            mm.unSplash();
        }
    }
}
