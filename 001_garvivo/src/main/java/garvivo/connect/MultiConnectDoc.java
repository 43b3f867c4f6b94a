package garvivo.connect;

import garvivo.connect.util.PinPairDoc;
import garvivo.document.DLMultDoc;
import garvivo.document.DLObjDoc;

import java.util.Vector;

/**Abstraction of a Multiple-Connection.
 * Can be pin to pin, pin(s) to a Connector, or Connector to Connector.
 * Uses Multiplicity to define the number of connections
 * in the bundle in the range [1, n].
 * <br>Confusingly:
 * <br>   pinNo = -1 means the last pin of the object.
 */
public class MultiConnectDoc extends ConnectDoc {
   private static final long serialVersionUID = 1L;
   protected int multiplicity = 1; //--default is singles
   protected Vector<PinPairDoc> ppds; //--None for Connector
   protected Vector<PinPairDoc> ppdd; //--Ditto
   private ConnectDoc [] sConnect; //--multi-connect contain single-connects

   /**Construct the basic pin to pin connect.
    * @param obj0 Source object
    * @param obj1 Destination
    * @param cidx0 Source Pin
    * @param cidx1 Dest Pin
    * @param mode true = enforce input to output rule.
    * @param mult The number of pins to bundle.
    * @throws BadConnectionException
    */
   public MultiConnectDoc(DLObjDoc obj0,
                       DLObjDoc obj1,
                       int cidx0,
                       int cidx1,
                       boolean mode,
                       int mult) throws BadConnectionException{
      Vector<PinPairDoc> ppds = new Vector<PinPairDoc>();
      Vector<PinPairDoc> ppdd = new Vector<PinPairDoc>();
      // Builds mult consecutive pins from each start pin, e.g. cidx0=4, mult=3 gives source pins
      // 4, 5, 6. A side with cidx -1 gets an empty list, so init throws "Uneven selections" unless
      // both sides are -1.
      for (int i = 0; i < mult; i++) {
         if (cidx0 > -1) {
            ppds.add(new PinPairDoc(obj0, cidx0 + i));
         }
         if (cidx1 > -1) {
            ppdd.add(new PinPairDoc(obj1, cidx1 + i));
         }
      }
      init(obj0, obj1, cidx0, cidx1, ppds, ppdd, mode, mult);
   }

   public MultiConnectDoc(Vector<PinPairDoc> ppd0,
                       Vector<PinPairDoc> ppd1,
                       boolean mode) throws BadConnectionException {
      // A null or empty bundle on either side is rejected here, before firstElement() would throw
      // on an empty Vector.
      if (ppd0 == null || ppd0.size() == 0
          || ppd1 == null || ppd1.size() == 0) {
         throw new BadConnectionException("Incomplete Bundle Spec");
      }
      // The first element of each list supplies the object and starting pin, and the bundle width
      // is the size of the source list.
      init(
         ppd0.firstElement().obj,
         ppd1.firstElement().obj,
         ppd0.firstElement().pinNo,
         ppd1.firstElement().pinNo,
         ppd0, ppd1, mode, ppd0.size());
   }

