package garvivo.xml;

import garvivo.DLFrame;
import garvivo.DLModel;
import garvivo.connect.BadConnectionException;
import garvivo.connect.ConnectDoc;
import garvivo.connect.Connection;
import garvivo.connect.Connector;
import garvivo.connect.util.PinPair;
import garvivo.document.DLAbsDoc;
import garvivo.document.DLBusDoc;
import garvivo.document.DLCardDoc;
import garvivo.document.DLChipDoc;
import garvivo.document.DLJKDoc;
import garvivo.document.DLObjDoc;
import garvivo.document.pin.DLPinDoc;
import garvivo.nav.util.CircularCircuitException;
import garvivo.util.DLProperties;
import garvivo.util.DLTools;
import garvivo.view.DLAnd;
import garvivo.view.DLAnd3;
import garvivo.view.DLBulb;
import garvivo.view.DLBulbBank;
import garvivo.view.DLBundler;
import garvivo.view.DLBus;
import garvivo.view.DLCard;
import garvivo.view.DLChip;
import garvivo.view.DLClock;
import garvivo.view.DLJK;
import garvivo.view.DLLabel;
import garvivo.view.DLLed;
import garvivo.view.DLMult;
import garvivo.view.DLNand;
import garvivo.view.DLNeg;
import garvivo.view.DLNib;
import garvivo.view.DLNor;
import garvivo.view.DLObject;
import garvivo.view.DLOne;
import garvivo.view.DLOr;
import garvivo.view.DLOr3;
import garvivo.view.DLPin;
import garvivo.view.DLPinBank;
import garvivo.view.DLSwitch;
import garvivo.view.DLSwitchBank;
import garvivo.view.DLWire;
import garvivo.view.DLXor;
import garvivo.view.DLZero;

import java.awt.Point;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class produces all the representation objects as well as the base models, along with their
 * needed connections.
 * <p>
 * Things that cannot be done during this process, but which must be left to
 * the calling methods, include the assignment of a top level model,
 * the assignment of a circuit/absCire tree structure, and the actual
 * screen mechanics (adding objects to the sheet of paper, drawing, 
 * etc.).
 */

public class ParseXML {

	
	/**
	 * Layout grid in pixels, used by newLoc for objects without preset coordinates.
	 */
	static final int XSTART = 10, YSTART = 10, XSPAC = 40, YSPAC = 40, XLIM = 400;
	/**
	 * Each constant lists the element names it matches, compared ignoring case; ABS answers to
	 * both "abscircuit" and "card".
	 */
	public static enum Xid {CIR("circuit"),AND("and"),OR("or"),AND3("andthree"),OR3("orthree"),
		XOR("xor"),NEG("neg"),NAND("nand"),NOR("nor"),SWITCH("switch"),SWITCHBANK("switch_bank"),
		BULB("bulb"),BULBBANK("bulb_bank"),JK("jk"),LED("led"),ZERO("zero"),ONE("one"),LABEL("label"),
		CLOCK("clock"),NIB("nib"),WIRE("wire"),BUS("bus"),BUNDLER("bundler"),CHIP("chip"),ABS("abscircuit","card"),
		PLUGIN("plugin"),TEXT("text"),COORDS("coords"),PARENTOF("parent-of"),BUNDLE("bundle"),BUNDLE_PAIR("bundle_pair"),
		PINLABEL("pinLabel"),CONNECTOR("connector"),LEGS("legs"),LEG("leg"),PROPERTIES("properties"),
		ENTRY("entry");
		public String desc[];
		private Xid(String...  desc) { this.desc = desc; }
	};

	// Hashtable containing all the models; keys are the model names
	private Hashtable<String,DLModel> modelTable = new Hashtable<String,DLModel>(); 
	
	// Hashtable containing all objects; keys are the fully qualified names of objects
	private Hashtable<String,DLObject> objectTable = new Hashtable<String,DLObject>(); 

	// Hashtable containing models containing each object
	private Hashtable<DLObject,Vector<DLModel>> objModels = new Hashtable<DLObject,Vector<DLModel>>(); 

	// Record of all the connections
	private Vector<ConnectDesc> connects = new Vector<ConnectDesc>();

	// Record of all the bundlers
	private Vector<Vector<ConnectDesc>> bundles = new Vector<Vector<ConnectDesc>>();
  
	// Used during parsing, a stack for models embedded in models
	private Vector<DLModel> modelStack = new Vector<DLModel>();  // Serves as a Stack
	
	// Records any chips found in the models
	private Vector<DLChipDoc> chipSet = new Vector<DLChipDoc>();
	
	// Used during parsing, indicates fully qualified name of current object
	private String currentQualName; 
	
