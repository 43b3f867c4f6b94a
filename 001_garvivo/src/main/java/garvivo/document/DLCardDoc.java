/*
 * Represents a card whose behaviour comes from a nested DLModel: pin lists and contained objects
 * are read from that model, and they come back null or empty while no model is set. installModel
 * attaches a model, listens to its circuit manager, sizes and rebuilds the connections, records
 * the output pin numbers, hooks the pins and lays out the LEDs. Whenever a watched circuit manager
 * fires a property change, every connection to this card is dropped. clone gives the copy its own
 * checked-out model and view instead of sharing the original's.
 */
package garvivo.document;

import garvivo.DLFrame;
import garvivo.DLModel;
import garvivo.connect.BadConnectionException;
import garvivo.connect.ConnectDoc;
import garvivo.connect.ConnectMgr;
import garvivo.document.pin.DLPinDoc;
import garvivo.nav.CircuitManager;
import garvivo.nav.MyTreeNode;
import garvivo.view.DLAbstract;
import garvivo.view.DLCard;
import garvivo.view.DLLed;
import garvivo.view.DLObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JPanel;

public class DLCardDoc extends DLAbsDoc implements Serializable, Cloneable, Emitter, PropertyChangeListener
{
    private static final long serialVersionUID = 1L;
	/**
	 * Filled by installModel with the pin numbers of OUTIE pins and empty until then; being
	 * transient, it is not written on serialization.
	 */
	public transient int[] outPins = new int[0];
	/**
	 * Null until setModel or installModel runs; the pin list getters return null and getDlObjects
	 * returns an empty vector while it is null.
	 */
	private DLModel model;

    public static final int SOFT = 0;
    public static final int HARD = 1;

    private transient  boolean markForRemoval = false;

    public DLCardDoc(final DLObject view, final int seqNo) {
        this(0, "", (DLAbstract) view, seqNo);
    }

    public DLCardDoc(final String base, final DLAbstract view, final int seqNo) {
        this(0, base, view, seqNo);
    }

    public DLCardDoc(final int maxconnect, final String base,
                     final DLAbstract view, final int seqNo) {
        super(maxconnect, base, view, seqNo);
        propChangeInstall();
    }

    /**
     * A missing frame, project or card manager shows up as a NullPointerException that is
     * swallowed, so the card is simply left unregistered.
     */
    public void propChangeInstall() {
        super.initDoc();
        try {
            if (base == null) {
                return;
            }
            final CircuitManager mw = DLFrame.frame
                    .getProjectManager().getCurrentProject().getCardManagers()
                    .get(base);
            mw.addPropertyChangeListener(this);
        } catch (final NullPointerException e) {
        }
    }

    @Override
    public void setBase(final String base) {
        super.setBase(base);
        if (view != null) {
            ((DLCard) view).init();
        }
    }

    @Override
    public DLModel.GateId getType() {
        return DLModel.GateId.CARD;
    }

    /**
     * The old connections are first collected into a separate vector and only then removed from
     * the containing model, so the collection being iterated is not changed during the loop;
     * non-null connections absent from the new manager are the only ones removed.
     */
    @Override
    public void fixPin() {
        final ConnectMgr newConMgr = fixPin1();
        final Collection<ConnectDoc> conCollect = newConMgr.values();
        final Vector<ConnectDoc> v = new Vector<>();
        for (final ConnectDoc cx : getConMgr().values()) {
            if (cx != null) {
                if (!conCollect.contains(cx)) {
                    v.add(cx);
                }
            }
        }
        for (final ConnectDoc cx : v) {
            getInModel().removeConnectDoc(cx);
        }
        setConMgr(newConMgr);


    }

    /**
     * The pin order is not read; every connection to this card is removed from the containing
     * model and an empty manager takes the old one's place.
     */
    private void reNumberConnect(final Integer[] pinOrder) {
        final ConnectMgr ans = new ConnectMgr(this);
        getInModel().removeAllConnectsTo(this);
        setConMgr(ans);

    }

    @Override
    public void listConnections(final int l) {
        final DLModel model = getModel();
        super.listConnections(l);
        // Recursion into contained objects stops after depth 3, and at a card with no model.
        if (l <= listLevel && model != null) {
            for (final DLObjDoc obj : model.getDlObjects()) {
                obj.listConnections(l + 1);
            }
        }
    }

    @Override
    public HashMap<Integer, DLPinDoc> getInPinList() {
        if (model == null) {
            return null;
        }
        return model.getInPinList();
    }

    @Override
    public HashMap<Integer, DLPinDoc> getOutPinList() {
        if (model == null) {
            return null;
        }
        return model.getOutPinList();
    }

    @Override
    public HashMap<Integer, DLPinDoc> getPinList() {
        if (model == null) {
            return null;
        }
        return model.getPinList();
    }

    @Override
    public Vector<DLObjDoc> getDlObjects() {
        if (getModel() == null) {
            return new Vector<>();
        }
        return getModel().getDlObjects();
    }

    /**
     * Unlike setModel, this does not give the model a back-reference to this card.
     */
    public void setModelOnly(final DLModel model) {
        this.model = model;
    }

    public void setModel(final DLModel model) {
        this.model = model;
        if (model != null) {
            model.setCardDoc(this);
        }
    }

