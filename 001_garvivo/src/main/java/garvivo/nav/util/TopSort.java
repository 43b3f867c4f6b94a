/*
 * Orders TopSortable items so that each comes after every item in its predecessor set (UP), or in
 * the reverse order (DOWN). On each round it takes the first item whose predecessor set is empty,
 * adds it to the output and deletes it from the input collection and from every remaining item's
 * set. The caller's collection and those sets are changed as it goes.
 */
package garvivo.nav.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TopSort {
    public enum Direction {UP,DOWN};

    public static List<TopSortable> sortUp(Collection<TopSortable> inList) {
        return sort(inList, Direction.UP);
    }

    public static List<TopSortable> sortDown(Collection<TopSortable> inList) {
        return sort(inList, Direction.DOWN);
    }

    private static List<TopSortable> sort(Collection<TopSortable> inList, Direction dir) {
        ArrayList<TopSortable> outList = new ArrayList<TopSortable>();
        TopSortable next;
        while (!inList.isEmpty()) {
            next = null;
            for (TopSortable s : inList) {
                if (s.getPredecessors().isEmpty()) {
                    next = s;
                    break;
                }
            }
            if (dir.equals(Direction.UP)) {
                outList.add(next);
            } else {
                // DOWN inserts at the front, which reverses the order of picking: if A is picked
                // and then B, UP yields [A, B] and DOWN yields [B, A].
                outList.add(0, next);
            }
            inList.remove(next);
            for (TopSortable s : inList) {
                s.getPredecessors().remove(next);
            }
        }

        return outList;
    }
}