	// Used during parsing, anchors current DLObject
	private DLObject currentObj = null;
	
	// Used during parsing, anchors current DLModel
	private DLModel currentModel = null;  

	// Keeps leg (xy) locations for connectors
	private Vector<Point> legs = null;
	
	// Keep port properties of plugins
	private DLProperties pluginProps = null;
	
	// Stuff for saving temporarily various elements common to objects
	private String savePath = null, saveMult = null, saveId = null, saveBase = null, saveInitString = null;
	private int saveMode = 0, saveSeqNo = 0;
	private long saveData = 0;
	// Top model designator
	public String topName;
	// labels (strings) for SwitchBanks and BulbBanks
	private String[] labels; 
	// Signals if model is frozen
	private boolean freeze = false;
	private boolean appSecure = false;
	
	/**
	 * True between a plugin start tag and the creation of its view.
	 */
	private boolean needPlugin = false; 
	
	// TriggerPair
	private DLObject.TriggerPair triggerPair;


/**
 * Parse a Reader that presumably contains XML describing a ChipDoc.
 * On exit, all lower levels of circuits (not just the top level) are defined and
 * connected.
 */

public ParseXML (Reader in) 
throws IOException, SAXException, ParserConfigurationException {
	
	XMLReader parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
	parser.setContentHandler(new PXMLContentHandler());
	// The error handler is a separate instance; it uses only error() and fatalError(), which keep
	// no parsing state.
	parser.setErrorHandler(new PXMLContentHandler());
	// With validation on, every validation error reaches error() below, which throws and ends the
	// parse. External general entities are not loaded, and no external DTD or parameter entity is
	// read: the DTD must be in the document's internal subset, as DLtoXML writes it.
	parser.setFeature("http://xml.org/sax/features/validation", true);
	parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	parser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
	// Connections are only recorded while parsing and resolved afterwards. A connection may
	// therefore name an object or model that appears later in the document; objectTable and
	// modelTable are complete by then.
	parser.parse(new InputSource(in));

	// We now have a collection of interrelated models, each with a set of individual objects.
	// What remains is to connect up objects, possibly at different levels.
	for (ConnectDesc cxd : connects) 
		connectObjs(
			findModel(getModelName(cxd.parent)), 
			findModel(getModelName(cxd.child)),
			findObj(cxd.parent),
			findObj(cxd.child),
			cxd.pindex, 
			cxd.cindex, 
			cxd.mult);
	// Bundles are connected only after all single connections.
	for (Vector<ConnectDesc>bundle : bundles)
		bundlify(bundle);
	
} // ParseXML()


/**
 * Lays out the objects of every parsed model and returns all the models.
 */

public Collection<DLModel> deriveModels()
throws BadConnectionException {
	deriveModel();
	return modelTable.values();
} // deriveModels()


public void deriveModel() 	throws BadConnectionException {
	for (DLModel model : modelTable.values()) {
       resetLoc();
       model.reSort();
	   for (DLObjDoc objDoc : model.getDlObjects()) {
     		// chipSet is only appended to, so calling deriveModel again adds the same chips again.
     		if (objDoc instanceof DLChipDoc)
     			chipSet.add((DLChipDoc) objDoc);
			DLObject obj = objDoc.getView();
    		Point p = newLoc();
    		// newLoc advances for every object, so generated positions follow list order even
    		// where preset objects skip them.
    		if (obj.getX() == -1)								// If not preset,
    			obj.setLocation(p.x, p.y);						//   set it
  	 }
  	model.setDirty(true);
	}
	// topName must name a parsed model here; it is set by the first circuit element.
	modelTable.get(topName).setDirty(true);
}

// A simple approach for coming up with (xy) locations
int xLoc = XSTART, yLoc = YSTART;

void resetLoc() { xLoc = XSTART; yLoc = YSTART; }

/**
 * Position DLObjects according to a logical (x,y) stack-up, starting a new
 * row once the x limit is passed.
 */

Point newLoc() {
	Point p = new Point(xLoc, yLoc);
	xLoc += XSPAC; 
	// The step is doubled while under XLIM. From XSTART 10 a row gets x = 10, 90, 170, 250, 330,
	// 410; after 410 x passes the limit and the next object starts a new row at x = 10, y + 40.
	if (xLoc < XLIM) xLoc += XSPAC; 
	else { xLoc = XSTART; yLoc += YSPAC; }
	return(p);
} // newLoc()

// Bundle a Vector of ConnectDescs into Connections.
// Consecutive ConnectDescs within one model are grouped into a single bundled Connection;
// those crossing models are connected one by one.
boolean bundlify(Vector<ConnectDesc> bundle) {
	Vector<PinPair> bundle0 = new Vector<PinPair>();
	Vector<PinPair> bundle1 = new Vector<PinPair>();
	DLModel oModel = null;
	for (ConnectDesc cxd : bundle) {
		DLModel model0 = findModel(getModelName(cxd.parent));
		DLModel model1 = findModel(getModelName(cxd.child));
		if (oModel == null) oModel = model0;
		DLObject source = findObj(cxd.parent);
		DLObject dest = findObj(cxd.child);
		int sPin = cxd.pindex;
		int dPin = cxd.cindex;
		int mult = cxd.mult;
		
		PinPair pp0 = new PinPair(source, sPin);
		PinPair pp1 = new PinPair(dest, dPin);

		// A pair joins the running bundle only when both ends lie in the bundle's model; a change
		// of model flushes the bundle first.
		if (model0.equals(model1) && oModel.equals(model0)) {  // Same model as the running bundle
			bundle0.add(pp0); bundle1.add(pp1);
			oModel = model0;
			continue;
		}
		if (bundle0.size() > 0) addBundle(oModel, bundle0, bundle1);  // Parent changed
		// Pairs that cross models cannot be bundled, so they go through connectObjs one at a time
		// with their own mult; the flushed pairs are dropped so that they are not bundled again.
		if (!model0.equals(model1)) { // Circuit change between source and dest
			connectObjs(model0, model1, source, dest, sPin, dPin, mult);
			bundle0 = new Vector<PinPair>(); bundle1 = new Vector<PinPair>();
			continue;
		}

		// Same model both sides but parent is different than oModel
		bundle0 = new Vector<PinPair>();
		bundle1 = new Vector<PinPair>();
		bundle0.add(pp0); bundle1.add(pp1);
		oModel = model0;
	}
	if (bundle0.size() > 0) addBundle(oModel, bundle0, bundle1);
	return(true);
} // bundlify()

private void addBundle(DLModel model, Vector<PinPair> bundle0, Vector<PinPair> bundle1) {
	try {
		Connection cx = Connection.createConnection(bundle0, bundle1, false);
	    ConnectDoc cxd = cx.getConnectDoc();
	    DLObjDoc.cxAddToMgr(cxd);
	    model.getConnectDocs().add(cxd);
	    model.setDirty(true);		    
	} catch (BadConnectionException e) {
		e.printStackTrace();
	}
}


/**
 * Connects two objects that may live in different models.  The chain of
 * models between them is found first; at every model boundary along that
 * chain a switch pin is created so the connection can pass through.
 */

