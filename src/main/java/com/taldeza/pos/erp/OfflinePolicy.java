/*
 * Holds the rules the app uses to decide on caching and offline behaviour: the storage scope key,
 * the whitelist of cacheable API paths, which errors count as network loss, the 24-hour freshness
 * window and which HTTP statuses count as server unavailability.
 */
package com.taldeza.pos.erp;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.UUID;

import javax.net.ssl.SSLException;

final class OfflinePolicy {
    static final long MAX_AGE = 24 * 60 * 60 * 1000L;
    /**
     * Both parts must parse as UUIDs or UUID.fromString throws, and they are rejoined in canonical
     * UUID form.
     */
    static String scope(String company, String user) { return UUID.fromString(company) + ":" + UUID.fromString(user); }
    static boolean cacheable(String path) { return path.matches("/api/v1/(android-records/(Product|Customer|Vendor|Staff|Expense)|products|customers|stats|sales\\?limit=200|sales/[0-9a-fA-F-]{36}|erp/(vendors|expenses|bank-transactions|staff|purchase-orders|delivery-challans|tax-summary)|reports/(inventory|sales_day|cashbook)|accounts/(trial-balance|coa|pnl|balance-sheet))"); }
    /**
     * TLS failures never count as network loss, even if they would otherwise match one of the
     * socket types.
     */
    static boolean network(Throwable error) { return !(error instanceof SSLException) && (error instanceof UnknownHostException || error instanceof SocketException || error instanceof SocketTimeoutException); }
    /**
     * For example, storedAt 1000 is fresh at now 1000+86400000 but not one millisecond later, and
     * never when now is before storedAt.
     */
    static boolean fresh(long storedAt, long now) { return storedAt > 0 && now >= storedAt && now - storedAt <= MAX_AGE; }
    /**
     * Only 500, 502, 503 and 504 count; 501 and other codes do not.
     */
    static boolean unavailable(int code) { return code == 500 || code == 502 || code == 503 || code == 504; }
}
