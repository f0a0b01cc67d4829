/*
 * Queries product details for a list of product ids through the holder's billing client, but only
 * when that client reports ready. The listener gets the response straight from
 * queryProductDetailsAsync. When the client is not ready, no query is sent from this run; instead
 * the same holder and listener are handed to a task of type n on the holder's worker executor.
 */
package io.appmetrica.analytics.billingv6.impl;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;

import io.appmetrica.analytics.coreutils.internal.executors.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class QueryProductDetailsTask extends SafeRunnable {
    public final p holder;
    public final List<String> productIds;
    public final k listener;

    public QueryProductDetailsTask(p v6UtilityServiceHolder,
                                   List<String> productIds,
                                   k productDetailsResponseListener) {
        this.holder = v6UtilityServiceHolder;
        this.productIds = productIds;
        this.listener = productDetailsResponseListener;
    }

    @Override
    public final void runSafety() {
        if (holder.b.isReady()) {
            BillingClient billingClient = holder.b;
            QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
            // Capacity is taken from the list's size, so three ids give capacity 3; the default 10
            // is used only for iterables that are not collections.
            ArrayList<QueryProductDetailsParams.Product> products =
                    new ArrayList<>(CollectionsKt.collectionSizeOrDefault(productIds, 10));
            // Every id gets the same product type, holder.d.
            for (String productId : productIds) {
                products.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(holder.d)
                                .build()
                );
            }
            billingClient.queryProductDetailsAsync(builder.setProductList(products).build(), listener);
        } else {
            holder.c.getWorkerExecutor().execute(new n(holder, listener));
        }
    }
}
