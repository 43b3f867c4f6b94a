package plugins;

import static org.junit.Assert.*;
import static plugins.PluginsTest.in;
import static plugins.PluginsTest.out;

import garvivo.GuiTest;
import garvivo.document.DLPlugIn;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/** Job 17/41 for the led, fpga, mips, components, jd and old plug-ins: placed from the menu, driven through their pins and actions. */
public class FamiliesTest extends GuiTest {

	DLPlugIn put( String name ) throws Exception { return (DLPlugIn) place( name, 300, 300 ).getDoc() ; }

	/** Runs action n, answering its dialog with text. */
	static void act( DLPlugIn d, int n, String text ) throws Exception {
		if ( text != null ) answer( text, "OK" ) ;
		edt( () -> d.performAction( n ) ) ;
	}

	static String text( Container c ) {
		StringBuilder s = new StringBuilder() ;
		for ( Component k : c.getComponents() ) {
			if ( k instanceof JLabel ) s.append( ( (JLabel) k ).getText() ).append( ' ' ) ;
			else if ( k instanceof JTextComponent ) s.append( ( (JTextComponent) k ).getText() ) ;
			else if ( k instanceof Container ) s.append( text( (Container) k ) ) ;
		}
		return s.toString() ;
	}

	static Color colour( DLPlugIn d ) { return ( (Container) d.getView() ).getComponent( 0 ).getBackground() ; }

	@Test
	public void led() throws Exception {
		DLPlugIn px = put( "Pixel" ), sp = put( "SuperPixel" ), ld = put( "LEDDriver" ), pr = put( "PRNG" ) ;
		in( px, 0, 3, 3 ) ;
		assertEquals( Color.yellow, colour( px ) ) ;
		act( sp, 0, "2" ) ;											// RGB width 2: R bits 0-1, G 2-3, B 4-5
		in( sp, 0, 6, 3 | 1 << 4 ) ;
		assertEquals( new Color( 255, 0, 85 ), colour( sp ) ) ;
		edt( () -> ( (plugins.led.LEDDriver) ld ).setValue( "A" ) ) ;
		assertEquals( 0b0111111, out( ld, 0, 7 ) ) ;
		act( pr, 0, "9" ) ;											// clamped to 6 bits
		assertEquals( 6, pr.getOutputSize() ) ;
		java.util.Set<Long> seen = new java.util.HashSet<>() ;
		for ( int i = 0 ; i < 20 ; i++ ) { in( pr, 0, 1, 0 ) ; in( pr, 0, 1, 1 ) ; seen.add( out( pr, 1, 6 ) ) ; }
		assertTrue( seen.toString(), seen.size() > 1 ) ;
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
		assertEquals( 0, out( clb, 5, 1 ) ) ;
		in( clb, 3, 1, 1 ) ;
		assertEquals( 1, out( clb, 5, 1 ) ) ;
		in( clb, 4, 1, 1 ) ;
		assertEquals( 0, out( clb, 5, 1 ) ) ;
		plugins.fpga.FPGASwm swm = (plugins.fpga.FPGASwm) put( "FPGASwm" ) ;
		edt( () -> { swm.setSelect( 0, 2 ) ; swm.setSelect( 1, 3 ) ; } ) ;
		in( swm, 0, 4, 0b0100 ) ;
		assertEquals( 1, out( swm, 4, 2 ) ) ;					// o0 = m2, o1 = m3
		act( lut, 0, "2" ) ;
		assertEquals( 2, lut.getInputSize() ) ;
	}

