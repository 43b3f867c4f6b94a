package plugins;

import static org.junit.Assert.*;
import static plugins.PluginsTest.in;
import static plugins.PluginsTest.out;

import garvivo.GuiTest;
import garvivo.view.DLObject;
import garvivo.document.DLPlugIn;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/** The led, fpga, mips, components, jd and old plug-ins: placed from the menu, driven through their pins and actions. */
public class FamiliesTest extends GuiTest {

	/**
	 * Every plug-in is placed at 300, 300, on top of the others.
	 */
	DLPlugIn put( String name ) throws Exception { return (DLPlugIn) place( name, 300, 300 ).getDoc() ; }

	/** Runs action n, answering its dialog with text. */
	static void act( DLPlugIn d, int n, String text ) throws Exception {
		// The answer is queued before the action runs, because the action's dialog opens inside
		// performAction.
		if ( text != null ) answer( text, "OK" ) ;
		edt( () -> d.performAction( n ) ) ;
	}

	static String text( Container c ) {
		StringBuilder s = new StringBuilder() ;
		for ( Component k : c.getComponents() ) {
			// JLabel and JTextComponent are themselves Containers, so they are tested first and
			// their children are never walked. Labels get a trailing space and text components
			// none.
			if ( k instanceof JLabel ) s.append( ( (JLabel) k ).getText() ).append( ' ' ) ;
			else if ( k instanceof JTextComponent ) s.append( ( (JTextComponent) k ).getText() ) ;
			else if ( k instanceof Container ) s.append( text( (Container) k ) ) ;
		}
		return s.toString() ;
	}

	/**
	 * The colour is the background of the view's first child.
	 */
	static Color colour( DLPlugIn d ) { return ( (Container) d.getView() ).getComponent( 0 ).getBackground() ; }

	/** The first button with that text inside c. */
	static AbstractButton button( Container c, String text ) {
		// Depth-first search; null when no button in c has that text.
		for ( Component k : c.getComponents() ) {
			if ( k instanceof AbstractButton && text.equals( ( (AbstractButton) k ).getText() ) ) return (AbstractButton) k ;
			AbstractButton b = k instanceof Container ? button( (Container) k, text ) : null ;
			if ( b != null ) return b ;
		}
		return null ;
	}

	/** Saves the project as dir/name.cct, the save chooser answered with the path. */
	void saveAs( File dir, String name ) throws Exception {
		// BASEDIR points at dir before the save command runs.
		garvivo.DLFrame.BASEDIR = dir.getPath() ;
		answer( new File( dir, name + ".cct" ).getPath(), "Save" ) ;
		command( "Save Project" ) ;
	}

	@Test
	public void led() throws Exception {
		DLPlugIn px = put( "Pixel" ), sp = put( "SuperPixel" ), ld = put( "LEDDriver" ), pr = put( "PRNG" ) ;
		in( px, 0, 3, 3 ) ;
		assertEquals( Color.yellow, colour( px ) ) ;
		act( sp, 0, "2" ) ;											// RGB width 2: R bits 0-1, G 2-3, B 4-5
		// Six pins, 3 | 1 << 4 = 0b010011: R = 3, G = 0, B = 1. With 2-bit channels 3 maps to 255
		// and 1 to 85, giving (255, 0, 85).
		in( sp, 0, 6, 3 | 1 << 4 ) ;
		assertEquals( new Color( 255, 0, 85 ), colour( sp ) ) ;
		edt( () -> ( (plugins.led.LEDDriver) ld ).setValue( "A" ) ) ;
		assertEquals( 0b0111111, out( ld, 0, 7 ) ) ;
		act( pr, 0, "9" ) ;											// clamped to 6 bits
		assertEquals( 6, pr.getOutputSize() ) ;
		java.util.Set<Long> seen = new java.util.HashSet<>() ;
		// Each turn takes pin 0 low and then high. Twenty turns must give at least two distinct
		// 6-bit outputs.
		for ( int i = 0 ; i < 20 ; i++ ) { in( pr, 0, 1, 0 ) ; in( pr, 0, 1, 1 ) ; seen.add( out( pr, 1, 6 ) ) ; }
		assertTrue( seen.toString(), seen.size() > 1 ) ;
	}

