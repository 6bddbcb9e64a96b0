/*
 * Loads the billing packages through NetConnection in the background and passes whatever comes
 * back, including null, to a listener. The onPostExecuteListener field declared here hides the
 * inherited field of that name, so only a listener set through this class's setter is called. With
 * no listener set, the result is only logged.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.util.Log;

import com.MIVEVEX.chatapp.netResponse.BillingPackage;
import com.MIVEVEX.chatapp.services.NetConnection;

import java.util.ArrayList;

public class GetBillingPackagesTask extends BaseTask<Void, Void, ArrayList<BillingPackage>> {

    private final static String TAG = "GetBillingPackagesTask";

    protected OnPostExecuteListener onPostExecuteListener;

    @Override
    protected ArrayList<BillingPackage> doInBackground(Void ... params) {
        NetConnection netConnection = NetConnection.INSTANCE;
        return netConnection.getBillingPackages();
    }

    @Override
    protected void onPostExecute(ArrayList<BillingPackage> billingPackages) {
        if (onPostExecuteListener != null) {
            onPostExecuteListener.onFinish(billingPackages);
        }
        else {
            Log.e(TAG, "Must Implement OnFinish Interface");
        }
    }

    public void setOnPostExecuteListener(OnPostExecuteListener onPostExecuteListener) {
        this.onPostExecuteListener = onPostExecuteListener;
    }

    public interface OnPostExecuteListener {
        public void onFinish(ArrayList<BillingPackage> billingPackages);
    }
}
