/*
 * Plug-ins are placed through the frame's menus, their input pins set directly on the Swing
 * thread, and their outputs read back bit by bit; several tests also export the circuit as XML and
 * parse it again to check what survives. The in and out helpers here are shared with FamiliesTest,
 * which supplies act and text in return. Object indices in reloaded models follow placement order,
 * so each test places its plug-ins in the order its later lookups expect.
 */
package plugins;

import static org.junit.Assert.*;
import static plugins.FamiliesTest.act;
import static plugins.FamiliesTest.text;

import garvivo.DLFrame;
import garvivo.DLModel;
import garvivo.GuiTest;
import garvivo.document.DLObjDoc;
import garvivo.document.DLPlugIn;
import garvivo.view.DLObject;
import garvivo.xml.DLtoXML;
import garvivo.xml.ParseXML;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JMenu;

import org.junit.Test;

import plugins.fsm.FSM;
import plugins.fsm.util.FSMModel;

/** The plug-ins of 002_plugins: placed from Elements > Add Plugin, driven through their pins. */
public class PluginsTest extends GuiTest {

	/** Sets len input pins from pin on, as a connection does. */
	static void in( DLPlugIn d, int pin, int len, long v ) throws Exception {
		// The change goes through edt so that the plug-in updates its state and views on the Swing
		// thread, as it would for a real wire.
		edt( () -> d.evalState( null, 0, pin, 0, v, 0, len ) ) ;
	}

	/**
	 * Pin pin is bit 0 of the result; the loop starts at the highest pin and shifts left. For
	 * example, with len 2, pin+1 at 0 and pin at 1: v = 0, then 0 << 1 | 1 = 1.
	 */
	static long out( DLPlugIn d, int pin, int len ) {
		long v = 0 ;
		for ( int i = len - 1 ; i >= 0 ; i-- ) v = v << 1 | d.getState( pin + i ) ;
		return v ;
	}

	@Test
	public void everyPluginPlacesWithItsView() throws Exception {
		Properties p = new Properties() ;
		// Keys ending in ".classes" list each family's plug-in names, separated by single spaces;
		// the mic1 families are skipped and tested in Mic1Test.
		p.load( getClass().getResourceAsStream( "/META-INF/garvivo.prop" ) ) ;
		int n = 0 ;
		for ( String k : p.stringPropertyNames() ) {
			if ( ! k.endsWith( ".classes" ) || k.contains( "mic1" ) ) continue ;
			for ( String c : p.getProperty( k ).split( " " ) ) {
				// Ten plug-ins per row, 60 apart, rows 150 apart: n = 13 goes to (280, 250).
				DLObject o = place( c, 100 + n % 10 * 60, 100 + n / 10 * 150 ) ;
				// The name under which the plug-in is listed must equal the simple name of the
				// document class it creates.
				assertEquals( c, c, o.getDoc().getClass().getSimpleName() ) ;
				String view = p.getProperty( c + ".view" ) ;
				// A listed ".view" class must be the placed view's class, except for Register,
				// which this check skips.
				if ( view != null && ! c.equals( "Register" ) ) assertEquals( view, o.getClass().getName() ) ;
				n++ ;
			}
		}
		// The total across all non-mic1 lists; a plug-in added to or removed from garvivo.prop
		// changes it.
		assertEquals( 40, n ) ;
	}

	@Test
	public void fsmDrivenBySwitchesLightsBulbs() throws Exception {
		DLObject fsm = place( "FSM", 400, 300 ) ;
		DLObject[] sw = new DLObject[3], bulb = new DLObject[3] ;
		for ( int i = 0 ; i < 3 ; i++ ) {
			sw[i] = place( "Add Switch", 100, 200 + 100 * i ) ;
			bulb[i] = place( "Add Bulb", 700, 200 + 100 * i ) ;
			// Switches feed FSM inputs 0 to 2, and FSM outputs 3 to 5 light the bulbs.
			connect( sw[i], 0, fsm, i ) ;
			connect( fsm, 3 + i, bulb[i], 0 ) ;
		}
		FSM d = (FSM) fsm.getDoc() ;
		int[][] steps = { { 0, 0, 0, 1 }, { 1, 0, 1, 0 }, { 0, 1, 0, 0 }, { 0, 0, 0, 1 } } ;	// car -> bulbs R Y G: stays green, yellow, red (any car), green
		for ( int[] s : steps ) {
			// sw[1] goes up and back down, so each step gives one full pulse whichever edge the
			// machine acts on.
			edt( () -> { sw[0].getDoc().setState( s[0] ) ; sw[1].getDoc().setState( 1 ) ; sw[1].getDoc().setState( 0 ) ; } ) ;
			for ( int i = 0 ; i < 3 ; i++ ) assertEquals( s[i + 1], bulb[i].getDoc().getState() ) ;
		}
		// All three switches up at once, with the third on the reset input.
		edt( () -> { sw[0].getDoc().setState( 1 ) ; sw[1].getDoc().setState( 1 ) ; sw[2].getDoc().setState( 1 ) ; } ) ;
		assertEquals( "Green", d.getFsm().getCurrentState() ) ;	// reset wins back the first state
	}