	// Returns a boolean showing if source and model are connected.
	boolean connectObjs(DLModel model0, DLModel model1, DLObject obj0, DLObject obj1, 
			int sPin, int dPin, int mult) {
		
		Vector<TaggedModel> chain = modelChain(model0, model1);
		try {
			if (chain == null) return false;
			connectUp(obj0, obj1, sPin, dPin, mult, chain);
			return true;
		} catch (BadConnectionException e) {
			return false;
		}
		
	} // connects()


	////
	//// Connect up two objects knowing the chain of models from obj1 to obj2
	//// each link is tagged with "same" "up" or "down"
	/////

	void connectUp(DLObject obj0, DLObject obj1, int sPin, int dPin, int mult, Vector<TaggedModel> chain)
	throws BadConnectionException {

		TaggedModel tm = chain.elementAt(0);
		DLModel model0 = tm.model;
		// A single link means both objects share model0. The connection is registered with the
		// manager even when an end is null, but it is added to the model only when both ends
		// exist.
		if (chain.size() == 1) {
			Connection cxt = Connection.createConnection(obj0, obj1, sPin, dPin, false, mult);
			DLObjDoc.cxAddToMgr(cxt.getConnectDoc());
			if (obj0 == null || obj1 == null) return;
			model0.getConnectDocs().add(cxt.getConnectDoc()); 
			return;
		}

		String tag = tm.tag;
		DLModel model1 = chain.elementAt(1).model;
		// The new switch always goes into the inner model of the link: model1 when going down,
		// model0 when going up. absCir is that inner model's card, which sits in the outer model.
		DLModel pmodel = tag.equals("down") ? model1 : model0;
		DLAbsDoc absCir = pmodel.getCardDoc();		// take parent of chain
		// Going down the new pin is a switch, whose number is also the card pin index used by the
		// connection below; going up it is a bulb, an output of the card.
		int pinNo = pmodel.nextObjectIdx(DLModel.GateId.SWITCH) - 1;
		DLPin pin = tag.equals("down") ? new DLSwitch(pinNo) : new DLBulb(pinNo);
		// Note -- if pin is pointing up, attach it to the parent, and vice-versa.
		DLObjDoc now =  tag.equals("down") ? absCir : pin.getDoc(),
		later =  tag.equals("down") ? pin.getDoc() : absCir;
		pin.setLocation(-1, -1);
		pmodel.getDlObjects().add(pin.getDoc());
		pmodel.fixPins((DLPinDoc) pin.getDoc());
		// Patch the last pin
		absCir.fixPin();
		// Going down, obj0 is joined to the card and the walk continues inside from the new
		// switch. Going up, obj0 is joined to the bulb and the walk continues outside from the
		// card's pin for that bulb.
		Connection cxt = Connection.createConnection(obj0, now.getView(), -1, tag.equals("down") ? pinNo : 0, false, mult);
		model0.getConnectDocs().add(cxt.getConnectDoc());
		absCir.fixPin();	// Again
		// This consumes the caller's chain; recursion ends when only the "same" link is left.
		chain.remove(0);
		connectUp(later.getView(), obj1, tag.equals("down") ? sPin : ((DLPinDoc) pin.getDoc()).getPinNo(), dPin, mult, chain);
		
	} // connectUp


