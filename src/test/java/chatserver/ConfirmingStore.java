package chatserver;

/** For tests only: makes the stand-in server verify purchases, as if a store confirmed them. */
public final class ConfirmingStore {

	public static void confirmPurchases(ChatServer server) {
		MessageHandlers.of(server).storeConfirms = true;
	}
}
