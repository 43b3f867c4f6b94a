package garvivo.connect;

import static org.junit.Assert.*;

import garvivo.DLModel;
import garvivo.GuiTest;
import garvivo.Project;
import garvivo.document.DLBulbDoc;
import garvivo.document.DLBundlerDoc;
import garvivo.document.DLBusDoc;
import garvivo.document.DLChipDoc;
import garvivo.document.DLObjDoc;
import garvivo.document.DLSwitchBankDoc;
import garvivo.document.DLSwitchDoc;
import garvivo.document.pin.DLPinBankDoc;
import garvivo.state.Simulate;
import garvivo.view.DLBundler;
import garvivo.view.DLBus;
import garvivo.view.DLChip;
import garvivo.view.DLMult;
import garvivo.view.DLObject;
import garvivo.view.DLPinBank;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.JSpinner;

import org.junit.Test;

/** Connecting, bundling and disconnecting pins, and what flows through them. */
public class ConnectTest extends GuiTest {

	/** Switch -> NOT -> a three-terminal connector -> bulb and LED; then a disconnect and a refused output pair. */
	@Test
	public void switchDrivesBulbAndLedThroughNotAndConnector() throws Exception {
		DLObject sw = place( "Add Switch", 60, 100 ) ;
		DLObject not = place( "Add Not", 160, 100 ) ;
		DLObject bulb = place( "Add Bulb", 450, 60 ) ;
		DLObject led = place( "Add LED", 450, 200 ) ;
		command( "Add Connector" ) ;
		click( frame.currentCanvas(), new Point( 250, 100 ) ) ;
		// The double click ends the connector at 350,100.
		click( frame.currentCanvas(), new Point( 350, 100 ), MouseEvent.BUTTON1, 2, 0 ) ;
		Connector wire = (Connector) model().getDlObjects().lastElement() ;
		// Adds a third terminal at 300,100, for the LED.
		edt( () -> wire.popupActionListener( 0, new Point( 300, 100 ) ).actionPerformed( new ActionEvent( wire, 0, "add" ) ) ) ;
		connect( sw, 0, not, 0 ) ;
		wire( not, 1, wire.getView( 0 ) ) ;
		wire( bulb, 0, wire.getView( 1 ) ) ;
		wire( led, 0, wire.getView( 2 ) ) ;
		// 4 connections: switch to NOT, and NOT, bulb and LED each to a terminal.
		assertEquals( 4, model().getConnectDocs().size() ) ;
		// The switch starts at 0, so the NOT drives 1 to both far ends.
		assertEquals( 1, bulb.getDoc().getState() ) ;
		assertEquals( 1, led.getDoc().getState( 0 ) ) ;
		edt( () -> sw.getDoc().setState( 1 ) ) ;
		assertEquals( 0, bulb.getDoc().getState() ) ;
		assertEquals( 0, led.getDoc().getState( 0 ) ) ;
		// disconnect NOT -> connector; the far ends no longer follow the switch
		command( "Delete Connection" ) ;
		click( not, not.getConnectOffset()[ 1 ] ) ;
		assertEquals( 3, model().getConnectDocs().size() ) ;
		assertNull( not.getDoc().getConMgr().getIdx( 1 ) ) ;
		edt( () -> sw.getDoc().setState( 0 ) ) ;
		// The far ends keep 0. If they still followed the NOT, the switch at 0 would make them 1.
		assertEquals( 0, bulb.getDoc().getState() ) ;
		// output to output is refused with its message, and nothing is connected
		answer( null, "OK" ) ;
		connect( not, 1, sw, 0 ) ;
		assertEquals( 3, model().getConnectDocs().size() ) ;
		assertNull( not.getDoc().getConMgr().getIdx( 1 ) ) ;
		// a second connection on a used pin is refused: fan-out goes through a connector
		answer( null, "OK" ) ;
		connect( sw, 0, bulb, 0 ) ;
		assertEquals( 3, model().getConnectDocs().size() ) ;
		try {
			// Creating the connection directly also refuses input to input, by throwing.
			ConnectDoc.createConnectDoc( bulb.getDoc(), not.getDoc(), 0, 0, true ) ;	// input to input
			fail() ;
		} catch ( BadConnectionException e ) { }
	}

