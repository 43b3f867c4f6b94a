/*
 * Models a configurable bit-routing gate, with input pins numbered first and output pins
 * following. buildPins groups those pins into positions, and incoming changes go through evalState
 * and doState to putState, which fires output changes through the connection manager. The mode
 * decides both the pin counts and how inputs map to outputs. Named sources and sinks register with
 * the owning model, and a sink forwards each event to the linked docs held in namedOther. Any
 * change to width, maps or mode must be followed by init so the pins are rebuilt before the view
 * re-initialises.
 */
package garvivo.document;

import garvivo.DLFrame;
import garvivo.DLModel;
import garvivo.document.pin.DLPinDoc;
import garvivo.document.pin.PseudoPin;
import garvivo.util.IncompatableException;
import garvivo.view.DLAbstract;
import garvivo.view.DLBundler;
import garvivo.view.DLObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

public class DLBundlerDoc extends DLAbsDoc {

  private static final long serialVersionUID = 1L;

  public static enum BMode {BUNDLER,BIT_MULTIPLIER, BIT_COLLECTOR, NAMED_SOURCE, NAMED_SINK}

  private BMode bMode = BMode.BUNDLER;

  /**
   * Used as the pin count on whichever side the mode does not fix at one or zero.
   */
  private int bitwidth = 4;
  private String nameSS = "";
  /**
   * Maps every pin number to its PseudoPin, so a position covering several pins appears under
   * several keys.
   */
  private HashMap<Integer, PseudoPin> pinList  = new HashMap<>();
  /**
   * Keyed by position, not pin number; output positions continue after the last input position.
   */
  private HashMap<Integer, PseudoPin> inPinList  = new HashMap<>();
  private HashMap<Integer, PseudoPin> outPinList = new HashMap<>();

  /**
   * Linked named bundlers that receive every event arriving at this doc while it is a NAMED_SINK.
   */
  private HashSet<DLBundlerDoc> namedOther = new HashSet<>();

  /**
   * Last known state per pin, sized to maxconnect by buildPins and read and written by doState and
   * putState.
   */
  private int[] pState = null;
  /**
   * Pin count per position; null means one pin per position.
   */
  private int[] inMap  = null;
  private int[] outMap = null;

  public int getInputSize() {

    // For example, with bitwidth 4 a BIT_MULTIPLIER has 1 input and 4 outputs, and a NAMED_SOURCE
    // has no inputs.
    return
      (bMode == BMode.BIT_MULTIPLIER) ? 1            :
        (bMode == BMode.NAMED_SOURCE  ) ? 0            :
                                          bitwidth;
  }

  public int getOutputSize() {

    return
    (bMode == BMode.BIT_COLLECTOR) ? 1            :
    (bMode == BMode.NAMED_SINK   ) ? 0            :
                                     bitwidth;
  }

  public void evalState(int source, int val) {
  }

  public enum RMode {HARD, SOFT}

  public DLBundlerDoc(DLObject view, int seqNo) {
    this(0, "Bundler", (DLAbstract) view, seqNo);
  }

  public DLBundlerDoc(DLObject view, int bitwidth,
      String in, String out, int seqNo, String mode, String name) {

    super(0, "Bundler", view, seqNo);

    this.bitwidth = bitwidth;
    // Enum.valueOf throws IllegalArgumentException for a name that matches no BMode constant.
    this.bMode    = Enum.valueOf(BMode.class, mode);

    if(name != null)
      this.nameSS = name;

    // The maps must be set before init, because buildPins reads them; an unparsable string gives
    // null and so the default layout.
    setInMap (stringToMap(in));
    setOutMap(stringToMap(out));

    try {
      init(RMode.HARD);
    } catch (IncompatableException e) {
      e.printStackTrace();
    }
  }

  public DLBundlerDoc(String base, DLAbstract view, int seqNo) {
    this(0, base, view, seqNo);
  }

  public DLBundlerDoc(int maxconnect, String base, DLAbstract view, int seqNo) {
    super(maxconnect, base, view, seqNo);

    try {
      init(RMode.HARD);
    } catch (IncompatableException e) {
      e.printStackTrace();
    }
  }

