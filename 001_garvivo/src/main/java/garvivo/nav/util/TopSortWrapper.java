/*
 * Adapts CircuitManager objects for TopSort. wrap builds one wrapper per manager, keyed by its
 * proto's toString. It then fills each wrapper's predecessors with the wrappers named by getBase
 * of the cards in that proto's card list. unWrap maps a sorted list back to managers.
 */
package garvivo.nav.util;

import garvivo.document.DLCardDoc;
import garvivo.nav.CircuitManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TopSortWrapper implements TopSortable {
    private CircuitManager wm;
    private HashSet<TopSortable> predecessors = new HashSet<TopSortable>();

    public TopSortWrapper(CircuitManager wm) {
        this.wm = wm;

    }

    @Override
    public Set<TopSortable> getPredecessors() {
        return predecessors;
    }

    /**
     * Two managers whose protos have the same toString share a key, and the later wrapper replaces
     * the earlier one. The first pass has to finish before the second, so that each base name can
     * be looked up. A base that names no wrapped manager makes ans.get return null, and that null
     * goes into the set.
     */
    public static Collection<TopSortable> wrap(Collection<CircuitManager> wms) {
        HashMap<String, TopSortable> ans = new HashMap<String, TopSortable>();
        TopSortWrapper wrapper;
        for (CircuitManager wm : wms) {
            wrapper = new TopSortWrapper(wm);
            ans.put(wm.getProto().toString(), wrapper);
        }
        for (CircuitManager wm : wms) {
            Set<TopSortable> predecessors = ans.get(wm.getProto().toString()).getPredecessors();
            for (DLCardDoc doc : wm.getProto().getCardList()) {
                String name = doc.getBase();
                wrapper = (TopSortWrapper) ans.get(name);
                predecessors.add(wrapper);
            }
        }
        return ans.values();
    }

    public static List<CircuitManager> unWrap(List<TopSortable> list) {
        ArrayList<CircuitManager> ans = new ArrayList<CircuitManager>();
        // A null list gives an empty list, and null entries are skipped rather than cast.
        if (list != null) {
            for (TopSortable w : list) {
                if (w != null) {
                    ans.add(((TopSortWrapper) w).getCardManager());
                }
            }
            return ans;
        } else {
            return ans;
        }
    }

    public CircuitManager getCardManager() {
        return wm;
    }

    @Override
    public String toString() {
        return wm.toString()+"::"+predecessors;
    }

}