	/** A project whose chip holds a Pixel behind a bundler; in the chip the Pixel has no view, and a change of its input shows no error. */
	@Test
	public void pixelInChip() throws Exception {
		File xml = File.createTempFile( "chip", ".xml" ) ;
		// The file is the circuit DTD resource followed by a two-level circuit: sub holds Switch,
		// Bundler and Pixel, and top holds a switch driving the chip.
		Files.write( xml.toPath(), ( new String( garvivo.xml.DLtoXML.class.getResourceAsStream( "resources/circuit.dtd" ).readAllBytes() )
				+ "<circuit name=\"top\"><circuit name=\"sub\">"
				+ "<switch id=\"sub:Switch0\" number=\"0\"><coords x=\"60\" y=\"60\"/><parent-of pindex=\"0\" cindex=\"0\">sub:Bundler0</parent-of></switch>"
				+ "<bundler id=\"sub:Bundler0\" width=\"3\" in=\"1 1 1\" out=\"3\" mode=\"BUNDLER\"><coords x=\"180\" y=\"60\"/><parent-of pindex=\"3\" cindex=\"0\" mult=\"3\">sub:Pixel0</parent-of></bundler>"
				+ "<plugin id=\"sub:Pixel0\" base=\"Pixel\"><coords x=\"300\" y=\"60\"/></plugin></circuit>"
				+ "<switch id=\"top:Switch0\" number=\"0\"><coords x=\"100\" y=\"300\"/><parent-of pindex=\"0\" cindex=\"0\">top:sub0</parent-of></switch>"
				+ "<chip id=\"top:sub0\" base=\"sub\" inDegree=\"1\" outDegree=\"0\"><coords x=\"300\" y=\"300\"/></chip></circuit>" ).getBytes() ) ;
		// Any "Plugin Error" dialog is recorded and disposed as soon as it opens, so the test does
		// not block on it.
		List<String> shown = new ArrayList<>() ;						// plug-in error dialogs, closed as they open
		AWTEventListener l = e -> {
			if ( e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog && ( (JDialog) e.getSource() ).getTitle().equals( "Plugin Error" ) ) {
				shown.add( "Plugin Error" ) ;
				( (JDialog) e.getSource() ).dispose() ;
			}
		} ;
		// The listener is removed in finally so it does not outlive this test.
		Toolkit.getDefaultToolkit().addAWTEventListener( l, AWTEvent.WINDOW_EVENT_MASK ) ;
		try {
			answer( xml.getPath(), "Load XML File" ) ;
			command( "Import XML Project" ) ;
			// Setting every switch to 1 drives the Pixel inside the chip through the bundler.
			for ( garvivo.document.DLObjDoc d : model().getDlObjects() ) if ( d instanceof garvivo.document.DLSwitchDoc ) edt( () -> d.setState( 1 ) ) ;
		}
		finally { Toolkit.getDefaultToolkit().removeAWTEventListener( l ) ; }
		assertEquals( "[]", shown.toString() ) ;
	}