	static FSMModel machine( String text ) throws IOException {
		// The text is turned into bytes in the platform's default charset.
		return new FSMModel( new ByteArrayInputStream( text.getBytes() ) ) ;
	}

	@Test
	public void fsmRowsDontCaresAndErrors() throws Exception {
		FSMModel m = machine( "name Count\ninputs en k:2\noutputs q:2 z\nstate A 000\n  0-1 B 10-\n  1-- A\nstate B 011\n  -10 A\n" ) ;
		// en counts one bit and k:2 counts two, so three input bits.
		assertEquals( 3, m.getInSize() ) ;
		assertArrayEquals( new Integer[] { 1, 2 }, m.getInMap() ) ;
		assertArrayEquals( new String[] { "q", "z" }, m.getOutLabs() ) ;
		assertArrayEquals( new int[] { 0, 0, 0 }, m.trans( new int[] { 1, 1, 1 } ) ) ;		// en=1: second row; state A's own outputs
		assertArrayEquals( new int[] { 0, 1, -1 }, m.trans( new int[] { 0, 1, 0 } ) ) ;	// k=-1 matches k's low bit (pin 1); row outputs q=10 (MSB first), '-' unchanged
		assertEquals( "B", m.getCurrentState() ) ;
		assertNull( m.trans( new int[] { 0, 1, 0 } ) ) ;									// no row matches: nothing changes
		// From B, the returned outputs are 000, the same as state A's own outputs.
		assertArrayEquals( new int[] { 0, 0, 0 }, m.trans( new int[] { 1, 0, 1 } ) ) ;
		m.reset() ;
		assertEquals( "A", m.getCurrentState() ) ;
		assertTrue( m.getStateDesc().startsWith( "state A" ) ) ;
		// The three texts are an inputs line alone, a row leading to a state T that is never
		// declared, and two output bits where only one output is declared; each must fail with
		// IOException.
		for ( String bad : new String[] { "inputs a\n", "inputs a\noutputs b\nstate S 1\n  1 T\n", "inputs a\noutputs b\nstate S 11\n" } )
			try { machine( bad ) ; fail( bad ) ; } catch ( IOException e ) { }
		// Only a throw of some kind is required, not any particular type.
		try { new FSMModel( null ) ; fail() ; } catch ( Exception e ) { }
	}

	/** Places the plug-in from the mips submenu (jd has a Register too) at x, y. */
	DLPlugIn mips( String name, int x, int y ) throws Exception {
		// The mips submenu is looked up anywhere under the menu bar; the canvas click places the
		// item, and the model's last object is the one just added.
		edt( () -> find( menu( frame.getJMenuBar(), "mips" ), name ).doClick( 0 ) ) ;
		click( frame.currentCanvas(), new Point( x, y ) ) ;
		return (DLPlugIn) model().getDlObjects().lastElement() ;
	}

	static JMenu menu( Container c, String text ) {
		// A JMenu's items sit in its popup, so they are read through getMenuComponents; the search
		// is depth-first and returns the first match.
		for ( Component k : c instanceof JMenu ? ( (JMenu) c ).getMenuComponents() : c.getComponents() ) {
			if ( k instanceof JMenu && text.equals( ( (JMenu) k ).getText() ) ) return (JMenu) k ;
			JMenu m = k instanceof Container ? menu( (Container) k, text ) : null ;
			if ( m != null ) return m ;
		}
		return null ;
	}

