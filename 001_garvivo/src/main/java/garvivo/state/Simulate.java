/*
 * Holds simulation-wide settings: a cached pool whose threads are named "Sim" in a max-priority
 * group, a FIFO list of pending runners, and the frame power flag. A Runner hands one event to its
 * destination's stateChanged, either on a pool thread through zap or on the caller's thread in
 * order through schedule then zip. Turning power on puts Kernel in depth mode, resets every
 * object, primes the model, and then restores Kernel's mode.
 */
package garvivo.state;

import garvivo.DLFrame;
import garvivo.DLModel;
import garvivo.document.DLObjDoc;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Simulate {

	public static ThreadGroup simGroup;
	public static int threadPoolSize = 30;
	public static ExecutorService pool;
	private static ThreadFactory tf;
	private static boolean framePowered = true;
	
	static {
		simGroup = new ThreadGroup("Simulate");
		simGroup.setMaxPriority(Thread.MAX_PRIORITY);
		tf = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(simGroup, r, "Sim");
			}
		};
		pool = Executors.newCachedThreadPool(tf);
	}
	
	public static synchronized void reset() {
		reset(threadPoolSize);
	}
	
	public static synchronized void reset(int cnt) {
		threadPoolSize = cnt;
		// shutdown lets runners already submitted finish; only new work goes to the new pool.
		pool.shutdown();
		// The new pool keeps the sim thread factory, so later threads are in simGroup too; the
		// count is only stored.
		pool = Executors.newCachedThreadPool(tf);
	}
	
	public static boolean isPowered() {
		return framePowered;
	}
	
	public static boolean newThreadCondition(DLObjDoc dest) {
		return false;
	}
	
	public static synchronized void zap(DLObjDoc dest, StateChangeEvent evt) {
		pool.execute(new Runner(dest, evt));	
	}
	
	private static Vector<Runner> queue = new Vector<Runner>();
	
	public static synchronized void schedule(DLObjDoc dest, StateChangeEvent evt) {
		queue.add(new Runner(dest, evt));
	}
	
	public static synchronized void zip() {
		// Runs the oldest pending runner on this thread; on an empty list Vector.remove(0) throws
		// ArrayIndexOutOfBoundsException.
		queue.remove(0).run();
	}
	
	public static class Runner implements Runnable {
		private DLObjDoc dest;
		private StateChangeEvent evt;
		
		public Runner(DLObjDoc dest, StateChangeEvent evt) {
			this.dest = dest;
			this.evt = evt;
		}
		
		@Override
		public void run() {
			dest.stateChanged(evt);
		}
		
		@Override
		public String toString() {
			return "Sim-"+dest;
		}
	}

	public static void setFramePower(boolean sel) {
		setFramePower(DLFrame.frame.currentModel(), sel);
	}
	
	public static void setFramePower(DLModel model, boolean sel) {
		framePowered = sel;
		// Turning power off only clears the flag; objects are not reset.
		if (!sel) return;
		// Depth mode makes every evaluation during priming run immediately instead of being
		// queued.
		Kernel.startup();
		for (DLObjDoc d : model.getDlObjects()) {
			d.reset(sel);
		}
		model.prime();
		Kernel.reset();
	}

	public static boolean isFramePower() {
		return framePowered;
	}
}
