/*
 * Models a bus whose first bwIn pins are inputs and whose remaining pins, up to maxconnect, are
 * outputs, with one state per pin in stateVec. stateChanged records each input change, then either
 * copies it to the matching output (ONE_TO_ONE) or recomputes a single AND/OR value for every
 * output, firing changes through the connection manager. reInit resizes the bus by moving the
 * surviving connections into a new ConnectMgr, dropping the ones beyond the new width, and then
 * re-running init so stateVec matches the new pin count.
 */
package garvivo.document;

import garvivo.DLModel;
import garvivo.connect.ConnectDoc;
import garvivo.connect.ConnectMgr;
import garvivo.state.StateChangeEvent;
import garvivo.view.DLBus;
import garvivo.view.DLObject;

import java.awt.Dimension;

import javax.swing.event.ChangeEvent;

public class DLBusDoc extends DLObjDoc {

  private static final long serialVersionUID = 1L;

  public enum Mode {ONE_TO_ONE, AND_IN, OR_IN};

  private int bwIn  = 0;
  private int bwOut = 0;
  protected Dimension abSize;
  private Mode mode;
  /**
   * One state per pin, inputs first, sized to maxconnect by create.
   */
  int[] stateVec;

  public DLBusDoc(DLObject view, int seqNo) {
    this(Mode.ONE_TO_ONE, 0, 0, view, seqNo );
  }

  public DLBusDoc(Mode mode, int in, int out, DLObject view, int seqNo) {
    super(in + out, view, seqNo );

    abSize = new Dimension(0, 0);
    init(mode, in, out);
  }

  public void init(Mode mode, int in, int out) {
    this.mode = mode;
    bwIn  = in;
    bwOut = out;
    // Pin count is inputs plus outputs, and it sets the state vector's length.
    maxconnect = bwIn + bwOut;
    create(maxconnect);
  }

  public void create() {
    create(maxconnect);
  }

  protected void create(int len) {
    stateVec = new int[len];

    for (int i = 0; i < len; i++)
      stateVec[i] = 0;
  }

  @Override
  public void stateChanged(ChangeEvent event) {

    StateChangeEvent change = (StateChangeEvent) event;
    // Events that fail triggerCheck are dropped before any state is changed.
    if (!change.triggerCheck())
      return;

    int pinNo = change.getDPin();
    int oldState = 0;

    // clear output states, after noting the old one; ONE_TO_ONE keeps the outputs of the other
    // inputs
    if (mode != Mode.ONE_TO_ONE) {
      // The first output's value is taken as the old state reported for every output.
      oldState = getState(bwIn);
      for (int i = bwIn; i < maxconnect; i++)
        setItemState(i, 0);
    }

    setItemState(pinNo, ((Long) change.getNewVal()).intValue());

    int newState = 0;

    switch(mode) {

      // simply transfer inputs to outputs
      case ONE_TO_ONE:

        // Input n maps to output n + bwIn, so with bwIn 4 input 1 drives pin 5.
        int oPinNo = toOut(change.getDPin());

        setItemState(oPinNo, ((Long) change.getNewVal()).intValue());
        getConMgr().fireStateChange(oPinNo, ((Long) change.getOldVal()).intValue(), ((Long) change.getNewVal()).intValue());
        return;

      // logically AND inputs together for output
      case AND_IN:

        boolean found = false;
        for(int i=0; i<bwIn; i++) {

          // Any input other than 1 forces 0; for example, inputs 1 and 0 give 0.
          if(getState(i) != 1) {
            found = true;
            break;
          }
        }

        newState = (found) ? 0: 1;
        break;

      // logically OR inputs together for output
      case OR_IN:

        found = false;
        for(int i=0; i<bwIn; i++) {

          if(getState(i) == 1) {
            found = true;
            break;
          }
        }

        newState = (found) ? 1: 0;
        break;

      // shouldn't happen
      default:
        break;
    }

    // copy new state to all outputs
    for(int i=bwIn; i<maxconnect; i++)
      setItemState(i, newState);

    // Each output fires with the same old and new state.
    for(int i=bwIn; i<maxconnect; i++)
      getConMgr().fireStateChange(i, oldState, newState);
  }

  @Override
  public boolean isHot() {

    for(int i=0; i<bwIn; i++) {

      // Reports true as soon as any input holds a state of 0 or more.
      if(getState(i) > -1)
        return true;
    }

    return false;
  }