	/** A chip whose circuit holds a MUXn places from its .chp file and works, and a project holding it reopens working. */
	@Test
	public void pluginInChip() throws Exception {
		DLObject mux = place( "MUXn", 300, 200 ) ;
		// Switch i goes to MUXn pin i.
		for ( int i = 0 ; i < 3 ; i++ ) connect( place( "Add Switch", 100, 100 + 100 * i ), 0, mux, i ) ;	// I0, I1, S
		connect( mux, 3, place( "Add Bulb", 500, 200 ), 0 ) ;
		File dir = Files.createTempDirectory( "chip" ).toFile() ;
		saveAs( dir, "psub" ) ;
		command( "Export (Sub)Circuit as Chip ..." ) ;
		command( "New Project" ) ;
		answer( new File( dir, "psub.chp" ).getPath(), "Load Chip" ) ;
		DLObject chip = place( "Add Chip", 300, 200 ), d0 = place( "Add Switch", 100, 100 ), s = place( "Add Switch", 100, 300 ), bulb = place( "Add Bulb", 500, 200 ) ;
		connect( d0, 0, chip, 0 ) ;
		connect( s, 0, chip, 2 ) ;
		connect( chip, 3, bulb, 0 ) ;
		saveAs( dir, "plg" ) ;
		answer( new File( dir, "plg.cct" ).getPath(), "Open" ) ;
		command( "Open Project ..." ) ;
		java.util.Vector<garvivo.document.DLObjDoc> objs = model().getDlObjects() ;
		edt( () -> objs.get( 1 ).setState( 1 ) ) ;
		// After reopening, objects keep their placing order: 0 chip, 1 D0, 2 S, 3 bulb. I1 is left
		// unconnected, so S = 1 makes the bulb go dark.
		assertEquals( 1, objs.get( 3 ).getState() ) ;					// D0 = 1, S = 0
		edt( () -> objs.get( 2 ).setState( 1 ) ) ;
		assertEquals( 0, objs.get( 3 ).getState() ) ;
	}

	@Test
	public void fpga() throws Exception {
		plugins.fpga.FPGALut lut = (plugins.fpga.FPGALut) put( "FPGALut" ) ;
		edt( () -> lut.setTable( 5, 0, 1 ) ) ;
		in( lut, 0, 3, 5 ) ;										// a2 a1 a0 = 101
		assertEquals( 1, out( lut, 3, 2 ) ) ;
		in( lut, 0, 3, 6 ) ;										// 011
		assertEquals( 0, out( lut, 3, 2 ) ) ;
		plugins.fpga.FPGAClb clb = (plugins.fpga.FPGAClb) put( "FPGAClb" ) ;
		edt( () -> { clb.setTable( 5, 0, 1 ) ; clb.setSelect( 0, 1 ) ; } ) ;	// D0 through the flip-flop
		in( clb, 0, 3, 5 ) ;
		// Before pin 3 goes high the output still reads 0. Pin 4 then brings it back to 0.
		assertEquals( 0, out( clb, 5, 1 ) ) ;
		in( clb, 3, 1, 1 ) ;
		assertEquals( 1, out( clb, 5, 1 ) ) ;
		in( clb, 4, 1, 1 ) ;
		assertEquals( 0, out( clb, 5, 1 ) ) ;
		plugins.fpga.FPGASwm swm = (plugins.fpga.FPGASwm) put( "FPGASwm" ) ;
		edt( () -> { swm.setSelect( 0, 2 ) ; swm.setSelect( 1, 3 ) ; } ) ;
		// Only m2 is set, so o0 = 1 and o1 = 0, read together as 1.
		in( swm, 0, 4, 0b0100 ) ;
		assertEquals( 1, out( swm, 4, 2 ) ) ;					// o0 = m2, o1 = m3
		act( lut, 0, "2" ) ;
		assertEquals( 2, lut.getInputSize() ) ;
	}

	@Test
	public void mipsRegisterFileAndMemory() throws Exception {
		DLPlugIn rf = put( "MipsRegisterFile" ) ;
		// Register number 7 on pins 10-14 and 1234 on pins 15-46. Pin 47 high, then pin 48 pulsed.
		in( rf, 10, 5, 7 ) ; in( rf, 15, 32, 1234 ) ; in( rf, 47, 1, 1 ) ; in( rf, 48, 1, 1 ) ; in( rf, 48, 1, 0 ) ;
		in( rf, 0, 5, 7 ) ;
		assertEquals( 1234, out( rf, 50, 32 ) ) ;
		// The second read port, left at register 0, reads 0.
		assertEquals( 0, out( rf, 82, 32 ) ) ;
		DLPlugIn mon = put( "MipsMonitor" ), mem = put( "MipsMemory" ) ;
		in( mem, 67, 1, 1 ) ;										// reset finds the monitor
		in( mem, 32, 32, 0x40008 ) ; in( mem, 0, 32, 99 ) ; in( mem, 64, 1, 1 ) ; in( mem, 66, 1, 1 ) ;
		in( mem, 64, 1, 0 ) ; in( mem, 65, 1, 1 ) ;
		assertEquals( 99, out( mem, 68, 32 ) ) ;
		String log = text( (Container) mon.getView() ) ;
		// The monitor logs addresses in hex without a 0x prefix.
		assertTrue( log, log.contains( "Memory Write: Addr: 40008 Value: 99" ) && log.contains( "Memory Read:  Addr: 40008" ) ) ;
		DLPlugIn id = put( "MipsInstrDisplay" ) ;
		in( id, 0, 32, 0x8c880004L ) ; in( id, 32, 1, 1 ) ;		// lw $t0, 4($a0)
		assertTrue( text( (Container) id.getView() ), text( (Container) id.getView() ).contains( "lw" ) ) ;
	}

