package com.taldeza.pos.erp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import posstub.PosServer;

import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity as a user would: reads the shown texts, taps labels, answers dialogs. */
final class Screen {
    /** Runs the main looper until the activity's background job has answered. */
    static void idle(MainActivity app) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            if (!app.busy) { ShadowLooper.idleMainLooper(); return; }
            Thread.sleep(10);
        }
        throw new AssertionError("Request did not finish");
    }
    static void views(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
    }
    /** The open dialog, if any. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
    /** The texts of the open dialog, or else of the screen. */
    static List<TextView> shown(MainActivity app) {
        List<TextView> out = new ArrayList<>(); Dialog dialog = dialog();
        views(dialog != null ? dialog.getWindow().getDecorView() : app.root, out);
        return out;
    }
    /** A view's text, or its hint in brackets when it has none, and its field error if any. */
    static String text(TextView view) {
        String text = view.getText().length() > 0 ? view.getText().toString() : "[" + view.getHint() + "]";
        return view.getError() != null ? text + "  !! " + view.getError() : text;
    }
    static String text(MainActivity app) {
        StringBuilder out = new StringBuilder();
        for (TextView view : shown(app)) out.append(text(view)).append('\n');
        for (CharSequence item : items()) out.append("- ").append(item).append('\n');
        return out.toString();
    }
    /** The list items of the open dialog, none when it has no list. */
    static CharSequence[] items() {
        try { return shadowOf((AlertDialog) dialog()).getItems(); } catch (RuntimeException none) { return new CharSequence[0]; }
    }
    static TextView find(MainActivity app, String label) {
        for (TextView view : shown(app)) if (view instanceof android.widget.EditText && label.contentEquals(String.valueOf(view.getHint()))) return view;
        for (TextView view : shown(app)) if (label.contentEquals(view.getText()) || label.contentEquals(String.valueOf(view.getHint()))) return view;
        throw new AssertionError("No \"" + label + "\" on:\n" + text(app));
    }
    static void tap(MainActivity app, String label) throws InterruptedException {
        CharSequence[] items = items();
        for (int i = 0; i < items.length; i++)
            if (label.contentEquals(items[i])) { shadowOf((AlertDialog) dialog()).clickOnItem(i); idle(app); return; }
        find(app, label).performClick(); idle(app);
    }
    static void type(MainActivity app, String field, String value) { find(app, field).setText(value); }

    /** MainActivity with the stand-in up, on its sign-in screen. */
    static MainActivity launch() throws Exception {
        PosServer.start();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
    /**
     * Sets the session fields that a successful sign-in sets, from the stand-in's login, since the
     * licence check refuses every sign-in here; then loads that account's state as sign-in does.
     */
    static MainActivity signedIn(MainActivity app, String username, String password) throws Exception {
        JSONObject login = Api.call("/api/v1/auth/login", null, new JSONObject().put("username", username).put("password", password));
        app.token = login.getString("jwt_token"); app.cid = login.getJSONObject("company").getString("id");
        app.uid = login.getJSONObject("user").getString("id"); app.company = login.getJSONObject("company").getString("name");
        app.plan = login.getJSONObject("company").getString("plan"); app.user = login.getJSONObject("user").getString("full_name");
        app.loadPending(); app.restoreDraft(); app.navigate("Home"); idle(app);
        return app;
    }
}
