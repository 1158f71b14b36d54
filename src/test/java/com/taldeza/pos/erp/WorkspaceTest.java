/*
 * Robolectric tests that sign in with the Screen helpers, act on a MainActivity, then launch and
 * sign in again to see what the new instance restores. A second Screen.launch stands for an app
 * restart, so anything it shows must have been read back from storage. Workspace entries are read
 * and written with app.scope() as their first argument.
 */
package com.taldeza.pos.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The encrypted device storage, through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
    /**
     * A saved draft cart must come back for the same owner login and must outlast clearing cached
     * snapshots, which removes the stats cache entry. The cashier login must start with an empty
     * cart.
     */
    @Test public void cartIsKeptForTheSameAccountOnlyAndSurvivesClearingSnapshots() throws Exception {
        MainActivity first = Screen.signedIn(Screen.launch(), "owner", "owner-pass");
        first.cart.add("8901000000033", "Sugar 1kg", "165", "2", "100");
        assertTrue(first.saveDraft());
        MainActivity again = Screen.signedIn(Screen.launch(), "owner", "owner-pass");
        assertEquals("2", again.cart.items.get("8901000000033").qty.toPlainString());
        // The first tap opens the clear action and the second confirms it.
        again.offlineSettings(); Screen.tap(again, "Clear cached snapshots"); Screen.tap(again, "Clear");
        assertNull(again.workspace.read(again.scope(), "cache:/api/v1/stats", false));
        assertTrue(Screen.signedIn(Screen.launch(), "owner", "owner-pass").cart.items.containsKey("8901000000033"));
        assertTrue(Screen.signedIn(Screen.launch(), "cashier", "cashier-pass").cart.items.isEmpty());
    }

    @Test public void offlineSnapshotAnswersWhileFreshOnly() throws Exception {
        MainActivity app = Screen.signedIn(Screen.launch(), "owner", "owner-pass");
        // The offline flag is set before navigating, so Home can only be drawn from a stats
        // snapshot that is already stored.
        app.offline = true; app.navigate("Home"); Screen.idle(app);
        assertTrue(Screen.text(app).contains("Offline snapshot · "));
        JSONObject stats = app.workspace.read(app.scope(), "cache:/api/v1/stats", false);
        // Moving _cached_at back to one minute past OfflinePolicy.MAX_AGE makes the same snapshot
        // too old, so the next Home render must refuse it.
        app.workspace.put(app.scope(), "cache:/api/v1/stats", stats.put("_cached_at", System.currentTimeMillis() - OfflinePolicy.MAX_AGE - 60_000));
        app.navigate("Home"); Screen.idle(app);
        assertTrue(Screen.text(app).contains("No current offline snapshot. Sign in online to refresh."));
    }

    @Test public void pendingCheckoutSurvivesARestart() throws Exception {
        MainActivity app = Screen.signedIn(Screen.launch(), "owner", "owner-pass");
        // The pending entry carries this login's company and user ids.
        app.pending.save(new JSONObject().put("company", app.cid).put("user", app.uid).put("total", "10.00").put("payload", new JSONObject()));
        MainActivity restarted = Screen.signedIn(Screen.launch(), "owner", "owner-pass");
        assertTrue(Screen.text(restarted).contains("Pending checkout"));
        restarted.navigate("POS");
        assertTrue(Screen.text(restarted).contains("Pending total: Rs 10.00"));
    }
}