	@Test
	public void mipsRegisterFileAndMemory() throws Exception {
		DLPlugIn rf = put( "MipsRegisterFile" ) ;
		in( rf, 10, 5, 7 ) ; in( rf, 15, 32, 1234 ) ; in( rf, 47, 1, 1 ) ; in( rf, 48, 1, 1 ) ; in( rf, 48, 1, 0 ) ;
		in( rf, 0, 5, 7 ) ;
		assertEquals( 1234, out( rf, 50, 32 ) ) ;
		assertEquals( 0, out( rf, 82, 32 ) ) ;
		DLPlugIn mon = put( "MipsMonitor" ), mem = put( "MipsMemory" ) ;
		in( mem, 67, 1, 1 ) ;										// reset finds the monitor
		in( mem, 32, 32, 0x40008 ) ; in( mem, 0, 32, 99 ) ; in( mem, 64, 1, 1 ) ; in( mem, 66, 1, 1 ) ;
		in( mem, 64, 1, 0 ) ; in( mem, 65, 1, 1 ) ;
		assertEquals( 99, out( mem, 68, 32 ) ) ;
		String log = text( (Container) mon.getView() ) ;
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
		assertEquals( 12, out( rb, 34, 8 ) ) ;
		in( wb, 0, 8, 0x5a ) ; in( wb, 8, 4, 0b0101 ) ;
		assertEquals( 0x005a005aL, out( wb, 12, 32 ) ) ;
		in( mx, 0, 2, 0b10 ) ; in( mx, 2, 1, 1 ) ;
		assertEquals( 1, out( mx, 3, 1 ) ) ;
		in( dm, 0, 1, 1 ) ; in( dm, 1, 1, 1 ) ;
		assertEquals( 0b10, out( dm, 2, 2 ) ) ;
		edt( () -> ( (plugins.components.simulator.SigGen) sg ).setValue( 0xa5 ) ) ;
		in( sg, 0, 1, 1 ) ;
		assertEquals( 0xa5, out( sg, 1, 8 ) ) ;
		in( sd, 0, 1, 1 ) ;											// simulator off: no delay
		assertEquals( 1, out( sd, 1, 1 ) ) ;
	}

	@Test
	public void jd() throws Exception {
		DLPlugIn mem = put( "Memory" ), alu = put( "MyALUn" ), reg = put( "Register" ), zt = put( "ZeroTest" ), mc = put( "MultiplierControl" ) ;
		assertEquals( "plugins.jd.Register", reg.getClass().getName() ) ;
		in( mem, 32, 32, 0x10004 ) ; in( mem, 0, 32, 77 ) ; in( mem, 64, 1, 1 ) ; in( mem, 65, 1, 1 ) ; in( mem, 65, 1, 0 ) ;
		in( mem, 0, 32, 0 ) ; in( mem, 65, 1, 1 ) ;				// writes on falling, reads on rising
		assertEquals( 77, out( mem, 66, 32 ) ) ;
		in( alu, 0, 8, 200 ) ; in( alu, 8, 8, 100 ) ; in( alu, 16, 1, 1 ) ;
		long[] want = { 200, 201, 300, 301 } ;						// fn: A, A+1, A+B, A+B+Cin
		for ( int f = 0 ; f < 4 ; f++ ) {
			in( alu, 17, 2, f ) ;
			assertEquals( "fn " + f, want[f], out( alu, 19, 9 ) ) ;
		}
		in( reg, 0, 32, 42 ) ; in( reg, 32, 1, 0 ) ;
		assertEquals( 0, out( reg, 34, 32 ) ) ;
		in( reg, 32, 1, 1 ) ;
		assertEquals( 42, out( reg, 34, 32 ) ) ;
		in( zt, 0, 32, 5 ) ; assertEquals( 0, out( zt, 32, 1 ) ) ;
		in( zt, 0, 32, 0 ) ; assertEquals( 1, out( zt, 32, 1 ) ) ;
		in( mc, 1, 1, 1 ) ;											// state 0: mux M1, write $2, enabled
		assertEquals( 1, out( mc, 2, 2 ) ) ; assertEquals( 2, out( mc, 14, 5 ) ) ; assertEquals( 1, out( mc, 19, 1 ) ) ;
	}

	@Test
	public void old() throws Exception {
		DLPlugIn p1 = put( "Plugin1" ), p2 = put( "Plugin2" ) ;
		in( p1, 0, 3, 5 ) ;
		assertEquals( 5, out( p1, 3, 3 ) ) ;
		act( p1, 1, null ) ;										// size = 5
		in( p1, 0, 5, 0b10110 ) ;
		assertEquals( 0b10110, out( p1, 5, 5 ) ) ;
		int[][] rows = { { 0b101, 1, 1 }, { 0b011, 1, 0 }, { 0b100, 1, 0 } } ;	// x y z -> carry (x&y)|z, sum (x|y)&z
		for ( int[] r : rows ) {
			in( p2, 0, 3, r[0] ) ;
			assertEquals( r[1] | r[2] << 1, out( p2, 3, 2 ) ) ;
		}
	}
}
