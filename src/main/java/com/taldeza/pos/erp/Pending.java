/*
 * Holds the one checkout envelope that MainActivity writes before sending a sale, so an
 * interrupted or unanswered request can be resent unchanged after a restart. It is kept in the
 * encrypted Workspace under a device-wide scope, since the envelope names its own company and
 * user.
 */
package com.taldeza.pos.erp;

import android.content.Context;

import org.json.JSONObject;

/** Device-wide pending checkout envelope. */
final class Pending {
    static final String SCOPE = "device", KIND = "pending-checkout-v1";
    final Workspace store;

    Pending(Context context) { store = new Workspace(context); }

    /** Null when none is stored; throws when the stored envelope cannot be read. */
    JSONObject read() throws Exception { return store.read(SCOPE, KIND, false); }
    void save(JSONObject envelope) throws Exception { store.put(SCOPE, KIND, envelope); }
    void clear() throws Exception { store.clear(SCOPE, KIND); }
}
