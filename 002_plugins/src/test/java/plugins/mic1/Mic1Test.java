/*
 * The Mic-1 plug-ins are placed from the menu and joined through the model's own connect and
 * bundle callbacks, as a user's drags would join them; switches and signal generators drive them,
 * and pin states or their views' text fields are read back. A connector with ordered legs sets the
 * order in which one signal reaches several pins, and the full machine depends on that order for
 * its clock and reset. Text is read on the Swing thread after each change, once the views have
 * been updated.
 */
package plugins.mic1;

import static org.junit.Assert.*;

import garvivo.DLFrame;
import garvivo.GuiTest;
import garvivo.connect.Connector;
import garvivo.connect.util.PinPair;
import garvivo.view.DLObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/** The Mic-1 plug-ins, each through the menu and real connections, and a whole Mic-1 that runs echo.ijvm. */
public class Mic1Test extends GuiTest {

	/** Bundle of n pins from a.pa on to b.pb, as a drag over the pins joins them. */
	void bus( DLObject a, int pa, DLObject b, int pb, int n ) throws Exception {
		Vector<PinPair> s = new Vector<>(), d = new Vector<>() ;
		// Pin pa + i pairs with pin pb + i, so the bundle keeps bit order.
		for ( int i = 0 ; i < n ; i++ ) { s.add( new PinPair( a, pa + i ) ) ; d.add( new PinPair( b, pb + i ) ) ; }
		edt( () -> model().bundleCallback( true, s, d ) ) ;
	}

	void pin( DLObject a, int pa, DLObject b, int pb ) throws Exception {
		edt( () -> model().connectCallback( true, a, b, pa, pb ) ) ;
	}

	/** A connector from a.pa out to the (view, pin) pairs that follow; its legs fire in this order. */
	void fan( DLObject a, int pa, Object... to ) throws Exception {
		// One leg more than there are targets: leg 0 takes the source and leg i the i-th target.
		// For fan(clk, 0, mem, 99, cs, 9, rs, 90) there are four legs, at x 20, 30, 40 and 50.
		Vector<Point> legs = new Vector<>() ;
		for ( int i = 0 ; i <= to.length / 2 ; i++ ) legs.add( new Point( 20 + 10 * i, 700 ) ) ;
		Connector[] c = new Connector[1] ;
		edt( () -> {
			c[0] = new Connector( legs, frame.currentCanvas() ) ;
			// The connector gets its sequence number before it is added to the model.
			c[0].setSeqNo( model().nextObjectIdx( c[0] ) ) ;
			model().addObj( c[0], true ) ;
		} ) ;
		pin( a, pa, c[0].getView( 0 ), 0 ) ;
		// Leg i is joined through its own pin i, and each target comes as a view followed by a pin
		// number.
		for ( int i = 1 ; i <= to.length / 2 ; i++ ) pin( c[0].getView( i ), i, (DLObject) to[2 * i - 2], (Integer) to[2 * i - 1] ) ;
	}

	static long val( DLObject o, int pin, int n ) {
		long v = 0 ;
		// The same reading as PluginsTest.out: pin pin is bit 0.
		for ( int i = n - 1 ; i >= 0 ; i-- ) v = v << 1 | o.getDoc().getState( pin + i ) ;
		return v ;
	}

	static void set( DLObject o, int v ) throws Exception { edt( () -> o.getDoc().setState( v ) ) ; }

	/**
	 * One rise followed by one fall.
	 */
	static void pulse( DLObject clk ) throws Exception { set( clk, 1 ) ; set( clk, 0 ) ; }

	static void sig( DLObject g, long v ) throws Exception { edt( () -> ( (Mic1SigGen) g.getDoc() ).setValue( v ) ) ; }

	/** The text fields and areas inside c, in component order, read on the Swing thread. */
	static String[] texts( Container c ) throws Exception {
		Vector<String> v = new Vector<>() ;
		// Collection runs on the Swing thread; a text component is taken whole, and only other
		// containers are descended into.
		edt( () -> collect( c, v ) ) ;
		return v.toArray( new String[0] ) ;
	}

	static void collect( Container c, Vector<String> v ) {
		for ( Component k : c.getComponents() ) {
			if ( k instanceof JTextComponent ) v.add( ( (JTextComponent) k ).getText() ) ;
			else if ( k instanceof Container ) collect( (Container) k, v ) ;
		}
	}