	// Using the embedded CardLists and single-up abstracts, find the chain of models
	// running from model0 to model1 along with the directionality of each
	// so that an appropriate connection can be made.

	Vector<TaggedModel> modelChain(DLModel model0, DLModel model1) {
		return(modelChain(model0, model1, new Vector<TaggedModel>(), new Vector<DLModel>()));
	}
	 
	/**
	 * seen is shared by all branches of one search, so each model is visited at most once and a
	 * cycle of cards ends in null.
	 */
	Vector<TaggedModel> modelChain(DLModel model0, DLModel model1,  Vector<TaggedModel> chain, Vector<DLModel> seen) {

		// Loop check
		if (seen.contains(model0)) return null;

		if (model0.equals(model1)) {
			chain.add(new TaggedModel("same", model1));
			return chain;
		}

		seen.addElement(model0);
		// Search each embedded circuit
		for (DLCardDoc cardDoc : model0.getCardList()) {
			DLModel model = cardDoc.getModel();
			Vector<TaggedModel> chain2 = modelChain(model, model1,  new Vector<TaggedModel>(), seen);
			if (chain2 != null) {
				chain.add(new TaggedModel("down", model0));
				chain.addAll(chain2);
				return chain;
			}
		}

		// Failing all the downward path searches, look up
		try {
			Vector<DLModel> inList  = getObjModel(model0.getCardDoc().getView());
			if (inList == null) return null;
			for (DLModel model : inList) {
				Vector<TaggedModel> chain2 = modelChain(model, model1, new Vector<TaggedModel>(), seen);
				if (chain2 != null) {
					chain.add(new TaggedModel("up", model0));
					chain.addAll(chain2);
					return chain;
				}
			}
			return null;
		} catch (Exception e) { return null ; } 
	} // modelChain()

/**
 * tag is "same" for the last link, "down" when the next model is embedded in this one, and "up"
 * when this model is embedded in the next.
 */
class TaggedModel {
	String tag; DLModel model;

	TaggedModel(String tag, DLModel model) { this.tag = tag; this.model = model; }
	public String toString() {return (tag+":"+model); } 
}; // inner class TaggedModel

class BundleTriple {
  String dest;
  int sPin, dPin;

  BundleTriple(String dest, int sPin, int dPin) { this.dest = dest; this.sPin = sPin; this.dPin = dPin; }
} // inner class BundleTriple

private DLModel findModel(String name) {
	return( modelTable.get(name) );
}
private DLObject findObj(String name) {
	return(objectTable.get(name));
}

/**
 * Appends to the list of models recorded for the object rather than replacing it.
 */
private void putObjModel(DLObject obj, DLModel model) {
	Vector<DLModel> v = getObjModel(obj);
	if (v == null) v = new Vector<DLModel>();
	v.add(model);
	objModels.put(obj, v);
}

private Vector<DLModel> getObjModel(DLObject obj) {
	return (objModels.get(obj)); 
}

/**
 * Qualified ids have the form model:path:name. For "top:a:b:and3", getModelName gives "top",
 * getPath gives "a:b", and this method gives everything after the first colon, "a:b:and3". For
 * "top:and3" the path is "" and the local name is "and3".
 */
private static String getLocalName(String qualName) {
	if (qualName == null) return null;
	int tmp = qualName.indexOf(":");
	if (tmp == -1) return qualName;
	return qualName.substring(tmp + 1);
}

private static String getPath(String qualName) {
	if (qualName == null) return null;
	int tmp0 = qualName.indexOf(":");
	if (tmp0 == -1) return "";
	int tmp1 = qualName.lastIndexOf(":");
	if (tmp0 == tmp1) return "";
	return qualName.substring(tmp0 + 1, tmp1);
}

/**
 * An id without a colon yields "" here.
 */
private static String getModelName(String qualName) {
	if (qualName == null) return null;
	int tmp = qualName.indexOf(":");
	if (tmp == -1) return "";
	return qualName.substring(0, tmp);
}


/**
 * SAX handler that builds the models and their objects from the circuit XML.
 * The object currently being worked on is kept so that nested elements
 * (coords, connections, labels, properties) can be applied to it.
 */
private class PXMLContentHandler extends DefaultHandler {