	/** The circuit exported as XML and imported again; the loaded objects, in order. */
	Vector<DLObjDoc> reload() throws Exception {
		// A one-element Vector carries the parsed model out of the lambda, which cannot assign a
		// local.
		Vector<DLModel> m = new Vector<>() ;
		edt( () -> {
			String xml = new DLtoXML( new Vector<>( java.util.List.of( model() ) ) ).getXML( model().getName(), false, false ) ;
			// Only the first model derived from the XML is kept.
			m.add( new ParseXML( new StringReader( xml ) ).deriveModels().iterator().next() ) ;
		} ) ;
		return m.get( 0 ).getDlObjects() ;
	}

	@Test
	public void mipsRegistersHoldWideValuesAndReloadTheirWidths() throws Exception {
		DLPlugIn mr = mips( "MipsRegister", 200, 200 ), reg = mips( "Register", 200, 400 ), mux = mips( "MipsMux", 500, 200 ) ;
		long v = 0xAB12345678L ;
		for ( DLPlugIn r : new DLPlugIn[] { mr, reg } ) {
			act( r, 0, "40" ) ;
			// Both registers take 40-bit values, which the long pin helpers carry past 32 bits.
			in( r, 0, 40, v ) ; in( r, 40, 1, 1 ) ; in( r, 40, 1, 0 ) ;		// latched on the rise, out on the fall
			assertEquals( r.getClass().getName(), v, out( r, 42, 40 ) ) ;
		}
		// Narrowing to 8 just before the reload checks that the last width set, not the 40 used
		// above, is the one saved.
		act( reg, 0, "8" ) ;
		act( mux, 1, "8" ) ;
		Vector<DLObjDoc> loaded = reload() ;
		// Index 1 is reg, the second plug-in placed.
		assertEquals( 10, ( (DLPlugIn) loaded.get( 1 ) ).getInputSize() ) ;	// 8 data pins, clock and reset
		DLPlugIn mux2 = (DLPlugIn) loaded.get( 2 ) ;
		// The Cancel answer is queued before the action opens its dialog, so the width set before
		// the reload must stay 8.
		answer( null, "Cancel" ) ;
		edt( () -> mux2.performAction( 1 ) ) ;						// Set Bit Width... cancelled
		assertEquals( 8, mux2.getOutputSize() ) ;
	}

	@Test
	public void mipsMemoryLogsWordReadAndLoadsLongInitFile() throws Exception {
		// The monitor is placed before the memory so that the memory's reset can find it.
		DLPlugIn mon = mips( "MipsMonitor", 100, 100 ), mem = mips( "MipsMemory", 300, 300 ) ;
		in( mem, 67, 1, 1 ) ;										// reset finds the monitor
		in( mem, 32, 32, 0x40008 ) ; in( mem, 0, 32, 99 ) ; in( mem, 64, 1, 1 ) ; in( mem, 66, 1, 1 ) ;
		in( mem, 0, 32, 5 ) ; in( mem, 64, 1, 0 ) ; in( mem, 65, 1, 1 ) ; in( mem, 66, 1, 0 ) ;	// reads with 5 on the input bus
		String log = text( (Container) mon.getView() ) ;
		assertTrue( log, log.contains( "Memory Read:  Addr: 40008 Value: 99\n" ) ) ;
		// The init file sits in BASEDIR and is deleted in the finally block whatever the outcome.
		File f = new File( DLFrame.BASEDIR, "mipsinit.txt" ) ;
		try {
			try ( FileWriter w = new FileWriter( f ) ) { w.write( "5 6\n" ) ; }
			act( mem, 1, "8" ) ;										// two words
			answer( f.getPath(), "Open" ) ;
			edt( () -> mem.performAction( 2 ) ) ;
			// The file now holds three words for a two-word memory, and the OK answer is queued
			// before the reload; the reloaded memory must still give 5 at its first word, 0x40000.
			try ( FileWriter w = new FileWriter( f ) ) { w.write( "5 6 7\n" ) ; }	// a word more than fits
			answer( null, "OK" ) ;
			DLPlugIn m = (DLPlugIn) reload().get( 1 ) ;
			in( m, 32, 32, 0x40000 ) ; in( m, 65, 1, 1 ) ;
			assertEquals( 5, out( m, 68, 32 ) ) ;
		} finally { f.delete() ; }
	}