  public void init(RMode rmode) throws IncompatableException {

    // Named modes must be registered so that the model can link them with docs that share their
    // name.
    if(getInModel() != null && isSS(this.bMode))
      getInModel().ssRegister(this);

    // SOFT skips rebuilding, which keeps the pins and the connections to them.
    if (rmode.equals(RMode.HARD))
      buildPins();

    DLFrame.frame.currentCanvas().repaint();
  }

  @Override
  public DLModel.GateId getType() {
    return DLModel.GateId.BUNDLER;
  }

  /**
   * A null map means one pin per position.
   */
  private int[] fixMap(int[] map, int len) {

    if (map != null)
      return map;

    map = new int[len];
    for(int i=0; i<len; i++)
      map[i] = 1;

    return map;
  }

  private void buildPins() {
    pinList    = new HashMap<>();
    inPinList  = new HashMap<>();
    outPinList = new HashMap<>();

    // Existing connections are dropped, since the old pin numbers may no longer exist.
    if(getInModel() != null)
      getInModel().removeAllConnectsTo(this);

    int inMap[]  = fixMap(this.inMap,  getInputSize());
    int outMap[] = fixMap(this.outMap, getOutputSize());

    // Example: bitwidth 4 in BUNDLER with inMap {2,2} gives 8 pins; input position 0 covers pins
    // 0-1, position 1 covers pins 2-3, and output positions 2-5 cover pins 4-7 one each.
    setMaxconnect(getInputSize() + getOutputSize());
    pState = new int[maxconnect];

    for(int i=0; i<maxconnect; i++)
      pState[i] = 0;

    int pinNo=0;

    for(int pos=0; pos<inMap.length; pos++) {

      int cnt = inMap[pos];
      PseudoPin pp = new PseudoPin(this, DLObjDoc.Sex.INNIE, pinNo, pos, cnt);
      inPinList.put(pp.getPos(), pp);

      for(int i=0; i<cnt; i++)
        pinList.put(pinNo + i, pp);

      pinNo += cnt;
    }

    for(int pos=inMap.length; pos<inMap.length + outMap.length; pos++) {

      int cnt = outMap[pos - inMap.length];
      PseudoPin pp = new PseudoPin(this, DLObjDoc.Sex.OUTIE, pinNo, pos, cnt);
      outPinList.put(pp.getPos(), pp);

      for(int i=0; i<cnt; i++)
        pinList.put(pinNo + i, pp);

      pinNo += cnt;
    }
  }

  @Override
  public boolean isInput(int n) {
    if(getPinList() == null)
      return false;

    PseudoPin pin = (PseudoPin) getPinList().get(n);

    if(pin == null)
      return false;

    // Any pin whose PseudoPin is not OUTIE counts as an input; unknown pin numbers give false.
    if(pin.getSex() != DLObjDoc.Sex.OUTIE)
      return true;
    else
      return false;
  }

  @Override
  public boolean isOutput(int n) {

    if(getPinList() == null)
      return false;

    PseudoPin pin = (PseudoPin) getPinList().get(n);

    if(pin == null)
      return false;

    if(pin.getSex() != DLObjDoc.Sex.INNIE)
      return true;
    else
      return false;
  }

  @Override
  public int getState(int n) {

    if(n >= pState.length)
      return 0;

    // Input states are read live from the connection manager and cached; output pins return the
    // cached value.
    if(isInput(n))
      pState[n] = getConMgr().stateOf(n);

    return pState[n];
  }

  @Override
  public void reset(boolean flag) {

    for(int i=0; i<getInputSize(); i++) {

      int iState = getState(i);
      // Replays each input's current value as if it had just changed, which pushes it through to
      // the outputs.
      this.doState(this, -1, i, 1 - iState, iState, -1);
    }
  }

