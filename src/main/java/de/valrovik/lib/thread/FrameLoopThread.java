package de.valrovik.lib.thread;

import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.Semaphore;

public abstract class FrameLoopThread extends HandlerThread {
	// Worker-Thread waits on start-gate until requestFrame() opens it.
	// When the start-gate opens, it calls onTick()
	// Then it waits on the done-gate.
	// After allowFrame() opens the done-gate, the Worker-Thread calls doFrame() and waits on the start-gate again.
	private class SignalGate {
		private final Semaphore sem = new Semaphore(0);

		public void release() {
			sem.release();
		}
		/**
		 * Drains all pending permits: several release() calls before one acquire() count as a
		 * single pass, and it blocks only when none were pending.
		 */
		public void acquire() throws InterruptedException {
			if (sem.drainPermits()==0)
				sem.acquire();
		}
	}
	
	private final SignalGate startGate = new SignalGate();
	private final SignalGate doneGate = new SignalGate();

	protected abstract boolean isRunnable();

	protected abstract void onTick(boolean runnable, long elapsedMs);
	protected abstract void doFrame();

	public FrameLoopThread(String name, int threadPriority) {
		super(name, threadPriority);

		// TODO: choose a better name / figure out what the fuck those names are good for
		final String names = name + "/B";
		final String enders = name + "/BT";

	}

	public void requestFrame() {
		startGate.release();
	}
	public void allowFrame() {
		doneGate.release();
	}

	@Override
	public void run() {
		boolean running = true;
		
		while (running) {
			try {
				startGate.acquire();

				long timeStamp = System.nanoTime();

				boolean frameAccepted = false;
				if (isRunnable()) {
					frameAccepted = true;
				}
				// elapsedMs covers only the isRunnable() check, truncated to whole milliseconds.
				onTick(frameAccepted, (System.nanoTime()-timeStamp) / 1000000);

				doneGate.acquire();

				doFrame();
			} catch (Throwable th) {
				running = false; // TODO: do we really want to exit here?
				Log.e(getName(), "frame loop ended", th);
			}
		}
	}

}
