/*
 * Tests the kernel's breadth-first mode, set with Kernel.setDEPTH(false), on circuits built with
 * the GuiTest helpers. After each change a test polls idle(), which reads the kernel's private
 * queue and worker holder by reflection, until delayed records have run. Two tests hold a kernel
 * lock while changing switches, to force one race each: a clear while a worker waits to dequeue,
 * and a new event while a worker is giving up its slot. The last test builds SimRec values
 * directly to check their stamps, delays and queue order.
 */
package garvivo.state;

import static org.junit.Assert.*;

import garvivo.GuiTest;
import garvivo.document.DLObjDoc;
import garvivo.view.DLObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;

import org.junit.After;
import org.junit.Test;

/** Breadth-first simulation (start switch -b) with per-pin delays. */
public class KernelTest extends GuiTest {

	/**
	 * setDEPTH is static, so depth-first mode is put back here; otherwise breadth mode would carry
	 * into later tests.
	 */
	@After
	public void depthAgain() { Kernel.setDEPTH( true ) ; }

	/**
	 * Idle means no queued record and no worker thread. Both fields are read under the
	 * Kernel.class lock so the two values are seen together.
	 */
	static boolean idle() throws Exception {
		Field q = Kernel.class.getDeclaredField( "queue" ), me = Kernel.class.getDeclaredField( "me" ) ;
		q.setAccessible( true ) ; me.setAccessible( true ) ;
		synchronized ( Kernel.class ) { return ( (PriorityQueue<?>) q.get( null ) ).isEmpty() && ( (Kernel.ThreadHolder) me.get( null ) ).thread == null ; }
	}

	@Test
	public void breadthFirstWithDelaysEndsLikeDepthFirst() throws Exception {
		DLObject a = place( "Add Switch", 100, 100 ), b = place( "Add Switch", 100, 200 ) ;
		DLObject and = place( "Add And", 250, 150 ), not = place( "Add Not", 400, 150 ), bulb = place( "Add Bulb", 550, 150 ) ;
		connect( a, 0, and, 0 ) ; connect( b, 0, and, 1 ) ; connect( and, 2, not, 0 ) ; connect( not, 1, bulb, 0 ) ;
		and.getDoc().setDelay( 1, 5, true ) ;
		not.getDoc().setDelay( 0, 3, true ) ;
		int[][] steps = { { 0, 1 }, { 1, 1 }, { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } } ;	// switch, value
		List<List<Integer>> runs = new ArrayList<List<Integer>>() ;
		for ( boolean depth : new boolean[] { true, false } ) {
			Kernel.setDEPTH( depth ) ;
			List<Integer> seen = new ArrayList<Integer>() ;
			for ( int[] st : steps ) {
				edt( () -> ( st[0] == 0 ? a : b ).getDoc().setState( st[1] ) ) ;
				// Polls at most 500 times 10 ms, so the 5 and 3 tick delays finish before the pair
				// is recorded.
				for ( int i = 0 ; i < 500 && ! idle() ; i++ ) Thread.sleep( 10 ) ;
				seen.add( and.getDoc().getState() * 10 + bulb.getDoc().getState() ) ;
			}
			runs.add( seen ) ;
			// Both switches go low between the two modes, so each run starts from the same circuit
			// state.
			edt( () -> { a.getDoc().setState( 0 ) ; b.getDoc().setState( 0 ) ; } ) ;
			for ( int i = 0 ; i < 500 && ! idle() ; i++ ) Thread.sleep( 10 ) ;
		}
		// Each entry is And*10+bulb. With a=1 and b=0 the And gives 0 and the Not lights the bulb:
		// 0*10+1 = 1. When b goes to 1 the And gives 1 and the bulb goes dark: 10.
		assertEquals( Arrays.asList( 1, 10, 1, 1, 1, 10 ), runs.get( 0 ) ) ;
		assertEquals( runs.get( 0 ), runs.get( 1 ) ) ;
	}

