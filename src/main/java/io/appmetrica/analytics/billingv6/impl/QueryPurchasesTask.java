/*
 * Queries current purchases through the holder's billing client when it reports ready, using the
 * holder's own field a as the product type. Otherwise it posts a task of type i, built from the
 * same holder and listener, to the worker executor.
 */
package io.appmetrica.analytics.billingv6.impl;

import com.android.billingclient.api.QueryPurchasesParams;

import io.appmetrica.analytics.coreutils.internal.executors.SafeRunnable;

public final class QueryPurchasesTask extends SafeRunnable {
    public final k holder;
    public final r listener;

    public QueryPurchasesTask(k v6PurchaseHistoryRecordHolder,
                              r listener) {
        this.holder = v6PurchaseHistoryRecordHolder;
        this.listener = listener;
    }

    @Override
    public final void runSafety() {
        if (holder.b.isReady()) {
            holder.b.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(holder.a).build(),
                    listener
            );
        } else {
            holder.c.getWorkerExecutor().execute(new i(holder, listener));
        }
    }
}
