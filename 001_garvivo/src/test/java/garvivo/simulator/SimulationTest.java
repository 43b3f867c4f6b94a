package garvivo.simulator;

import static org.junit.Assert.*;

import garvivo.GuiTest;
import garvivo.document.DLClockDoc;
import garvivo.document.DLJKDoc;
import garvivo.document.DLObjDoc.Trigger;
import garvivo.document.DLSwitchDoc;
import garvivo.state.Simulate;
import garvivo.view.DLClock;
import garvivo.view.DLObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Live simulation, clocks, triggering, power, lights and the simulator window. */
public class SimulationTest extends GuiTest {

	/**
	 * Looks only in the object's own class, not its superclasses, so the field must be declared
	 * there.
	 */
	static Object field( Object o, String name ) throws Exception {
		Field f = o.getClass().getDeclaredField( name ) ;
		f.setAccessible( true ) ;
		return f.get( o ) ;
	}

	/**
	 * Polls up to 1000 times at 10 ms, about 10 s, then asserts once more so that a timeout fails
	 * the test.
	 */
	static void waitFor( BooleanSupplier ok ) throws Exception {
		for ( int i = 0 ; i < 1000 && ! ok.getAsBoolean() ; i++ ) Thread.sleep( 10 ) ;
		assertTrue( ok.getAsBoolean() ) ;
	}

	/**
	 * Depth-first search that returns the first GraphPanel found under c, or null if there is
	 * none.
	 */
	static SimPanel.GraphPanel graph( Container c ) {
		for ( Component x : c.getComponents() ) {
			if ( x instanceof SimPanel.GraphPanel ) return (SimPanel.GraphPanel) x ;
			if ( x instanceof Container && graph( (Container) x ) != null ) return graph( (Container) x ) ;
		}
		return null ;
	}

	int state( DLObject o ) { return o.getDoc().getState() ; }

