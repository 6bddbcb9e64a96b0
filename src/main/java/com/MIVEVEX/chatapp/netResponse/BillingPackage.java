package com.MIVEVEX.chatapp.netResponse;

/**
 * One element of the JSON array of GET /billing/packagesAndroid (NetConnection.getBillingPackages).
 * No caller reads a field yet.
 */
public class BillingPackage {
}
