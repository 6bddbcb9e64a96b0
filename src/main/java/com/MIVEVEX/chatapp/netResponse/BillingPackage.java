package com.MIVEVEX.chatapp.netResponse;

/**
 * One element of the JSON array of GET /billing/packagesAndroid (NetConnection.getBillingPackages):
 * a credit package the credits screen (billing.ui.MainActivity) offers.
 */
public class BillingPackage {
	private String product_id;
	private int credits;
	private String price;

	/** The app store's id of the package. */
	public String getProductId() {
		return product_id;
	}

	public int getCredits() {
		return credits;
	}

	/** The price as the store shows it, e.g. "$4.99". */
	public String getPrice() {
		return price;
	}
}
