// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
// An account exists between create and delete; it registers nowhere.
package org.pjsip.pjsua2;

public class Account {

	private boolean created;

	public void create(AccountConfig cfg) throws Exception {
		Endpoint endpoint = Endpoint.current;
		if (endpoint == null || !endpoint.isInitialized()) {
			throw new Exception("Account.create: the library is not initialized");
		}
		created = true;
	}

	public synchronized void delete() {
		created = false;
	}

	boolean isCreated() {
		return created;
	}
}
