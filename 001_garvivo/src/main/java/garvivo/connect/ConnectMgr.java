package garvivo.connect;

import garvivo.document.DLMultDoc;
import garvivo.document.DLObjDoc;
import garvivo.document.DLPlugIn;
import garvivo.state.StateChangeEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**An object's register of its connections, keyed by its own pin,
 * and the router that hands state changes on to the far ends.
 * <br>Single (and internal) connects sit at their pin; a bundle sits
 * at its start pin, and its internal connects at each of its pins.
 */
public class ConnectMgr implements Serializable {
   private static final long serialVersionUID = 1L;
   private DLObjDoc owner;
   private TreeMap<Integer, ConnectDoc> pins = new TreeMap<Integer, ConnectDoc>();
   private TreeMap<Integer, MultiConnectDoc> multis = new TreeMap<Integer, MultiConnectDoc>();

   public ConnectMgr(DLObjDoc owner) {
      this.owner = owner;
   }

   public DLObjDoc getOwner() {
      return owner;
   }

   public void add(ConnectDoc cx) {
      if (cx != null) {
         cx.addToConnectMgr(this);
      }
   }

   public void remove(ConnectDoc cx) {
      if (cx != null) {
         cx.removeFromConnectMgr(this);
      }
   }

   public void addToMulti(DLMultDoc [] docs, ConnectDoc cx) {
      cx.addToConnectMgrs(docs);
   }

   public void removeFromMulti(DLMultDoc [] docs, ConnectDoc cx) {
      cx.removeFromConnectMgrs(docs);
      //--A single connect was rewired into one of the docs: take it out there.
      if (cx instanceof SingleConnectDoc) {
         for (DLMultDoc doc : docs) {
            if (doc == cx.getSource() || doc == cx.getDest()) {
               doc.getConMgr().remove(cx);
            }
         }
      }
   }

   public void addConnectionAt(ConnectDoc cx, int pin) {
      pins.put(pin, cx);
   }

   public void removeConnectionAt(int pin) {
      pins.remove(pin);
   }

   public void addMultiConnectionAt(MultiConnectDoc cx, int pin) {
      multis.put(pin, cx);
   }

   public void removeMultiConnectionAt(int pin) {
      multis.remove(pin);
   }

   /**The connect at pin, or null. */
   public ConnectDoc getIdx(int pin) {
      return pins.get(pin);
   }

   /**A copy, so callers may remove connections while iterating. */
   public Collection<ConnectDoc> values() {
      return new ArrayList<ConnectDoc>(pins.values());
   }

   /**The number of connected pins. */
   public int size() {
      return pins.size();
   }

   /**The owner's pin of cx. */
   public int myPin(ConnectDoc cx) {
      if (cx.getSource() != cx.getDest()) {
         return owner == cx.getSource() ? cx.getSPin() : cx.getDPin();
      }
      //--Connected to itself: the first add takes sPin, the second dPin;
      //  removal frees sPin first.
      return holds(cx.getSPin(), cx) != holds(cx.getDPin(), cx) ? cx.getDPin() : cx.getSPin();
   }

   private boolean holds(int pin, ConnectDoc cx) {
      return pins.get(pin) == cx || multis.get(pin) == cx;
   }

   public DLObjDoc other(ConnectDoc cx) {
      return owner == cx.getSource() ? cx.getDest() : cx.getSource();
   }

   public int otherPin(ConnectDoc cx) {
      return owner == cx.getSource() ? cx.getDPin() : cx.getSPin();
   }

   public ConnectDoc atPin(ConnectDoc cx) {
      return getIdx(myPin(cx));
   }

   public ConnectDoc atSourcePin(ConnectDoc cx) {
      return getIdx(cx.getSPin());
   }

   public ConnectDoc atDestPin(ConnectDoc cx) {
      return getIdx(cx.getDPin());
   }

   /**The state driving pin, -1 if nothing is connected there. */
   public int stateOf(int pin) {
      ConnectDoc cx = pins.get(pin);
      return cx == null ? -1 : owner.stateOf(cx);
   }