	/** A bus (only made from XML or old files) passes a switch change on to a bulb. */
	@Test
	public void busPassesEvents() throws Exception {
		DLObject sw = place( "Add Switch", 60, 100 ) ;
		DLObject bulb = place( "Add Bulb", 400, 100 ) ;
		// One input (pin 0) and one output (pin 1).
		DLBus bus = new DLBus( 1, 0 ) ;
		// No menu command makes a bus, so it is added to both the model and the canvas by hand.
		edt( () -> { model().addObj( bus.getDoc(), true ) ; frame.currentCanvas().addObjDoc( bus.getDoc(), 0 ) ; bus.setLocation( 200, 100 ) ; } ) ;
		connect( sw, 0, bus, 0 ) ;
		connect( bus, 1, bulb, 0 ) ;
		edt( () -> sw.getDoc().setState( 1 ) ) ;
		assertEquals( 1, bulb.getDoc().getState() ) ;
		edt( () -> sw.getDoc().setState( 0 ) ) ;
		assertEquals( 0, bulb.getDoc().getState() ) ;
	}

	/** A one-to-one bus: a change on one input leaves the other outputs as they are. */
	@Test
	public void oneToOneBusKeepsTheOtherOutputs() throws Exception {
		DLObject s0 = place( "Add Switch", 60, 100 ) ;
		DLObject s1 = place( "Add Switch", 60, 200 ) ;
		DLObject and = place( "Add And", 400, 150 ) ;
		DLObject bulb = place( "Add Bulb", 550, 150 ) ;
		// Pins 0 and 1 are inputs, pins 2 and 3 outputs.
		DLBus bus = bus( 2 ) ;
		connect( s0, 0, bus, 0 ) ;
		connect( s1, 0, bus, 1 ) ;
		connect( bus, 2, and, 0 ) ;
		connect( bus, 3, and, 1 ) ;
		connect( and, 2, bulb, 0 ) ;
		edt( () -> { s0.getDoc().setState( 1 ) ; s1.getDoc().setState( 1 ) ; } ) ;
		assertEquals( 1, bulb.getDoc().getState() ) ;
	}

	/** An AND bus whose output falls sends 1 -> 0, which an OR clocked on the falling edge of that input sees. */
	@Test
	public void andBusSendsItsFallingEdge() throws Exception {
		DLObject s0 = place( "Add Switch", 60, 100 ) ;
		DLObject s1 = place( "Add Switch", 60, 200 ) ;
		DLObject s2 = place( "Add Switch", 60, 300 ) ;
		DLObject or = place( "Add Or", 400, 150 ) ;
		DLObject bulb = place( "Add Bulb", 550, 150 ) ;
		DLBus bus = bus( 2 ) ;
		// Two inputs ANDed onto one output, still at pin 2.
		edt( () -> bus.busDoc().reInit( DLBusDoc.Mode.AND_IN, 2, 1 ) ) ;
		connect( s0, 0, bus, 0 ) ;
		connect( s1, 0, bus, 1 ) ;
		connect( bus, 2, or, 0 ) ;
		connect( s2, 0, or, 1 ) ;
		connect( or, 2, bulb, 0 ) ;
		edt( () -> or.getDoc().setTriggerPair( new DLObject.TriggerPair( 0, DLObjDoc.Trigger.DOWN ) ) ) ;
		edt( () -> { s0.getDoc().setState( 1 ) ; s1.getDoc().setState( 1 ) ; s2.getDoc().setState( 1 ) ; } ) ;
		assertEquals( 0, bulb.getDoc().getState() ) ;		// no falling edge yet
		// The AND of 1 and 0 falls from 1 to 0, which clocks the OR. The OR of 0 and 1 lights the
		// bulb.
		edt( () -> s1.getDoc().setState( 0 ) ) ;
		assertEquals( 1, bulb.getDoc().getState() ) ;
	}

