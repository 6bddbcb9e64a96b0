/*
 * onCreate shows the stored balance at once and starts a parallel task for the packages, and the
 * list fills when the task reports back. packages holds the rows' BillingPackage objects in list
 * order, so a row's position picks the product to buy. The store's answer comes back through
 * onPurchaseFinished: no purchase shows a toast; otherwise the token and receipt are posted on a
 * background thread, and an OK reply stores, redraws and announces the new balance.
 */
package com.MIVEVEX.chatapp.billing.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.billing.InappPurchase;
import com.MIVEVEX.chatapp.netResponse.BillingPackage;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.serverUtilities.GetBillingPackagesTask;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import appstore.AppStore;

/**
 * The credits screen (main menu, CREDITS_BALANCE): the balance and the server's credit packages. A
 * tapped package is bought through the app store; a paid purchase is verified by the server, whose
 * reply carries the new balance.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener, AppStore.OnPurchaseFinished {

	private TextView balanceView;
	private TextView emptyView;
	private ListView packageList;
	/**
	 * Empty until the task answers, and the list has no adapter before then, so no row can be
	 * tapped early.
	 */
	private List<BillingPackage> packages = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.credits_title);
		setContentView(R.layout.credits_screen);
		balanceView = (TextView) findViewById(R.id.credits_balance);
		emptyView = (TextView) findViewById(R.id.credits_packages_empty);
		packageList = (ListView) findViewById(R.id.credits_packages);
		// The empty view shows while the adapter is missing or empty; its own text is replaced
		// only once the task has answered.
		packageList.setEmptyView(emptyView);
		packageList.setOnItemClickListener(this);
		showBalance();

		GetBillingPackagesTask task = new GetBillingPackagesTask();
		task.setOnPostExecuteListener(new GetBillingPackagesTask.OnPostExecuteListener() {
			@Override
			public void onFinish(ArrayList<BillingPackage> billingPackages) {
				showPackages(billingPackages);
			}
		});
		task.executeParallel();
	}

	private void showBalance() {
		balanceView.setText(getString(R.string.credits_balance, Credit.INSTANCE.balance()));
	}

	private void showPackages(List<BillingPackage> billingPackages) {
		// A null result from the task counts as no packages, leaving the list empty and the empty
		// view showing.
		packages = billingPackages != null ? billingPackages : new ArrayList<BillingPackage>();
		List<String> rows = new ArrayList<>();
		for (BillingPackage billingPackage : packages) {
			rows.add(getString(R.string.credits_package, billingPackage.getCredits(), billingPackage.getPrice()));
		}
		emptyView.setText(R.string.credits_no_packages);
		packageList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes packages directly because the rows were built from it in the same
		// order.
		AppStore.purchase(packages.get(position).getProductId(), this);
	}

	@Override
	public void onPurchaseFinished(final String productId, final AppStore.Purchase purchase) {
		if (purchase == null) {
			Utils.toast(getString(R.string.credits_not_paid), this);
			return;
		}
		new AsyncTask<Void, Void, InappPurchase>() {
			@Override
			protected InappPurchase doInBackground(Void... params) {
				// A blocking network call, so it runs in doInBackground; onPostExecute treats a
				// null reply like a failed one.
				return NetConnection.getInstance().postVerifyPurchase(productId, purchase.token, purchase.json);
			}

			@Override
			protected void onPostExecute(InappPurchase verified) {
				if (verified != null && verified.isOK()) {
					// The balance reported by the server, not the package's credit count, becomes
					// the stored balance.
					Credit.INSTANCE.setBalance(verified.getBalanceCredit());
					showBalance();
					Utils.toast(getString(R.string.credits_added, verified.getBalanceCredit()), MainActivity.this);
				} else {
					Response.errorPopup(verified, MainActivity.this);
				}
			}
		}.execute();
	}
}
