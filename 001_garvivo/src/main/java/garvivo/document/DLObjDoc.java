/*
 * Base document for every circuit element: it holds the element's integer logic state (-1 for
 * unpowered or unconnected), its pins, its per-pin delay records and its layout, and sends state
 * changes through its ConnectMgr. When a value arrives, stateChanged schedules the element on the
 * Kernel. evalState, which subclasses override, works out the new value, and setState stores it
 * and fires it to the connected elements. Pins numbered below maxconnect-1 are inputs and the last
 * pin is the output, unless a subclass overrides isInput and isOutput. view, clonePtr, powered and
 * primeSet are transient; the view's bounds are copied into bounds before serialization.
 */
package garvivo.document;

import garvivo.DLModel;
import garvivo.connect.ConnectDoc;
import garvivo.connect.ConnectMgr;
import garvivo.state.Kernel;
import garvivo.state.PowerEvent;
import garvivo.state.Simulate;
import garvivo.state.StateChangeEvent;
import garvivo.state.StateChangeListener;
import garvivo.view.DLObject;
import garvivo.xml.DLtoXML;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.ChangeEvent;

public abstract class DLObjDoc implements Cloneable,Serializable,StateChangeListener {
	private static final long serialVersionUID = 1L;

	
	public enum Sex {NEUTER,INNIE,OUTIE; 
		public Sex opposite(){
			// INNIE and OUTIE swap, and NEUTER maps to itself.
			return equals(INNIE)?OUTIE:equals(OUTIE)?INNIE:NEUTER;
		}
	}
	public enum Trigger {
		NONE(""), UP(">"), DOWN("o>"), BOTH("<>");
		public String glyph;
		Trigger(String symbol){glyph=symbol;}
	}
	
	protected transient DLObjDoc clonePtr=null;
	protected int seqNo=0;
	protected String base;
	protected String path="";
	protected int maxconnect;
	protected AtomicInteger state;
	protected transient DLObject view;	
	protected transient boolean powered;	//no need to persist
	protected ConnectMgr conMgr;
	private  DLModel inModel;
	private Rectangle bounds;
	protected DLChipDoc inChip=null;
	protected int clockInput=-1;
	protected Trigger clockTrigger=Trigger.BOTH;
	protected int x=0,y=0;
	protected DelayRec[] delay=new DelayRec[0];
	/**
	 * Holds the pins already seen during a priming pass; null means priming checks are off for
	 * this element.
	 */
	private transient HashSet<Integer> primeSet;
	protected static final int listLevel=3;
	
	public DLObjDoc() {
		this(0,null,-1);
	}
	
	/**
	 * The order matters: getType() supplies the default base name, initDelay needs maxconnect
	 * already set, and initDoc runs last so an override such as DLOneDoc's can set the starting
	 * state.
	 */
	public DLObjDoc(int maxconnect,DLObject view,int seqNo) {
		this.maxconnect=maxconnect;
		base=getType().toString();
		this.view=view;
		this.seqNo=seqNo;
		initDelay();
		conMgr=new ConnectMgr(this);
		initDoc();
	}
		
	public void initDoc() {
		state= new AtomicInteger(0);
		setPowered(false);
	}
	public void setLocation(Point p) {
		setLocation(p.x,p.y);
	}
	
	public void setLocation(int x,int y) {
		if(view!=null)
			view.setLocation(x,y); 
	}
	
	public void setObjLocation(int x,int y) {
		this.x=x;this.y=y;
	}
	
	public Point getLocation(){
		return new Point(x,y);
	}
	
	public DLModel getInModel() {
		return inModel;
	}

	public void setInModel(DLModel inModel) {
		this.inModel = inModel;
	}
		
	public String getQualifiedBase() {
		return getBase();
	}
	
	public String getQualifiedName(){
		return DLtoXML.getQualifiedName(this);
	}
	
	public void setBase(String base) {
		this.base=base;
	}
		
	public String getBase() {
		// An empty base falls back to the type name.
		return "".equals(base) ? getType().toString() :base;
	}
	
	public String getName() {
		// A seqNo of -1 means no suffix; otherwise, for example, base "OR" with seqNo 3 gives
		// "OR3". This reads the base field directly, so it does not use the getBase fallback.
		return seqNo==-1?base:base+Integer.toString(seqNo);
	}
	public boolean isPowered() {
		return powered;
	}
	
