/*
 * Models plug-in gates for the simulator: each gate has a run of single-bit input pins followed by
 * output pins, grouped into positions (bundles) whose widths come from inMap and outMap.
 * getPlugInFor loads a plug-in class by name and picks a constructor. setParams then attaches the
 * view, and buildPins creates one PseudoPin per position and maps each pin number to it, so the
 * subclass constructor must set sizes, maps and LED count before that call. Incoming values arrive
 * through the synchronized evalState, which stores each bit in pState and then calls the per-bit
 * evalState hook and the evalBundle hook with the whole bundle's value. Subclasses read bundles
 * with getBundle and binToLong and drive outputs with putBundle, longToBin, putState and putVal,
 * which update pState and notify the connection manager. Properties, LED digits, menu actions and
 * simulation-clock events are further services a subclass can use.
 */
package garvivo.document;

import garvivo.DLFrame;
import garvivo.DLModel;
import garvivo.document.pin.DLPinDoc;
import garvivo.document.pin.PseudoPin;
import garvivo.state.Kernel;
import garvivo.util.DLProperties;
import garvivo.view.DLObject;
import garvivo.view.DLPluginView;
import garvivo.view.util.ProtoPluginView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

public class DLPlugIn extends DLAbsDoc implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Per-bit hook, called once for each bit of an incoming run with the pin number and its 0 or
	 * 1; here it only prints when verbose, with esI giving the bit's index within the run.
	 */
	public void evalState(int source, int val) {	    
	    if (Kernel.isVERBOSE())
		    System.out.println(String.format("EvalState(%s): %d=%d(%d) %8x",this, source,pinToPos(source),esI,val));
	}
	
	/**
	 * Bundle hook, called after the per-bit calls with the position and the bundle's full value
	 * read from pState. ebPin-pin is the run's offset inside the bundle: for a bundle starting at
	 * pin 4 and a run arriving at pin 6 it prints 2.
	 */
	public void evalBundle(int pos, long val) {
	    int pin=posToPin(pos);
	    if (Kernel.isVERBOSE())
		    System.out.println(String.format("Evalbundle(%s): %d(%d)=%d %8x",this, pos, ebPin-pin, ebPin, val));
	}
	

	public static ClassLoader plcl= ClassLoader.getSystemClassLoader();
	/**
	 * When true, longToBin writes output pins one at a time, firing a state change for each,
	 * instead of firing one aggregate change; being static, it applies to all plug-ins.
	 */
	private static boolean NOAGGREGATE=false;
	/**
	 * Keeps the low 32 bits when an int is widened to long, so -1 becomes 0xffffffff rather than
	 * 64 ones.
	 */
	private static long IMASK=0xffffffffL;
	/**
	 * Selects the lowest bit when a value is split into pins.
	 */
	private static long OMASK=0x1L;

	/**
	 * Pins 0 to inputSize-1 are inputs and the outputs follow them, which is why putState treats
	 * pinNo>=inputSize as an output.
	 */
	private int inputSize=0;
	private int outputSize=0;
	/**
	 * ledVals is reallocated to this size by setParams and reInit, because the ledVals initializer
	 * below runs while ledSize is still 0.
	 */
	private int ledSize=0;
	private int ledRadix=16;
	/**
	 * Bits per LED digit, kept as log2 of ledRadix by setLedRadix.
	 */
	private int ledRadixLog=4;
	/**
	 * mode, data and initString are the configuration that getPlugInFor hands to the
	 * (int,long[,String]) constructors; their setters mark the model dirty.
	 */
	private int mode=0;
    private long data=0L;
	private String printName;
	private String initString="";
	
	/**
	 * One entry per pin holding 0 or 1, sized to maxconnect by buildPins.
	 */
	private int pState[]=null;
	/**
	 * Widths of each input and output position; null means each pin is its own position of width
	 * 1.
	 */
	private int inMap[]=null;
	private int outMap[]=null;
	private int loMap[]=null;
	private int lenMap[]=null;
	private int ledVals[]=new int[ledSize];
	
	/**
	 * Low-bit masks indexed by ledRadixLog, so ledRadixLog must lie between 0 and 7.
	 */
	private int ledMask[]= {
			0, 1, 3, 7, 15, 31, 63, 127            	
	};
	
	private String labels[]=null;
	private String actions[]=null;
	/**
	 * Parallel to actions; all entries are true after setActions.
	 */
	private boolean actionEnabled[];
	
	/**
	 * pinList maps each pin number to its PseudoPin, so a bundle of width 4 appears under four
	 * keys; inPinList and outPinList are keyed by position.
	 */
	protected HashMap<Integer, PseudoPin> pinList=new HashMap<Integer,PseudoPin>();
	protected HashMap<Integer, PseudoPin> inPinList=new HashMap<Integer,PseudoPin>();
	protected HashMap<Integer, PseudoPin> outPinList=new HashMap<Integer,PseudoPin>();
	
	protected DLProperties properties=new DLProperties();
	
	/**
	 * Index of the current bit within the run being handed to the per-bit hook.
	 */
	private int esI;
	/**
	 * First destination pin of the latest run, read by evalBundle.
	 */
	private int ebPin;
	
	@Override
	public DLModel.GateId getType() {
		return DLModel.GateId.PLUGIN;
	}
	
	public DLPlugIn() {
		super(0, null, 0);
		setPrintName(getBase());
	}
	
	public DLPlugIn(int mode) {
		super(0, null, 0);
		setPrintName(getBase());
		this.mode=mode;
	}
	
	public DLPlugIn(int mode, long data) {
		super(0, null, 0);
		this.mode=mode;
		this.data=data;
	}
	
	public DLPlugIn(int mode, long data, String initString) {
		super(0, null, 0);
		this.mode=mode;
		this.data=data;
		this.initString=initString;
	}
	
	public DLPlugIn(String... propList) throws IOException {
		super(0, null, 0);
		setProperties(new DLProperties(propList));
	}
	
	public DLPlugIn(String propList) throws IOException {
		super(0, null, 0);
		setProperties(new DLProperties(propList));
	}
	
	public DLPlugIn(Properties props) {
		super(0, null, 0);
		setProperties(props);
	}
	
	/**
	 * Holds a list of description strings for a plug-in.
	 */
	public static class PluginInfo {
	    private String[] description=null;
	    
	    public PluginInfo(String...description){
	        this.description=description;
	    }

        public String[] getDescription() {
            return description;
        }

        public void setDescription(String[] description) {
            this.description = description;
        }
	    
	}
	
    /**
     * Empty hook for subclasses.
     */
    public void init() {}
	
	/**
	 * Rebuilds pins after sizes or maps change. The old pin tables are dropped and connections
	 * into this plug-in are removed from the model, so no wire keeps pointing at a pin that may no
	 * longer exist; then the view is reset and re-initialised and the canvas repainted.
	 */
	protected void reInit() {
		pinList=new HashMap<Integer,PseudoPin>();
		inPinList=new HashMap<Integer,PseudoPin>();
		outPinList=new HashMap<Integer,PseudoPin>();
		ledVals=new int[ledSize];

		if(getInModel()!=null)	getInModel().removeAllConnectsTo(this);
		buildPins();
		((ProtoPluginView) view).reset();
		((ProtoPluginView) view).init();
	
		DLFrame.frame.currentCanvas().repaint();
	}
	
	/**
	 * Second construction step, run by getPlugInFor: attaches name, view and sequence number,
	 * links the view back, allocates LEDs and builds pins from whatever sizes and maps the
	 * constructor set.
	 */
	private void setParams(String base, ProtoPluginView view, int seqNo){
		setBase(base);
		setView(view);
		setSeqNo(seqNo);
		view.setDoc(this);
		ledVals=new int[ledSize];
		buildPins();
	}

	/**
	 * A null map becomes len ones, so 3 inputs give {1,1,1}; a given map is returned unchanged.
	 */
	private int[] fixMap(int[] map, int len) {
		if(!(map==null)) return map;
		map=new int[len];
		for(int i=0; i<len; i++) map[i]=1;
		return map;
	}
	
	// loMap holds the first pin of each position, lenMap its width
	private void fixLoHi(int[] inMap, int[] outMap){
		loMap=new int[inMap.length+outMap.length];
		lenMap=new int[inMap.length+outMap.length];
		
		loMap[0]=0;
		for(int j=0; j<inMap.length; j++){
			loMap[j]=(j>0?loMap[j-1]+inMap[j-1]:0);
			lenMap[j]=inMap[j];
		}

		int i=inMap.length;
		for(int j=0; j<outMap.length; j++){
			// Each output position starts at the previous start plus the previous width, and the
			// first output uses the last input's width. With inMap {4,4} and outMap {8}, loMap
			// becomes {0,4,8}.
			loMap[i+j]=((i+j-1)>0?loMap[i+j-1]:0)+(j>0?outMap[j-1]:(inMap.length>0?inMap[inMap.length-1]:0));
			lenMap[i+j]=outMap[j];
		}
    }
	
	/**
	 * Pins are numbered consecutively across positions: with inMap {2,1}, pins 0 and 1 form
	 * position 0 and pin 2 forms position 1, and outputs continue the numbering.
	 */
	private void buildPins(){
		int inMap[]=fixMap(this.inMap, getInputSize());
		int outMap[]=fixMap(this.outMap, getOutputSize());
		fixLoHi(inMap, outMap);
		
		// pState is sized by inputSize+outputSize, not by the sum of the map widths.
		setMaxconnect(getInputSize()+getOutputSize());
		pState=new int[maxconnect];
		for(int i=0; i<maxconnect; i++) pState[i]=0;
		int pos=0;
		int pinNo=0;
		while(pos<inMap.length){
			int cnt=inMap[pos];
			PseudoPin pp=new PseudoPin(this, Sex.INNIE, pinNo, pos, cnt);
			inPinList.put(pp.getPos(), pp);
			for(int i=0; i<cnt; i++) pinList.put(pinNo+i, pp);
			pinNo+=cnt;
			pos++;
		}
		while(pos<inMap.length+outMap.length){
			int cnt= outMap[pos-inMap.length];
			PseudoPin pp=new PseudoPin(this, Sex.OUTIE, pinNo, pos, cnt);
			outPinList.put(pp.getPos(), pp);
			for(int i=0; i<cnt; i++) pinList.put(pinNo+i, pp);
			pinNo+=cnt;
			pos++;
		}
	}
	
	/**
	 * Any pin that is not OUTIE counts as an input; unknown pin numbers give false.
	 */
	@Override
	public boolean isInput(int n) {
        if(getPinList()==null) return false;
        PseudoPin pin=(PseudoPin) getPinList().get(n);
        if(pin==null) return false;
        if(pin.getSex()!=Sex.OUTIE) return true;
        else return false;
     }
	
	/**
	 * Any pin that is not INNIE counts as an output; unknown pin numbers give false.
	 */
	@Override
	public boolean isOutput(int n) {
        if(getPinList()==null) return false;
		PseudoPin pin=(PseudoPin) getPinList().get(n);
		if(pin==null) return false;
		if(pin.getSex()!=Sex.INNIE) return true;
		else return false;
     }
	
	/**
	 * Pins beyond pState read as 0.
	 */
	@Override
    public int getState(int n){
		return (n<pState.length?pState[n]:0);
	}
	/**
	 * Reads pin m of the bundle at position n.
	 */
	protected int getStatePos(int n) {	return getStatePos(n, 0);}
	protected int getStatePos(int n, int m) {
		return getState(posToPin(n)+m);
	}
	

	/**
	 * Entry point for incoming wire values: the len bits of newVal, lowest bit first, land on pins
	 * dPin to dPin+len-1. pState is fully updated before any hook runs, so the hooks see the new
	 * value of every bit in the run. An exception from a hook is printed and shown in a dialog
	 * instead of propagating.
	 */
	@Override 
	public synchronized void  evalState(DLObjDoc source, int sPin, int dPin, long oldVal, long newVal, int idx, int len){
	    super.evalState(source,sPin,dPin,oldVal,newVal,idx,len);
		long newVal2=newVal;
		for(int i=0; i<len; i++ ){
			pState[dPin+i]=(int)(newVal2&0x1L);
			newVal2>>=1;
		}
		newVal2 = newVal;
		Integer pos;
		try { 
				// pos is null when dPin has no PseudoPin, and then only the per-bit hook runs.
				pos=pinToPos(dPin);
				for(int i=0; i<len; i++ ){
					esI=i;
					evalState(dPin+i, (int)(newVal2&0x1L));
					newVal2>>=1;
				}
				if(!(pos==null)){
						ebPin=dPin;

						// The bundle value is rebuilt from pState with the bundle's first pin as
						// bit 0, so it also includes bundle bits this run did not touch.
						evalBundle(pos, binArrayToLong(pState, loMap[pos], lenMap[pos]));
				}
		} catch (Exception e) {
		    e.printStackTrace();
            JOptionPane.showMessageDialog(DLFrame.frame, "Plugin Error ("+getBase()+"):\n"+e, "Plugin Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Finds the position whose first pin is pin; a pin inside a bundle but not at its start gives
	 * null.
	 */
	protected Integer posOf(int pin) {
		for(int i=0; i<loMap.length; i++){
			if(loMap[i]==pin) return i;
		}
		return null;
	}

	/**
	 * Writes the pin that lies offset pins past the first pin of the bundle at pos.
	 */
	protected void putStatePos(int pos, int offset, int state) { putState(posToPin(pos)+offset, state);}
	protected void putStatePos(int pos, int state) { 	putStatePos(pos, 0, state);	}
	/**
	 * Only output pins, from inputSize to the end of pState, are written; other pins are ignored.
	 * The connection manager receives both the old and the new state.
	 */
	public void putState(int pinNo, int state) {
		if(!((pinNo<pState.length)&& (pinNo>=inputSize))) return;
		int oldState=pState[pinNo];
		pState[pinNo]=state;
		getConMgr().fireStateChange(pinNo, oldState, state);
	}

	/**
	 * Spreads val over pins least to most, lowest bit to pin least, skipping non-output pins
	 * without consuming a bit, then fires one aggregate change. When least>most the pins are
	 * walked downward and the fired value is rebuilt from the stored bits relative to most:
	 * least=5, most=3, val=1 sets pin 5 to 1 and pins 4 and 3 to 0, and fires 4.
	 */
	public void putVal(int least, int most, long val){
		long val1=val;
		long oldVal=0;
		int oldState;
		if(least<=most) {
			for(int pinNo=least; pinNo<=most; pinNo++){
				if(!((pinNo<pState.length)&& (pinNo>=inputSize))) continue;
				oldState=pState[pinNo];
				pState[pinNo] = (int)(val1&OMASK);
				val1>>=1;
				oldVal|=(long)oldState<<(pinNo-least);
			}
		}
		else {
			val=0;
			for(int pinNo=least; pinNo>=most; pinNo--){
				if(!((pinNo<pState.length)&& (pinNo>=inputSize))) continue;
				oldState=pState[pinNo];
				pState[pinNo] = (int)(val1&OMASK);
				val |= (long)pState[pinNo]<<(pinNo-most);
				val1>>=1;
				oldVal|=(long)oldState<<(pinNo-most);
			}
		}		
		getConMgr().fireAggregateChange(least, most, oldVal, val);
	}

	
	@Override
	public DLObject objForDoc() {
		return getPlugView();
	}

	@Override
	public void fixPin() {
	}

    @Override
    public Vector<DLObjDoc> getDlObjects() {
        return new Vector<DLObjDoc>();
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

	/**
	 * Looks up the property "<class name without package>.view" in the frame properties. If there
	 * is no entry, or loading or constructing the named class fails, the default DLPluginView is
	 * used; a named view class needs a public constructor taking a DLPlugIn.
	 */
	public ProtoPluginView getPlugView() {
		Properties props=DLFrame.frame.props;
	    String plugin=this.getClass().getName();
	    String pkage=this.getClass().getPackage().getName();
	    plugin=plugin.substring(pkage.length()+1);
		String viewName=props.getProperty(plugin+".view");
		ProtoPluginView view= null;
		if(viewName==null)
			view=new DLPluginView(this);
		else
		try {
			Class<?> viewClass;
			viewClass = DLFrame.frame.loadClass(viewName);
			Constructor<?> constr = viewClass.getConstructor(new Class[] {Class.forName("garvivo.document.DLPlugIn")});
			view = (ProtoPluginView) constr.newInstance(new Object[] { this });	
		} catch (Exception ex) {
			ex.printStackTrace();
			view=new DLPluginView(this);
		}
		return view;
	}
	
    /**
     * Loads the class pluginPath.plugInName. On first creation only the no-arg constructor is
     * used; otherwise the constructors (Properties), (int,long,String), (int,long) and () are
     * tried in that order and the first one present is used. Any failure is printed and rethrown
     * wrapped in a new Exception.
     */
    public static DLPlugIn getPlugInFor(String plugInName, String pluginPath, ProtoPluginView plugView, int seqNo, int mode, long data, String initString, DLProperties props, boolean fstTime) throws Exception{
		try {
			Class<?> pluginClass;
			pluginClass = DLFrame.frame.loadClass(pluginPath+"."+plugInName);
			DLPlugIn plugIn = null;
			if(fstTime) {
	            Constructor<?> constr;
	            constr = pluginClass.getConstructor((Class<?>[]) null);
	            plugIn = (DLPlugIn) constr.newInstance();
			} else {
		        try {
		            Constructor<?> constr;
		            constr = pluginClass.getConstructor(new Class[] {Properties.class});
		            plugIn = (DLPlugIn) constr.newInstance(new Object[] { props });
		        } catch (NoSuchMethodException e) {
	                try {
	                    Constructor<?> constr;
	                    constr = pluginClass.getConstructor(new Class[] {int.class, long.class, String.class});
	                    plugIn = (DLPlugIn) constr.newInstance(new Object[] {new Integer(mode), new Long(data), new String(initString)});
	                } catch (NoSuchMethodException e2) {
	                    try {
	                        Constructor<?> constr;
	                        constr = pluginClass.getConstructor(new Class[] {int.class, long.class});
	                        plugIn = (DLPlugIn) constr.newInstance(new Object[] {new Integer(mode), new Long(data)});
	                    } catch (NoSuchMethodException e3) {
	                        Constructor<?> constr;
	                        constr = pluginClass.getConstructor((Class<?>[]) null);
	                        plugIn = (DLPlugIn) constr.newInstance();
	                    }
	                }
		        }
			}
			// Runs after construction, so the pins reflect the sizes and maps the constructor set.
			plugIn.setParams(plugInName, plugView, seqNo);
			return plugIn;
		} catch (Exception e) {	
			e.printStackTrace();
			throw new Exception(e);
		}
	}
	
    @Override
    public DLPlugIn clone() {
        DLPlugIn other;
        other = (DLPlugIn) super.clone();
        // The clone gets its own zeroed pin state, LED values and properties; a plug-in with
        // memory, registers or tables of its own copies them in its own clone.
        other.pState=new int[maxconnect];
        other.ledVals=new int[ledSize];
        other.properties=(DLProperties)properties.clone();
        for (int i = 0; i < maxconnect; i++)
            other.pState[i]=0;
        for (int i = 0; i < ledVals.length; i++)
            other.ledVals[i]=0;
        // The copied view is bound to the clone, initialised and placed at this plug-in's
        // location.
        if(!(view==null)) {
            ProtoPluginView view= getView().clone();
            view.setDoc(other);
            view.init();
            view.setLocation(getLocation());
        }
        return other;
    }
	
    public void reset() { reset(true); }

	@Override
	public void reset(boolean b){
		super.reset(b);
		if(!b) return;
		for(int i=0; i<pState.length; i++){
			if(isInput(i)) pState[i]=Math.max(getConMgr().stateOf(i),0);	
		}
	}
	
	/**
	 * Returns the position of the bundle holding pinNo, or null for an unknown pin.
	 */
	public Integer pinToPos(int pinNo) {
		PseudoPin pin=(PseudoPin) getPin(pinNo);
		return (pin==null?null:pin.getPos());
	}
	
	/**
	 * Positions below the input position count are looked up in inPinList and the rest in
	 * outPinList, because output positions are numbered after the inputs.
	 */
	public PseudoPin pinFromPos(int pos) {
		if(pos<getInputPosSize()) return inPinList.get(pos);
		else return outPinList.get(pos);
	}
	public int posToPin(int pos) { return posToPin(pos, 0);	}
	/**
	 * Returns the first pin of the position plus offset; an unknown position yields just offset.
	 */
	public int posToPin(int pos, int offset) {
		PseudoPin pin=pinFromPos(pos);
			return (pin==null? 0 : pin.getPinNo())+offset;
	}
	
	/**
	 * With no inMap, each input pin is its own position.
	 */
	public int getInputPosSize(){
		if(inMap==null) return getInputSize();
		return inMap.length;
	}

	public int getOutputPosSize(){
		if(outMap==null) return getOutputSize();
		return outMap.length;
	}

	public String getLabel(int pinNo){
		return getLabelPos(pinToPos(pinNo));
	}
	/**
	 * Returns null when no labels are set or pos is past the end of the list.
	 */
	public String getLabelPos(int pos){
		if(labels==null) return null;
		if(pos>=labels.length) return null;
		return labels[pos];
	}
	

	
	/**
	 * Only exactly 1 maps to true.
	 */
	protected boolean intToBool(int x){
		if(x==1) return true;
		return false;
	}
	protected int boolToInt(boolean x){
		return (x?1:0);
	}
	protected void setLeds(long val) {
		setLeds(0, ledSize, val);
	}
	/**
	 * Digits are filled from the highest LED index down, each taking ledRadixLog low bits, so LED
	 * lo gets the most significant digit. With radix 16, lo 0, len 2 and val 0xA3, LED 1 shows 3
	 * and LED 0 shows a.
	 */
	protected void setLeds(int lo, int len, long val) {
		int top=lo+len;
		for(int i=top-1; i>=lo; i--){
			setLed(i, val);
			val>>>=ledRadixLog;			
		}
	}
	/**
	 * Masks the value to one digit, stores it and shows it on the view in base ledRadix.
	 */
	protected void setLed(int ledno, long val) {
		int iVal=(int) (val&ledMask[ledRadixLog]);
		ledVals[ledno]=iVal;
		((ProtoPluginView) view).setLed(ledno, Integer.toString(iVal, ledRadix));
	}
	protected long getLed(int ledno) {
		return ledVals[ledno];
	}
	
	public void panelSetup() {
		((ProtoPluginView) view).panelSetup();
	}
	
	protected int binToIntPos(int pos) { return (int) binToLongPos(pos); }
	protected int binToIntPos(int pos, int offset) { return (int) binToLongPos(pos, offset);}
	protected int binToInt(int least, int most) { return (int) binToLong(least, most); }
	protected long binToLongPos(int pos) { return binToLongPos(pos, 0);	}
	/**
	 * Reads the bundle's lenMap[pos] pins starting offset pins past its first pin; a position out
	 * of range reads 0.
	 */
	protected long binToLongPos(int pos, int offset) {
		if(!((pos<loMap.length)&& (pos<lenMap.length))) return 0L;
		return binToLong(loMap[pos]+offset, loMap[pos]+offset+lenMap[pos]-1);
	}
	/**
	 * Pin least is always bit 0 and most the top bit, whichever way the range runs: pins 2, 3 and
	 * 4 holding 1, 0 and 1, with least 2 and most 4, give 5.
	 */
	protected long binToLong(int least, int most){
		long ans=0;
		if(least<=most) for (int i=most; i >=least; i--) ans=(ans<<1)+getState(i);
		else for (int i=most; i <=least; i++) ans=(ans<<1)+getState(i);
		return ans;
	}
	protected void putBundle(int pos, int val) { intToBinPos(pos, val); }
	protected void putBundle(int pos, long val) { putBundleLong(pos, val); }
	protected void putBundleLong(int pos, long val) { longToBinPos(pos, val);}
	/**
	 * Writes len pins starting offset pins past the first pin of the bundle; a pos past the map is
	 * ignored.
	 */
	protected void putBundle(int pos, int val, int offset, int len) {
		if(!(pos<loMap.length)) return;
		intToBin(loMap[pos]+offset, loMap[pos]+offset+len-1, val); 
	}
	protected void putBundle(int pos, long val, int offset, int len) {putBundleLong(pos, val, offset, len); }
	protected void putBundleLong(int pos, long val, int offset, int len) {
		if(!(pos<loMap.length)) return;
		longToBin(loMap[pos]+offset, loMap[pos]+offset+len-1, val); 
	}
	/**
	 * The int[] forms take one bit per element, with element 0 going to the lowest pin and any
	 * nonzero element counting as 1.
	 */
	protected void putBundle(int pos, int[] val, int offset, int len) {
		if(!(pos<loMap.length)) return;
		longToBin(loMap[pos]+offset, loMap[pos]+offset+len-1, val); 
	}
	protected void putBundle(int pos, int[] val) {
		if(!(pos<lenMap.length)) return;
		longToBin(loMap[pos], loMap[pos]+lenMap[pos]-1, val); 
	}
	protected long getBundle(int pos) { return binToLongPos(pos); }
	protected long getBundle(int pos, int offset, int len) {
		if(!(pos<loMap.length)) return 0;
		return binToLong(loMap[pos]+offset, loMap[pos]+offset+len-1); 
	}
	protected void intToBinPos(int pos, int val) { longToBinPos(pos, val&IMASK); }
	protected void longToBinPos(int pos, long val) {
		if(!((pos<loMap.length)&& (pos<lenMap.length))) return;
		longToBin(loMap[pos], loMap[pos]+lenMap[pos]-1, val); 
	}
	protected void intToBin(int least, int most, int val) { longToBin(least, most, (val&IMASK)); }
	/**
	 * Bit 0 of the value goes to pin least. The aggregate path truncates the value to the width of
	 * the range before calling putVal.
	 */
	protected void longToBin(int least, int most, long val){
		if(NOAGGREGATE) {
				if(least<=most) for (int i=least; i<=most; i++){ putState(i, (int) (val&OMASK) ); val>>>=1;}
				else for (int i=least; i>=most; i--){ putState(i, (int) (val&OMASK) ); val>>>=1;}
		} else putVal(least, most, trunc( val, Math.abs(most-least)+1));
	}

	/**
	 * Keeps the low len bits: trunc(0x1F, 3) gives 7.
	 */
	protected long trunc(long val, int len){
		long mask=(long) Math.pow(2,len)-1;
		return val&mask;
	}

	/**
	 * Element lo becomes bit 0, and reading stops at the end of the array, so missing elements
	 * count as 0: {0,1,1} read from 0 with length 3 gives 6.
	 */
	private static long binArrayToLong(int[] val, int lo, int len){
		long ans=0;
		long mask=1;
		for(int i=lo; i<Math.min(lo+len,val.length); i++ , mask<<=1) if(!(val[i]==0)) ans|=mask;
		return ans;
	}

	/**
	 * Uses the first most-least+1 elements of val.
	 */
	protected void longToBin(int least, int most, int[] val){
		longToBin(least, most, binArrayToLong(val,0,most-least+1));
	}

	public String[] getActions() {
		return actions;
	}
	/**
	 * Every action starts enabled.
	 */
	public void setActions(String...actions) {
		this.actions=actions;
		actionEnabled=new boolean[actions.length];
		for(int i=0; i<actionEnabled.length; i++){ actionEnabled[i]=true; }
	}
	/**
	 * Empty hook for action i.
	 */
	public void performAction(int i){	}
	/**
	 * Has no bounds check, unlike the setters below, which ignore indexes at or past the end of
	 * the list.
	 */
	public boolean actionIsEnabled(int i){	return actionEnabled[i]; }
	
	public void setActionEnabled(int idx, boolean val){
		if(idx<actionEnabled.length) actionEnabled[idx]=val;
	}
	public void actionEnable(int idx){
		if(idx<actionEnabled.length) actionEnabled[idx]=true;
	}
	public void actionDisable(int idx){
		if(idx<actionEnabled.length) actionEnabled[idx]=false;
	}
	
	
	public long getData() {
		return data;
	}
	/**
	 * Marks the owning model, if any, dirty.
	 */
	public void setData(long data) {
		this.data = data;
		if(getInModel()!=null) getInModel().setDirty(true);
	}
	public int getInputSize() {
		return inputSize;
	}
	/**
	 * Only updates the counts and maxconnect; the pins themselves are rebuilt by setParams or
	 * reInit.
	 */
	public void setInputSize(int inputsize) {
		inputSize = inputsize;
		setMaxconnect(inputSize+outputSize);
	}
	public int getOutputSize() {
		return outputSize;
	}
	public void setOutputSize(int outputsize) {
		outputSize = outputsize;
		setMaxconnect(inputSize+outputSize);
	}
	public int getLedRadix() {
		return ledRadix;
	}
		/**
		 * ledRadixLog is log2 of the radix truncated to an int: radix 16 gives 4, so each LED
		 * takes four bits.
		 */
		public void setLedRadix(int ledradix) {
		ledRadix = ledradix;
		ledRadixLog=(int)(Math.log(ledRadix)/Math.log(2));
	}

	public void setLedSize(int ledsize) {
		ledSize = ledsize;
	}
	public int getLedSize() {
		return ledSize;
	}
	
	
	public int[] getInMap() {
		return inMap;
	}
	/**
	 * Takes effect at the next buildPins.
	 */
	public void setInMap(int...inMap) {
		this.inMap = inMap;
	}
	public String[] getLabels() {
		return labels;
	}
	public void setLabels(String... labels){
		this.labels = labels;
	}
	public int[] getOutMap() {
		return outMap;
	}
	public void setOutMap(int...outMap) {
		this.outMap = outMap;
	}
	

	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
		if(getInModel()!=null) getInModel().setDirty(true); 
	}

	public void setPrintName(String printName) {
		this.printName = printName;
	}
	public String getPrintName() {
		return printName;
	}
	
	public String getInitString() {
		return initString;
	}
	public void setInitString(String initString) {
		this.initString = initString;
		if(getInModel()!=null) getInModel().setDirty(true); 
	}

	
	protected boolean isSimOn(){  return DLFrame.frame.isSimOn(); }
	protected int getSimTime(){ return DLFrame.frame.getSimTime(); }
	/**
	 * After this call, propertyChange receives the simulator's clock and reset events.
	 */
	protected void  startListeningForSimTimeEvents() {  DLFrame.frame.addSimPropertyChangeListener(this);	}
	protected void  stopListeningForSimTimeEvents() {  DLFrame.frame.removeSimPropertyChangeListener(this);	}

	/**
	 * "ctr" passes the new Integer value to processSimEvent and "reset" calls simReset; other
	 * property names are ignored.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if(evt.getPropertyName().equals("ctr"))	processSimEvent( (Integer) evt.getNewValue());
		else if (evt.getPropertyName().equals("reset")) simReset();
	}
	protected void processSimEvent(int time) {}
	protected void simReset() {}
	
	
	/**
	 * When running as an applet the name is resolved against BASEURL, otherwise against BASEDIR on
	 * disk.
	 */
	protected InputStream getInputStream(String filename) throws MalformedURLException, FileNotFoundException, IOException {
		return (DLFrame.isApplet?new URL(DLFrame.BASEURL, filename).openStream():	new FileInputStream(new File(DLFrame.BASEDIR, filename)));		
	}
	
 	/**
 	 * Collects each DLPlugIn in the owning model, this one included; the set is empty when this
 	 * plug-in is not in a model.
 	 */
 	protected Collection<DLPlugIn> getPluginSet(){
 		Collection<DLPlugIn> ans= new HashSet<DLPlugIn>();
 		if(getInModel()!=null){
 			Vector<DLObjDoc> objs= getInModel().getDlObjects();
 			for(DLObjDoc doc : objs){
 				if(doc  instanceof DLPlugIn) ans.add((DLPlugIn) doc);
 			}
   			return ans;
 		} else return ans;
 	}

 	/**
 	 * Applies setDelay to each pin of the bundle at pos.
 	 */
 	public void setDelayPos(int pos, int length, boolean repeat){
 		for(int i=loMap[pos]; i<loMap[pos]+lenMap[pos]; i++){
 			setDelay(i, length, repeat);
 		}
 	}
 	public void cancelDelayPos(int pos){
 		for(int i=loMap[pos]; i<loMap[pos]+lenMap[pos]; i++){
 			cancelDelay(i);
 		}
 	}
 	
 	/**
 	 * A null argument gives an empty set; any other argument must be a DLProperties, or the cast
 	 * throws ClassCastException.
 	 */
 	public void setProperties(Properties properties) {
 		this.properties=(properties==null ?  new DLProperties() : (DLProperties) properties);
 	}

 	public String getPropertiesXML(int indent) {
 		return properties.toXML(indent);
 	}
 	
 	public String getProperty(String prop) {
 	    return properties.getProperty(prop);

 	}
 	
    public Integer getIntegerProperty(String prop) {
        try {
            // Parse failures become null. A missing property reaches the parser as null, which
            // fails as a NumberFormatException for Integer and Long, and as a NullPointerException
            // for Float and Double.
            return Integer.parseInt(getProperty(prop));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public Long getLongProperty(String prop) {
        try {
            return Long.parseLong(getProperty(prop));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public Float getFloatProperty(String prop) {
        try {
            return Float.parseFloat(getProperty(prop));
        } catch (NumberFormatException | NullPointerException ex) {
            return null;
        }
    }

    public Double getDoubleProperty(String prop) {
        try {
            return Double.parseDouble(getProperty(prop));
        } catch (NumberFormatException | NullPointerException ex) {
            return null;
        }
    }

    /**
     * Marks the owning model dirty when there is one.
     */
    public void setProperty(String prop, String value) {
        properties.setProperty(prop, value);
       if(getInModel()!=null) getInModel().setDirty(true); 
    }
    
    /**
     * A null value throws NullPointerException from toString.
     */
    public void setProperty(String prop, Integer value) {
        setProperty(prop, value.toString());
    }

    public void setProperty(String prop, Long value) {
        setProperty(prop, value.toString());
    }

    public void setProperty(String prop, Float value) {
        setProperty(prop, value.toString());
    }

    public void setProperty(String prop, Double value) {
        setProperty(prop, value.toString());
    }

    /**
     * Empty hook for subclasses.
     */
    public void prime() {}

    @Override
    public ProtoPluginView getView() {
        return (ProtoPluginView) view;
    }

    public static boolean isNOAGGREGATE() {
        return NOAGGREGATE;
    }

    /**
     * Static, so it switches the output path of every plug-in at once.
     */
    public static void setNOAGGREGATE(boolean nOAGGREGATE) {
        NOAGGREGATE = nOAGGREGATE;
    }
}