	/** Right-clicks the view and picks the action from its popup. */
	void action( DLObject o, String name ) throws Exception {
		// A right click at (5, 5) inside the view opens its popup; every window is then searched,
		// and the first item with that name is clicked.
		click( o, new Point( 5, 5 ), MouseEvent.BUTTON3, 1, 0 ) ;
		JMenuItemHolder h = new JMenuItemHolder() ;
		edt( () -> { for ( Window w : Window.getWindows() ) if ( h.item == null ) h.item = find( w, name ) ; } ) ;
		edt( () -> h.item.doClick( 0 ) ) ;
	}

	static class JMenuItemHolder { javax.swing.JMenuItem item ; }

	@Test
	public void controlStoreShowsMicroinstructionAtMpc() throws Exception {
		DLObject cs = place( "Mic1ControlStore", 100, 10 ), g = place( "Mic1SigGen", 10, 200 ) ;
		DLObject clk = place( "Add Switch", 10, 300 ), res = place( "Add Switch", 60, 300 ) ;
		// Generator pins 1-9 drive the nine MPC inputs; cs pins 9 and 10 are the clock and reset.
		bus( g, 1, cs, 0, 9 ) ;
		pin( clk, 0, cs, 9 ) ;
		pin( res, 0, cs, 10 ) ;
		// 0x137 is 311, the address the display must show.
		sig( g, 0x137 ) ;
		pulse( clk ) ;
		String[] t = texts( cs ) ;
		assertEquals( "311 ", t[0] ) ;
		assertEquals( "ifeq4: Z = OPC; if (Z) goto ifeq_t; else goto ifeq_f", t[1] ) ;
		assertEquals( "251   0   0   1   0   0   1   0   1   0   0   0   0   0   0   8 ", t[2] ) ;
		// out: B, Mem, C, ALU, Sh, JAM, Addr
		assertArrayEquals( new long[] { 8, 0, 0, 0x14, 0, 1, 0xFB },
				new long[] { val( cs, 11, 4 ), val( cs, 15, 3 ), val( cs, 18, 9 ), val( cs, 27, 6 ), val( cs, 33, 2 ), val( cs, 35, 3 ), val( cs, 38, 9 ) } ) ;
		// after a reset the next clock gives address 0, whatever MPC holds
		set( res, 1 ) ; set( res, 0 ) ;
		pulse( clk ) ;
		assertEquals( "  0 ", texts( cs )[0] ) ;
		// 0x100 is the next address for microinstruction 0.
		assertEquals( 0x100, val( cs, 38, 9 ) ) ;
		// an address the microprogram leaves out holds goto err1
		sig( g, 0x1FF ) ;
		pulse( clk ) ;
		assertEquals( "goto err1", texts( cs )[1] ) ;
		// The unused address 0x1FF must lead on to 0xFE.
		assertEquals( 0xFE, val( cs, 38, 9 ) ) ;
	}

	@Test
	public void datapathComputesWhatControlSelects() throws Exception {
		DLObject rs = place( "Mic1RegisterSet", 10, 10 ), alu = place( "Mic1ALU", 300, 10 ), sh = place( "Mic1Shifter", 300, 150 ) ;
		DLObject b = place( "Mic1SigGen", 10, 300 ), c = place( "Mic1SigGen", 10, 350 ), f = place( "Mic1SigGen", 10, 400 ), s = place( "Mic1SigGen", 10, 450 ) ;
		DLObject clk = place( "Add Switch", 300, 300 ), res = place( "Add Switch", 350, 300 ) ;
		// Two register outputs feed the ALU, the ALU feeds the shifter, and the shifter's output
		// goes back into the register set's pins 0-31.
		bus( rs, 92, alu, 0, 32 ) ; bus( rs, 124, alu, 32, 32 ) ; bus( alu, 70, sh, 0, 32 ) ; bus( sh, 34, rs, 0, 32 ) ;
		// Generators set the 4-bit B select, the 9-bit C mask, the 6-bit ALU function and the
		// 2-bit shift.
		bus( b, 1, rs, 72, 4 ) ; bus( c, 1, rs, 76, 9 ) ; bus( f, 1, alu, 64, 6 ) ; bus( s, 1, sh, 32, 2 ) ;
		pin( clk, 0, rs, 90 ) ;
		pin( res, 0, rs, 91 ) ;
		set( res, 1 ) ; set( res, 0 ) ;
		// { B, C, ALU, Sh, register shown, value, N }
		int[][] steps = {
				{ 4, 0x100, 0x35, 0, 9, 0x8011, 0 },		// H = SP + 1
				{ 5, 0x040, 0x3F, 1, 7, 0xFFFFFFF7, 1 },	// TOS = (LV - H) >> 1
				{ 6, 0x081, 0x24, 2, 8, 0xFFBFFF00, 1 },	// OPC = MAR = NOT CPP << 8
				{ 8, 0x002, 0x1C, 0, 1, 0xFFBFFF11, 1 },	// MDR = H OR OPC
				{ 1, 0x004, 0x0C, 0, 2, 0x8011, 0 },	// PC = H AND PC
				{ 9, 0x004, 0x3A, 0, 2, 0xFFFF7FEE, 1 },	// PC = NOT H (INVA, B off)
				{ 2, 0x010, 0x34, 0, 5, 0, 0 } } ;		// LV = MBR (0)
		for ( int[] st : steps ) {
			sig( b, st[0] ) ; sig( c, st[1] ) ; sig( f, st[2] ) ; sig( s, st[3] ) ;
			pulse( clk ) ;
			// The view shows each register as eight lower-case hex digits.
			assertEquals( String.format( "%08x", st[5] ), texts( rs )[st[4]] ) ;
			assertEquals( st[6], alu.getDoc().getState( 103 ) ) ;
			// Pin 102 must be 1 exactly when the result is 0, and pin 103 must follow the expected
			// N.
			assertEquals( st[5] == 0 ? 1 : 0, alu.getDoc().getState( 102 ) ) ;
		}
		// Text 0 still holds ffbfff00 from the third step: that step's C mask 0x081 sets bit 0,
		// and no later mask (0x002, 0x004, 0x010) does.
		assertEquals( "ffbfff00", texts( rs )[0] ) ;
	}

