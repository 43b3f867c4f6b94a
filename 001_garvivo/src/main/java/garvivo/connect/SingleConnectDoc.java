package garvivo.connect;

import garvivo.document.DLMultDoc;
import garvivo.document.DLObjDoc;

/**Abstraction of a Single Connection.
 * Can be pin to pin, pin(s) to a Connector, or Connector to Connector.
 */
public class SingleConnectDoc extends ConnectDoc {
   private static final long serialVersionUID = 1L;

   /**Construct the basic pin to pin connect.
    * @param obj0 Source object
    * @param obj1 Destination
    * @param cidx0 Source Pin
    * @param cidx1 Dest Pin
    * @param mode true = enforce input to output rule.
    * @throws BadConnectionException
    */
   public SingleConnectDoc(DLObjDoc obj0,
                       DLObjDoc obj1,
                       int cidx0,
                       int cidx1,
                       boolean mode) throws BadConnectionException{
      init(obj0, obj1, cidx0, cidx1, mode);
   }

   public void init (DLObjDoc obj0,
                    DLObjDoc obj1,
                    int cidx0,
                    int cidx1,
                    boolean mode) throws BadConnectionException {
      // Pins are checked against the input to output rule before any field changes, so a rejected
      // connect leaves none set.
      if (mode && badInOut(obj0, obj1, cidx0, cidx1)) {
            throw new BadConnectionException(
                   obj0 + "/" + cidx0 + "   "
                   + obj1 + "/" + cidx1);
      }
      boolean con0 = obj0 instanceof Connector;
      boolean con1 = obj1 instanceof Connector;
      dual = (con0 && con1);
      if (!mode) {
         source = obj0;
         dest = obj1;
         // A pin of -1 here resolves to the object's last pin.
         sPin = cidx0 == -1 ? obj0.getMaxconnect()-1 : cidx0;
         dPin = cidx1 == -1 ? obj1.getMaxconnect()-1 : cidx1;
      } else if (con0 || con1) {
         // Direction follows the plain object's pin when exactly one end is a Connector. Otherwise
         // it follows obj0's pin.
         if (!con0 && con1) {
            if (obj0.isOutput(cidx0)) {
               setup(obj0, obj1, cidx0, cidx1);
            } else {
               setup(obj1, obj0, cidx1, cidx0);
            }
         } else if (con0 && !con1) {
            if (obj1.isOutput(cidx1)) {
               setup(obj1, obj0, cidx1, cidx0);
            } else {
               setup(obj0, obj1, cidx0, cidx1);
            }
         } else {
            if (obj0.isOutput(cidx0)) {
               setup(obj0, obj1, cidx0, cidx1);
            } else {
               setup(obj1, obj0, cidx1, cidx0);
            }
         }
      } else {
         if (obj0.isOutput(cidx0)) {
            setup(obj0, obj1, cidx0, cidx1);
         } else {
            setup(obj1, obj0, cidx1, cidx0);
         }
      }
      reInit();
   }

   @Override
   public int getMultiplicity() {
      return 1;
   }

   /**The connection has obj0 as source and/or obj1 as dest
    * with optional pin numbers.
    * @param obj0 Source object
    * @param obj1 Destination
    * @param cidx0 Source pin number (-1 optional)
    * @param cidx1 Dest pin number (-1 optional)
    * @return true if overlap on both object boxes matches
    */
   @Override
   public boolean overlap(DLObjDoc obj0, DLObjDoc obj1, int cidx0, int cidx1) {
      // A -1 pin is a wildcard. When cidx1 is -1 the other end is not compared, so a match on a
      // single object is enough.
      if ((source.equals(obj0)
          && (cidx0 == -1 || cidx0 == sPin))
          && (cidx1 == -1 || dest.equals(obj1)
                  && cidx1 == dPin)
          || (dest.equals(obj0)
          && (cidx0 == -1 || cidx0 == dPin))
          && (cidx1 == -1 || source.equals(obj1)
          && cidx1 == sPin)) {
               return true;
      }
      return false;
   }

   @Override
   public String toString() {
      return source.getName()
              + "/" + sPin
              + "->"
              + dest.getName() + "/" + dPin;
   }

   @Override
   public void addToConnectMgr(ConnectMgr conMgr) {
      int pin = conMgr.myPin(this);
      conMgr.addConnectionAt(this, pin);
      DLObjDoc owner = conMgr.getOwner();
      // A neighbor entry is added only when both ends are Connectors.
      if (owner instanceof Connector && conMgr.other(this) instanceof Connector) {
         ((Connector)owner).getNeighbors().put(pin, this);
      }
   }

   @Override
   public void removeFromConnectMgr(ConnectMgr connectMgr) {
      int pin = connectMgr.myPin(this);
      connectMgr.removeConnectionAt(pin);
      DLObjDoc owner = connectMgr.getOwner();
      if (owner instanceof Connector) {
         ((Connector)owner).getNeighbors().remove(pin);
      }
   }

   @Override
   public void addToConnectMgrs(DLMultDoc [] docs) {
      //--We're adjusting the
      //  connector's actual source/dest
      //  and taking care of pin number twiddling
      //  as well.
      int multiplicity = docs[0].getMultiplicity();
      // Identity against docs[0] decides which end is rewired. Every other case rewires the
      // destination.
      if (getSource() == docs[0]) {
         int oldSPin = getSPin();
         setSource(docs[oldSPin % multiplicity]);
         setSPin(docs[0].pinToPos(oldSPin));
         docs[oldSPin % multiplicity].getConMgr().add(this);
      } else {
         int oldDPin = getDPin();
         setDest(docs[oldDPin % multiplicity]);
         setDPin(docs[0].pinToPos(oldDPin));
         docs[oldDPin % multiplicity].getConMgr().add(this);
      }
   }

   @Override
   public void removeFromConnectMgrs(DLMultDoc [] mDocs) {
      //--Do nothing.
   }

   @Override
   public int getDPinForXML() {
      // Non-thin multi objects store a child position, so it is converted back to the parent pin
      // for output.
      if (!(getDest() instanceof DLMultDoc)) {
         return getDPin();
      }
      DLMultDoc mDoc = (DLMultDoc)getDest();
      if (mDoc.isThin()) {
         return getDPin();
      }
      return mDoc.posToPin(getDPin());
   }

   @Override
   public int getSPinForXML() {
      if (!(getSource() instanceof DLMultDoc)) {
         return getSPin();
      }
      DLMultDoc mDoc = (DLMultDoc)getSource();
      if (mDoc.isThin()) {
         return getSPin();
      }
      return mDoc.posToPin(sPin);
   }

   @Override
   public ConnectDoc getDestBundleElt(int i) {
       return this;
   }

   @Override
   public ConnectDoc getSourceBundleElt(int i) {
       return this;
   }

   @Override
   public void reDest(final DLObjDoc obj) {
      setDest(obj);
   }

   @Override
   public void reSource(final DLObjDoc obj) {
      setSource(obj);
   }

}