  @Override
  public synchronized void evalState(DLObjDoc source, int sPin, int dPin, long oldVal, long newVal, int idx, int len) {

    super.evalState(source, sPin, dPin, oldVal, newVal, idx, len);

    // propagating to match named bundlers

    if(this.bMode.equals(BMode.NAMED_SINK)) {

      for (DLBundlerDoc other : this.namedOther)
        other.evalState(this, sPin, dPin, oldVal, newVal, idx, len);
    }

    if (len != 1) {

      // A multi-bit value is split low bit first onto consecutive pins. For example, len 3 with
      // newVal 5 (binary 101) at dPin 0 sets pins 0, 1 and 2 to 1, 0 and 1.
      for (int i = 0; i < len; i++) {
        this.doState(source, sPin + i, dPin + i, oldVal, newVal & 0x1, idx);
        newVal >>= 1;
      }

    } else
      this.doState(source, sPin, dPin, oldVal, newVal, idx);
  }

  private void doState(final DLObjDoc source, final int sPin, final int dPin,
      long oldVal, long newVal, int idx) {

    if(dPin < pState.length)
      pState[dPin] = (int) newVal;

    switch(this.bMode) {

      case BUNDLER:
        // Input pin n feeds output n + inputSize; with bitwidth 4, input 2 drives pin 6.
        putState(dPin + getInputSize(), (int) newVal);
        break;

      case BIT_MULTIPLIER:

        // The single input is pin 0, so outputs 1 through bitwidth all copy it.
        for(int j=1; j<=getOutputSize(); j++)
          putState(dPin + j, (int) newVal);
        break;

      case BIT_COLLECTOR:

        // OR of all cached inputs, which drives the single output pin that sits right after them.
        boolean ans = false;
        for(int j=0; j < getInputSize(); j++) {
          ans = ans || pState[j] == 1;
          if (ans)
            break;
        }
        putState(getInputSize(), (ans) ? 1: 0);
        break;

      case NAMED_SOURCE:

        // A source has no inputs, so dPin is already an output pin.
        putState(dPin, (int) newVal);
        break;

      // NAMED_SINK does nothing locally; its events were forwarded in evalState.
      default:
        break;
    }
  }

  public void putState(int pinNo, int state) {

    // Input pins and out-of-range numbers are ignored, so only outputs ever fire; a change is
    // fired even when the state is the same.
    if(pinNo >= pState.length || pinNo < getInputSize())
      return;

    int oldState = pState[pinNo];
    pState[pinNo] = state;

    getConMgr().fireStateChange(pinNo, oldState, state);
  }

  @Override
  public DLObject objForDoc() {
    return new DLBundler(this);
  }

  @Override
  public void fixPin() {
  }

  @Override
  public Vector<DLObjDoc> getDlObjects() {
    return new Vector<>();
  }

  @Override
  public HashMap<Integer, ? extends DLPinDoc> getInPinList() {
    return inPinList;
  }

  @Override
  public HashMap<Integer, ? extends DLPinDoc> getOutPinList() {
    return outPinList;
  }

  @Override
  public HashMap<Integer, ? extends DLPinDoc> getPinList() {
    return pinList;
  }

  @Override
  public DLBundlerDoc clone() {

    DLBundlerDoc other = (DLBundlerDoc) super.clone();

    other.pState = new int[maxconnect];

    for(int i=0; i<maxconnect; i++)
      other.pState[i] = 0;

    // The copy gets its own named links and pins, which belong to it rather than to this doc.
    other.resetSS();
    // Pins are rebuilt, so the copy gets its own PseudoPin objects and a fresh pState.
    other.buildPins();

    if(view != null) {
      // The view is cloned and bound to the copy, then placed where the original is.
      DLBundler view = ((DLBundler) this.getView()).clone();
      view.setDoc(other);
      view.init();
      view.setLocation(this.getLocation());
    }

    return other;
  }

  public int pinToPos(int pinNo) {
    PseudoPin pin = (PseudoPin) getPin(pinNo);
    return pin.getPos();
  }

  public PseudoPin pinFromPos(int pos) {

    // Positions below the input position count are inputs; the rest are looked up among outputs.
    if(pos < getInputPosSize())
      return inPinList.get(pos);
    else
      return outPinList.get(pos);
  }

  public int getInputPosSize() {
    if(inMap == null)
      return getInputSize();
    else
      return inMap.length;
  }

  public int[] getInMap() {
    return inMap;
  }

  public void setInMap(int... inMap) {
    this.inMap = inMap;
  }

  public int[] getOutMap() {
    return outMap;
  }

  public void setOutMap(int... outMap) {
    this.outMap = outMap;
  }

