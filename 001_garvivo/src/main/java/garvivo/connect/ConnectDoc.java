package garvivo.connect;

import garvivo.connect.util.PinPairDoc;
import garvivo.document.DLMultDoc;
import garvivo.document.DLObjDoc;

import java.io.Serializable;
import java.util.Vector;

/**Abstraction of a connection: a source object and pin
 * driving a destination object and pin, plus its view.
 * <br>   pinNo = -1 means the last pin of the object.
 */
public abstract class ConnectDoc implements Serializable {
   private static final long serialVersionUID = 1L;
   protected DLObjDoc source, dest;
   protected int sPin, dPin;
   protected boolean dual; //--Both ends are Connectors
   protected Connection view; //--None for internal connects

   /**Single connect pin to pin. */
   public static ConnectDoc createConnectDoc(DLObjDoc obj0, DLObjDoc obj1,
         int pin0, int pin1, boolean mode) throws BadConnectionException {
      return new SingleConnectDoc(obj0, obj1, pin0, pin1, mode);
   }

   /**A bundle of mult consecutive pins, or a single connect for mult 1. */
   public static ConnectDoc createConnectDoc(DLObjDoc obj0, DLObjDoc obj1,
         int pin0, int pin1, boolean mode, int mult) throws BadConnectionException {
      return mult > 1
            ? new MultiConnectDoc(obj0, obj1, pin0, pin1, mode, mult)
            : new SingleConnectDoc(obj0, obj1, pin0, pin1, mode);
   }

   /**A bundle from two lists of (object, pin) pairs. */
   public static ConnectDoc createConnectDoc(Vector<PinPairDoc> ppd0,
         Vector<PinPairDoc> ppd1, boolean mode) throws BadConnectionException {
      return new MultiConnectDoc(ppd0, ppd1, mode);
   }

   /**True when the pair breaks the input to output rule:
    * two inputs or two outputs. Connector pins are neuter and always pass.
    */
   public static boolean badInOut(DLObjDoc obj0, DLObjDoc obj1, int pin0, int pin1) {
      DLObjDoc.Sex sex = obj0.getSex(pin0);
      return sex != DLObjDoc.Sex.NEUTER && sex == obj1.getSex(pin1);
   }

   /**True if any pair of the (equal sized) bundles is bad. */
   protected static boolean badInOut(Vector<PinPairDoc> ppd0, Vector<PinPairDoc> ppd1) {
      for (int i = 0; i < ppd0.size(); i++) {
         PinPairDoc p0 = ppd0.get(i), p1 = ppd1.get(i);
         if (badInOut(p0.obj, p1.obj, p0.pinNo, p1.pinNo)) {
            return true;
         }
      }
      return false;
   }

   /**Check the current ends, e.g. after pins were renumbered. */
   public boolean badInOut() {
      return badInOut(source, dest, sPin, dPin);
   }

   /**Set the ends in direction order. The fields are set directly,
    * since overridden pin setters may rely on state built later.
    */
   protected void setup(DLObjDoc src, DLObjDoc dst, int sp, int dp) {
      source = src;
      dest = dst;
      sPin = sp == -1 ? src.getMaxconnect()-1 : sp;
      dPin = dp == -1 ? dst.getMaxconnect()-1 : dp;
   }

   /**Called last in init: refit the view to the final pins. */
   protected void reInit() {
      if (view != null) {
         view.init();
      }
   }

   /**Unregister from the connection managers at both ends. */
   public void cleanup() {
      for (DLObjDoc end : new DLObjDoc [] {source, dest}) {
         if (end != null && end.getConMgr() != null) {
            end.getConMgr().remove(this);
         }
      }
   }

   public DLObjDoc getSource() {
      return source;
   }

   public void setSource(DLObjDoc source) {
      this.source = source;
   }

   public DLObjDoc getDest() {
      return dest;
   }

   public void setDest(DLObjDoc dest) {
      this.dest = dest;
   }

   public int getSPin() {
      return sPin;
   }

   public void setSPin(int pin) {
      sPin = pin;
   }

   public int getDPin() {
      return dPin;
   }

   public void setDPin(int pin) {
      dPin = pin;
   }

   public Connection getView() {
      return view;
   }

   public void setView(Connection view) {
      this.view = view;
   }

   public abstract int getMultiplicity();

   public abstract boolean overlap(DLObjDoc obj0, DLObjDoc obj1, int cidx0, int cidx1);

   //--Double dispatch from ConnectMgr.add/remove and addToMulti/removeFromMulti.
   public abstract void addToConnectMgr(ConnectMgr conMgr);

   public abstract void removeFromConnectMgr(ConnectMgr conMgr);

   public abstract void addToConnectMgrs(DLMultDoc [] docs);

   public abstract void removeFromConnectMgrs(DLMultDoc [] docs);

   public abstract int getSPinForXML();

   public abstract int getDPinForXML();

   public abstract ConnectDoc getSourceBundleElt(int pin);

   public abstract ConnectDoc getDestBundleElt(int pin);

   public abstract void reSource(DLObjDoc obj);

   public abstract void reDest(DLObjDoc obj);
}
