/*
 * Evaluates circuit objects' state changes, either at once (in depth mode, when the object has no
 * model, or while its model is priming) or by queuing records ordered by a stamp plus any pin
 * delay for one worker thread. schedule, clear and dequeue share the queue, the stamp counter and
 * the ThreadHolder slot. The worker that schedule starts keeps taking records until the queue is
 * empty or clear takes its slot, repainting the current canvas after each one. startup forces
 * depth mode, and reset restores the mode last given to setDEPTH.
 */
package garvivo.state;

import garvivo.DLFrame;
import garvivo.document.DLObjDoc;

import java.util.PriorityQueue;

public class Kernel implements Runnable {

	/**
	 * One queued evaluation; records compare by stamp only, so the order among equal stamps is not
	 * fixed.
	 */
	static class SimRec implements Comparable<SimRec> {
		DLObjDoc obj;
		StateChangeEvent evt;
		long timeStamp;
		int delay;

		SimRec(DLObjDoc obj, StateChangeEvent evt, long timeStamp) {
			this.obj = obj;
			this.evt = evt;
			this.timeStamp = timeStamp;
			// A delay on the destination pin pushes the record later, e.g. stamp 5 with delay
			// length 3 becomes 8; a non-repeating delay has its length zeroed after this use.
			DLObjDoc.DelayRec del = getDelayRec();
			if (del == null)
				return;
			delay = del.length;
			this.timeStamp += delay;
			if (!del.repeat) del.length = 0; //consume the delay
		}

		public void evalState() {
			// Old and new values must be Long, or the casts throw ClassCastException.
			obj.evalState(evt.getSource(), evt.getSPin(), evt.getDPin(), ((Long)evt.getOldVal()).longValue(),
					((Long)evt.getNewVal()).longValue(), evt.getIdx(), evt.getLen());
		}

		DLObjDoc.DelayRec getDelayRec() {
			return obj.getDelay(evt.getDPin());
		}

		@Override
		public int compareTo(SimRec other) {
			return timeStamp > other.timeStamp ? 1 :
				timeStamp < other.timeStamp ? -1 : 0;
		}

		public long getTimeStamp() {
			return timeStamp;
		}

		public int getDelay() {
			return delay;
		}
	}

	private static PriorityQueue<SimRec> queue = new PriorityQueue<SimRec>();
	private static boolean VERBOSE = false;
	private static boolean DEPTH = true;
	private static ThreadHolder me = new ThreadHolder();
	private static long timeStamp = 0;
	private static boolean holdMode = DEPTH;

	public static synchronized void schedule(DLObjDoc obj, StateChangeEvent evt) {
		if (DEPTH || obj.getInModel() == null || obj.getInModel().priming) {
			if (VERBOSE) System.out.println(
					String.format("Immediate %s <= %s",
							obj, evt.getSource()));
			obj.evalState(evt.getSource(), evt.getSPin(), evt.getDPin(), 
					((Long)evt.getOldVal()).longValue(),
					((Long)evt.getNewVal()).longValue(), evt.getIdx(), evt.getLen());
			return;
		}
		// Post-increment: the record gets the counter's current value, so each queued event gets a
		// later base stamp than the one before.
		SimRec rec = new SimRec(obj, evt, timeStamp++);
		enqueue(rec);
		if (VERBOSE) System.out.println(
				String.format("Scheduling %s <= %s (%d+%d)",
						obj, evt.getSource(), 
						rec.getTimeStamp()-rec.getDelay(), rec.getDelay()));
		// A worker is started only when the slot is empty; otherwise the running worker picks this
		// record up.
		synchronized (me) {
			if (me.thread == null) {
				me.thread = new Thread(new Kernel());
				me.ok = true;
				if (VERBOSE) System.out.println("Starting thread "+me.thread+"...");
				me.thread.start();
			}
		}
	}

	public static synchronized void clear() {
		synchronized(me) {
			// The pending records are dropped here, under the lock schedule holds. A running worker
			// loses its slot, so it stops at its next dequeue and the next schedule starts another.
			queue.clear();
			me.ok = false;
			timeStamp = 0;
			me.thread = null;
		}
	}

	public static synchronized void enqueue(SimRec rec) {
		queue.add(rec);
	}

	public static synchronized SimRec dequeue() {
		// Only the slot's own worker takes records. It frees the slot, and stamps restart at 0, once
		// the queue is empty, under the lock schedule holds, so a later event starts a new worker.
		if (me.thread != Thread.currentThread())
			return null;
		SimRec rec = queue.poll();
		if (rec == null) {
			me.thread = null;
			timeStamp = 0;
		}
		return rec;
	}

	public static synchronized void startup() {
		DEPTH = true;
	}

	/**
	 * Restores the mode saved by setDEPTH after startup forced depth mode.
	 */
	public static synchronized void reset() {
		DEPTH = holdMode;
	}

	public static boolean isDEPTH() {
		return DEPTH;
	}

	/**
	 * Sets both the current mode and the one reset returns to.
	 */
	public static void setDEPTH(boolean dEPTH) {
		DEPTH = dEPTH;
		holdMode = dEPTH;
	}

	public static boolean isVERBOSE() {
		return VERBOSE;
	}

	public static void setVERBOSE(boolean vERBOSE) {
		VERBOSE = vERBOSE;
	}

	@Override
	public synchronized void run() {
		SimRec rec;
		// The loop ends when dequeue returns null, either because the queue is empty or because
		// this thread no longer holds the slot.
		while ((rec = dequeue()) != null) {
			if (!me.ok) {
				/* need to consume all existing records */
				queue.clear();
				break;
			}
			if (VERBOSE) System.out.println(
					String.format("Running %s <= %s (%d+%d)",
							rec.obj, rec.evt.getSource(), 
							rec.getTimeStamp()-rec.getDelay(), rec.getDelay()));
			rec.evalState();
			DLFrame.frame.currentCanvas().repaint();
		}
		if (VERBOSE) System.out.println("Killing thread "+Thread.currentThread()+"...");
	}

	/**
	 * Slot for the single worker thread and its run flag; it is also the lock used when starting a
	 * worker.
	 */
	static class ThreadHolder {
		Thread thread;
		boolean ok = true;
	}

}
