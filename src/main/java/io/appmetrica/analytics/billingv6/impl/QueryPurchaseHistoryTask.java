/*
 * Requests purchase history for one product type through the holder's billing client when it
 * reports ready, passing the listener straight to queryPurchaseHistoryAsync. Otherwise it posts a
 * task of type b, built from the holder and listener, to the worker executor.
 */
package io.appmetrica.analytics.billingv6.impl;

import com.android.billingclient.api.QueryPurchaseHistoryParams;

import io.appmetrica.analytics.coreutils.internal.executors.SafeRunnable;

public final class QueryPurchaseHistoryTask extends SafeRunnable {
    public final d holder;
    public final String productType;
    public final p listener;

    public QueryPurchaseHistoryTask(d v6FlavourBillingLibraryMessenger,
                                    String productType,
                                    p listener) {
        this.holder = v6FlavourBillingLibraryMessenger;
        this.productType = productType;
        this.listener = listener;
    }

    @Override
    public final void runSafety() {
        if (holder.b.isReady()) {
            // The product type comes from the constructor, not from the holder.
            holder.b.queryPurchaseHistoryAsync(
                    QueryPurchaseHistoryParams.newBuilder().setProductType(productType).build(),
                    listener
            );
        } else {
            holder.c.getWorkerExecutor().execute(new b(holder, listener));
        }
    }
}