	@Test
	public void componentsBusMuxSigGen() throws Exception {
		DLPlugIn rb = put( "RBus" ), wb = put( "WBus" ), mx = put( "MUXn" ), dm = put( "DeMUXn" ), sg = put( "SigGen" ), sd = put( "SimDelay" ) ;
		for ( int i = 0 ; i < 4 ; i++ ) in( rb, 8 * i, 8, 10 + i ) ;
		in( rb, 32, 2, 2 ) ;
		// Four bytes 10..13, select 2: the output is byte 2, 12.
		assertEquals( 12, out( rb, 34, 8 ) ) ;
		in( wb, 0, 8, 0x5a ) ; in( wb, 8, 4, 0b0101 ) ;
		// Mask 0b0101 copies 0x5a into bytes 0 and 2 only.
		assertEquals( 0x005a005aL, out( wb, 12, 32 ) ) ;
		in( mx, 0, 2, 0b10 ) ; in( mx, 2, 1, 1 ) ;
		// I0 = 0, I1 = 1, select 1, so the output is 1.
		assertEquals( 1, out( mx, 3, 1 ) ) ;
		in( dm, 0, 1, 1 ) ; in( dm, 1, 1, 1 ) ;
		// Data 1 routed by select 1 to output bit 1, giving 0b10.
		assertEquals( 0b10, out( dm, 2, 2 ) ) ;
		edt( () -> ( (plugins.components.simulator.SigGen) sg ).setValue( 0xa5 ) ) ;
		in( sg, 0, 1, 1 ) ;
		assertEquals( 0xa5, out( sg, 1, 8 ) ) ;
		in( sd, 0, 1, 1 ) ;											// simulator off: no delay
		assertEquals( 1, out( sd, 1, 1 ) ) ;
	}

	/** A reopened SimDelay in a simulator run passes a change at once with no delay; with a delay it drops a pulse shorter than the delay and passes a longer one late. */
	@Test
	public void simDelayInARun() throws Exception {
		put( "SimDelay" ) ;
		File dir = Files.createTempDirectory( "delay" ).toFile() ;
		saveAs( dir, "d" ) ;
		answer( new File( dir, "d.cct" ).getPath(), "Open" ) ;
		command( "Open Project ..." ) ;
		plugins.components.simulator.SimDelay sd = (plugins.components.simulator.SimDelay) model().getDlObjects().get( 0 ) ;
		command( "Open Simulator" ) ;
		java.awt.Window sim = null ;
		// The simulator frame that is showing; its "S/Step" button advances one tick.
		for ( java.awt.Window w : java.awt.Window.getWindows() ) if ( w instanceof garvivo.simulator.SimFrame && w.isShowing() ) sim = w ;
		AbstractButton step = button( sim, "S/Step" ) ;
		in( sd, 0, 1, 1 ) ;
		assertEquals( 1, out( sd, 1, 1 ) ) ;							// tick 0, delay 0: at once
		edt( () -> sd.setDelay( 2 ) ) ;
		in( sd, 0, 1, 0 ) ;											// tick 0: down, due at 2
		edt( () -> step.doClick( 0 ) ) ;
		in( sd, 0, 1, 1 ) ;											// tick 1: back up
		edt( () -> step.doClick( 0 ) ) ;
		assertEquals( 1, out( sd, 1, 1 ) ) ;							// tick 2: the dropped pulse does not show
		in( sd, 0, 1, 0 ) ;
		edt( () -> { step.doClick( 0 ) ; step.doClick( 0 ) ; } ) ;
		assertEquals( 0, out( sd, 1, 1 ) ) ;							// tick 4: the fall at 2 shows
	}