	Xid current = null;
	int pindex, cindex, cmult;
	StringBuffer chbuf;
	// Used to store plugin properties
	String propKey;
	Vector<BundleTriple> bundler;

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	public void startDocument() throws SAXException {
		currentModel = null;
	}

	public void startElement (String namespaceURI, String localName,
			String rawName, Attributes atts)
	throws SAXException
	{
		//
		// All attributes of all xml tags are extracted
		//
		String id = atts.getValue("", "id");
		String lcName = getLocalName(id);
		String path = getPath(id);
		// For specific DL elements
		String mName = atts.getValue("", "name");     	
		String size = atts.getValue("", "size");
		String style = atts.getValue("", "style");
		String color = atts.getValue("", "color");
		String direction = atts.getValue("", "direction");
		String base = atts.getValue("", "base");
		String speed = atts.getValue("", "speed");
		String label = atts.getValue("", "label");
		String width = atts.getValue("", "width");
		String mode = atts.getValue("", "mode");
		String data = atts.getValue("", "data");       	
		String in = atts.getValue("", "in");      		
		String out = atts.getValue("", "out"); 
		String number = atts.getValue("", "number");
		String indegree = atts.getValue("", "inDegree");
		String outdegree = atts.getValue("", "outDegree");
		String text = atts.getValue("", "text");
		String fatPin = atts.getValue("", "fatPin");
		String order = atts.getValue("", "order");
		String chipModel = atts.getValue("", "chipModel");
		String frozen = atts.getValue("", "freeze");
		String appSec = atts.getValue("", "appsecure");
		String mult = atts.getValue("", "mult");

		String initString = atts.getValue("", "initString");

		// triggerPair is replaced after every object start tag, so it holds only the value of the
		// most recent object.
		String triggerpair = atts.getValue("", "triggerpair");
		String trigger = atts.getValue("", "trigger");
		
		current = typeOf(rawName);
		// The buffer is reset on every start tag, so at endElement charData holds only the text
		// read since the last start tag. A parent-of or bundle_pair target must therefore be plain
		// text with no child elements.
		chbuf = new StringBuffer();

		int idx = getSeqNoIdx(lcName, base);
		int seqNo = -1;
		if (lcName != null) 
			try {
				// seqNo is -1 when the name has no trailing number or it does not parse.
				seqNo = idx >= 0 && idx < lcName.length()? Integer.parseInt(lcName.substring(idx)): -1;
			} catch (NumberFormatException ex) { seqNo = -1; }
		
		// Some attributes can appear before an object is fully created
		// Do creation logic for specific tags as they start.
		
		switch (current) {
		case CIR:
			DLModel model = new DLModel(mName);
			// The first circuit read becomes the top model. Models are keyed by name, so a later
			// circuit with the same name replaces the earlier entry.
			if (currentModel == null) topName = mName;
			if (chipModel != null) model.setChipModel(true);
			if (frozen != null) freeze = true;
			if (appSec != null) appSecure = true;
			modelStack.add(model);
			currentModel = model;
			modelTable.put(mName, model);
			break;
		case AND:
			currentObj = new DLAnd(seqNo);
			break;
		case OR:
			currentObj = new DLOr(seqNo);
			break;
		case AND3:
			currentObj = new DLAnd3(seqNo);
			break;
		case OR3:
			currentObj = new DLOr3(seqNo);
			break;
		case XOR:
			currentObj = new DLXor(seqNo);
			break;
		case NEG:
			currentObj = new DLNeg(seqNo);
			break;
		case NAND:
			currentObj = new DLNand(seqNo);
			break;
		case NOR:
			currentObj = new DLNor(seqNo);
			break;
		case SWITCH:
			// number is required for single pins; Integer.parseInt throws on a missing value.
			currentObj = new DLSwitch(seqNo);
			((DLPin) currentObj).setPinNo(Integer.parseInt(number));
			((DLPin) currentObj).setPreferredPinNo(Integer.parseInt(number));
			if (label != null) ((DLPin) currentObj).setLabel(label);
			break;
		case SWITCHBANK: 
			int n = Integer.parseInt(size);
			currentObj = new DLSwitchBank(n, seqNo);
			labels = new String[n];
			// For banks the pin number is optional, and the label is applied only to a fat pin.
			if (number != null) {
					((DLPin) currentObj).setPinNo(Integer.parseInt(number));
					((DLPin) currentObj).setPreferredPinNo(Integer.parseInt(number));
			}
			if (fatPin != null && fatPin.equals("true")) {
				((DLSwitchBank) currentObj).pinBankDoc().setFatPin(true);
				if (label != null) ((DLPin) currentObj).setLabel(label);
			}
			break;
		case BULB:
			currentObj = new DLBulb(seqNo);
			((DLPin) currentObj).setPinNo(Integer.parseInt(number));
			((DLPin) currentObj).setPreferredPinNo(Integer.parseInt(number));
			if (label != null) ((DLBulb) currentObj).setLabel(label);
			break;
		case BULBBANK:
			n = Integer.parseInt(size);
			currentObj = new DLBulbBank(Integer.parseInt(size), seqNo);
			labels = new String[n];
			if (number != null) {
				((DLPin) currentObj).setPinNo(Integer.parseInt(number));
				((DLPin) currentObj).setPreferredPinNo(Integer.parseInt(number));
			}
			if (fatPin != null && fatPin.equals("true")) {
				((DLBulbBank) currentObj).pinBankDoc().setFatPin(true);
				if (label != null) ((DLPin) currentObj).setLabel(label);
			}
			break;
		case JK:
			currentObj = new DLJK(seqNo);
			if (trigger != null) {
				// A trigger name that is not a DLObjDoc.Trigger constant is ignored.
				try {
					DLObjDoc.Trigger tr = Enum.valueOf(DLObjDoc.Trigger.class, trigger);
					((DLJKDoc) currentObj.getDoc()).setTrigger(tr);				
				} catch (Exception e) { }
			}
			break;
		case LED:
			currentObj = new DLLed(seqNo);
			if (order != null) ((DLLed) currentObj).setOrder(Integer.parseInt(order));
			break;
		case ZERO:
			currentObj = new DLZero(seqNo);
			break;
		case ONE:
			currentObj = new DLOne(seqNo);
			break;
		case LABEL: 
			currentObj = new DLLabel(seqNo);
			DLLabel lb = (DLLabel) currentObj; 
			lb.setColor(Integer.parseInt(color));
			lb.setStyle(Integer.parseInt(style));
			lb.setFontSize(Integer.parseInt(size));
			break;
		case CLOCK: 
			currentObj = new DLClock(seqNo);
			((DLClock) currentObj).setSpeed(Integer.parseInt(speed));
			break;
		case NIB:
			currentObj = new DLNib(seqNo);
			break;
		case WIRE:
			currentObj = new DLWire(seqNo);
			((DLWire) currentObj).setDirection(direction);
			break;
		case BUS:
			currentObj = new DLBus(Integer.parseInt(width), seqNo);
			// A missing or ONE_TO_ONE mode keeps the bus default. Any other value must be a
			// DLBusDoc.Mode constant name, or valueOf throws.
			if (mode != null && !mode.equals("ONE_TO_ONE")) {
				((DLBus) currentObj).busDoc().reInit(
					Enum.valueOf(DLBusDoc.Mode.class, mode),
					Integer.parseInt(in), Integer.parseInt(out));
			}
			break;
		case BUNDLER:
			currentObj = new DLBundler(Integer.parseInt(width), in, out, seqNo, mode, mName);
			break;
		case CHIP: 
			try {
				currentObj = new DLChip(
					Integer.parseInt(indegree), 
					Integer.parseInt(outdegree),
					base, seqNo);
			} catch (NumberFormatException e1) { e1.printStackTrace(); } catch (BadConnectionException e1) { e1.printStackTrace(); }
			break;
		case ABS:
			try {
				currentObj = new DLCard(base, seqNo);
			} catch (BadConnectionException e) {
				e.printStackTrace();
			}
			DLCardDoc absCir = (DLCardDoc) currentObj.getDoc();
			// The card's base circuit must already be in modelTable, that is, parsed earlier in
			// the document. Otherwise the card gets a null model and is not linked back.
			DLModel amodel = findModel(base);
			absCir.setModel(amodel);
			if (amodel != null) amodel.setCardDoc(absCir);
			absCir.fixPin();
			// Record the model holding the card
			putObjModel(absCir.getView(), currentModel);
			break;
		case PLUGIN:
			// Plug-in must be processed on end of element, for the param properties have to 
			// be digested before we make the call to getPlugView.
			needPlugin = true;
			// Creation waits until the properties element ends or a coords or parent-of child
			// starts, whichever comes first; needPlugin keeps it from being created twice.
			savePath = path; saveMult = mult; saveId = id; saveBase = base; saveSeqNo = seqNo;
			saveMode = Integer.parseInt(mode);
			saveData = Long.parseLong(data);
			saveInitString = initString;
			break;
			

            // Wait for the creation of the current Object to be finished before treating
            // attributes that occur after the object's name is declared (e.g., coords,
            // style parameters, etc.
		case COORDS:
			  if (needPlugin) createPlugin();
			  // Both x and y are required.
			  int x = Integer.parseInt(atts.getValue("", "x")),
			  y =  Integer.parseInt(atts.getValue("", "y"));
			  currentObj.setLocation(new Point(x, y));
			  break;
                              
		case PARENTOF:
			  if (needPlugin) createPlugin();
			  String tmp;
			  // A missing pindex or cindex becomes -1, and a missing mult becomes 1.
			  pindex = ((tmp = atts.getValue("", "pindex")) == null)? -1: Integer.parseInt(tmp);
			  cindex = ((tmp = atts.getValue("", "cindex")) == null)? -1: Integer.parseInt(tmp);
			  cmult = mult == null? 1: Integer.parseInt(mult);
			  break;
		case BUNDLE:
			  bundler = new Vector<BundleTriple>();
			  break;
			  
		case BUNDLE_PAIR:
			  pindex = ((tmp = atts.getValue("", "pindex")) == null)? -1: Integer.parseInt(tmp);
			  cindex = ((tmp = atts.getValue("", "cindex")) == null)? -1: Integer.parseInt(tmp);
			  cmult = 1;
			  break;
			  
		case PINLABEL:
			// id is the index of the label
			labels[Integer.parseInt(id)] = text;
			break;
			  
		case CONNECTOR:
			savePath = path; saveMult = mult; saveId = id; 
			saveSeqNo = seqNo;
			break;
		case LEGS:
			legs = new Vector<Point>();
			break;
		case LEG:  
			int indx = Integer.parseInt(atts.getValue("", "idx"));
			x = Integer.parseInt(atts.getValue("", "x"));
			y =  Integer.parseInt(atts.getValue("", "y"));
			// Vector.add(index, element) requires idx to be at most the current size, so legs must
			// be listed in order from 0.
			legs.add(indx, new Point(x, y));
			break;
                      
		case PROPERTIES: // For plugins
			pluginProps = new DLProperties();
			break;
                              		
		case ENTRY:    
			propKey = atts.getValue("", "key");
			break;
		} // switch
                          
		// Only object elements set the trigger pair, so the children of a plugin or connector do not
		// clear it before its deferred consume.
		if (current.ordinal() <= Xid.PLUGIN.ordinal() || current == Xid.CONNECTOR)
			triggerPair = triggerpair == null? null: new DLObject.TriggerPair(triggerpair);

		// Now take care of common attributes that can come right after startElement
		if (current.ordinal() >= Xid.AND.ordinal() && current.ordinal() <= Xid.ABS.ordinal()) 
			consume(path, mult, id);
	} // startElement()