	/** Two switches, each lighting its own bulb, in breadth mode. */
	DLObject[] twoLamps() throws Exception {
		DLObject a = place( "Add Switch", 100, 100 ), x = place( "Add Bulb", 300, 100 ) ;
		DLObject b = place( "Add Switch", 100, 200 ), y = place( "Add Bulb", 300, 200 ) ;
		connect( a, 0, x, 0 ) ; connect( b, 0, y, 0 ) ;
		Kernel.setDEPTH( false ) ;
		return new DLObject[] { a, x, b, y } ;
	}

	@Test
	public void clearWhileTheWorkerRunsDropsWhatIsQueued() throws Exception {
		DLObject[] o = twoLamps() ;
		synchronized ( Kernel.class ) {				// the worker started for the first switch waits to dequeue
			o[0].getDoc().setState( 1 ) ;
			Kernel.clear() ;
			o[2].getDoc().setState( 1 ) ;
		}
		for ( int i = 0 ; i < 500 && ! idle() ; i++ ) Thread.sleep( 10 ) ;
		assertEquals( 1, o[3].getDoc().getState() ) ;
		assertEquals( 0, o[1].getDoc().getState() ) ;	// dropped by the clear, not run by a second worker
	}

	/**
	 * True once the worker is waiting for a monitor with run as its top frame, the point where the
	 * test's lock holds it.
	 */
	static boolean blockedInRun( Thread w ) {
		StackTraceElement[] st = w.getStackTrace() ;
		return w.getState() == Thread.State.BLOCKED && st.length > 0 && st[0].getMethodName().equals( "run" ) ;
	}

	@Test
	public void eventScheduledAsTheWorkerFindsTheQueueEmptyStillRuns() throws Exception {
		DLObject[] o = twoLamps() ;
		Field f = Kernel.class.getDeclaredField( "me" ) ;
		f.setAccessible( true ) ;
		Kernel.ThreadHolder me = (Kernel.ThreadHolder) f.get( null ) ;
		synchronized ( me ) {						// holds a worker that waits in run to give up its slot
			o[0].getDoc().setState( 1 ) ;
			Thread w = me.thread ;
			// Stops after about 5 s, or sooner if no worker was started or it has already ended.
			for ( int i = 0 ; i < 500 && w != null && w.isAlive() && ! blockedInRun( w ) ; i++ ) Thread.sleep( 10 ) ;
			o[2].getDoc().setState( 1 ) ;
		}
		for ( int i = 0 ; i < 500 && ! idle() ; i++ ) Thread.sleep( 10 ) ;
		assertEquals( 1, o[1].getDoc().getState() ) ;
		assertEquals( 1, o[3].getDoc().getState() ) ;
	}

	@Test
	public void queuedRecordsRunInOrderOfStampPlusDelay() throws Exception {
		DLObjDoc not = place( "Add Not", 250, 150 ).getDoc(), src = place( "Add Switch", 100, 150 ).getDoc() ;
		not.setDelay( 0, 3, false ) ;
		StateChangeEvent evt = new StateChangeEvent( src, not, 0, 0, 0L, 1L, 0 ) ;
		PriorityQueue<Kernel.SimRec> queue = new PriorityQueue<Kernel.SimRec>() ;
		Kernel.SimRec late = new Kernel.SimRec( not, evt, 7 ), next = new Kernel.SimRec( not, evt, 8 ), first = new Kernel.SimRec( src, evt, 9 ) ;
		assertEquals( 10, late.getTimeStamp() ) ;					// 7 + 3
		assertEquals( 8, next.getTimeStamp() ) ;					// a one-shot delay is used up
		// The records never enter the kernel, so the order rests only on SimRec's natural
		// ordering. Stamps 10, 8 and 9 poll as 8, 9, 10.
		queue.addAll( Arrays.asList( late, next, first ) ) ;
		assertSame( next, queue.poll() ) ;
		assertSame( first, queue.poll() ) ;
		assertSame( late, queue.poll() ) ;
		not.setDelay( 0, 2, true ) ;
		assertEquals( 2, new Kernel.SimRec( not, evt, 0 ).getDelay() ) ;
		assertEquals( 2, new Kernel.SimRec( not, evt, 0 ).getDelay() ) ;	// a repeating delay stays
	}
}