    public DLModel getModel() {
        return model;
    }

    /**
     * newModel must be non-null, since it is dereferenced right after setModel; calling unInstall
     * first stops the card listening to the previous model's manager.
     */
    public void installModel(final DLModel newModel) {
        unInstall();
        setModel(newModel);
        newModel.setCardDoc(this);
        newModel.getCircuitManager()
                .addPropertyChangeListener(this);
        // A model with five pins, for example, allows five connections.
        maxconnect = model.getPinList().size();
        fixPin();

        // With pins 1 to 4 where 3 and 4 are OUTIE, outPins becomes {3, 4}, ordered as the pin map
        // yields them.
        final Vector<Integer> outPinsVec = new Vector<>();
        for (final DLPinDoc pin : model.getPinList().values()) {
            if(pin.getSex() == DLObjDoc.Sex.OUTIE) {
                outPinsVec.add(pin.getPinNo());
            }
        }

        final Integer[] outPinsInt = outPinsVec.toArray(new Integer[]{});
        outPins = new int[outPinsInt.length];
        for(int i = 0; i < outPins.length; i++) {
            outPins[i] = outPinsInt[i];
        }

        // A failed hook is only printed, and installation goes on to the LEDs.
        try {
            hookPins();
        } catch (final BadConnectionException e) {
            e.printStackTrace();
        }
        ledsetup();
        // Clearing the flag after detaching means this removal of pin connections happens once per
        // flagged model.
        if (model.isDeletePinConnects()) {
            if (getInModel() != null) {
                getInModel().removeAllConnectsTo(this);
            }
            detach();
            model.clearDeletePinConnects();
        }
    }

    /**
     * Stops listening to the model's circuit manager, clears the model's back-reference and takes
     * the view off its parent container.
     */
    public void unInstall() {
        if (model != null) {
            if (model.getCircuitManager() != null) {
                model.getCircuitManager().removePropertyChangeListener(this);
            }
            model.unSplash();
            model.setCardDoc(null);
            setModel(null);
        }
        if (view != null) {
            ((DLCard) view).removeLed();
            if (view.getParent() != null) {
                view.getParent().remove(view);
            }
        }
    }

    /**
     * Three LED objects, for example, are sorted, given orders 0, 1 and 2, added to the card's LED
     * panel, and fixSize receives 3; with no LEDs the panel is left untouched.
     */
    private void ledsetup() {
        if ((model == null) || (view == null)) {
            return;
        }
        final Vector<DLLed> v = new Vector<>();
        for (final DLObjDoc doc : getDlObjects()) {
            if (doc instanceof DLLedDoc) {
                v.add((DLLed) doc.getView());
            }
        }
        if (v.size() == 0) {
            return;
        }
        final DLLed[] ledArray = v.toArray(new DLLed[]{});
        Arrays.sort(ledArray);
        final JPanel ledPanel = ((DLCard) view).ledsetup();
        int ctr = 0;
        for (final DLLed led : ledArray) {
            led.ledDoc().setOrder(ctr++);
            ledPanel.add(led.getLedLet());
        }
        ((DLCard) view).fixSize(ctr);
    }

    @Override
    public void prime() {
        final DLModel model = getModel();
        if (model != null) {
            model.prime();
        }
    }

    /**
     * Requires a model, because getModel is dereferenced without a null check.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        getModel().setEnabled(enabled);
    }

    /**
     * The copy gets a cloned view bound to it and a fresh model checked out for the same base,
     * while the original keeps its own model.
     */
    @Override
    public DLCardDoc clone() {
        // keep the model out of the shallow copy; the clone gets its own
        final DLModel hold = model;
        // Nulling the field before super.clone keeps the shallow copy from holding the same model
        // reference.
        model = null;
        final DLCardDoc other = (DLCardDoc) super.clone();
        if (view != null) {
            final DLCard otherView = ((DLCard) view).clone();
            otherView.installDoc(other);
        }
        model = hold;
        if (hold != null) {
            final DLModel checkedOut = DLFrame.frame.currentProject()
                    .checkOutModelFor(base);
            other.installModel(checkedOut);
            model.setCardDoc(this);
        }
        // Runs even when no model was attached, in which case ledsetup returns at once.
        other.ledsetup();
        return other;
    }

    @Override
    public DLObject objForDoc() {
        return new DLCard(this);
    }

    public CircuitManager getCardManager() {
        return getModel().getCircuitManager();
    }

    /**
     * Null when there is no model or the model has no circuit manager.
     */
    public MyTreeNode getTreeNode() {
        return getModel() != null && getCardManager() != null ? getCardManager().getProtoRoot() : null;
    }

    public boolean isMarkForRemoval() {
        return markForRemoval;
    }

    public void setMarkForRemoval(final boolean markForRemoval) {
        this.markForRemoval = markForRemoval;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // The event's new value must be an Integer array; a different type fails the cast.
        final Integer[] pinOrder = (Integer[]) evt.getNewValue();
        reNumberConnect(pinOrder.clone());
    }

    /**
     * Returns the stored array itself, so callers see later replacements only by calling again.
     */
    @Override
    public int[] getOutPins() {
        return outPins;
    }
}