	public void endElement (String namespaceURI, String localName, String rawName) 
	throws SAXException
	{
		String charData = chbuf.toString();
		current = typeOf(rawName);
		switch (current) {
		case CIR:
			// Drop the model of this cir from the top of the Stack,
			// then slide down to the next cir NOW at head of stack
			// (if there is one) since parsing of the XML file will now
			// be happening at that level of embedding
			modelStack.remove(modelStack.elementAt(modelStack.size() - 1));
			if (modelStack.size() > 0) 
				currentModel = modelStack.elementAt(modelStack.size() - 1);
			else currentModel = null;
			break;
		//
		// The following are processed only upon the end of the
		// element, once its nested content has been read.
		//
		case SWITCHBANK:
		case BULBBANK:
			// hand the collected labels to the bank
			((DLPinBank) currentObj).setLabels(labels);
			break;
		case TEXT: 
			((DLLabel ) currentObj).setText(charData);
			break;
		case PARENTOF:
			// The parent is the object last registered by consume; the child id is the element's
			// text.
			ConnectDesc cxd = new ConnectDesc(currentQualName, charData, 
				pindex, cindex, cmult);
			connects.add(cxd);
			break;
		case BUNDLE:
			Vector<ConnectDesc> bundle = new Vector<ConnectDesc>();
			// All pairs of a bundle share currentQualName as source and use mult 1.
			for (BundleTriple btr : bundler) {
				cxd = new ConnectDesc(currentQualName, btr.dest, btr.sPin, btr.dPin, 1);
				bundle.add(cxd);						
			}
			bundles.add(bundle);
			// charData is irrelevant, as is the mult value
			break;
		case BUNDLE_PAIR:
			// mult is always 1
			bundler.add(new BundleTriple(charData, pindex, cindex));
			break;
			
		case LEGS:
			// The connector's first panel becomes the current object. consume resets its location
			// to (-1, -1), so the first leg's location must be set after it.
			Connector cnc = new Connector(legs, saveSeqNo, saveMult);
			currentObj = cnc.getPanels().get(0);
			consume(savePath, null, saveId);
			currentObj.setLocation(legs.get(0));
			// clear buffers for next connector
			legs = null; saveId = null; saveMult = null; savePath = null; saveSeqNo = 0;
			break;
		case PROPERTIES:
			if (needPlugin) createPlugin();
			break;
		case ENTRY:
			// Since can be embedded in verbatim text, remove whitespaces
			pluginProps.setProperty(propKey, charData.trim());
			break;
		}
	} // endElement()
	