	public void setPowered(boolean powered) {
		this.powered=powered;
	}
	
	public int getState(){return state.get();}
	
	public AtomicInteger getAtomicState(){return state;}
	
	public boolean isInput(int n){
		if(n<maxconnect-1) return true;
		return false;
	}
	
	public boolean isOutput(int n){
		if(n==maxconnect-1) return true;
		return false;
	}
	
	public DLModel.GateId getType(){return null;}
	
	public boolean isHot(){
		if(getState()>-1) return true;
		return false;
	}
	
	public DLObject getView(){
		return view;
	}
	
	public void setView(DLObject view) {
		this.view=view;
	}
	
	public ConnectDoc atSourcePin(ConnectDoc cx){
		return conMgr.atSourcePin(cx);
	}
	
	public ConnectDoc atPin(ConnectDoc cx){
		return conMgr.atPin(cx);
	}
	
	public ConnectDoc atDestPin(ConnectDoc cx){
		return conMgr.atDestPin(cx);
	}
	
	public void addConnectDoc(ConnectDoc cx) {
		conMgr.add(cx);
	}
	
	public Sex getSex(int n){
		return isInput(n)?Sex.INNIE:isOutput(n)?Sex.OUTIE:Sex.NEUTER;
	}
	public void setState(int stateVal){
		int oldstate=state.getAndSet(stateVal);
		// The new value is stored even while the simulation is unpowered; it is only the
		// notification that gets skipped.
		if(!Simulate.isPowered()) return;
		fireStateChange(oldstate,stateVal);
	}
	
	public void fireStateChange(int oldstate,int newstate){
		if(conMgr==null) return;
		if(!Simulate.isPowered()) return;
		// Equal old and new values are dropped unless the model is priming, which lets prime()
		// re-send a value that has not changed.
		if(oldstate==newstate && (getInModel()==null || !getInModel().priming)) return;
		conMgr.fireStateChange(oldstate, newstate);
	}
	
	public void setSelected(Rectangle r,boolean mode) {
		// The element is selected if the rectangle fully contains its view. In additive mode it
		// also stays selected if it already was. This assumes a non-null view.
		setSelected(r.contains(view.getBounds())||(mode && view.isSelected()));
	}
	
	public void setSelected(boolean mode) {
		if(view!=null) view.setSelected(mode);
	}
	
	public boolean isSelected(){
		return view!=null?view.isSelected():false;
	}
	
	public void setSplashed(boolean splashed){
		if(view!=null) view.setSplashed(splashed);
	}
	
	public boolean isSplashed(){
		return view==null?false:view.isSplashed();
	}
	
	public  int getPowerState(){
		int stateVal=state.get();
		// This gives -1 when frame power is off or the state is -1; otherwise it gives the stored
		// state.
		return !Simulate.isFramePower()?-1:isHot()?stateVal>-1?stateVal:0:-1;
	}
	
	@Override
	public synchronized void stateChanged(ChangeEvent evt) {
		// The cast fails for any ChangeEvent that is not a StateChangeEvent. Nothing is scheduled
		// when the element has been given no ConnectMgr or when the event's trigger check fails.
		StateChangeEvent stateEvt=(StateChangeEvent) evt;
		if(conMgr==null) return;
		if(stateEvt.triggerCheck()) {
			Kernel.schedule(this, stateEvt);
		}
	}
	
	public int stateOf(ConnectDoc cx)	{
		if(cx==null) return -1;
		DLObjDoc source=cx.getSource();
		int sPin=cx.getSPin();
		return stateOf(source,sPin);
	}
	
	public int stateOf(DLObjDoc source,int pin) {
		return source!=null && source.state!=null?
				source.getState(pin):-1;
	}
	
	public synchronized boolean powerChange(PowerEvent evt){
		if(evt.isHot()){
			// When power comes on, the state is raised to at least 0. The method returns true only
			// if the element was unpowered before (-1), so the caller can tell a fresh power-up
			// apart.
			int oldstate=state.getAndSet(Math.max(state.get(),0));
			if(oldstate==-1) return true;
			return false;
		}else 
			state.set(-1);
		
		return isHot();
	}
	
