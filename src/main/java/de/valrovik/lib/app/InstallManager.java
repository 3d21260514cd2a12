/*
 * Contract for a queue of install payloads: callers enqueue items, then start or cancel the work,
 * and can clear the queue. ProgressListener reports per-item progress tagged with an ItemType, and
 * StateListener reports the overall InstallState together with an optional Throwable.
 */
package de.valrovik.lib.app;

import app.update.entry.Payload;

import java.util.List;

public interface InstallManager {
	
	//-----------------------------------------------------------------------------------------------
	
	public interface ProgressListener {
		void onProgress(final ItemType type, String name, int newProgress);
		void onFinished(final ItemType type, String name);
	}

	public interface StateListener {
		void onStateChanged(final InstallState state, Throwable error);
	}

	public enum ItemType {
		DATASET,
		FONT,
		OTHER
	}

	public enum InstallState {
		PENDING,
		RUNNING,
		INSTALLING,
		UNINSTALLING,
		DONE,
		FAILED,
		FAILED_NO_NETWORK,
		USERINTERVENTION
	}
	
	//-----------------------------------------------------------------------------------------------	

	abstract void addProgressListener(ProgressListener listener);

	/**
	 * Interface methods are implicitly public even without the modifier, so listener registration
	 * is as visible as start() or enqueue().
	 */
	abstract void removeProgressListener(ProgressListener listener);

	abstract void addStateListener(StateListener listener);

	abstract void removeStateListener(StateListener listener);

	public abstract List<Payload> getItems();

	public abstract void start();

	public abstract void cancel();

	public abstract void enqueue(Payload payload);

	public abstract void clear();

	//-----------------------------------------------------------------------------------------------
	
}
