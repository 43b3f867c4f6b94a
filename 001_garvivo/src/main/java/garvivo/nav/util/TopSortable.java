/*
 * The contract for items that TopSort orders: each exposes the set of items that must come before
 * it, and TopSort changes that set.
 */
package garvivo.nav.util;

import java.util.Set;

public interface TopSortable {
    public Set<TopSortable> getPredecessors();
}
