package appstore;

/** For tests only: makes the app store stand-in answer purchases as paid, or unpaid again. */
public final class PayingStore {

	private static final AppStore.Cashier UNPAID = AppStore.cashier;

	public static void pay(final String json) {
		AppStore.cashier = new AppStore.Cashier() {
			@Override
			public AppStore.Purchase charge(String productId) {
				return new AppStore.Purchase("token-" + productId, json);
			}
		};
	}

	public static void unpaid() {
		AppStore.cashier = UNPAID;
	}
}
