// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
// The library's life cycle and its worker thread, on which the calls report their states.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Endpoint {

	private enum LibState { NEW, CREATED, INITIALIZED, STARTED, DESTROYED }

	static Endpoint current;

	private LibState libState = LibState.NEW;
	private int transportCount;
	private ExecutorService worker;
	private final AudDevManager audDevManager = new AudDevManager();
	private final List<Call> calls = new ArrayList<Call>();

	public Endpoint() {
		current = this;
	}

	public synchronized void libCreate() throws Exception {
		expect(LibState.NEW, "libCreate");
		worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "pjsua2-worker");
				thread.setDaemon(true);
				return thread;
			}
		});
		libState = LibState.CREATED;
	}

	public synchronized void libInit(EpConfig prm) throws Exception {
		expect(LibState.CREATED, "libInit");
		libState = LibState.INITIALIZED;
	}

	/** Returns the new transport's id. */
	public synchronized int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
		if (libState != LibState.STARTED) {
			expect(LibState.INITIALIZED, "transportCreate");
		}
		return transportCount++;
	}

	public synchronized void libStart() throws Exception {
		expect(LibState.INITIALIZED, "libStart");
		libState = LibState.STARTED;
	}

	/** Ends the calls still going (they report DISCONNECTED) and stops the worker once it has reported. */
	public synchronized void libDestroy() throws Exception {
		for (Call call : calls) {
			call.disconnect("Normal call clearing");
		}
		calls.clear();
		if (worker != null) {
			worker.shutdown();
		}
		libState = LibState.DESTROYED;
	}

	/** The endpoint made last and not deleted, or null. */
	public static Endpoint instance() {
		return current;
	}

	public AudDevManager audDevManager() {
		return audDevManager;
	}

	public synchronized void delete() {
		if (current == this) {
			current = null;
		}
	}

	synchronized boolean isInitialized() {
		return libState == LibState.INITIALIZED || libState == LibState.STARTED;
	}

	synchronized void addCall(Call call) throws Exception {
		expect(LibState.STARTED, "makeCall");
		calls.add(call);
	}

	void post(Runnable event) {
		worker.execute(event);
	}

	private void expect(LibState needed, String operation) throws Exception {
		if (libState != needed) {
			throw new Exception(operation + ": the library is " + libState + ", not " + needed);
		}
	}
}