  @Override
  public int getState(int n) {
    return stateVec[n];
  }

  @Override
  public void addConnectDoc(ConnectDoc cx) {
    getConMgr().add(cx);
    if (view != null)
      ((DLBus) view).cleanPin();
  }

  @Override
  public boolean isInput(int n) {

    if (n < bwIn)
      return true;
    else
      return false;
  }

  @Override
  public boolean isOutput(int n) {

    if (n >= bwIn)
      return true;
    else
      return false;
  }

  public int toOut(int pinNo) {
    return pinNo + bwIn;
  }

  public void setItemState(int n, int v) {

    try {
      // An index out of range is silently ignored.
      stateVec[n] = v;
    } catch (Exception x) {
    }
  }

  @Override
  public DLModel.GateId getType() {
    return DLModel.GateId.BUNDLER;
  }

  public DLObjDoc getOther(int i) {

    try {
      ConnectDoc cx = getConMgr().getIdx(i);
      // Input indexes give the connection's source and output indexes its destination; a failure
      // gives null.
      return (i < bwIn) ? cx.getSource() : cx.getDest();
    } catch (Exception x) {

      return null;
    }
  }

  public ConnectDoc getIdx(int n) {
    return getConMgr().getIdx(n);
  }

  public Dimension getAbSize() {
    return abSize;
  }

  public void setAbSize(Dimension abSize) {
    this.abSize = abSize;
  }
  /**
   * Check need for a resize
   */
  public void reInit(Mode newMode, int in, int out) {

    if(mode == newMode && in  == bwIn && out == bwOut)
      return;

    // A change of mode alone keeps the connections and state, and only repaints.
    if(in == bwIn && out == bwOut) {
      mode = newMode;

      if(view.getParent() != null)
        view.getParent().repaint();

      return;
    }

    ConnectMgr newMgr = new ConnectMgr(this);
    setBundleWidth(in, newMgr);
    // In AND_IN and OR_IN the connections are carried over a second time using the new output
    // count.
    if(newMode != Mode.ONE_TO_ONE)
      setBundleWidth(out, newMgr);

    this.setConMgr(newMgr);

    // init runs only after the new manager is installed, and resizes stateVec to the new total.
    init(newMode, in, out);
    ((DLBus) view).cleanPin();

    if(view.getParent() != null)
      view.getParent().repaint();
  }

  public ConnectMgr setBundleWidth(int newIn, ConnectMgr newMgr) {
    int diff = newIn - bwIn;
    int top  = Math.min(newIn, bwIn);

    // copy in pins
    for(int i = 0; i < top; i++)
      newMgr.add(getIdx(i));

    // copy out pins
    for(int i = bwIn; i < bwIn + top; i++) {
      // shift the source pin by the width change
      ConnectDoc cx = getIdx(i);
      if(cx != null) {
        cx.setSPin(cx.getSPin() + diff);
        newMgr.add(cx);
      }
    }

    if(newIn < bwIn) { // smaller
      // eliminate old in pins between new & old
      for(int i = newIn; i < bwIn; i++) {
        ConnectDoc cx = getIdx(i);
        if(cx == null)
          continue;
        getInModel().removeConnectDoc(cx);
      }

      if(mode == Mode.ONE_TO_ONE) {
        // eliminate old out pins between new & old
        for(int i = bwIn + top; i < maxconnect; i++) {
          ConnectDoc cx = getIdx(i);
          if(cx == null)
            continue;
          getInModel().removeConnectDoc(cx);
        }
      }
    } // eliminate old pins
    return newMgr;
  }

  @Override
  public DLObject objForDoc() {
    return new DLBus(this);
  }

  public int getBwIn() {
    return bwIn;
  }

  public void setBwIn(int bwIn) {
    this.bwIn = bwIn;
  }

  public int getBwOut() {
    return bwOut;
  }

  public void setBwOut(int bwOut) {
    this.bwOut = bwOut;
  }

  public Mode getMode() {
    return mode;
  }

  public void setMode(Mode mode) {
    this.mode = mode;
  }

  @Override
  public DLBusDoc clone() {

    DLBusDoc other = (DLBusDoc) super.clone();

    // Gives the copy a new zeroed state vector sized to maxconnect.
    other.create();

    return other;
  }
}