   /** Normal connection initialization.
    * @param obj0 Source object
    * @param obj1 Dest object
    * @param pin0 Source pin
    * @param pin1 Dest pin
    * @param ppd0 Source pin group
    * @param ppd1 Dest pin group
    * @param mode true = enforce input to output rule.
    * @param mult Number of pins to bundle into a group
    * @throws BadConnectionException
    */
   public void init(
           DLObjDoc obj0,
           DLObjDoc obj1,
           int pin0,
           int pin1,
           Vector<PinPairDoc> ppd0,
           Vector<PinPairDoc> ppd1,
           boolean mode,
           int mult) throws BadConnectionException {
      // Checked before anything is assigned, so a rejected bundle leaves ppds and ppdd unchanged.
      if (ppd0.size() != ppd1.size()) {
         throw new BadConnectionException("Uneven selections");
      }
      // multiplicity is set before the contiguity check that reads it, so it keeps the new value
      // even when that check throws.
      multiplicity = mult;
      if (mode && badInOut(ppd0, ppd1)) {
            throw new BadConnectionException(ppd0 + "<=>" + ppd1);
      }
      ppds = ppd0;
      ppdd = ppd1;
      //--Confirm contiguous pin ranges for the source and
      //  destination bundles.
      Object [] s = ppInfo(obj0, ppds);
      Object [] d = ppInfo(obj1, ppdd);
      // ppInfo returns the highest pin + 1, so hi+1 - lo equals the width only when the pins have
      // no gaps. Pins 3, 4, 5 give 6 - 3 = 3, which passes with mult 3. Pins 3, 5, 6 give 7 - 3 =
      // 4, which fails. Two empty lists give -1 - -1 = 0, which never matches multiplicity 1 or
      // more.
      if ((Integer)s[2] - (Integer)s[1] != multiplicity
          || (Integer)d[2] - (Integer)d[1] != multiplicity) {
         throw new BadConnectionException("Bundled pins must be contiguous");
      }

      // The lowest pin is used as the start, whatever order the caller listed the pins in.
      int cidx0 = (Integer)s[1];
      int cidx1 = (Integer)d[1];
      boolean con0 = obj0 instanceof Connector;
      boolean con1 = obj1 instanceof Connector;
      dual = (con0 && con1);

      // Without mode the given order is kept, and a pin of -1 means the object's last pin
      // (getMaxconnect()-1).
      if (!mode) {
         source = obj0;
         dest = obj1;
         sPin = cidx0 == -1 ? obj0.getMaxconnect()-1 : cidx0;
         dPin = cidx1 == -1 ? obj1.getMaxconnect()-1 : cidx1;
      } else if (con0 || con1) {
         // A plain object joined to a Connector decides direction by its own pin: if that pin is
         // an output, the plain object is the source.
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
      // Must run after source, dest and the pins are final, because the internal connects copy
      // sPin and dPin.
      buildSCon();
      reInit();
   }

   /**
    * Returns an array of {object, Integer low pin, Integer high pin + 1}. An empty list returns
    * {objx, -1, -1}.
    */
   protected Object [] ppInfo(
           DLObjDoc objx,
           Vector<PinPairDoc> ppd) throws BadConnectionException {
      if (ppd.size() == 0) {
         return new Object [] {objx, -1, -1};
      }
      //--All pins of the bundle must belong to one object.
      //  Returns the object, the lowest pin and the highest pin + 1.
      DLObjDoc obj = ppd.firstElement().obj;
      // These sentinels are always replaced, because this point is reached only with at least one
      // element.
      int lo = Integer.MAX_VALUE;
      int hi = Integer.MIN_VALUE;
      for (PinPairDoc pp : ppd) {
         if (!obj.equals(pp.obj)) {
            throw new BadConnectionException(
                    "Bundled Connections are only permitted\nbetween a single source\nand destination");
         }
         lo = Math.min(lo, pp.pinNo);
         hi = Math.max(hi, pp.pinNo);
      }
      return new Object [] {obj, lo, hi + 1};
   }

   public Vector<PinPairDoc> getPpds() {
      return ppds;
   }

   public Vector<PinPairDoc> getPpdd() {
      return ppdd;
   }

   @Override
   public int getMultiplicity() {
      return multiplicity;
   }

   public void setMultiplicity(int multiplicity) {
      this.multiplicity = multiplicity;
   }

   /**The connection has obj0 as source and/or obj1 as dest
    * with optional pin numbers.
    * @param obj0 Source object
    * @param obj1 Destination
    * @param cidx0 Source pin number (-1 optional)
    * @param cidx1 Dest pin number (-1 optional)
    * @return true if overlap on both object boxes matches a bundle
    */
   @Override
   public boolean overlap(DLObjDoc obj0, DLObjDoc obj1, int cidx0, int cidx1) {
      // Matches in either orientation. A pin of -1 is a wildcard, otherwise it must fall within
      // [start, start + multiplicity). When cidx1 is -1 the other object is not compared at all.
      if (source.equals(obj0)
          && (cidx0 == -1 || cidx0 >= sPin && cidx0 < sPin + multiplicity)
          && (cidx1 == -1 || dest.equals(obj1))
                  && (cidx1 == -1 || cidx1 >= dPin && cidx1 < dPin + multiplicity)
          || dest.equals(obj0)
          && (cidx0 == -1 || cidx0 >= dPin && cidx0 < dPin + multiplicity)
          && (cidx1 == -1 || source.equals(obj1))
                  && (cidx1 == -1 || cidx1 >= sPin && cidx1 < sPin + multiplicity)) {
         return true;
      }
      return false;
   }

   @Override
   public void setSPin(int pinNo) {
      // The internal connects take consecutive pins from the new start. sConnect must already hold
      // multiplicity entries.
      super.setSPin(pinNo);
      //--Propagate to the internal connects.
      for (int i = 0; i < multiplicity; i++) {
         sConnect[i].setSPin(pinNo + i);
      }
   }

   @Override
   public void setDPin(int pinNo) {
      super.setDPin(pinNo);
      //--Propagate to the internal connects.
      for (int i = 0; i < multiplicity; i++) {
         sConnect[i].setDPin(pinNo + i);
      }
   }

   @Override
   public String toString() {
      // Pin ranges are inclusive, e.g. sPin 4 with multiplicity 3 prints [4-6].
      return source.getName()
              + "/[" + sPin + "-"
              + (sPin + multiplicity - 1) + "]"
              + "->"
              + dest.getName() + "/[" + dPin + "-"
              + (dPin + multiplicity - 1) + "]";
   }

   public ConnectDoc [] getSConnect() {
      return sConnect;
   }

   public void setSConnect(ConnectDoc [] connect) {
      this.sConnect = connect;
   }

   //--------------------------------------------------------
   // The following overrides are called from ConnectMgr,
   // it needs to add its sConnects also,
   // and if adding to a Connector's ConnectMgr,
   // register the sConnect entries as neighbors.
   //--------------------------------------------------------
   @Override
   public void addToConnectMgr(ConnectMgr conMgr) {
      int pin = conMgr.myPin(this);
      DLObjDoc owner = conMgr.getOwner();
      // Neighbor entries are made only when both ends are Connectors. Removal clears them whenever
      // the owner is a Connector.
      boolean cPair =
          owner instanceof Connector && conMgr.other(this) instanceof Connector;
      // The bundle is registered at its start pin, and each internal connect at pin + i.
      conMgr.addMultiConnectionAt(this, pin);
      for (int i = 0; i < multiplicity; i++) {
          conMgr.addConnectionAt(sConnect[i], pin + i);
          if (cPair) {
              //--Create a neighbor entry for each of the
              //  internal connects.
              ((Connector)owner).getNeighbors().put(pin + i, sConnect[i]);
          }
      }
   }

   @Override
   public void removeFromConnectMgr(ConnectMgr connectMgr) {
       int pin = connectMgr.myPin(this);
       DLObjDoc owner = connectMgr.getOwner();
       connectMgr.removeMultiConnectionAt(pin);
       for (int i = 0; i < multiplicity; i++) {
          connectMgr.removeConnectionAt(pin + i);
          //--If Connector, remove all internal connect
          //  neighbors.
          if (owner instanceof Connector) {
             ((Connector)owner).getNeighbors().remove(pin + i);
          }
       }
   }

   /**
    * Each child doc holds a single internal connect at the same local pin. Index 0 supplies the
    * pin for all of them.
    */
   @Override
   public void removeFromConnectMgrs(DLMultDoc [] docs) {
      //--Remove the connection at this bundle's local pin
      //  from each child's ConnectMgr.
      int pin = docs[0].getLocalPin(this);
      for (int i = 0; i < docs.length; i++) {
         docs[i].getConMgr().removeConnectionAt(pin);
      }
   }

   @Override
   public void addToConnectMgrs(DLMultDoc [] docs) {
      //--Each child gets one of the internal connects
      //  at this bundle's local pin.
      int pin = docs[0].getLocalPin(this);
      for (int i = 0; i < docs.length; i++) {
         // One sConnect is taken per child, so docs.length must not exceed multiplicity.
         docs[i].getConMgr().addConnectionAt(sConnect[i], pin);
      }
   }

   /**
    * Child docs are used only for non-thin multi objects. A thin one is wired pin by pin like a
    * plain object.
    */
   private void buildSCon() {
      //--Build one internal connect per bundled pin,
      //  attaching to the child docs of non-thin multi objects.
      sConnect = new ConnectDoc [multiplicity];
      boolean sMulti = (source instanceof DLMultDoc)
              && !((DLMultDoc )source).isThin();
      boolean dMulti = (dest instanceof DLMultDoc)
              && !((DLMultDoc )dest).isThin();
      try {
         if (sMulti && dMulti) {
            buildSConMM(((DLMultDoc)source).mDocs,
                    ((DLMultDoc)dest).mDocs);
         } else if (sMulti && ! dMulti) {
            buildSConMS(((DLMultDoc)source).mDocs, dest);
         } else if (!sMulti && dMulti) {
            buildSConSM(source, ((DLMultDoc)dest).mDocs);
         } else {
            buildSConSS(source, dest);
         }
      } catch (BadConnectionException ex) {
         // A failure here is only printed, so entries of sConnect may remain null.
         ex.printStackTrace(); //--Punt.
      }
   }

   private void buildSConSS(
           DLObjDoc source, DLObjDoc dest) throws BadConnectionException {
      for (int i = 0; i < multiplicity; i++) {
         sConnect[i] = new InternalConnectDoc(
               source, dest, sPin + i, dPin + i, i);
      }
  }

   private void buildSConMS(
           DLMultDoc [] sDocs, DLObjDoc dest) throws BadConnectionException {
      // On the multi side every internal connect uses the same position, and the index selects the
      // child instead of offsetting the pin.
      int nSPin = sDocs[0].pinToPos(sPin);
      for (int i = 0; i < multiplicity; i++) {
         sConnect[i] = new InternalConnectDoc(sDocs[i], dest, nSPin, dPin + i, i);
      }
  }

   private void buildSConSM(
              DLObjDoc source, DLMultDoc [] dDocs) throws BadConnectionException {
      int nDPin = dDocs[0].pinToPos(dPin);
      for (int i = 0; i < multiplicity; i++) {
         sConnect[i] = new InternalConnectDoc(source, dDocs[i], sPin + i, nDPin, i);
      }
  }

   private void buildSConMM(
           DLMultDoc [] sDocs,
           DLMultDoc [] dDocs) throws BadConnectionException {
      int nSPin = sDocs[0].pinToPos(sPin);
      int nDPin = dDocs[0].pinToPos(dPin);
      for (int i = 0; i < multiplicity; i++) {
         sConnect[i] = new InternalConnectDoc(sDocs[i], dDocs[i], nSPin, nDPin, i);
      }
  }

   @Override
   public int getDPinForXML() {
      return getDPin();
   }

   @Override
   public int getSPinForXML() {
      return getSPin();
   }

   @Override
   public ConnectDoc getDestBundleElt(int pin) {
       // Returns the internal connect on the given pin, or the bundle itself when none matches.
       for (ConnectDoc cx : sConnect) {
           if (cx.getDPin() == pin) {
               return cx;
           }
       }
       return this;
   }

   @Override
   public ConnectDoc getSourceBundleElt(int pin) {
       for (ConnectDoc cx : sConnect) {
           if (cx.getSPin() == pin) {
               return cx;
           }
       }
       return this;
   }

   @Override
   public void reDest(final DLObjDoc obj) {
      setDest(obj); //--Call for this bundle
      for (ConnectDoc cx : sConnect) {
          cx.reDest(obj);
      }
   }

   @Override
   public void reSource(final DLObjDoc obj) {
      setSource(obj); //--Call for this bundle
      for (ConnectDoc cx : sConnect) {
          cx.reSource(obj);
      }
   }


}
