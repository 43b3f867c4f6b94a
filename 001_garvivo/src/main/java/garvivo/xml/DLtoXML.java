/*
 * Serializes a group of circuit models into one XML string. The DTD resource text comes first; the
 * first model becomes the outer circuit element, and every other model, along with the circuits
 * that cards and chips point to, is written as a nested circuit element. The seen vector, reset on
 * each getXML call, holds the circuit names and qualified object names already written, so each
 * circuit and object is written once even when several paths reach it. getTopCir and getCir write
 * a circuit header, then its dependent circuits, then its objects. getObjects writes each object's
 * element with attributes for its type, its position or connector legs, and parent-of children
 * built by getConnects.
 */
package garvivo.xml;

import garvivo.DLFrame;
import garvivo.DLModel;
import garvivo.connect.ConnectDoc;
import garvivo.connect.Connector;
import garvivo.document.DLAbsDoc;
import garvivo.document.DLBulbBankDoc;
import garvivo.document.DLBulbDoc;
import garvivo.document.DLBundlerDoc;
import garvivo.document.DLCardDoc;
import garvivo.document.DLChipDoc;
import garvivo.document.DLClockDoc;
import garvivo.document.DLJKDoc;
import garvivo.document.DLLabelDoc;
import garvivo.document.DLLedDoc;
import garvivo.document.DLMultDoc;
import garvivo.document.DLObjDoc;
import garvivo.document.DLPlugIn;
import garvivo.document.DLSwitchBankDoc;
import garvivo.document.DLSwitchDoc;
import garvivo.document.DLWireDoc;
import garvivo.document.pin.DLPinBankDoc;
import garvivo.document.pin.DLPinDoc;
import garvivo.view.DLClock;
import garvivo.view.DLLabel;
import garvivo.view.DLObject;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class DLtoXML {

	/**
	 * The vector handed to the constructor; getXML removes its first element, so the caller's
	 * vector is changed.
	 */
	private Vector<DLModel> models = null;
	/**
	 * Circuits are recorded here by model name and objects by getQualifiedName, and both are
	 * checked before anything is written.
	 */
	private Vector<String> seen;
	/**
	 * Gate types whose elements may carry a triggerpair attribute; the static block below fills it
	 * once from triggerableList.
	 */
	private static final HashSet<DLModel.GateId> triggerables = new HashSet<DLModel.GateId>();
	private static final DLModel.GateId[] triggerableList = new DLModel.GateId[]
	{DLModel.GateId.AND, DLModel.GateId.AND3, DLModel.GateId.OR, DLModel.GateId.OR3,
		DLModel.GateId.XOR, DLModel.GateId.NAND, DLModel.GateId.NOR, DLModel.GateId.NIB,
		DLModel.GateId.CARD, DLModel.GateId.CHIP, DLModel.GateId.PLUGIN, DLModel.GateId.BUNDLER
	};

	static {
		for(DLModel.GateId gid : triggerableList)
			triggerables.add(gid);
	}

	public DLtoXML(Vector<DLModel> models) {
		this.models = models;
	}

	/**
	 * The DTD is read before the empty-models check, so an unreadable resource returns an empty
	 * string even when there are no models. An empty model list returns null. Otherwise the result
	 * is the DTD text followed by the circuit XML.
	 */
	public String getXML(String name, boolean freeze, boolean appSecure) {
        StringBuffer ans = new StringBuffer();
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader (getClass().getResource("resources/circuit.dtd").openStream()));
            String s;
            while ((s = in.readLine()) != null)
                ans.append(s + '\n');
            in.close();
        } catch (IOException ex) { ex.printStackTrace(); return "";}

		// Cleared on every call, so a new call does not skip names that an earlier call already
		// wrote.
		seen = new Vector<String>();
		if (models.size() == 0) return null;

		DLModel topModel = models.firstElement();
		// After this removal the vector holds only the remaining models, which are nested inside
		// the top circuit. A second getXML call on the same instance therefore starts from the
		// next model.
		models.remove(0);

		getTopCir(topModel, models, ans, 0, freeze, appSecure);
		return new String(ans);
	}

	/**
	 * Differs from getCir in two ways: it may add the freeze and appsecure attributes, and it
	 * nests every model in rest inside its own element.
	 */
	void  getTopCir(DLModel model, Vector<DLModel> rest, StringBuffer ans, int indent,
            boolean freeze, boolean appSecure) {

		String name = model.getName();
		// A circuit whose name was already written appends nothing at all.
		if (seen.contains(model.getName())) return;
		seen.add(name);

		ans.append(indenter(indent) + "<circuit name=\"" + xmlClean(name) + "\"");
        if (model.isChipModel()) ans.append(" chipModel=\"true\"");
        if (freeze) ans.append(" freeze=\"true\"");
        if (appSecure) ans.append(" appsecure=\"true\"");
        ans.append(">\n");

		if (model == null) DLFrame.frame.currentProject().fleshout(model);

		// Card circuits come first, then chip circuits, then the remaining models, and only then
		// this circuit's own objects, so the nested circuit definitions sit before the objects
		// that refer to them.
		getCardListCircuits(model.getCardList(), ans, indent + 3);
		getChipCircuits(model.getDlObjects(), ans, indent + 3);
		getCirList(rest, ans, indent + 3);
		getObjects(model.getDlObjects(), ans, indent + 3);
		ans.append(indenter(indent) + "</circuit>\n");
	}

	void getCirList(Collection<DLModel> models, StringBuffer ans, int indent) {
		for (DLModel model : models)
			getCir(model, ans, indent);
	}

	/**
	 * Writes one circuit element with its card and chip circuits and its objects, but without the
	 * freeze or appsecure attributes and without extra models.
	 */
	void getCir(DLModel model,StringBuffer ans, int indent) {
		String name = model.getName();
		if (seen.contains(model.getName())) return;
		seen.add(name);

		ans.append(indenter(indent) + "<circuit name=\"" + xmlClean(name) + "\"");
        if (model.isChipModel()) ans.append(" chipModel=\"true\"");
        ans.append(">\n");

		if (model == null) DLFrame.frame.currentProject().fleshout(model);
		getCardListCircuits(model.getCardList(), ans, indent + 3);
		getChipCircuits(model.getDlObjects(), ans, indent + 3);
		getObjects(model.getDlObjects(), ans, indent + 3);
		ans.append(indenter(indent) + "</circuit>\n");
	}

	/**
	 * Maps each card to the prototype model of its base circuit, taken from the current project's
	 * circuit manager, and writes those models as circuits.
	 */
	void getCardListCircuits(Vector<DLCardDoc> cardList, StringBuffer ans, int indent) {
		Vector<DLModel> models = new Vector<DLModel>();
		for (DLCardDoc doc : cardList)
			models.add(DLFrame.frame.currentProject().getCircuitManager(doc.getBase()).getProto());
		getCirList(models, ans, indent);
	}

	void getChipCircuits(Vector<DLObjDoc> dlObjects, StringBuffer ans, int indent) {
		for(DLObjDoc obj : dlObjects) {
			// The base name is checked against seen before toModel is called, so a chip type
			// already written is not converted again.
			if (obj instanceof DLChipDoc && !seen.contains(obj.getBase())) {
				DLChipDoc chipDoc = (DLChipDoc)obj;
				getCir(chipDoc.toModel(), ans, indent);
			}
		}
	}

	/**
	 * Writes one element per object, using the lowercased gate type as the tag; for example
	 * GateId.AND gives an and element.
	 */
	void getObjects(Vector<DLObjDoc> objects, StringBuffer ans, int indent) {
		for (DLObjDoc obj : objects) {
            boolean labelViewExists = (obj.getType() == DLModel.GateId.LABEL) && (obj.getView() != null);
			// Three checks apply. Sub-objects of a multi-doc are skipped, because their
			// connections are written under the top doc by getConnects. Names already seen are
			// skipped. Labels are written only when they have a view, since the LABEL case reads
			// font, style and color from that view.
			if ((!(obj instanceof DLMultDoc) || !((DLMultDoc) obj).isSubObj())
					&& !seen.contains(getQualifiedName(obj))
                    && ((obj.getType() != DLModel.GateId.LABEL) || labelViewExists)) {
				DLModel.GateId objType = obj.getType();
				ans.append(indenter(indent) + "<" + objType.toString().toLowerCase() + " id=\"" + xmlClean(getQualifiedName(obj))+ "\"");
				if (obj instanceof DLMultDoc) {
					int m = ((DLMultDoc) obj).getMultiplicity();
					if (m > 1)
						ans.append(" mult=\"" + m + "\"");
				}
				if (triggerables.contains(objType)) {
					DLObject.TriggerPair tp = obj.getTriggerPair();
					// A pinNo of -1 means there is no trigger pair, so the attribute is left out;
					// otherwise the pair's toString gives the value.
					if (tp.pinNo != -1) ans.append(" triggerpair=\"" + tp + "\"");
				}
				switch (objType) {
				    case CHIP:
						ans.append( " base=\"" + xmlClean(((DLAbsDoc)obj).getBase()) + "\"");
						// Degrees count individual pins, so a pin bank adds its full size; see
						// computeDegree.
						ans.append( " inDegree=\"" + computeDegree(((DLChipDoc)obj).getInPinList().values())+
								"\" outDegree=\"" + computeDegree(((DLChipDoc)obj).getOutPinList().values())+ "\"");
						break;
					case CARD:
						ans.append(" base=\"" + xmlClean(((DLAbsDoc)obj).getBase()) + "\"");
						break;
					case PLUGIN:
						ans.append(" base=\"" + ((DLAbsDoc)obj).getBase() + "\"");
						// mode and data are written only when they are nonzero, and initString
						// only when it is non-null and non-empty.
						if (((DLPlugIn)obj).getMode() != 0)
							ans.append(" mode=\"" + ((DLPlugIn) obj).getMode() + "\"");
						if (((DLPlugIn)obj).getData() != 0)
							ans.append(" data=\"" + ((DLPlugIn) obj).getData() + "\"");
						if (((DLPlugIn)obj).getInitString() != null && ((DLPlugIn)obj).getInitString().length() > 0)
							ans.append(" initString=\"" + xmlClean(((DLPlugIn) obj).getInitString()) + "\"");
						break;
					case WIRE:
						ans.append(" direction=\"" + ((DLWireDoc)obj).getDirection() + "\"");
						break;
					case SWITCH:
					case BULB:
						DLPinDoc pin = (DLPinDoc) obj;
						ans.append(" number=\"" +  pin.getPinNo() + "\"");
						if(pin.getView() != null && pin.getView().getLabel() != null)
							ans.append(" label=\"" + xmlClean(pin.getView().getLabel()) + "\"");
						break;
					case SWITCHBANK :
		                ans.append(" size=\"" + ((DLSwitchBankDoc) obj).size() + "\"");
		                ans.append(" fatPin=\"" + ((((DLSwitchBankDoc) obj).isFatPin()) ? "true" : "false") + "\"");
						// Reuses the pin variable declared in the SWITCH/BULB case, since the
						// whole switch block shares one scope.
						pin = (DLPinDoc) obj;
						ans.append(" number=\"" +  pinBankNumber((DLSwitchBankDoc)obj) + "\"");
						if(pin.getLabel() != null) ans.append(" label=\"" + xmlClean(pin.getLabel()) + "\"");
						break;
					case BULBBANK:
		                ans.append(" size=\"" + ((DLBulbBankDoc) obj).size() + "\"");
		                ans.append(" fatPin=\"" + ((((DLBulbBankDoc) obj).isFatPin()) ? "true" : "false") + "\"");
						pin = (DLPinDoc) obj;
						ans.append(" number=\"" +  pinBankNumber((DLBulbBankDoc)obj) + "\"");
						if(pin.getLabel() != null) ans.append(" label=\"" + xmlClean(pin.getLabel()) + "\"");
						break;
					case JK:
						DLObjDoc.Trigger trigger = ((DLJKDoc)obj).getTrigger();
						// A DOWN trigger writes no attribute; any other trigger writes its name.
						if (trigger != DLObjDoc.Trigger.DOWN) ans.append(" trigger=\"" + trigger.toString() + "\"");
						break;
					case LED:
						ans.append(" order=\"" + ((DLLedDoc)obj).getOrder() + "\"");
						break;
					case BUNDLER:
						DLBundlerDoc bundler = (DLBundlerDoc)obj;
						ans.append(" width=\"" + bundler.getBitwidth() + "\"");
						ans.append(" in=\"" + bundler.inMapAsString() + "\"");
						ans.append(" out=\"" + bundler.outMapAsString() + "\"");
						// Only these four bundler modes write a mode attribute; the named modes
						// also write the escaped name.
						if (bundler.getBMode() == DLBundlerDoc.BMode.BIT_MULTIPLIER) 
							ans.append(" mode=\"BIT_MULTIPLIER\"");
						else if (bundler.getBMode() == DLBundlerDoc.BMode.BIT_COLLECTOR) 
							ans.append(" mode=\"BIT_COLLECTOR\"");
						else if (bundler.getBMode() == DLBundlerDoc.BMode.NAMED_SOURCE) 
							ans.append(" mode=\"NAMED_SOURCE\" name=\"" + xmlClean(bundler.getNameSS()) + "\"");
						else if (bundler.getBMode() == DLBundlerDoc.BMode.NAMED_SINK) 
							ans.append(" mode=\"NAMED_SINK\" name=\"" + xmlClean(bundler.getNameSS()) + "\"");
						break;
					case CLOCK:
						// Clock speed is read from the view, so a clock without a view writes no
						// speed.
						if (obj.getView() != null) 
							ans.append(" speed=\"" + ((DLClock)((DLClockDoc)obj).getView()).getSpeed() + "\"");
						break;
					case LABEL:
						ans.append(" size=\"" + ((DLLabel)((DLLabelDoc) obj).getView()).labFont.getSize() + "\"");
						ans.append(" style=\"" + ((DLLabel)((DLLabelDoc) obj).getView()).getStyle() + "\"");
						ans.append(" color=\"" + ((DLLabel)((DLLabelDoc) obj).getView()).getColor() + "\"");
						break;
				    case CONNECTOR:
				    	int m = ((Connector)obj).getMultiplicity();
				    	if (m > 1)
				    		ans.append(" mult=\"" + m + "\"");
				    	break;
				}
				ans.append(">\n");
				// Now do subobjects
				if (obj instanceof DLPlugIn) {
					getProperties((DLPlugIn)obj, ans, indent + 3);
				}

				// Non-fat banks also get one pinLabel child for each member pin that has a label.
				if (obj instanceof DLPinBankDoc && !((DLPinBankDoc)obj).isFatPin()) {
					getLabels((DLPinBankDoc)obj, ans, indent + 3);					
				}
				// Connectors record their geometry as a list of legs; every other object gets
				// coords, but only when it has a view.
				if (obj instanceof Connector) {
					getConnectorPanels((Connector)obj, ans, indent + 3);
				} else {
					if (obj.getView() != null)
						getCoords(obj, ans, indent + 3);
				}
				getConnects(obj, ans, indent + 3);
				if (obj instanceof DLLabelDoc) {
					getLabelText(obj, ans, indent + 3);
				}
				ans.append(indenter(indent) + "</" + obj.getType().toString().toLowerCase() + ">\n");
				// The name is added only after the element is finished, so a later object with the
				// same qualified name is skipped.
				seen.add(getQualifiedName(obj));
			}
		}
    }

	/**
	 * Counts pins for a degree attribute, with a bank counting as its size; for example, one plain
	 * pin plus a bank of size 4 gives "5".
	 */
	private String computeDegree(Collection<DLPinDoc> pList) {
	   int ans = 0;
	   for(DLPinDoc pin : pList) {
		   if (pin instanceof DLPinBankDoc) {
		      ans += ((DLPinBankDoc)pin).size();
		   } else
			  ans += 1;
	   }
	   return Integer.toString(ans);
	}

	/**
	 * A fat pin reports its low pin. Otherwise the first member's pin number is used, and a bank
	 * with no members reports 0.
	 */
	private int pinBankNumber(DLPinBankDoc pbDoc) {
		if (pbDoc.isFatPin()) return pbDoc.getLoPin();
        if (pbDoc.getPins().size() == 0) return 0;
		return pbDoc.getPins().firstElement().getPinNo();
    }

	private void getConnectorPanels(Connector cnc, StringBuffer ans, int indent) {
		ans.append(indenter(indent) + "<legs>\n");
		int nindent = indent + 3, idx = 0;
		// Legs are numbered from 0 in the order getLegs returns them.
		for (Point p : cnc.getLegs()) {
			ans.append(indenter(nindent) + "<leg idx=\"" + idx++ + 
                                          "\" x=\"" + p.x + "\" y=\"" + p.y + "\"/>\n");			
		}
		ans.append(indenter(indent) + "</legs>\n");
	}

	private void getLabels(DLPinBankDoc pbDoc, StringBuffer ans, int indent) {
		for(DLPinDoc doc : pbDoc.getPins()) {			
			String s =  doc.getLabel();
			// The pin's bank number serves as the id; unlabeled pins write nothing.
			if(s != null) ans.append(indenter(indent) + "<pinLabel id = \"" + doc.getBankNo() 
	         			              + "\" text=\"" + xmlClean(s) + "\"/>\n");
		}
	}

	private void getCoords(DLObjDoc obj, StringBuffer ans, int indent) {
		ans.append(indenter(indent) + "<coords x=\"" + obj.getX() + "\" y=\"" + obj.getY() + "\"/>\n");
	}

	private void getProperties(DLPlugIn plugIn, StringBuffer ans, int indent) {
		String propXML = plugIn.getPropertiesXML(indent);
		// A null result means the plug-in has no properties, so nothing is appended.
		if (propXML == null) return;
		ans.append(propXML);
	 }

	private void getLabelText(DLObjDoc obj, StringBuffer ans, int indent) {
		ans.append(indenter(indent) + "<text>" + xmlClean(((DLLabelDoc)obj).getText()) + "</text>\n");
    }


	/**
	 * Scans every connect doc in the object's containing model and writes a parent-of element for
	 * each one this object is the source of. For the top doc of a multi-doc (index 0) it then
	 * repeats this for siblings 1 to multiplicity-1, so every copy's connections end up inside the
	 * single written element. For example, multiplicity 3 visits mDocs[1] and mDocs[2].
	 */
	void getConnects(DLObjDoc obj, StringBuffer ans, int indent) {
		if (obj.getInModel() != null) {
			Iterator<?> it = obj.getInModel().getConnectDocs().iterator();
			while (it.hasNext()) {
				ConnectDoc cx = (ConnectDoc) it.next();
				if (obj.isSourceOf(cx)) {
					int sPin = cx.getSPinForXML();
					int dPin = cx.getDPinForXML();
					// The destination is named by its qualified name, so a connection into any
					// copy of a multi-doc refers to the shared top-doc name.
					doParentOf(sPin, dPin, getQualifiedName(cx.getDest()), ans, indent, cx.getMultiplicity());
				}
			}
		}
		if (obj instanceof DLMultDoc && ((DLMultDoc) obj).getMultiplicity() > 0 &&
				((DLMultDoc) obj).getIdx() == 0) {
			DLMultDoc multDoc = (DLMultDoc) obj;
			for (int i = 1; i < multDoc.getMultiplicity(); ++i) 
				getConnects(multDoc.mDocs[i], ans, indent);
			return;
		}
	}

	/**
	 * pindex is the source pin, cindex the destination pin, and the element text is the escaped
	 * destination name; mult is written only when it is above 1.
	 */
	void doParentOf(int c0, int c1, String name, StringBuffer ans, int indent, int mult) {
       ans.append(indenter(indent) + "<parent-of pindex=\"" + c0 + 
    		                       "\" cindex=\"" + c1 + "\"");
       if (mult > 1) ans.append(" mult=\"" + mult + "\"");
       ans.append(">" + xmlClean(name)  + "</parent-of>\n");		
	}

	String getCommonName(DLObjDoc obj) {
		return obj.getBase();
    }



	/**
	 * Copies of a multi-doc with a nonzero index resolve to their top doc, so all copies share one
	 * name. A non-empty context name is followed by a colon. Switches and bulbs are named by pin
	 * number, so context "adder" and switch pin 2 give "adder:Switch2", while an empty context
	 * gives "Switch2".
	 */
	public static String getQualifiedName(DLObjDoc obj) {
  	    if (obj instanceof DLMultDoc && ((DLMultDoc)obj).getIdx() != 0) 
		    return getQualifiedName(((DLMultDoc)obj).getTopDoc());
		String mName = obj.contextName();
		if (mName.length() > 0)
			mName += ":";
		if (obj instanceof DLSwitchDoc) { 
			    return mName + "Switch" + ((DLSwitchDoc)obj).getPinNo();
		} else if (obj instanceof DLBulbDoc) {
			    return mName + "Bulb" + ((DLBulbDoc)obj).getPinNo();
		} else
			    return mName + obj.getName();
	}

    /**
     * Replaces the five XML special characters with entities, so a<b becomes a&lt;b. For an empty
     * string first() returns DONE and the result is empty.
     */
    public static String xmlClean(String s) {
      CharacterIterator it = new StringCharacterIterator(s);
      StringBuffer ans = new StringBuffer();
      for (char c = it.first(); c != CharacterIterator.DONE; c = it.next() ) {
         switch (c) {
         case '<':ans.append("&lt;"); break;
         case '>':ans.append("&gt;"); break;
         case '\'':ans.append("&apos;");break;
         case '&':ans.append("&amp;");break;
         case '"':ans.append("&quot;");break;
         default: ans.append(c);
         }
      }
      return ans.toString();
    }

    /**
     * Returns indent spaces; zero or a negative count gives an empty string. Callers add 3 for
     * each level of nesting.
     */
    public static String indenter(int indent) {
    	StringBuffer spacesBuf = new StringBuffer();
        for(int i = 0; i < indent; i++)
        	spacesBuf.append(' ');
    	return new String(spacesBuf);
    }

}