	private void writeObject(ObjectOutputStream s)throws IOException,ClassNotFoundException{
		// view is transient, so its current bounds are saved here, or an empty rectangle if there
		// is no view, so that the layout survives serialization.
		setBounds(view==null?new Rectangle(0, 0,0, 0):view.getBounds());
		s.defaultWriteObject();
	}

	
	private void setBounds(Rectangle rectangle){
		bounds=rectangle; 
	}
		
	public abstract DLObject objForDoc();	
	public String toString() {return getQualifiedName();}
	public String toLabel() {return toString(); }
	public int getState(int n){return state.get();}
	public void evalState() {}
	public synchronized void evalState(DLObjDoc source,int sPin,int dPin,long oldVal, long newVal, int tPin, int cLen){
		evalState();
		}
	public void setItemState(int stateVal){	state.set(stateVal);	}
	
	public ConnectDoc getConnect(int n){return conMgr.getIdx(n);}
	public void setInChip(DLChipDoc inChip) {this.inChip = inChip;}
	
	/**
	 * Registers the connection with both of its ends, skipping any end that has no ConnectMgr.
	 */
	public static void cxAddToMgrDirect(ConnectDoc cx) {
		if(cx.getSource().conMgr!=null)
			cx.getSource().addConnectionDirect(cx);
		if(cx.getDest().conMgr!=null)
			cx.getDest().addConnectionDirect(cx);
	}
	public static void cxAddToMgr(ConnectDoc cx) {
		if(cx.getSource().conMgr!=null)
			cx.getSource().addConnection(cx);
		if(cx.getDest().conMgr!=null)
			cx.getDest().addConnection(cx);
	}
	protected void addConnection(ConnectDoc cx){
		conMgr.add(cx);
	}
	protected void addConnectionDirect(ConnectDoc cx){
		conMgr.add(cx);
	}
	private void initDelay() {
		// Resizes the delay array to maxconnect, keeping existing records. For example, growing
		// from 2 to 4 copies records 0 and 1 and creates new ones at 2 and 3; shrinking from 4 to
		// 3 copies records 0 to 2, and the second loop does not run.
		DelayRec[] newDelay=new DelayRec[maxconnect];
		for(int i=0;i<Math.min(newDelay.length, delay.length);i++) {
			newDelay[i]=this.delay[i];
		}
		for(int i=delay.length;i<newDelay.length;i++) {
			newDelay[i]=new DelayRec();
		}
		this.delay=newDelay;
	}
	
	public void listConnections(int indent){
		System.out.println(indent(indent)+toLabel()+"("+hashCode()+")"+"::");
		// Pins are listed only down to nesting depth listLevel; deeper calls print just the header
		// line.
		if(indent>listLevel) return;
		for(int i=0;i<maxconnect;i++){
			System.out.println(indent(indent+1)+(isInput(i)?"I-":"O-")+i+" - "+conMgr.getIdx(i));
		}
	}
	
	
	public static String indent(int indt){
		StringBuffer ans=new StringBuffer();
		for(int i=0;i<indt;i++) ans.append("  ");
		return ans.toString();
	}

	public int getMaxconnect() {
		return maxconnect;
	}