	@Test
	public void memoryLoadsShowsAndReloadsPrograms() throws Exception {
		DLObject mem = place( "Mic1Memory", 10, 10 ) ;
		// An empty task on the Swing thread lets pending view updates run before the texts are
		// read.
		edt( () -> {} ) ;
		String[] t = texts( mem ) ;
		assertTrue( t[0], t[0].startsWith( ">0000 IN\n 0001 DUP\n 0002 IFEQ 7\n 0005 OUT\n 0006 GOTO -6\n 0009 POP\n 000A GOTO -10\n" ) ) ;
		assertTrue( t[1].startsWith( "CP 4000 00000000" ) ) ;
		assertTrue( t[2], t[2].contains( "LV 8000 00000000" ) && t[2].contains( "SP 8010 00000000" ) ) ;
		File good = new File( DLFrame.BASEDIR, "mic1test.ijvm" ), bad = new File( DLFrame.BASEDIR, "mic1bad.ijvm" ) ;
		try {
			try ( DataOutputStream o = new DataOutputStream( new FileOutputStream( good ) ) ) {
				o.writeInt( 0x1DEADFAD ) ;
				// Each block is an origin and a byte count followed by that many bytes; the second
				// block's origin, byte 0x10000, shows as word 4000 in the CP line.
				o.writeInt( 0 ) ; o.writeInt( 4 ) ; o.write( new byte[] { 0x10, 0x41, (byte) 0xFD, (byte) 0xFF } ) ;
				o.writeInt( 0x10000 ) ; o.writeInt( 4 ) ; o.writeInt( 0x12345678 ) ;
			}
			// This file holds only a leading word other than the one written to the good file.
			try ( DataOutputStream o = new DataOutputStream( new FileOutputStream( bad ) ) ) { o.writeInt( 0xCAFEBABE ) ; }
			answer( good.getPath(), "Open" ) ;
			action( mem, "Initial IJVM File..." ) ;
			t = texts( mem ) ;
			assertTrue( t[0], t[0].startsWith( ">0000 BIPUSH 65\n 0002 OUT\n 0003 HALT\n" ) ) ;
			assertTrue( t[1].startsWith( "CP 4000 12345678" ) ) ;
			// a bad magic number is reported and leaves the program loaded
			answer( bad.getPath(), "Open" ) ;
			action( mem, "Initial IJVM File..." ) ;
			assertTrue( texts( mem )[0].startsWith( ">0000 BIPUSH 65" ) ) ;
			// Clearing the file brings back the program the memory starts with.
			action( mem, "Clear Initial IJVM File..." ) ;
			assertTrue( texts( mem )[0].startsWith( ">0000 IN\n" ) ) ;
		} finally { good.delete() ; bad.delete() ; }
	}

	@Test
	public void sigGenDrivesReader() throws Exception {
		DLObject g = place( "Mic1SigGen", 10, 10 ), r = place( "Mic1Reader", 200, 10 ), res = place( "Add Switch", 10, 100 ) ;
		// Eight pins of the generator's value, from pin 1, reach the reader's inputs 0-7.
		bus( g, 1, r, 0, 8 ) ;
		pin( res, 0, g, 0 ) ;
		sig( g, 0x1A5 ) ;
		// Of 0x1A5 the reader keeps only the low eight bits, 0xA5, shown as two hex digits.
		assertEquals( 0xA5, val( r, 8, 8 ) ) ;
		assertArrayEquals( new String[] { "a", "5" }, texts( r ) ) ;
		set( res, 1 ) ;
		assertEquals( 0, val( r, 8, 8 ) ) ;
		assertEquals( 0L, ( (Mic1SigGen) g.getDoc() ).getValue() ) ;
	}