	private void createPlugin() throws SAXException {
		// To create plug-in we need, saveBase, plugMode, plugString, seqno, and properties handy
		try {
			currentObj = DLFrame.frame.getPlugView(saveBase, saveSeqNo, saveMode, saveData, saveInitString, pluginProps, false);
		}
		catch (Exception e1) {
			Throwable ex = DLTools.causeOf(e1);
			SAXException e2 = new SAXException("Cannot Create Plug-In " + saveBase + ";\n\n" +
					"Please verify that plugin class file is\nin its proper directory, as specified\n" +
					"by property file garvivo.prop\n\n" +
					ex + "\n" + "at " + ex.getStackTrace()[0]
					, e1);
			throw e2;
		}
		consume(savePath, saveMult, saveId);		
		needPlugin = false;
	}


	public void characters (char ch[], int start, int length)
	throws SAXException {
		// The third parameter is a length, not an end index. SAX may split text across calls, so
		// each piece is appended.
		chbuf.append(new String(ch, start, length));
	}


	/**
	 * Capture errors.
	 */
	public void error(SAXParseException e) throws SAXException {
		// Throwing here aborts the parse, so recoverable errors are treated as fatal.
		throw new SAXException(e.getMessage() + "\n(line "  + e.getLineNumber() + ")");
	} // error()