	/** Two 3-switch banks bundled into a 3-wide AND, bundled into a bulb bank; the bits travel, also after save and reload. */
	@Test
	public void bundlesCarryBitsAndSurviveSaveAndReload() throws Exception {
		DLPinBank a = (DLPinBank) place( "Add Switch Bank", 60, 60 ) ;
		DLPinBank b = (DLPinBank) place( "Add Switch Bank", 60, 260 ) ;
		DLMult and = (DLMult) place( "Add And", 300, 160 ) ;
		DLPinBank bulbs = (DLPinBank) place( "Add Bulb Bank", 500, 160 ) ;
		// Each bank is widened to 3 pins, and the AND to 3 bits per pin.
		edt( () -> { for ( DLPinBank k : new DLPinBank[] { a, b, bulbs } ) spinner( k ).setValue( 3 ) ; and.newMult( 3 ) ; } ) ;
		bundle( a, and, 0 ) ;
		bundle( b, and, 1 ) ;
		command( "Add Connection" ) ;
		click( and, and.getConnectOffset()[ 2 ] ) ;	// a wide pin picks the whole bundle
		click( bulbs, bulbs.getConnectOffset()[ 0 ] ) ;
		// Bank a to the AND, bank b to the AND, and the AND to the bulb bank, each 3 wide.
		assertEquals( 3, model().getConnectDocs().size() ) ;
		for ( ConnectDoc cx : model().getConnectDocs() ) assertEquals( 3, cx.getMultiplicity() ) ;
		edt( () -> { set( model(), 0, 0b101 ) ; set( model(), 1, 0b110 ) ; } ) ;
		// 0b101 AND 0b110 = 0b100.
		assertEquals( 0b100, bits( model() ) ) ;
		// written as File > Save writes the project, read back and installed as File > Open does
		ByteArrayOutputStream buf = new ByteArrayOutputStream() ;
		// The project is written on the event thread, as the menu command would write it.
		edt( () -> { try ( ObjectOutputStream out = new ObjectOutputStream( buf ) ) { out.writeObject( frame.currentProject() ) ; } } ) ;
		Project copy = (Project) new ObjectInputStream( new ByteArrayInputStream( buf.toByteArray() ) ).readObject() ;
		// Power is off while the copy is installed, then on again.
		edt( () -> { Simulate.setFramePower( false ) ; frame.getProjectManager().setCurrentProject( copy ) ; Simulate.setFramePower( true ) ; } ) ;
		assertEquals( 3, model().getConnectDocs().size() ) ;
		assertEquals( 0b100, bits( model() ) ) ;
		// Each view must come back at its document's location.
		for ( garvivo.document.DLObjDoc d : model().getDlObjects() ) assertEquals( d.getLocation(), d.getView().getLocation() ) ;
		edt( () -> set( model(), 1, 0b011 ) ) ;
		// 0b101 AND 0b011 = 0b001.
		assertEquals( 0b001, bits( model() ) ) ;
	}