	@Test
	public void mic1EchoesTypedText() throws Exception {
		DLObject cs = place( "Mic1ControlStore", 10, 10 ), rs = place( "Mic1RegisterSet", 10, 150 ), alu = place( "Mic1ALU", 300, 150 ) ;
		DLObject sh = place( "Mic1Shifter", 300, 300 ), mem = place( "Mic1Memory", 500, 10 ) ;
		DLObject clk = place( "Add Switch", 10, 450 ), res = place( "Add Switch", 60, 450 ) ;
		// from, pin, to, pin, width
		Object[][] w = { { rs, 92, alu, 0, 32 }, { rs, 124, alu, 32, 32 }, { alu, 70, sh, 0, 32 }, { sh, 34, rs, 0, 32 },
				{ cs, 11, rs, 72, 4 }, { cs, 18, rs, 76, 9 }, { cs, 27, alu, 64, 6 }, { cs, 33, sh, 32, 2 },
				{ rs, 156, mem, 0, 32 }, { rs, 188, mem, 32, 32 }, { rs, 220, mem, 64, 32 },
				{ mem, 101, rs, 32, 32 }, { mem, 133, rs, 64, 8 }, { mem, 141, rs, 88, 2 } } ;
		// Each row joins width pins from the first view's pin to the second's.
		for ( Object[] r : w ) bus( (DLObject) r[0], (Integer) r[1], (DLObject) r[2], (Integer) r[3], (Integer) r[4] ) ;
		// Control store pins 15-17 each reach register-set pin 85 + i and then memory pin 96 + i.
		for ( int i = 0 ; i < 3 ; i++ ) fan( cs, 15 + i, rs, 85 + i, mem, 96 + i ) ;
		// the memory must see the clock first, then the control store, then the register set
		fan( clk, 0, mem, 99, cs, 9, rs, 90 ) ;
		fan( res, 0, mem, 100, cs, 10, rs, 91 ) ;
		// MPC[7:0] = Addr | JMPC & MBR
		Object[] jmpc = new Object[16] ;
		for ( int i = 0 ; i < 8 ; i++ ) {
			DLObject and = place( "Add And", 700 + 40 * i, 450 ), or = place( "Add Or", 700 + 40 * i, 500 ) ;
			jmpc[2 * i] = and ; jmpc[2 * i + 1] = 0 ;
			// Bit i: MBR bit i (register-set pin 252 + i) is ANDed with JMPC, and the result is
			// ORed with Addr bit i from cs pin 38 + i into MPC input i.
			pin( rs, 252 + i, and, 1 ) ; pin( and, 2, or, 1 ) ; pin( cs, 38 + i, or, 0 ) ; pin( or, 2, cs, i ) ;
		}
		// jmpc pairs each AND gate with pin 0, so JMPC on cs pin 37 reaches all eight gates.
		fan( cs, 37, jmpc ) ;
		// MPC[8] = Addr8 | JAMZ & Z | JAMN & N
		DLObject z = place( "Add And", 700, 550 ), n = place( "Add And", 740, 550 ), or3 = place( "Add Or-3", 780, 550 ) ;
		pin( cs, 35, z, 0 ) ; pin( alu, 102, z, 1 ) ; pin( cs, 36, n, 0 ) ; pin( alu, 103, n, 1 ) ;
		// cs pins 35 and 36 gate the ALU's Z (102) and N (103), and cs pin 46 is Addr bit 8; the
		// OR of the three drives MPC input 8.
		pin( cs, 46, or3, 0 ) ; pin( z, 2, or3, 1 ) ; pin( n, 2, or3, 2 ) ; pin( or3, 3, cs, 8 ) ;

		set( res, 1 ) ; set( res, 0 ) ;
		Container io = ( (Mic1Memory) mem.getDoc() ).getMmio() ;
		// Component 1 of the memory's I/O panel is the input field; the action event hands "Hi" to
		// the machine.
		JTextField in = (JTextField) io.getComponent( 1 ) ;
		edt( () -> { in.setText( "Hi" ) ; in.postActionEvent() ; } ) ;
		for ( int i = 0 ; i < 150 ; i++ ) pulse( clk ) ;
		// After the 150 clocks, the output area must show the typed text followed by a newline,
		// and the input field must be empty.
		assertArrayEquals( new String[] { "Hi\n", "" }, texts( io ) ) ;
	}
}
