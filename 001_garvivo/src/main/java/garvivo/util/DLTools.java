package garvivo.util;

import garvivo.document.pin.DLPinBankDoc;
import garvivo.document.pin.DLPinDoc;
import garvivo.view.DLObject;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class DLTools {

    /**
     * True if button-1 primary click
     * @param e
     * @return
     */
    static public boolean isButton1(MouseEvent e) {
	if(e.getButton() == MouseEvent.BUTTON1 ) {
	    return true;
	}
	return false;
    }


    /**
     * Check for a secondary click: button 3, or button 1 while
     * the control key is held.
     *
     * @param e
     * @return
     */
    static public boolean isButton3(MouseEvent e) {
	// Both the extended CTRL_DOWN_MASK and the older CTRL_MASK bits are tested against
	// getModifiers, so ctrl-click counts as a secondary click under either flag style.
	if((e.getButton() == MouseEvent.BUTTON3) 
	   || ((e.getButton()==MouseEvent.BUTTON1) 
	       && ((e.getModifiers() & InputEvent.CTRL_DOWN_MASK)!=0))
	   || ((e.getButton()==MouseEvent.BUTTON1) 
	       && ((e.getModifiers() & InputEvent.CTRL_MASK)!=0))
	   ) {
	    return true;
	}
	return false;
    }


    /**
     * Removes any extension (.*) and returns the base name.  Returns the
     *  name unchanged if no '.' is found
     * @param file
     * @return
     */
    public static String unExtend(File file ) {
	return unExtend(file.getName());
    }
    public static String unExtend(String name ) {
	// lastIndexOf strips only the final extension: "a.b.c" gives "a.b", and ".rc" gives "".
	int i =name.lastIndexOf('.');
	if( i== -1 ) 
	    return name;
	return name.substring(0, i );
    }

    // A *very* weak character scrambling; the first character is skipped
    public static String enc(String s) {
	StringBuffer sb = new StringBuffer();
	CharacterIterator ci = new StringCharacterIterator (s);
	// next() is called before the first read, so the iterator moves past index 0 and the first
	// character never reaches the output.
	for( char c; (c=ci.next())!=CharacterIterator.DONE;) {
	    // Multiplying by 17 and taking mod 0x80 keeps every output character in the 0..127 range.
	    c = (char)((c*17)%0x80);
	    sb.append(c);
	}
	return sb.toString();
    }
    
    
    /**
     * Convert a PinList to a set of Bundlers
     * @param pinList
     * @return A Vector of Integers where each Integer is the width of
     * the Bundler
     */
    public static Vector<Integer> pinMap( HashMap<Integer,DLPinDoc> pinList ) {
	Vector<Integer> ans = new Vector<Integer>();

	// Keys are sorted so the widths come out in ascending pin-number order, not hash order.
	Integer[] keys = pinList.keySet().toArray( new Integer[0]);
	Arrays.sort(keys);
	for( int i=0; i<keys.length; i++) {
	    DLPinDoc pinDoc = pinList.get(keys[i]);
	    if( pinDoc instanceof DLPinBankDoc ) {
		DLPinBankDoc pinBankDoc = (DLPinBankDoc)pinDoc;
		// A bank that is not a fat pin contributes one width-1 entry per member; a fat pin
		// contributes a single entry of the bank's full size.
		if(!pinBankDoc.isFatPin() ) {
		    for(int j=0; j<pinBankDoc.size(); j++ ) 
			ans.add(1);
		} else 
		    ans.add( pinBankDoc.size() );
	    } else {
		ans.add( 1 );
	    }
	}	
	
	return ans;
    }

    /*
     * Lays out the pins' views in a single column
     */
    public static void pinLayout( Vector<DLPinDoc> pinList, int col ) {
	// Rows start 20 down and each view adds its height plus a 10-pixel gap; views that are null
	// are skipped without taking a row.
	int row = 20;
	for( DLPinDoc pinDoc : pinList ) {
	    DLObject view = pinDoc.getView();
	    if( view == null ) continue;
	    view.setLocation(col, row);
	    row += view.getHeight()+10;
	}
    }
    
    /**
     * Looks at the exception cause and moves to to the 0-cause
     * if one exists
     * @param e Root throwable
     * @return 0-Cause throwable
     */
    public static Throwable causeOf( Throwable e ) {
	
	Throwable cause = e.getCause();
	if( cause == null )
	    return e;
	// Recurses until a throwable with no cause is found; a cause chain that loops back on itself
	// would never end.
	return causeOf( cause );
    }
	
}