   /**A change of the whole object, sent on each output pin. */
   public void fireStateChange(int oldState, int newState) {
      int [] outs = owner.getOutPins();
      if (outs == null) {
         return; //--A pin bank has no outputs of its own.
      }
      for (int pin : outs) {
         //--A pin that does not follow the state (a complement) sends its own value.
         int now = owner.getState(pin);
         if (now == newState) {
            fireStateChange(pin, oldState, newState);
         } else {
            fireStateChange(pin, oldState == newState ? now : newState, now);
         }
      }
   }

   public void fireStateChange(int pin, int oldState, int newState) {
      pass(pins.get(pin), pin, oldState, newState, 1, null, -1);
   }

   /**Send along cx to its dest, also after cx was unregistered. */
   public void fireStateChange(ConnectDoc cx, long oldVal, long newVal) {
      pass(cx, cx.getSPin(), oldVal, newVal, 1, null, -1);
   }

   public void fireAggregateChange(int lo, int hi, long oldVal, long newVal) {
      fireAggregateChange(lo, hi, oldVal, newVal, null, -1);
   }

   /**Send the bits of a value over the pins [lo, hi], bit i on pin min+i.
    * A bundle starting in the range gets one event of its width,
    * the other pins one event each. Nothing goes back to (src, sPin).
    */
   public void fireAggregateChange(int lo, int hi, long oldVal, long newVal, DLObjDoc src, int sPin) {
      int min = Math.min(lo, hi);
      int max = Math.max(lo, hi);
      for (int pin = min; pin <= max; pin++) {
         int sh = pin - min;
         MultiConnectDoc mx = DLPlugIn.isNOAGGREGATE() ? null : multis.get(pin);
         //--An expanded multi gate takes its bits one by one in its copies.
         if (mx != null && pin + mx.getMultiplicity() - 1 <= max
               && !(mx.getDest() instanceof DLMultDoc && !((DLMultDoc )mx.getDest()).isThin())) {
            int len = mx.getMultiplicity();
            long mask = len < 64 ? (1L << len) - 1 : -1L;
            pass(mx, pin, (oldVal >> sh) & mask, (newVal >> sh) & mask, len, src, sPin);
            pin += len - 1;
         } else {
            pass(pins.get(pin), pin, (oldVal >> sh) & 1, (newVal >> sh) & 1, 1, src, sPin);
         }
      }
   }

   /**Hand a change at the owner's pin to the far end of cx: downstream only,
    * or either way between two Connectors, but not back to (src, sPin).
    */
   private void pass(ConnectDoc cx, int pin, long oldVal, long newVal, int len, DLObjDoc src, int sPin) {
      if (cx == null) {
         return;
      }
      boolean fwd = owner == cx.getSource() && pin == cx.getSPin();
      if (!fwd && !cx.dual) {
         return;
      }
      DLObjDoc far = fwd ? cx.getDest() : cx.getSource();
      int farPin = fwd ? cx.getDPin() : cx.getSPin();
      if (far == src && farPin == sPin) {
         return;
      }
      int idx = cx instanceof InternalConnectDoc ? ((InternalConnectDoc )cx).getIdx() : 0;
      far.stateChanged(new StateChangeEvent(owner, far, pin, farPin, oldVal, newVal, idx, len));
   }

   /**Rebuild the maps after the connects' pins were renumbered. */
   public void rePin() {
      Set<ConnectDoc> all = new LinkedHashSet<ConnectDoc>(multis.values());
      List<ConnectDoc> inner = new ArrayList<ConnectDoc>();
      for (MultiConnectDoc mx : multis.values()) {
         inner.addAll(Arrays.asList(mx.getSConnect()));
      }
      for (ConnectDoc cx : pins.values()) {
         if (cx != null && !inner.contains(cx)) {
            all.add(cx);
         }
      }
      pins.clear();
      multis.clear();
      for (ConnectDoc cx : all) {
         cx.addToConnectMgr(this);
      }
   }
}