  public void setBitwidth(int bitwidth) throws IncompatableException {
    this.bitwidth = bitwidth;
    // The maps are cleared because counts per position cannot survive a width change; the default
    // is one pin per position.
    inMap  = null;
    outMap = null;
    this.init(RMode.HARD);
    ((DLBundler) this.view).init();
  }

  public int getBitwidth() {
    return bitwidth;
  }

  public void setMaps(int[] map1, int[] map2) {
    this.inMap  = map1;
    this.outMap = map2;
    try {
      this.init(RMode.HARD);
    } catch (IncompatableException e) {
      e.printStackTrace();
    }
    ((DLBundler) this.view).init();
  }

  public String inMapAsString() {
    // The defaulted map is rendered, so a null map prints as, for example, "1 1 1 1".
    return mapToString(fixMap(inMap, getInputSize()));
  }

  public String outMapAsString() {
    return mapToString(fixMap(outMap, getOutputSize()));
  }

  private String mapToString(int[] map) {

    StringBuffer ans = new StringBuffer();

    for(int x : map)
      ans.append(String.format("%d ",x));

    return ans.toString().trim();
  }

  public static int[] stringToMap(String s) {

    try {
      // A null string or any non-integer token raises an exception, which turns into null.
      StringTokenizer tok = new StringTokenizer(s);
      int[] ans = new int[tok.countTokens()];

      int ctr = 0;
      while (tok.hasMoreElements()) {
        ans[ctr++] = Integer.parseInt(tok.nextToken());
      }
      return ans;
    } catch (Exception ex) {
      return null;
    }
  }

  public BMode getBMode() {
    return bMode;
  }

  public void setBMode(BMode mode, String nameSS) throws IncompatableException {

    boolean modeChange = (this.bMode != mode);
    boolean nameChange = !this.nameSS.equals(nameSS);

    // A named doc must leave the model's registry under its old mode or name before either one
    // changes.
    if(isSS(this.bMode) && (modeChange || nameChange)) {

      getInModel().ssCheckSize(this);
      getInModel().ssUnregister(this);
    }

    this.bMode = mode;
    // Only named modes keep a name; the others store "".
    this.nameSS = isSS(mode) ? nameSS : "";

    setInMap (null);
    setOutMap(null);

    // A pure rename keeps the same pin layout, so SOFT only re-registers.
    this.init((modeChange) ? RMode.HARD : RMode.SOFT);

    ((DLBundler) this.view).init();
  }

  public String getNameSS() {
    return this.nameSS;
  }

  public void setNameSS(String nameSS) {
    this.nameSS = nameSS;
  }

  public String getNameSSReg() {

    if(getInModel() != null) {
      // Gives the name the model holds for this doc, or "" when it is unregistered or has no
      // model.
      String ans = getInModel().ssToName(this);
      return (ans == null) ? "": ans;
    }
    else
      return "";
  }

  public static boolean isSS(BMode mode) {
    return (mode.equals(BMode.NAMED_SOURCE) || mode.equals(BMode.NAMED_SINK));
  }

  public HashSet<DLBundlerDoc> getNamedOther() {
    return namedOther;
  }

  @Override
  public void setInModel(DLModel model) {

    // removing doc from current model (if any)
    if(model != null && getInModel() != null)
      getInModel().ssUnregister(this);

    super.setInModel(model);

    // adding self to new model (if any)
    if(model != null) {
      try {
        if(isSS(this.bMode))
          model.ssRegister(this);
      } catch (IncompatableException e) {
        e.printStackTrace();
      }
    }
  }

  public int getSsSize() {

    // A source exposes its outputs and a sink its inputs, both equal to bitwidth; other modes give
    // 0.
    return (bMode.equals(BMode.NAMED_SOURCE)) ? getOutputSize():
           (bMode.equals(BMode.NAMED_SINK  )) ? getInputSize() : 0;
  }

  public void removeSS(DLBundlerDoc doc) {
    this.namedOther.remove(doc);
  }

  public void addSS(DLBundlerDoc doc) {
    this.namedOther.add(doc);
  }

  public void resetSS() {
    this.namedOther = new HashSet<>();
  }
}