	/** Capture errors.
        @param e, exception structure
	 */
	public void fatalError(SAXParseException e) throws SAXException {
		throw new SAXException(e.getMessage() + "\n(line "  + e.getLineNumber() + ")");
	} // error()


	/**
		 Given the name of an element, give the ordinal DL object type for it.
	 */

	Xid typeOf(String element) {
		for (Xid xed : Xid.values())	// AND, OR, NAND, NOR, ...
			for (String desc : xed.desc)
				if (element.equalsIgnoreCase(desc)) return(xed);
		return(null);
	}

	/**
	 * Registers the current object with the current model: sets its path,
	 * a default location, its multiplicity and trigger pair, and records it
	 * under its fully qualified name.
	 */
	private void consume(String path, String mult, String id) {
		currentObj.getDoc().setPath(path);
		// (-1, -1) marks the location as not preset. A later coords element overrides it, and
		// deriveModel places only objects still at x = -1.
		currentObj.setLocation(new Point(-1, -1));
		if (mult != null && currentObj instanceof DLMult)
			((DLMult) currentObj).newMult(Integer.parseInt(mult));
		currentQualName = id;
		if (triggerPair != null) currentObj.getDoc().setTriggerPair(triggerPair); 
		// If the model reports a circular definition, the user is told and parsing goes on. The
		// object is not put into objectTable, so connections naming it find null.
		try {
			currentModel.addObj(currentObj.getDoc(), true);
			currentModel.fixObjCtr(currentObj.getDoc());
			objectTable.put(id, currentObj);
		}
		catch (CircularCircuitException e) {
			JOptionPane.showMessageDialog(null,
				"Circular Definition Error: " + e.getMessage(), "Circuit Error", JOptionPane.ERROR_MESSAGE);
		} 
	} // consume()


	/**
	 * Returns the index at which the sequence number starts in name: right after
	 * base if one is given, otherwise at the trailing digits; -1 if there is none.
	 */
	private int getSeqNoIdx(String name, String base) {
		if (name == null) return -1; 
		try {
			if (base != null) {
				int idx = name.indexOf(base);
				return idx + base.length();
			}
			// For "and12" the digits start at index 3. For "and" the result equals the length, and
			// for "12" it is -1; the caller turns both into seqNo -1.
			int i;
			for (i = name.length() - 1; i >= 0; i--)
				if (!Character.isDigit(name.charAt(i))) break;
			if (i < 0) return -1;
			return i+1;
		} catch (Exception e) { return -1; }
	}

} // Class PXMLContentHandler


public boolean isFreeze() { return freeze; }

public boolean isAppSecure() {
	return appSecure;
}

} // class ParseXML