	public void setMaxconnect(int maxconnect) {
		this.maxconnect = maxconnect;
		initDelay();
	}
	public Collection<ConnectDoc> connects(){
		return conMgr.values();
	}
	public void deleteConnectDoc(ConnectDoc cxn){
		conMgr.remove(cxn);
		// If this element drove the connection, a 1-to-0 change is fired on it so the far end sees
		// the signal drop. The element is then re-evaluated either way.
		if(cxn.getSource().equals(this)){
			conMgr.fireStateChange(cxn, 1L,0L);
		}
			reset(true);
	}
	@Override
	public DLObjDoc clone(){
		try {
			// super.clone() makes a shallow copy, so the ConnectMgr, view and delay array are
			// shared with the original. Only state gets its own AtomicInteger, so the two objects
			// do not drive each other's value.
			DLObjDoc newDoc=(DLObjDoc) super.clone();
			newDoc.state=new AtomicInteger(state.get());
			return newDoc;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public int[] getOutPins(){
		return new int[]{maxconnect-1};
	}

	public Trigger triggerInput(int pin) {
		// With no clock pin (-1), every pin triggers on BOTH. Otherwise only clockInput triggers,
		// using clockTrigger; for example, with clock pin 2 set to UP, pin 2 gives UP and pin 0
		// gives NONE.
		return clockInput==-1?Trigger.BOTH:pin==clockInput?clockTrigger:Trigger.NONE;
	}

	public DLObject.TriggerPair getTriggerPair() {
		return new DLObject.TriggerPair(clockInput,clockTrigger);
	}
	
	public void setTriggerPair(DLObject.TriggerPair pair) {
		clockInput=pair.pinNo;
		clockTrigger=pair.trigger;
		setDirty(true);
	}
	public int inputSize(){
		// The inputs are counted as the pins before the first non-input pin.
		for(int i=0;i<maxconnect;i++) if(!isInput(i)) return i;
		return maxconnect;
	}
	
	public int outputSize(){
		return maxconnect-inputSize();
	}

	public int getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}
	
	public void detach(){
		// Replaces the connection manager with an empty one, cutting this element off from its old
		// connections.
		conMgr=new ConnectMgr(this);
	}
	
	public synchronized void reset(boolean b){
		// true re-evaluates from the inputs; false only lifts an unpowered -1 to 0.
		if(b) 	evalState();
		else state.set(Math.max(0, state.get()));
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
	public Rectangle getBounds(){
		return bounds;
	}
	
	public boolean isOutputPos(int i){
		return isOutput(i);
	}
	
	public int connectSize(){
		return conMgr.size();
	}
		
	public String contextName(){
		String modelName=inModel!=null?inModel.getName():
			inChip!=null?inChip.getName():"";
		// Produces the model name, or else the chip name, or else "", with ":path" added when path
		// is not empty; for example "m1:sub".
		return path!=null&& path.length()!=0?
				modelName+":"+path:
				modelName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public void setConMgr(ConnectMgr conMgr) {
		this.conMgr = conMgr;
	}

	
	
	public ConnectMgr getConMgr() {
		return conMgr;
	}

	public int getState(int lo, int hi) {
		int ans=0;
		// Sums getState over the half-open range [lo, hi). The base getState(n) ignores n, so here
		// the result is state*(hi-lo).
		for(int i=lo;i<hi;i++){
			ans+=getState(i);
		}
		return ans;
	}
	public boolean isSourceOf(ConnectDoc cx){
		return cx.getSource().equals(this);
	}	
	protected void setDirty(boolean dirty){
		DLModel inModel;
		if((inModel=getInModel())!=null)
			inModel.setDirty(dirty);
	}

	public synchronized void rePrime() {
		primeSet=new HashSet<Integer>();
	}
	
	public synchronized void dePrime(){
		primeSet=null;
	}
	public synchronized boolean checkPrime(int pinNo) {
		 // The pin passes when there is no priming or no prime set. During priming, the first call
		 // for a pin records it and returns false, and later calls for that pin return true.
		 if(getInModel()==null || !getInModel().priming) return true;
		 if(primeSet==null) return true;
		 if(primeSet.contains(pinNo)) return true;
		 primeSet.add(pinNo);
		 return false;
	 }
		
	public void setDelay(int pinNo,int length,boolean repeat) {
		delay[pinNo].setDelay(length, repeat);
	}
	
	public void setDelay(int length,boolean repeat) {
		for(int i=0;i<delay.length;i++) setDelay(i,length,repeat);
	}
	
	public void cancelDelay(int pinNo) {
		delay[pinNo].cancelDelay();
	}
	
	public void cancelDelay(){
		for(int i=0;i<delay.length;i++) cancelDelay(i);
	}
	
	
	public static class DelayRec implements Serializable {
		private static final long serialVersionUID = 1L;
		public boolean repeat=false;
		public int length=0;
		public int ctr=0;
		
		public void cancelDelay() {
			this.ctr = 0;
		}
		
		public void setDelay(int length, boolean repeat) {
			this.length = length;
			this.repeat = repeat;
			// The countdown restarts at the full length; cancelDelay only zeroes the counter and
			// keeps length and repeat.
			this.ctr = length;
		}
		
	}
	public DelayRec getDelay(int pinNo) {
		// Returns null for a pin beyond the delay array.
		return pinNo<delay.length?delay[pinNo]:null;
	}
}
