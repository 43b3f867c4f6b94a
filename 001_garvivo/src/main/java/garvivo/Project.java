package garvivo;

import garvivo.connect.BadConnectionException;
import garvivo.document.DLCardDoc;
import garvivo.document.DLChipDoc;
import garvivo.nav.CardManager;
import garvivo.nav.ChipManager;
import garvivo.nav.CircuitManager;
import garvivo.nav.util.TopSort;
import garvivo.nav.util.TopSortWrapper;
import garvivo.nav.util.TopSortable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * A whole design, the content of a .cct file: one manager per circuit, keyed by circuit name, the
 * name of the top circuit and the Lock and Applet Security flags. The managers are not
 * serializable, so only their prototypes are written; reading builds new managers around them.
 */
public class Project implements Serializable {

	private static final long serialVersionUID = 1L;

	private String topName;
	private boolean freeze = false, appSecure = false;
	private transient HashMap<String, CircuitManager> cardManagers = new HashMap<String, CircuitManager>();

	/**
	 * A project of one circuit and every circuit its cards use, sharing their managers (to be
	 * written as a circuit of its own).
	 */
	public Project(DLModel model) {
		topName = model.getName();
		collect(model.getCircuitManager());
	}

	/**
	 * A project of the given circuits, each under a new manager (XML import, new project).
	 */
	public Project(String topName, Collection<DLModel> models) {
		this.topName = topName;
		for (DLModel m : models) add(m);
	}

	private void collect(CircuitManager mgr) {
		if (cardManagers.put(mgr.getName(), mgr) == null)
			for (DLCardDoc card : mgr.getProto().getCardList()) collect(card.getCardManager());
	}

	private void add(DLModel m) {
		cardManagers.put(m.getName(), m.isChipModel() ? new ChipManager(m) : new CardManager(m));
	}

	/**
	 * After an XML import: fills each chip from the circuit named by its base (keeping the
	 * chip's connections), then gives every card its own instance in place of the shared
	 * prototype. Cards are first taken off their prototypes and filled from the top down, so no
	 * prototype is copied while its cards hold one.
	 */
	public void createChips() throws BadConnectionException {
		for (CircuitManager mgr : cardManagers.values())
			for (DLCardDoc card : mgr.getProto().getCardList()) card.unInstall();
		for (CircuitManager mgr : cardManagers.values())
			for (DLChipDoc chip : mgr.getProto().getChipList()) {
				chip.installModel(getCircuitManager(chip.getBase()).getProto());
				chip.hookPins();
			}
		for (CircuitManager mgr : getTopList(TopSort.Direction.DOWN)) fleshout(mgr.getProto());
	}

	/**
	 * Gives each card of the model, and of the models installed in turn, an instance of its circuit.
	 */
	public void fleshout(DLModel model) {
		for (DLCardDoc card : model.getCardList()) {
			card.installModel(checkOutModelFor(card.getBase()));
			fleshout(card.getModel());
		}
	}

	public DLModel checkOutModelFor(String base) {
		return getCircuitManager(base).checkOutInstance();
	}

	public Vector<DLModel> checkOutProtoList(List<CircuitManager> list) {
		Vector<DLModel> ans = new Vector<DLModel>();
		for (CircuitManager mgr : list) ans.add(mgr.checkOutProto());
		return ans;
	}

	/**
	 * The managers in use order: UP puts used circuits before their users, DOWN the top first.
	 */
	public List<CircuitManager> getTopList(TopSort.Direction dir) {
		Collection<TopSortable> wrapped = TopSortWrapper.wrap(cardManagers.values());
		return TopSortWrapper.unWrap(dir == TopSort.Direction.UP ? TopSort.sortUp(wrapped) : TopSort.sortDown(wrapped));
	}

	public HashMap<String, CircuitManager> getCardManagers() {
		return cardManagers;
	}

	public CircuitManager getCircuitManager(String name) {
		return cardManagers.get(name);
	}

	String getTopName() {
		return topName;
	}

	void setTopName(String topName) {
		this.topName = topName;
	}

	public boolean isFreeze() {
		return freeze;
	}

	public void setFreeze(boolean freeze) {
		this.freeze = freeze;
	}

	public boolean isAppSecure() {
		return appSecure;
	}

	public void setAppSecure(boolean appSecure) {
		this.appSecure = appSecure;
	}

	public void setDirty(boolean dirty) {
		for (CircuitManager mgr : cardManagers.values()) mgr.setDirty(dirty);
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
		Vector<DLModel> protos = new Vector<DLModel>();
		for (CircuitManager mgr : cardManagers.values()) protos.add(mgr.getProto());
		s.writeObject(protos);
	}

	/**
	 * New managers for the prototypes; the card instances go back into their managers' pools and
	 * are installed again, which restores what is transient in them. That waits until the views of
	 * the models are built (DLModel's, at a higher priority), as a card shows its circuit's LEDs.
	 */
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		cardManagers = new HashMap<String, CircuitManager>();
		for (DLModel m : (Vector<DLModel>) s.readObject()) add(m);
		s.registerValidation(() -> {
			for (CircuitManager mgr : cardManagers.values()) adopt(mgr.getProto());
		}, -1);
	}

	private void adopt(DLModel model) {
		for (DLCardDoc card : model.getCardList()) {
			DLModel inst = card.getModel();
			CardManager mgr = (CardManager) getCircuitManager(card.getBase());
			inst.setCircuitManager(mgr);
			inst.setInUse(true);
			mgr.getInstancePool().add(inst);
			card.installModel(inst);
			adopt(inst);
		}
	}
}