	@Test
	public void simulatorRunRecordsHalfAdderTruthTable() throws Exception {
		DLObject[] s = new DLObject[4] ;
		// The switches sit at y 60, 140, 220 and 300, 80 apart.
		for ( int i = 0 ; i < 4 ; i++ ) s[i] = place( "Add Switch", 100, 60 + 80 * i ) ;
		DLObject and = place( "Add And", 250, 100 ), xor = place( "Add Xor", 250, 260 ) ;
		DLObject carry = place( "Add Bulb", 400, 100 ), sum = place( "Add Bulb", 400, 260 ) ;
		connect( s[0], 0, and, 0 ) ; connect( s[1], 0, and, 1 ) ; connect( s[2], 0, xor, 0 ) ; connect( s[3], 0, xor, 1 ) ;
		connect( and, 2, carry, 0 ) ; connect( xor, 2, sum, 0 ) ;
		command( "Open Simulator" ) ;
		SimFrame sim = null ;
		// If several simulator windows are showing, the last one listed is used.
		for ( Window w : Window.getWindows() ) if ( w instanceof SimFrame && w.isShowing() ) sim = (SimFrame) w ;
		assertEquals( frame.getTitle(), sim.getTitle() ) ;
		assertEquals( 4, sim.getInPanels().length ) ;
		assertEquals( 2, sim.getOutPanels().length ) ;
		// inputs 0 and 2 rise at tick 50 and fall at 150, inputs 1 and 3 rise at 100: the four rows of the table
		for ( int i = 0 ; i < 4 ; i++ )
			for ( int x : i % 2 == 0 ? new int[] { 100, 300 } : new int[] { 200 } ) click( graph( sim.getInPanels()[i] ), new Point( x, 30 ) ) ;
		// The change points keep the run's ends, 0 and 200, around the two clicked ticks.
		assertEquals( Arrays.asList( 0, 50, 150, 200 ), ( (DLSwitchDoc) s[0].getDoc() ).getChangePts() ) ;
		ControlPanel cp = (ControlPanel) field( sim, "controlPanel" ) ;
		// Reset comes before Start so that the run counts from tick 0.
		edt( () -> { cp.speedSlider.setValue( 0 ) ; cp.resetBut.doClick( 0 ) ; cp.startBut.doClick( 0 ) ; } ) ;
		waitFor( () -> ! cp.startBut.isEnabled() ) ;			// the end of a run without Loop
		// A run covers ticks 0 to 199, so the counter stops at 199.
		assertEquals( "199", cp.ctr.getText().trim() ) ;
		// Carry is s0 And s1. s0 is high from 50 to 150 and s1 from 100, so carry is high only
		// from 100 to 150.
		assertEquals( Arrays.asList( 0, 100, 150, 200 ), field( sim.getOutPanels()[0], "changePts" ) ) ;
		// Sum is s2 Xor s3, which flips at 50, 100 and 150.
		assertEquals( Arrays.asList( 0, 50, 100, 150, 200 ), field( sim.getOutPanels()[1], "changePts" ) ) ;
		// At the last tick s0 has fallen and s1 is high. Sum is s2 Xor s3 = 0 Xor 1 = 1.
		assertEquals( 0, state( s[0] ) ) ; assertEquals( 1, state( s[1] ) ) ; assertEquals( 1, state( sum ) ) ;
		// reset, two single steps, then Loop runs past the end
		edt( () -> { cp.resetBut.doClick( 0 ) ; cp.singleBut.doClick( 0 ) ; cp.singleBut.doClick( 0 ) ; } ) ;
		// Each single step advances the counter by one.
		assertEquals( "2", cp.ctr.getText().trim() ) ;
		boolean[] wrapped = { false } ;
		// A new value of 0 from the engine marks the wrap back to the first tick under Loop.
		cp.getSimEngine().addPropertyChangeListener( e -> wrapped[0] |= e.getNewValue().equals( 0 ) ) ;
		edt( () -> { cp.loopCb.doClick( 0 ) ; cp.startBut.doClick( 0 ) ; } ) ;
		waitFor( () -> wrapped[0] ) ;
		edt( () -> cp.stopBut.doClick( 0 ) ) ;
		// Stop enables Start again.
		assertTrue( cp.startBut.isEnabled() ) ;
		// the cursor follows the pointer across every row
		Component g = graph( sim.getInPanels()[0] ) ;
		// Entering one row at x 150 moves the cursor of every row, as checked on another panel.
		edt( () -> g.dispatchEvent( new MouseEvent( g, MouseEvent.MOUSE_ENTERED, 0, 0, 150, 30, 0, false ) ) ) ;
		assertEquals( 150, field( sim.getOutPanels()[1], "cursorLoc" ) ) ;
		assertEquals( true, field( sim.getOutPanels()[1], "doCursor" ) ) ;
		// input 1 as a clock of period 20, then Clear flattens every row and unsets the clock
		ControlPanel.ClockPanel clp = (ControlPanel.ClockPanel) field( cp, "clockPanel" ) ;
		edt( () -> { clp.choiceSpinner.setValue( 1 ) ; clp.clCb.doClick( 0 ) ; clp.periodSpinner.setValue( 20 ) ; } ) ;
		DLSwitchDoc in1 = (DLSwitchDoc) s[1].getDoc() ;
		// A period of 20 puts a change every 20 ticks between the run's ends, 0 and 200.
		assertEquals( Arrays.asList( 0, 20, 40, 60, 80, 100, 120, 140, 160, 180, 200 ), in1.getChangePts() ) ;
		assertEquals( 20, in1.getClockPeriod() ) ;
		// rebuilt for the circuit, the window shows that clock; choosing input 2 moves it there
		SimFrame f = sim ;
		// setTopModel builds a new control panel, so it and its clock panel are fetched again.
		edt( () -> f.setTopModel( model() ) ) ;
		ControlPanel cp2 = (ControlPanel) field( sim, "controlPanel" ) ;
		ControlPanel.ClockPanel clp2 = (ControlPanel.ClockPanel) field( cp2, "clockPanel" ) ;
		assertTrue( clp2.clCb.isSelected() ) ;
		edt( () -> clp2.choiceSpinner.setValue( 2 ) ) ;
		DLSwitchDoc in2 = (DLSwitchDoc) s[2].getDoc() ;
		// Only one input holds the clock at a time. Choosing another one unsets the first.
		assertEquals( 0, in1.getClockPeriod() ) ;
		assertEquals( 20, in2.getClockPeriod() ) ;
		edt( () -> cp2.clearBut.doClick( 0 ) ) ;
		assertEquals( Arrays.asList( 0, 200 ), in2.getChangePts() ) ;
		assertEquals( Arrays.asList( 0, 200 ), ( (DLSwitchDoc) s[0].getDoc() ).getChangePts() ) ;
		assertEquals( 0, in2.getClockPeriod() ) ;
		assertFalse( clp2.clCb.isSelected() ) ;
	}

