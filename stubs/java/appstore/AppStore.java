/*
 * Stand-in for the app store's in-app billing service, through which the credits screen
 * (billing.ui.MainActivity) buys credit packages. The store can't be had here, so every purchase
 * answers "not paid" and no purchase token ever reaches the server. Only code among the tests may
 * put a paying cashier in its place (the package-private field below).
 */
package appstore;

import android.os.Handler;
import android.os.Looper;

public final class AppStore {

	/** A paid purchase as the store hands it back: its token and its description. */
	public static class Purchase {
		public final String token;
		public final String json;

		Purchase(String token, String json) {
			this.token = token;
			this.json = json;
		}
	}

	public interface OnPurchaseFinished {
		/** purchase is null when the purchase was not paid. */
		void onPurchaseFinished(String productId, Purchase purchase);
	}

	/** Charges for a product: the purchase, or null when it was not paid. */
	interface Cashier {
		Purchase charge(String productId);
	}

	static Cashier cashier = new Cashier() {
		@Override
		public Purchase charge(String productId) {
			return null;
		}
	};

	private AppStore() {
	}

	/** Buys one product; the answer comes on the main thread. */
	public static void purchase(final String productId, final OnPurchaseFinished listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseFinished(productId, cashier.charge(productId));
			}
		});
	}
}
