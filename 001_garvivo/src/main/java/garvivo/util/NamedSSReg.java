package garvivo.util;

import garvivo.document.DLBundlerDoc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * Maintains a registration of Named source and sink 
 * and ensures legal bi-connections are build when ever
 * new ones are added.
 * @see DLBundlerDoc
 */
public class NamedSSReg implements Serializable {


    private static final long serialVersionUID = 1L;

    // Current sources and sinks
    private HashMap<String,Vector<DLBundlerDoc>> nameToSource = new HashMap<String,Vector<DLBundlerDoc>>();
    private HashMap<String,Vector<DLBundlerDoc>> nameToSink = new HashMap<String,Vector<DLBundlerDoc>>();
    // If if isn't in this map it's not a member of the set
    private HashMap<DLBundlerDoc,String> ssToName = new HashMap<DLBundlerDoc,String>();

    /**
     * Register is a Source or Sink;  ignore if it isn't one
     * of those.
     * @param doc Document added  Must be Source or Sink to have any effect 
     * @throws IncompatableException if the size does not
     *  match other elements of the map
     */
    public void register( DLBundlerDoc doc) throws IncompatableException{
	// Only NAMED_SOURCE and NAMED_SINK modes register; every other mode is ignored with no error.
	DLBundlerDoc.BMode bmode = doc.getBMode();
	switch(bmode ) {
	case NAMED_SOURCE: 
	    register_source(doc); break;
	case NAMED_SINK:
	    register_sink(doc); break;
	default:
	    break;
	}

    }

    /**
     * Direct access to the document-to-name mapping.
     */
    public String ssToNameGet( DLBundlerDoc doc ) {
	return ssToName.get(doc);
    }
    /**
     * Writes the map directly without touching the source or sink lists or any bindings.
     */
    public void ssToNamePut(  DLBundlerDoc doc, String name ) {
	ssToName.put(doc, name );
    }

    
    public void unregister( DLBundlerDoc doc ) {
	if( doc == null ) return;
	// The name may be null for a document never registered; the null-key lookups below then find
	// nothing unless a null name was stored.
	String name = ssToNameGet( doc );
	ssToName.remove(doc);
	Vector<DLBundlerDoc> curDocs = nameToSource.get(name);
	if(( curDocs != null ) && (curDocs.contains(doc))) {
	    curDocs.remove(doc);
	    // Empty lists are dropped so a later registration under this name starts a new list.
	    if(curDocs.size() == 0) 
		nameToSource.remove(name);
	}
	curDocs = nameToSink.get(name);
	if(( curDocs != null ) && (curDocs.contains(doc))) {
	    curDocs.remove(doc);
	    if(curDocs.size() == 0) 
		nameToSink.remove(name);
	}
	// Connections are cleared even when the document was not in either list.
	unbind( doc );
    }

    private void register_source(  DLBundlerDoc doc ) throws IncompatableException{
	String name = doc.getNameSS();
	Vector<DLBundlerDoc> sources = nameToSource.get(name );
	if( sources == null ) {
	    sources = new Vector<DLBundlerDoc>();
	    nameToSource.put(name, sources);
	} else if (sources.contains(doc)) {
	    return; // Already contains it;  do nothing
	}
	Vector<DLBundlerDoc> sinks = nameToSink.get(name);
	// The size check happens before the add, so a mismatch throws with no state changed.
	checkSize( doc , sources, sinks );


	sources.add(doc);
	ssToNamePut( doc , name);
	// order is important here
	unbind(doc);
	bind(sources, sinks);
    }
    private void register_sink( DLBundlerDoc doc ) throws IncompatableException{
	String name = doc.getNameSS();
	Vector<DLBundlerDoc> sinks = nameToSink.get(name );
	if( sinks == null ) {
	    sinks = new Vector<DLBundlerDoc>();
	    nameToSink.put(name, sinks);
	} else if(sinks.contains(doc)) 
	    return;
	Vector<DLBundlerDoc> sources = nameToSource.get(name);
	
	// The size check happens before the add, so a mismatch throws with no state changed.
	checkSize( doc ,sources, sinks );

	sinks.add(doc);
	ssToNamePut( doc , name);
	// order is important here
	unbind(doc);
	bind(sources, sinks);
    }

    /**
     * Checks to see if this bundler size matches everything
     *  else that's connected.  If it doesn't it throws a
     *  IncompatableException.
     * @param doc
     * @throws IncompatableException
     */
    public void checkSize( DLBundlerDoc doc ) throws IncompatableException {
	String name = doc.getNameSS();
	Vector<DLBundlerDoc> sources = nameToSource.get(name );
	Vector<DLBundlerDoc> sinks = nameToSink.get(name);
	checkSize( doc, sources,sinks);
    }
    /**
     * Checks the size of the new bundler against the
     *  first element of the source or sink list
     * @param doc0
     * @param sources
     * @param sinks
     * @throws IncompatableException
     */
    private void checkSize( DLBundlerDoc doc0, Vector<DLBundlerDoc> sources, Vector<DLBundlerDoc> sinks ) throws IncompatableException {
	DLBundlerDoc doc1; 
	// Compares only with the first source, or the first sink if there are no sources; a name with
	// neither accepts any size.
	if( sources != null && sources.size() != 0 ) 
	    doc1 = sources.elementAt(0);
	else if( sinks!=null && sinks.size() != 0 )
	    doc1 = sinks.elementAt(0);
	else
	    return;
	// The message shows new size then existing, e.g. "4 <> 8".
	if( doc0.getSsSize() != doc1.getSsSize()  ) {
	    throw new IncompatableException(  Integer.toString(doc0.getSsSize()) + " <> " + Integer.toString(doc1.getSsSize()) );
	}
    }

    /**
     * Connect all elements of the source list to the elements
     * of the sink list
     * @param source
     * @param sink
     * @throws IncompatableException
     */
    private void bind( Vector<DLBundlerDoc> source, Vector<DLBundlerDoc> sink ) throws IncompatableException {
	// With no sources or no sinks under a name, nothing is connected yet.
	if( source == null || sink == null ) return;
	for(DLBundlerDoc doc0 : source) {
	    for(DLBundlerDoc doc1 : sink) {
		// Links are added in both directions so unbind can later reach every partner through
		// getNamedOther.
		doc0.addSS(doc1);
		doc1.addSS(doc0);
	    }
	}
    }

    /**
     * Disconnect everything that's connected to doc
     * @param doc
     */
    private void unbind( DLBundlerDoc doc ) {
	HashSet<DLBundlerDoc> others = doc.getNamedOther();
	for(DLBundlerDoc other : others) {
	    // Each partner drops its link back to doc before doc clears its own set.
	    other.removeSS(doc);
	}
	doc.resetSS();
    }
    
}