	@Test
	public void clockAndTriggersChooseWhichChangesCount() throws Exception {
		DLObject clk = place( "Add Switch", 100, 100 ), j = place( "Add High Source", 100, 200 ), k = place( "Add High Source", 100, 260 ) ;
		DLObject jk = place( "Add JK Flipflop", 250, 150 ), q = place( "Add Bulb", 400, 150 ) ;
		// J goes to pin 0, K to pin 1, the clock to pin 2, and Q (pin 4) to the bulb.
		connect( j, 0, jk, 0 ) ; connect( k, 0, jk, 1 ) ; connect( clk, 0, jk, 2 ) ; connect( jk, 4, q, 0 ) ;
		// J = K = 1: the default JK toggles on the falling edge only, then on the rising edge once set so
		edt( () -> clk.getDoc().setState( 1 ) ) ; assertEquals( 0, state( q ) ) ;
		edt( () -> clk.getDoc().setState( 0 ) ) ; assertEquals( 1, state( q ) ) ;
		( (DLJKDoc) jk.getDoc() ).setTrigger( Trigger.UP ) ;
		for ( int v : new int[] { 1, 0, 1 } ) edt( () -> clk.getDoc().setState( v ) ) ;	// J, K are sampled on the edge before
		assertEquals( 0, state( q ) ) ;
		edt( () -> clk.getDoc().setState( 0 ) ) ; assertEquals( 0, state( q ) ) ;
		// an And edge-triggered on the rising edge of pin 1 ignores pin 0 and falling edges; level triggering does not
		DLObject a = place( "Add Switch", 100, 400 ), b = place( "Add Switch", 100, 480 ) ;
		DLObject and = place( "Add And", 250, 440 ), out = place( "Add Bulb", 400, 440 ) ;
		connect( a, 0, and, 0 ) ; connect( b, 0, and, 1 ) ; connect( and, 2, out, 0 ) ;
		and.getDoc().setTriggerPair( new DLObject.TriggerPair( 1, Trigger.UP ) ) ;
		// Worked sequence: a=1 is ignored (0). b rises (1). a=0 is ignored (1). b falls, which is
		// ignored (1). b rises while a=0 (0).
		int[][] steps = { { 0, 1, 0 }, { 1, 1, 1 }, { 0, 0, 1 }, { 1, 0, 1 }, { 1, 1, 0 } } ;	// switch, value, expected
		for ( int[] st : steps ) {
			edt( () -> ( st[0] == 0 ? a : b ).getDoc().setState( st[1] ) ) ;
			assertEquals( st[2], state( out ) ) ;
		}
		// Pin -1 with no trigger goes back to level triggering, so a=1 with b=1 gives 1 at once.
		and.getDoc().setTriggerPair( new DLObject.TriggerPair( -1, null ) ) ;
		edt( () -> a.getDoc().setState( 1 ) ) ; assertEquals( 1, state( out ) ) ;
		// a clock at 100 ms flips its bulb about every 50 ms until it is switched off
		DLClock clock = (DLClock) place( "Add Clock", 550, 100 ) ;
		DLObject lamp = place( "Add Bulb", 700, 100 ) ;
		connect( clock, 0, lamp, 0 ) ;
		// This queues the reply "100" for the dialog that newSpeed opens.
		answer( "100", "OK" ) ;
		edt( () -> clock.newSpeed() ) ;
		edt( () -> clock.getOn().doClick( 0 ) ) ;
		edt( () -> clock.getOn().doClick( 0 ) ) ;				// On again while it runs starts no second thread
		Thread.sleep( 100 ) ;
		// Exactly one thread may have DLClockDoc.run on its stack.
		assertEquals( 1, Thread.getAllStackTraces().values().stream().filter( st -> Arrays.stream( st ).anyMatch(
				e -> e.getClassName().equals( DLClockDoc.class.getName() ) && e.getMethodName().equals( "run" ) ) ).count() ) ;
		int flips = 0, last = state( lamp ) ;
		// Samples every 5 ms for 1 s. At about 50 ms a flip some 20 flips are expected, so 8
		// leaves room for a slow machine.
		for ( long end = System.currentTimeMillis() + 1000 ; System.currentTimeMillis() < end ; Thread.sleep( 5 ) )
			if ( state( lamp ) != last ) { flips++ ; last = state( lamp ) ; }
		edt( () -> clock.getOff().doClick( 0 ) ) ;
		assertTrue( "flips " + flips, flips >= 8 ) ;
		waitFor( () -> state( lamp ) == 0 ) ;					// the thread ends low
	}

	@Test
	public void powerOffFreezesAndPowerOnReprimes() throws Exception {
		DLObject s = place( "Add Switch", 100, 100 ), not = place( "Add Not", 250, 100 ), bulb = place( "Add Bulb", 400, 100 ) ;
		connect( s, 0, not, 0 ) ; connect( not, 1, bulb, 0 ) ;
		// Not of a low switch lights the bulb.
		assertEquals( 1, state( bulb ) ) ;
		command( "Turn off power" ) ;
		assertFalse( Simulate.isPowered() ) ;
		// While the power is off, the power state reads -1.
		assertEquals( -1, bulb.getDoc().getPowerState() ) ;
		edt( () -> s.getDoc().setState( 1 ) ) ;					// a flip is ignored while off
		assertEquals( 0, state( s ) ) ;
		// Forcing the bulb low means the 1 seen after power-on can only come from re-priming.
		bulb.getDoc().setItemState( 0 ) ;
		command( "Turn on power" ) ;
		assertTrue( Simulate.isPowered() ) ;
		assertEquals( 1, state( bulb ) ) ;						// re-primed from the switch
		edt( () -> s.getDoc().setState( 1 ) ) ;
		assertEquals( 0, state( bulb ) ) ;
		command( "Turn off lights" ) ;
		assertEquals( 1, frame.currentCanvas().lightState ) ;
		command( "Turn on lights" ) ;
		assertEquals( 0, frame.currentCanvas().lightState ) ;
	}
}
