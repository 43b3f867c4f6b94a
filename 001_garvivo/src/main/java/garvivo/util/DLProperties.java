/*
 * Extends Properties so a set can be built from alternating key/value strings or from one
 * properties-format string, both ending in Properties.load over an in-memory byte stream. toXML
 * writes the entries back out as an indented <properties> block of <entry key> elements, escaping
 * text through DLtoXML.
 */
package garvivo.util;

import garvivo.xml.DLtoXML;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Simple extension to Properties that can be created with String[] or
 *  String
 *  It can reproduce ouput as XML.
 */
public class DLProperties extends Properties {

    private static final long serialVersionUID = 1L;

    public DLProperties() {
	super();
    }
    public DLProperties(java.util.Properties defaults) {
	super(defaults);
    }
    /**
     * A call with exactly one String binds to the String constructor below rather than this
     * varargs one, so a lone string is parsed as properties text, not taken as a key.
     */
    public DLProperties(String ... strings) throws IOException {
	super();
	parseProps( buildInitString(strings) );
    }
    public DLProperties(String initString ) throws IOException {
	super();
	parseProps((initString));
    }


    private String buildInitString(String[] strings) {
	StringBuffer ans = new StringBuffer();
	for(int i=0; i<strings.length; i++ ) {
	    // This i++ plus the loop's own increment walks the array in pairs; an odd last key has no
	    // value and is dropped, so {"a","1","b"} yields "a = 1\n".
	    String key = strings[i++];
	    if( i>=strings.length) 
		break;
	    String value = strings[i];
	    ans.append( String.format( "%s = %s\n", key, value ));
	}
	return ans.toString();
    }

    public String toXML(int indent) {
	// An empty set gives null rather than an empty <properties> element, so callers must check for
	// null.
	if( size() == 0 ) 
	    return null;
	StringBuffer ans = new StringBuffer(indenter(indent)+"<properties>\n");
	int indent1 = indent+3;
	for( Map.Entry<Object, Object> entry : this.entrySet() ) {
	    // The casts require every key and value to be a String.
	    String key = (String)entry.getKey();
	    String value = (String)entry.getValue();
	    // Keys and values are XML-escaped, as ParseXML reads them back.
	    ans.append(indenter(indent1)).append( "<entry key=\""+DLtoXML.xmlClean(key)+"\">\n" );
	    ans.append(indenter(indent1)).append( DLtoXML.xmlClean(value)+"\n" );
	    ans.append(indenter(indent1)).append( "</entry>\n" );
	}
	ans.append(indenter(indent)).append("</properties>\n");
	return ans.toString();
    }

    private static String indenter(int indent ) {
	return DLtoXML.indenter(indent);
    }

    private void parseProps( String initString ) throws IOException {
	InputStream in = new ByteArrayInputStream(initString.getBytes());
	load(in);
    }

    public static void main(String[] args) {
	try {
	    DLProperties props = new DLProperties (

						   "foo=bar\n"
						   +" baz=biz boz buz\n"
						   +" howdy=doody im a bumb\n"
						   +" hoohan=" 


			    );
	    System.out.println(props.toXML(5));
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

}