	@Test
	public void jd() throws Exception {
		DLPlugIn mem = put( "Memory" ), alu = put( "MyALUn" ), reg = put( "Register" ), zt = put( "ZeroTest" ), mc = put( "MultiplierControl" ) ;
		// The class name is checked because the mips family has a Register too.
		assertEquals( "plugins.jd.Register", reg.getClass().getName() ) ;
		in( mem, 32, 32, 0x10004 ) ; in( mem, 0, 32, 77 ) ; in( mem, 64, 1, 1 ) ; in( mem, 65, 1, 1 ) ; in( mem, 65, 1, 0 ) ;
		in( mem, 0, 32, 0 ) ; in( mem, 65, 1, 1 ) ;				// writes on falling, reads on rising
		assertEquals( 77, out( mem, 66, 32 ) ) ;
		in( alu, 0, 8, 200 ) ; in( alu, 8, 8, 100 ) ; in( alu, 16, 1, 1 ) ;
		long[] want = { 200, 201, 300, 301 } ;						// fn: A, A+1, A+B, A+B+Cin
		for ( int f = 0 ; f < 4 ; f++ ) {
			in( alu, 17, 2, f ) ;
			// The 9-bit output holds 301 with no overflow.
			assertEquals( "fn " + f, want[f], out( alu, 19, 9 ) ) ;
		}
		in( reg, 0, 32, 42 ) ; in( reg, 32, 1, 0 ) ;
		// Clock low: the output is still 0. It reads 42 only once the clock rises.
		assertEquals( 0, out( reg, 34, 32 ) ) ;
		in( reg, 32, 1, 1 ) ;
		assertEquals( 42, out( reg, 34, 32 ) ) ;
		in( zt, 0, 32, 5 ) ; assertEquals( 0, out( zt, 32, 1 ) ) ;
		in( zt, 0, 32, 0 ) ; assertEquals( 1, out( zt, 32, 1 ) ) ;
		in( mc, 1, 1, 1 ) ;											// state 0: mux M1, write $2, enabled
		assertEquals( 1, out( mc, 2, 2 ) ) ; assertEquals( 2, out( mc, 14, 5 ) ) ; assertEquals( 1, out( mc, 19, 1 ) ) ;
	}

	/** Writes v at addr on the falling clock and returns what the rising clock reads there. */
	static long store( DLPlugIn mem, long addr, long v ) throws Exception {
		// Pin 64 is WE; clock pin 65 goes low and then high.
		in( mem, 32, 32, addr ) ; in( mem, 0, 32, v ) ; in( mem, 64, 1, 1 ) ; in( mem, 65, 1, 0 ) ; in( mem, 65, 1, 1 ) ;
		return out( mem, 66, 32 ) ;
	}

	/** Memory's base and size, set by its actions, take writes past the old size and hold after an XML export and import; so do a MultRegister's width and wires, its print name never set. */
	@Test( timeout = 60000 )		// a refused import waits on its message
	public void memoryBaseAndSize() throws Exception {
		DLPlugIn mem = put( "Memory" ) ;
		DLObject mr = place( "MultRegister", 500, 300 ) ;
		act( (DLPlugIn) mr.getDoc(), 0, "8" ) ;
		connect( place( "Add Switch", 400, 200 ), 0, mr, 1 ) ;			// load
		connect( place( "Add Switch", 400, 400 ), 0, mr, 4 ) ;			// clock
		// 131072 is 0x20000.
		act( mem, 0, "131072" ) ;										// base 0x20000
		act( mem, 1, "1048576" ) ;										// 1 MiB, four times the default
		assertEquals( 77, store( mem, 0xa0000, 77 ) ) ;					// word 0x20000, past the old 0x10000 words
		File dir = Files.createTempDirectory( "mem" ).toFile() ;
		saveAs( dir, "m" ) ;
		answer( null, "Save" ) ;
		command( "Export XML Project" ) ;
		command( "New Project" ) ;
		answer( new File( dir, "m.xml" ).getPath(), "Load XML File" ) ;
		command( "Import XML Project" ) ;
		java.util.Vector<garvivo.document.DLObjDoc> objs = model().getDlObjects() ;
		assertEquals( 78, store( (DLPlugIn) objs.stream().filter( d -> d instanceof plugins.jd.Memory ).findFirst().get(), 0xa0000, 78 ) ) ;
		DLPlugIn reg = (DLPlugIn) objs.stream().filter( d -> d instanceof plugins.fsm.MultRegister ).findFirst().get() ;
		in( reg, 0, 8, 0x5a ) ;
		// Switches are fired in order of y, so the load switch at 200 goes before the clock switch
		// at 400.
		edt( () -> objs.stream().filter( d -> d instanceof garvivo.document.DLSwitchDoc ).sorted( java.util.Comparator.comparingInt( d -> d.getView().getY() ) ).forEach( d -> d.setState( 1 ) ) ) ;	// load, then clock
		assertEquals( 0x5a, out( reg, 12, 8 ) ) ;
	}