	/** XML export and import: a plug-in's name with XML characters comes back; a plug-in whose coords come before its properties is made once, there. */
	@Test
	public void pluginPropertiesAndCoordsReload() throws Exception {
		DLObject mux4 = place( "MUX4", 300, 200 ) ;
		DLPlugIn mux = (DLPlugIn) place( "MUXn", 300, 400 ).getDoc() ;
		// The name holds &, < and ", the characters XML must escape.
		act( mux, 2, "A&B<\"" ) ;
		assertEquals( "A&B<\"", ( (DLPlugIn) reload().get( 1 ) ).getProperty( "displayname" ) ) ;
		Vector<DLModel> m = new Vector<>() ;
		edt( () -> {
			String xml = new DLtoXML( new Vector<>( java.util.List.of( model() ) ) ).getXML( model().getName(), false, false ) ;
			// The first coords element in the export belongs to the MUX4, the first object placed.
			String coords = xml.substring( xml.indexOf( "<coords" ), xml.indexOf( "/>", xml.indexOf( "<coords" ) ) + 2 ) ;	// the MUX4's, which has no properties
			// The empty properties element now follows the coords, the order the parser must
			// handle without making the object twice.
			xml = xml.replaceFirst( coords, coords + "<properties></properties>" ) ;
			m.add( new ParseXML( new StringReader( xml ) ).deriveModels().iterator().next() ) ;
		} ) ;
		// Exactly two objects, so the MUX4 was not created a second time.
		assertEquals( 2, m.get( 0 ).getDlObjects().size() ) ;
		assertEquals( mux4.getLocation(), m.get( 0 ).getDlObjects().get( 0 ).getView().getLocation() ) ;
	}

	@Test
	public void aluCodesAndMuxSelection() throws Exception {
		DLPlugIn alu = (DLPlugIn) place( "ALU4", 200, 200 ).getDoc() ;
		long[][] cases = { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 } } ;	// f1, f0
		// A = 9 on pins 0-3, B = 7 on pins 4-7, carry-in 0 on pin 8; f1 is pin 9 and f0 is pin 10.
		in( alu, 0, 4, 9 ) ; in( alu, 4, 4, 7 ) ; in( alu, 8, 1, 0 ) ;
		long[] want = { 16, 1, 17, 15 } ;	// Cout C: 9+7 = 0 carry 1; 9&7 = 1; 9+~7 = 9+8 = 1 carry 1; 9|7 = 15
		for ( int i = 0 ; i < 4 ; i++ ) {
			in( alu, 9, 1, cases[i][0] ) ; in( alu, 10, 1, cases[i][1] ) ;
			// want holds the carry in bit 4 and the result in bits 0-3, so masking with 15 leaves
			// the result.
			assertEquals( "f1f0=" + cases[i][0] + cases[i][1], want[i] & 15, out( alu, 11, 4 ) ) ;
			// The carry is checked only for the two arithmetic codes, cases 0 and 2; for the AND
			// and OR codes, cases 1 and 3, it is left unchecked.
			if ( i != 1 && i != 3 ) assertEquals( want[i] >> 4, out( alu, 15, 1 ) ) ;
		}
		DLPlugIn mux = (DLPlugIn) place( "MUX4", 200, 400 ).getDoc() ;
		// Inputs 0 to 3 hold 3, 4, 5 and 6, four pins each, so select s must give 3 + s on pins
		// 18-21.
		for ( int i = 0 ; i < 4 ; i++ ) in( mux, 4 * i, 4, 3 + i ) ;
		for ( int s = 3 ; s >= 0 ; s-- ) {
			in( mux, 16, 2, s ) ;
			assertEquals( 3 + s, out( mux, 18, 4 ) ) ;
		}
		DLPlugIn mips = (DLPlugIn) place( "MipsStyleALU", 500, 200 ).getDoc() ;
		in( mips, 0, 32, 5 ) ; in( mips, 32, 32, 7 ) ;
		// out reads the 32 pins as an unsigned number, so the expected -2 is masked to 32 bits.
		long[][] ops = { { 2, 12 }, { 6, -2 & 0xffffffffL }, { 7, 1 }, { 0, 5 }, { 1, 7 } } ;	// add, sub, slt, and, or
		for ( long[] op : ops ) {
			in( mips, 64, 4, op[0] ) ;
			assertEquals( "op " + op[0], op[1], out( mips, 68, 32 ) ) ;
		}
		in( mips, 32, 32, 5 ) ; in( mips, 64, 4, 6 ) ;
		// With both operands 5, the subtract code gives 0 and pin 100 must rise.
		assertEquals( 1, out( mips, 100, 1 ) ) ;	// 5-5: Zero
	}
}