	/** A bundle: a click beside the target, whose pins lie inside the bundle outline, connects the bundle to them. */
	@Test
	public void bundleOutlineClickFindsTarget() throws Exception {
		DLPinBank a = (DLPinBank) place( "Add Switch Bank", 60, 60 ) ;
		DLPinBank bulbs = (DLPinBank) place( "Add Bulb Bank", 400, 60 ) ;
		edt( () -> { spinner( a ).setValue( 3 ) ; spinner( bulbs ).setValue( 3 ) ; } ) ;
		command( "Add Connection" ) ;
		Point[] off = a.getConnectOffset() ;
		Point q = new Point( bulbs.getX() - 3, bulbs.getY() + bulbs.getConnectOffset()[ 0 ].y ) ;	// just left of the first target pin
		Component c = frame.currentCanvas() ;
		edt( () -> {
			// The band runs from 3 px above-left of pin 0 to 3 px below-right of pin 2, so all
			// three pins fall inside it.
			c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, a.getX() + off[ 0 ].x - 3, a.getY() + off[ 0 ].y - 3, 1, false, MouseEvent.BUTTON1 ) ) ;
			c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_RELEASED, 0, 0, a.getX() + off[ 2 ].x + 3, a.getY() + off[ 2 ].y + 3, 1, false, MouseEvent.BUTTON1 ) ) ;
			// Moving to q aims the outline at the target before it is drawn.
			c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_MOVED, 0, 0, q.x, q.y, 0, false, MouseEvent.NOBUTTON ) ) ;
			c.paint( new java.awt.image.BufferedImage( 1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB ).getGraphics() ) ;	// the outline is built as it is drawn
		} ) ;
		click( c, q ) ;
		assertEquals( 1, model().getConnectDocs().size() ) ;
		// One connection of multiplicity 3.
		assertEquals( 3, model().getConnectDocs().get( 0 ).getMultiplicity() ) ;
	}


	/** A named sink passes a switch to its named source; a copy of their chip works on its own. */
	@Test
	public void namedBusWorksInACopiedChip() throws Exception {
		DLObject sw = place( "Add Switch", 60, 100 ) ;
		DLBundler sink = (DLBundler) place( "Add Bundler", 200, 100 ) ;
		DLBundler source = (DLBundler) place( "Add Bundler", 350, 100 ) ;
		DLObject bulb = place( "Add Bulb", 500, 100 ) ;
		edt( () -> {
			// The sink and source meet only by the shared name "x", and both are 1 bit wide.
			sink.bundlerDoc().setBitwidth( 1 ) ;
			sink.bundlerDoc().setBMode( DLBundlerDoc.BMode.NAMED_SINK, "x" ) ;
			source.bundlerDoc().setBitwidth( 1 ) ;
			source.bundlerDoc().setBMode( DLBundlerDoc.BMode.NAMED_SOURCE, "x" ) ;
		} ) ;
		connect( sw, 0, sink, 0 ) ;
		connect( source, 0, bulb, 0 ) ;
		edt( () -> sw.getDoc().setState( 1 ) ) ;
		assertEquals( 1, bulb.getDoc().getState() ) ;
		edt( () -> sw.getDoc().setState( 0 ) ) ;
		// the circuit as Export as Chip makes it, copied as Copy does
		DLChipDoc[] chip = new DLChipDoc[2] ;
		edt( () -> { chip[0] = new DLChip( model(), "c", 1 ).chipDoc() ; chip[1] = chip[0].clone() ; } ) ;
		// The switch at 586 is back at 0, so only the clone's bulb may light. The original chip's
		// bulb must stay 0.
		edt( () -> inner( chip[1], DLSwitchDoc.class ).setState( 1 ) ) ;
		assertEquals( 1, inner( chip[1], DLBulbDoc.class ).getState() ) ;
		assertEquals( 0, inner( chip[0], DLBulbDoc.class ).getState() ) ;
	}

	/**
	 * The first object of the given type inside the chip, or null.
	 */
	private static DLObjDoc inner( DLChipDoc chip, Class<?> type ) {
		for ( DLObjDoc d : chip.getDlObjects() ) if ( type.isInstance( d ) ) return d ;
		return null ;
	}

	/** A bus (only made from XML or old files) of n inputs and n outputs, on the canvas. */
	private DLBus bus( int n ) throws Exception {
		DLBus bus = new DLBus( n, 0 ) ;
		edt( () -> { model().addObj( bus.getDoc(), true ) ; frame.currentCanvas().addObjDoc( bus.getDoc(), 0 ) ; bus.setLocation( 250, 100 ) ; } ) ;
		return bus ;
	}

	/** Connects pin p of a with a connector terminal (clicked in its middle). */
	private void wire( DLObject a, int p, DLObject terminal ) throws Exception {
		command( "Add Connection" ) ;
		click( a, a.getConnectOffset()[ p ] ) ;
		click( terminal, new Point( terminal.getWidth() / 2, terminal.getHeight() / 2 ) ) ;
	}

	/** Drags a connect band over the pins of src and clicks the first target pin. */
	private void bundle( DLObject src, DLObject dst, int pin ) throws Exception {
		command( "Add Connection" ) ;
		Point[] off = src.getConnectOffset() ;
		// The band runs from 3 px above-left of the first pin to 3 px below-right of the last.
		Point p0 = new Point( src.getX() + off[ 0 ].x - 3, src.getY() + off[ 0 ].y - 3 ) ;
		Point p1 = new Point( src.getX() + off[ off.length - 1 ].x + 3, src.getY() + off[ off.length - 1 ].y + 3 ) ;
		Component c = frame.currentCanvas() ;
		edt( () -> {
			c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, p0.x, p0.y, 1, false, MouseEvent.BUTTON1 ) ) ;
			c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, p1.x, p1.y, 0, false, MouseEvent.BUTTON1 ) ) ;
			c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_RELEASED, 0, 0, p1.x, p1.y, 1, false, MouseEvent.BUTTON1 ) ) ;
		} ) ;
		click( dst, dst.getConnectOffset()[ pin ] ) ;
	}

	/**
	 * Searches each matching subtree twice. The first spinner found depth-first wins.
	 */
	private static JSpinner spinner( Container c ) {
		for ( Component k : c.getComponents() ) {
			if ( k instanceof JSpinner ) return (JSpinner) k ;
			if ( k instanceof Container && spinner( (Container) k ) != null ) return spinner( (Container) k ) ;
		}
		return null ;
	}

	/**
	 * switches true gives the switch banks, false gives every other pin bank, in model order.
	 */
	private static Vector<DLPinBankDoc> banks( DLModel m, boolean switches ) {
		Vector<DLPinBankDoc> v = new Vector<DLPinBankDoc>() ;
		for ( DLObjDoc d : m.getDlObjects() )
			if ( d instanceof DLPinBankDoc && ( d instanceof DLSwitchBankDoc ) == switches ) v.add( (DLPinBankDoc) d ) ;
		return v ;
	}

	/** Sets the switches of the i-th switch bank to the bits of v. */
	private static void set( DLModel m, int i, int v ) {
		DLPinBankDoc bank = banks( m, true ).get( i ) ;
		for ( int k = 0 ; k < bank.size() ; k++ ) bank.getPin( k ).setState( v >> k & 1 ) ;
	}

	/**
	 * Pin k's state becomes bit k of the first bank that is not a switch bank.
	 */
	private static int bits( DLModel m ) {
		DLPinBankDoc bank = banks( m, false ).get( 0 ) ;
		int v = 0 ;
		for ( int k = 0 ; k < bank.size() ; k++ ) v |= bank.getPin( k ).getState() << k ;
		return v ;
	}
}