	/** A pasted Memory has a memory of its own: a write to the copy leaves the original's word as it was. */
	@Test
	public void pastedMemoryKeepsItsOwn() throws Exception {
		DLPlugIn mem = put( "Memory" ) ;
		assertEquals( 5, store( mem, 0x10000, 5 ) ) ;
		edt( () -> mem.setSelected( true ) ) ;
		command( "Copy" ) ;
		command( "Paste" ) ;
		assertEquals( 6, store( (DLPlugIn) model().getDlObjects().lastElement(), 0x10000, 6 ) ) ;
		// WE is held low so the rising clock only reads.
		in( mem, 32, 32, 0x10000 ) ; in( mem, 64, 1, 0 ) ; in( mem, 65, 1, 0 ) ; in( mem, 65, 1, 1 ) ;		// reads with WE low
		assertEquals( 5, out( mem, 66, 32 ) ) ;
	}

	/** Set 40 bits wide, Register, MultRegister and ZeroTest keep the bits above 32. */
	@Test
	public void widthsPast32Bits() throws Exception {
		DLPlugIn reg = put( "Register" ), mr = put( "MultRegister" ), zt = put( "ZeroTest" ) ;
		for ( DLPlugIn d : new DLPlugIn[] { reg, mr, zt } ) act( d, 0, "40" ) ;
		// Bit 35 lies above 32 bits. ZeroTest given only that bit must report non-zero.
		long v = 1L << 35 | 42 ;
		in( reg, 0, 40, v ) ; in( reg, 40, 1, 0 ) ; in( reg, 40, 1, 1 ) ;	// latched on the falling clock, out on the rising one
		assertEquals( v, out( reg, 42, 40 ) ) ;
		in( mr, 0, 40, v ) ; in( mr, 40, 1, 1 ) ; in( mr, 43, 1, 1 ) ;		// load, clock
		assertEquals( v, out( mr, 44, 40 ) ) ;
		in( zt, 0, 40, 1L << 35 ) ;
		assertEquals( 0, out( zt, 40, 1 ) ) ;
	}

	@Test
	public void old() throws Exception {
		DLPlugIn p1 = put( "Plugin1" ), p2 = put( "Plugin2" ) ;
		in( p1, 0, 3, 5 ) ;
		assertEquals( 5, out( p1, 3, 3 ) ) ;
		act( p1, 1, null ) ;										// size = 5
		in( p1, 0, 5, 0b10110 ) ;
		assertEquals( 0b10110, out( p1, 5, 5 ) ) ;
		// Each row is checked against out = sum << 1 | carry.
		int[][] rows = { { 0b101, 1, 1 }, { 0b011, 1, 0 }, { 0b100, 1, 0 } } ;	// x y z -> carry (x&y)|z, sum (x|y)&z
		for ( int[] r : rows ) {
			in( p2, 0, 3, r[0] ) ;
			assertEquals( r[1] | r[2] << 1, out( p2, 3, 2 ) ) ;
		}
	}
}
