/*
 * Runs the whole point-of-sale client as one Android activity that rebuilds its view tree for each
 * screen through base(), which bumps a generation counter so late background results are
 * discarded. Network and storage work goes through run(), which executes a Job on a single worker
 * thread, sets the busy flag that disables buttons, and posts the outcome back to the UI thread.
 * get() adds an offline path that answers only paths OfflinePolicy accepts, from the workspace
 * cache. Checkout moves the Cart through an account-scoped draft, then a Pending envelope written
 * before sending, then submit(), which clears that envelope only after the receipt matches or the
 * server marks the request rejected. Sign-in sets the token and the company and user ids that
 * scope() and every account-keyed read and write depend on.
 */
package com.taldeza.pos.erp;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all session, cart and screen state as plain fields. Background jobs work from local copies
 * of the token, scope and offline flag taken before they are queued, so a sign-out during a
 * request does not change the values that request uses.
 */
public final class MainActivity extends Activity {
    /**
     * Runs on the worker thread and returns the parsed response; any exception it throws goes to
     * the failure callback given to run().
     */
    interface Job { JSONObject run() throws Exception; }
    /**
     * Runs on the UI thread with a job's response; an exception it throws is caught by run() and
     * shown through showError.
     */
    interface Result { void run(JSONObject response) throws Exception; }

    /**
     * Colors are packed ARGB ints passed straight to setColor and setTextColor; WHITE, as -1, has
     * every bit set and is opaque white.
     */
    static final int BG = -788491, WHITE = -1, INK = -15455708;
    static final int MUTED = -10915736, BORDER = -2299935, GREEN = -16220839, RED = -6149326;

    /**
     * A single worker thread keeps jobs from overlapping; run() also refuses to queue a second job
     * while busy is set.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Cart cart = new Cart();
    /**
     * Stores the checkout envelope that must outlive a failed or unanswered request; saved mirrors
     * its last read contents in memory.
     */
    Pending pending;
    Workspace workspace;
    /**
     * While non-null, the POS and cart screens show the recovery card instead of allowing a new
     * sale.
     */
    JSONObject saved;
    /**
     * Set when a stored pending envelope could not be read; it blocks a new sale exactly as an
     * unresolved checkout does.
     */
    boolean pendingUnreadable = false;
    /**
     * Set when the account's saved cart could not be restored or rolled back; the POS and cart
     * screens then show only the draft guard card.
     */
    boolean draftUnreadable = false;
    /**
     * busy blocks clicks and new jobs during a request; enrolled gates the cash confirmation and
     * is reset on each POS visit until the status check answers; offline marks a session signed in
     * without a server token.
     */
    boolean busy = false, enrolled = false, offline = false;
    String token, cid, uid, company = "", plan = "", user = "", screen = "Home";
    /**
     * Incremented by base() on every screen rebuild; run() compares it with the value captured at
     * start to drop callbacks aimed at a screen that no longer exists.
     */
    int generation = 0;
    /**
     * Product list for the current POS or Stock screen; it is reset before each fetch so searches
     * never run against another screen's data.
     */
    JSONArray catalog = new JSONArray();
    EditText search;
    LinearLayout root, content, resultList;
    ScrollView scroll;
    ProgressBar progress;
    TextView status, heading;
    WebView printView;
    /**
     * Re-render action for screens that need arguments, such as a receipt, report or draft editor.
     * base() clears it, so each such screen sets it after calling base().
     */
    Runnable refreshAction;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps every screen of this window, including password, cart and receipt
        // views, out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // pending and workspace must exist before loadPending() reads the stored envelope; the
        // sign-in screen is always the first one shown.
        pending = new Pending(this); workspace = new Workspace(this); loadPending(); login();
    }
    /**
     * Rereads the pending envelope and records whether that failed. It is called at start, after
     * sign-in and after a failed save or clear, so saved tracks what storage actually holds.
     */
    void loadPending() {
        try { saved = pending.read(); pendingUnreadable = false; }
        catch (Exception e) { saved = null; pendingUnreadable = true; }
    }

    /**
     * Converts density-independent pixels to pixels, rounding half up: at density 2.75, dp(10) is
     * (int)(27.5 + 0.5) = 28.
     */
    int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Builds a rounded background; a stroke color of 0 means no border is drawn.
     */
    GradientDrawable shape(int fill, int stroke, int radiusDp) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radiusDp));
        if (stroke != 0) d.setStroke(dp(1), stroke); return d;
    }
    LinearLayout col() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l;
    }
    TextView txt(String v, int sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(v); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        t.setLineSpacing(dp(2), 1); return t;
    }
    void space(LinearLayout parent, int h) { View v = new View(this); parent.addView(v, new LinearLayout.LayoutParams(1, dp(h))); }
    void pad(LinearLayout l, int v) { l.setPadding(dp(v), dp(v), dp(v), dp(v)); }
    /**
     * Adds the child at full parent width and wrap-content height, since -1 and -2 are
     * MATCH_PARENT and WRAP_CONTENT.
     */
    void add(LinearLayout parent, View child) { parent.addView(child, new LinearLayout.LayoutParams(-1, -2)); }
    /**
     * Appends a white bordered card with a 10dp bottom margin to parent and returns it so callers
     * can fill it.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout c = col(); c.setBackground(shape(WHITE, BORDER, 16)); pad(c, 14);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = dp(10); parent.addView(c, p); return c;
    }
    TextView button(String label, boolean primary, Runnable action) {
        TextView b = txt(label, 14, primary ? WHITE : GREEN, true); b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(48)); b.setPadding(dp(12), dp(8), dp(12), dp(8));
        b.setBackground(shape(primary ? GREEN : WHITE, primary ? 0 : BORDER, 12));
        b.setClickable(true); b.setFocusable(true);
        // Clicks are ignored while busy, so these buttons cannot start a second request or change
        // screens mid-request.
        b.setOnClickListener(v -> { if (!busy) action.run(); }); return b;
    }
    void action(LinearLayout parent, String label, boolean primary, Runnable r) {
        add(parent, button(label, primary, r)); space(parent, 8);
    }
    EditText field(String hint, int type) {
        EditText e = new EditText(this); e.setSingleLine(true); e.setTextSize(16); e.setTextColor(INK);
        e.setHintTextColor(MUTED); e.setHint(hint); e.setInputType(type); e.setPadding(dp(14), dp(10), dp(14), dp(10));
        // Turning off state saving stops the platform from restoring typed text, including
        // passwords, into a rebuilt view.
        e.setMinHeight(dp(52)); e.setBackground(shape(WHITE, BORDER, 12)); e.setSaveEnabled(false); return e;
    }

    /**
     * Replaces the whole content view for a new screen. Bumping generation invalidates pending job
     * results, and clearing refreshAction makes Refresh fall back to the screen title. progress
     * and status are recreated here, so note() and run() always act on the current screen's
     * widgets. With tabs, a Refresh button, an offline banner when needed and the five-tab bar are
     * added, with the tab matching the title highlighted.
     */
    void base(String title, boolean tabs) {
        generation++; screen = title; refreshAction = null; root = col(); root.setBackgroundColor(BG);
        // Pads the root by the system bar insets and consumes them, keeping the header and tab bar
        // clear of the status and navigation bars.
        root.setOnApplyWindowInsetsListener((v, i) -> {
            v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(),
                i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom());
            return i.consumeSystemWindowInsets();
        });
        setContentView(root); root.requestApplyInsets();
        LinearLayout header = row(); header.setPadding(dp(16), dp(12), dp(16), dp(10));
        LinearLayout text = col(); add(text, txt(tabs ? "KAAF  /  POS & ERP" : "KAAF  /  BUSINESS", 11, GREEN, true));
        add(text, heading = txt(title, 25, INK, true)); header.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        if (tabs) header.addView(button("Refresh", false, this::refresh),
                new LinearLayout.LayoutParams(-2, -2));
        add(root, header);
        if (tabs&&offline) {
            TextView banner = txt("OFFLINE · saved records only · no posting", 12, RED, true);
            banner.setPadding(dp(16), 0, dp(16), dp(6)); add(root, banner);
        }
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true); progress.setVisibility(View.GONE); root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        status = txt("", 13, RED, false); status.setPadding(dp(16), 0, dp(16), dp(4)); status.setVisibility(View.GONE);
        add(root, status);
        scroll = new ScrollView(this); scroll.setFillViewport(true); content = col();
        content.setPadding(dp(14), dp(6), dp(14), dp(12)); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        if (tabs) {
            LinearLayout nav = row(); nav.setBackgroundColor(WHITE); nav.setPadding(dp(5), dp(6), dp(5), dp(6));
            String[] labels = {"🏠\nHome", "🛒\nPOS", "📦\nStock", "🧾\nSales", "☰\nMore"};
            String[] names = {"Home", "POS", "Stock", "Sales", "More"};
            for (int i = 0; i < labels.length; i++) {
                // labels carry an emoji and a line break for display; names holds the plain screen
                // name that is compared with the title and passed to navigate().
                String label = names[i]; TextView tab = txt(labels[i], 12, title.equals(label) ? GREEN : MUTED, true);
                tab.setGravity(Gravity.CENTER); tab.setMinHeight(dp(54));
                if (title.equals(label)) tab.setBackground(shape(-2034711, 0, 10));
                tab.setOnClickListener(v -> { if (!busy) navigate(label); });
                nav.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
            }
            add(root, nav);
        }
    }

    /**
     * An empty message hides the status line; any other text shows it.
     */
    void note(String message) { status.setText(message); status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE); }
    /**
     * Starts at most one background job: it returns silently when busy, otherwise shows progress
     * and clears the status line. onFail, when given, replaces the default showError handling; an
     * exception thrown by either callback also reaches showError.
     */
    void run(Job job, Result onSuccess, java.util.function.Consumer<Exception> onFail) {
        if (busy) return; busy = true; progress.setVisibility(View.VISIBLE); note("");
        // results are dropped if the screen was rebuilt while the job ran
        int g = generation;
        worker.execute(() -> {
            JSONObject response = null; Exception error = null;
            try { response = job.run(); } catch (Exception e) { error = e; }
            Exception failure = error; JSONObject success = response;
            runOnUiThread(() -> {
                // busy is cleared before the staleness check so a dropped result never leaves the
                // UI locked; nothing else runs if the activity is finishing or the screen has been
                // rebuilt.
                busy = false; if (isFinishing() || isDestroyed() || generation != g) return; progress.setVisibility(View.GONE);
                try { if (failure == null) onSuccess.run(success); else if (onFail != null) onFail.accept(failure); else showError(failure); }
                catch (Exception e) { showError(e); }
            });
        });
    }
    /**
     * Maps a failure to the status line: license denials and API failures show their own message,
     * anything else a fixed connectivity notice. A 401 while holding a token offers signing in
     * again through logout(), which leaves the stored pending envelope in place.
     */
    void showError(Exception e) {
        if (e instanceof AndroidLicense.Denied) {
            note(e.getMessage());
            return;
        }
        if (e instanceof Api.Failure) {
            Api.Failure f = (Api.Failure) e; note(f.getMessage());
            if (f.status == 401 && token != null) {
                new AlertDialog.Builder(this).setMessage("Your session expired. Sign in again. Pending checkout is retained.")
                    .setPositiveButton("Sign in", (d, i) -> logout()).setNegativeButton("Close", null).show();
            }
        } else note("Connection or data unavailable. Check internet and retry. No automatic posting.");
    }
    /**
     * Storage key derived by OfflinePolicy from the current company and user ids; carts, cached
     * snapshots and business drafts are all read and written under it.
     */
    String scope() { return OfflinePolicy.scope(cid, uid); }
    /**
     * A response carrying _cached_at came from the offline cache; its epoch-millisecond stamp is
     * printed in the device's default time zone so the user sees the data's age.
     */
    void cacheNotice(JSONObject response) {
        if (response.has("_cached_at")) note("Offline snapshot · " + new java.text.SimpleDateFormat("dd-MM-yy HH:mm", java.util.Locale.US)
            .format(new java.util.Date(response.optLong("_cached_at"))) + " · Not current server data.");
    }
    /**
     * Token, scope and offline state are captured on the UI thread before queuing. Online,
     * workspace.fetch serves the path; offline, a path OfflinePolicy rejects fails with a license
     * denial and any other comes from the entry stored as "cache:" plus the path, failing when
     * none exists. The cache notice is written after onSuccess so a note from that callback cannot
     * hide it.
     */
    void get(String path, Result onSuccess) {
        String jwt = token, scoped = scope(); boolean isOffline = offline;
        run(() -> {
            if (!isOffline) return workspace.fetch(scoped, path, jwt);
            if (!OfflinePolicy.cacheable(path))
                throw new AndroidLicense.Denied("Online sign-in required for this action.");
            JSONObject cached = workspace.read(scoped, "cache:"+path, true);
            if (cached == null) throw new AndroidLicense.Denied("No current offline snapshot. Sign in online to refresh.");
            return cached;
        }, response -> { onSuccess.run(response); cacheNotice(response); }, null);
    }
    /**
     * Persists the cart for this account. On failure the in-memory cart is reloaded from storage
     * to undo the change just made; if even that fails, draftUnreadable blocks further checkout.
     * Returning false lets callers keep their dialog or screen open.
     */
    boolean saveDraft() {
        try { workspace.saveCart(scope(), cart); return true; }
        catch (Exception e) {
            try { workspace.restoreCart(scope(), cart); } catch (Exception ignored) { draftUnreadable=true; }
            note("Could not save encrypted draft. No checkout sent."); return false;
        }
    }
    /**
     * Loads the account's saved cart after sign-in; if that fails the cart is emptied and
     * draftUnreadable makes the POS and cart screens show the guard card.
     */
    void restoreDraft() { try { workspace.restoreCart(scope(), cart); draftUnreadable=false; } catch (Exception e) { cart.clear(); draftUnreadable=true; } }
    void draftGuard() {
        LinearLayout c = card(content); add(c, txt("Saved draft unavailable", 18, RED, true));
        add(c, txt("Do not clear app data. Contact support before starting a new checkout.", 14, MUTED, false));
    }
    /**
     * Returns an empty string for a null object, a missing key or an explicit JSON null, so
     * callers test isEmpty() instead of handling null.
     */
    static String str(JSONObject o, String k) { return o == null || o.isNull(k) ? "" : o.optString(k, ""); }
    /**
     * Reformats to dd-MM-yy. A value starting with a yyyy-MM-dd prefix is sliced by position:
     * characters 8–9 give the day, 5–6 the month and 2–3 the two-digit year, and any time part is
     * dropped. Otherwise the value is parsed strictly with the HTTP-style pattern and printed in
     * UTC; anything that fails both is returned unchanged.
     */
    static String date(String v) {
        if (v.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}.*")) return v.substring(8,10)+"-"+v.substring(5,7)+"-"+v.substring(2,4);
        try { java.text.SimpleDateFormat p = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", java.util.Locale.US);
            p.setLenient(false); java.text.SimpleDateFormat out = new java.text.SimpleDateFormat("dd-MM-yy", java.util.Locale.US);
            out.setTimeZone(java.util.TimeZone.getTimeZone("UTC")); return out.format(p.parse(v)); } catch (Exception e) { return v; }
    }
    /**
     * Prefixes Rs to Cart's formatting of a decimal string; any exception, such as from a
     * non-numeric value, returns the input unchanged so display code never throws here.
     */
    static String money(String value) {
        try { return "Rs "+Cart.money(new java.math.BigDecimal(value)); } catch (Exception e) { return value; }
    }
    /**
     * Normalises a decimal string for the cart: "12.500" becomes "12.5", and "100" stays "100"
     * because toPlainString avoids the 1E+2 form. Non-numeric input throws NumberFormatException,
     * which quantity() shows as an invalid price.
     */
    static String numeric(String value) {
        return new java.math.BigDecimal(value).stripTrailingZeros().toPlainString();
    }
    /**
     * Unlike optJSONArray, a missing or non-array key throws JSONException, which run() reports as
     * the generic failure notice.
     */
    static JSONArray array(JSONObject o, String k) throws JSONException {
        return o.getJSONArray(k);
    }

    /**
     * Builds the sign-in card. The license key field stays hidden until the activate button
     * reveals it, and the checkbox chooses whether a company selection is requested.
     */
    void login() {
        base("Sign in", false); LinearLayout c = card(content);
        android.widget.ImageView logo = new android.widget.ImageView(this);
        logo.setImageResource(getApplicationInfo().icon); logo.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams mark = new LinearLayout.LayoutParams(dp(96), dp(96));
        mark.gravity = Gravity.CENTER_HORIZONTAL; c.addView(logo, mark);
        space(c, 12);
        add(c, txt("Your business, anywhere.", 24, INK, true)); space(c, 6);
        add(c, txt("Secure business workspace · v4.0.14", 14, MUTED, false)); space(c, 20);
        EditText username = field("Username / Email / Mobile", InputType.TYPE_CLASS_TEXT);
        EditText password = field("Password", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText licence = field("V2 license key (first activation)",
            InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        add(c, username); space(c, 10); add(c, password); space(c, 10); add(c, licence);
        licence.setVisibility(View.GONE);
        action(c, "Activate / replace license", false, () -> licence.setVisibility(View.VISIBLE));
        android.widget.CheckBox other = new android.widget.CheckBox(this);
        other.setText("Use another company (online)"); other.setTextColor(INK);
        add(c, other);
        action(c, "Sign in securely", true, () -> {
            String user = username.getText().toString().trim(), pass = password.getText().toString();
            String key = licence.getText().toString().trim();
            // Rejects empty fields, usernames over 200 characters and passwords over 72 bytes once
            // encoded as UTF-8; a password of 30 three-byte characters is 90 bytes and is refused
            // although it has only 30 characters.
            if (user.isEmpty()||user.length()>200||pass.isEmpty()||pass.getBytes(java.nio.charset.StandardCharsets.UTF_8).length>72) {
                note("Enter username, email or mobile and password."); return; }
            // Password and key fields are wiped before the request so the values do not stay in
            // the widgets.
            password.setText(""); licence.setText("");
            // A checked box passes "*" as the company selection; the chooser in signInAccount
            // later retries with a specific account id in that position.
            signInAccount(user, pass, key, other.isChecked()?"*":"");
        });
        action(c, "Open online portal", false, () -> web("/login.php"));
        add(c, txt("Cloud-enabled V2 license required. After online activation, offline sign-in follows your signed license validity. Saved snapshots and drafts only. No passwords or session tokens saved.", 12, MUTED, false));
    }
    /**
     * Calls AndroidLicense.signIn on the worker. On success the company and user ids must parse as
     * UUIDs, which also normalises their text, and an online response must carry a non-empty
     * jwt_token. Pending and draft state are then reloaded under the new account's scope before
     * Home is shown.
     */
    void signInAccount(String username, String password, String key, String selectedCompany) {
        run(()->AndroidLicense.signIn(workspace,username,password,key,selectedCompany), response -> {
                JSONObject co = response.getJSONObject("company"), us = response.getJSONObject("user");
                cid = UUID.fromString(co.getString("id")).toString(); uid = UUID.fromString(us.getString("id")).toString();
                // An offline sign-in leaves token null; navigate() accepts that because offline is
                // true.
                offline = response.optBoolean("offline"); token = offline ? null : response.getString("jwt_token");
                if (!offline && token.isEmpty()) throw new JSONException("Missing token");
                company = co.getString("name"); plan = co.optString("plan", ""); user = us.optString("full_name", username);
                loadPending(); restoreDraft(); navigate("Home");
            }, e -> { if (e instanceof Api.Failure && ((Api.Failure)e).companies!=null) {
                JSONArray choices = ((Api.Failure)e).companies;
                try {
                    if (choices.length()<2||choices.length()>8) throw new JSONException("Invalid selection");
                    String[] labels = new String[choices.length()]; String[] accountIds = new String[choices.length()];
                    for (int i=0;i<choices.length();i++) {
                        JSONObject choice = choices.getJSONObject(i);
                        labels[i] = choice.getString("name")+" / "+choice.getString("username");
                        accountIds[i] = UUID.fromString(choice.getString("account_id")).toString();
                    }
                    new AlertDialog.Builder(this).setTitle("Select your company and account")
                        .setItems(labels, (d,i)->signInAccount(username,password,key,accountIds[i]))
                        .setNegativeButton("Cancel", null).show();
                } catch (Exception selectionError) { note("Company selection unavailable. Try again."); }
            } else showError(e); });
    }
    /**
     * Clears session, cart, catalog and print state, then shows sign-in. The stored pending
     * envelope and saved draft are not deleted and saved is left as it is; the next sign-in
     * reloads both for that account.
     */
    void logout() {
        token = null; offline = false; enrolled = false; draftUnreadable = false; cid = uid = null; company = plan = user = "";
        cart.clear(); catalog = new JSONArray(); search = null; resultList = null;
        if (printView != null) { printView.destroy(); printView = null; }
        login();
    }

    /**
     * Prefers the screen's own refreshAction; otherwise it re-enters the screen by title, routing
     * Cart, tab screens and module names to their builders, and any other title to More.
     */
    void refresh() {
        if (refreshAction != null) { refreshAction.run(); return; }
        if (screen.equals("Cart")) cartScreen();
        else if (java.util.Arrays.asList("Home","POS","Stock","Sales","More").contains(screen)) navigate(screen);
        else if (java.util.Arrays.asList("Customers","Vendors","Expenses","Bank","Staff","Purchase orders",
            "Delivery challans","Reports","Accounts","E-commerce","License & settings").contains(screen)) module(screen);
        else navigate("More");
    }

    /**
     * Without a token the session must be offline; otherwise sign-in is shown. Any destination
     * other than the four named tabs, including More, opens the modules menu.
     */
    void navigate(String destination) {
        if (token == null && !offline) { login(); return; }
        switch (destination) {
            case "Home": home(); break; case "POS": products(true); break;
            case "Stock": products(false); break; case "Sales": sales(); break; default: more(); break;
        }
    }
    /**
     * Shows the pending-checkout warning when an envelope is stored or unreadable. The metric grid
     * is added empty and filled when the stats request returns, so the quick actions below render
     * at once.
     */
    void home() {
        base("Home", true); LinearLayout hero = card(content); hero.setBackground(shape(GREEN,0,18));
        add(hero, txt("BUSINESS WORKSPACE", 11, -2951709, true)); space(hero, 6);
        add(hero, txt(company, 23, WHITE, true)); add(hero, txt(user + "  ·  " + plan.toUpperCase(java.util.Locale.ROOT), 13, -2951709, false));
        if (saved != null || pendingUnreadable) {
            LinearLayout pendingCard = card(content); add(pendingCard, txt("Pending checkout", 18, RED, true));
            add(pendingCard, txt("Resolve the saved request before starting another sale.", 13, MUTED, false));
            action(pendingCard, "Review pending", false, () -> navigate("POS"));
        }
        LinearLayout grid = col(); add(content, grid); get("/api/v1/stats", response -> {
                JSONObject s = response.getJSONObject("stats");
                metricRow(grid, "Total sales", money(str(s,"total_sales")), "Sales", "Invoices", str(s,"invoices"), "Sales");
                metricRow(grid, "Products", str(s,"products"), "Stock", "Customers", str(s,"customers"), "Customers");
            });
        space(content, 4); add(content, txt("Quick actions", 17, INK, true)); space(content, 8);
        LinearLayout actions = card(content);
        action(actions, "🛒  New cash sale", true, () -> navigate("POS"));
        action(actions, "👥  Customers", false, () -> module("Customers"));
        action(actions, "📊  Reports & accounts", false, () -> module("Reports"));
        action(actions, "🛍  E-commerce", false, () -> module("E-commerce"));
    }
    /**
     * Builds two equal-width tiles. Customers is a module rather than a tab, so its tile calls
     * module(); navigate() would send that name to More.
     */
    void metricRow(LinearLayout grid, String l1,String v1,String s1,String l2,String v2,String s2) {
        LinearLayout row = row(); String[] labels={l1,l2},values={v1,v2},screens={s1,s2};
        for (int i=0;i<2;i++){ String target=screens[i]; LinearLayout tile=col(); tile.setBackground(shape(WHITE,BORDER,14)); pad(tile,12); add(tile,txt(labels[i],12,MUTED,false)); add(tile,txt(values[i],20,INK,true));
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); lp.setMargins(i==0?0:dp(5),0,i==0?dp(5):0,dp(10)); row.addView(tile,lp); tile.setOnClickListener(v->{ if(!busy){ if(target.equals("Customers")) module(target); else navigate(target); } }); }
        add(grid,row);
    }

    /**
     * Shared builder for POS (forSale) and Stock. POS is blocked first by an unresolved or
     * unreadable checkout, then by an unreadable draft; otherwise enrolled is reset to false until
     * the enrollment check below answers.
     */
    void products(boolean forSale) {
        base(forSale ? "POS" : "Stock", true);
        if (forSale && (pendingUnreadable || saved != null)) { pendingScreen(); return; }
        if (forSale && draftUnreadable) { draftGuard(); return; }
        // The local cart here is the card layout; this.cart is the session cart whose item count
        // and total are shown.
        if (forSale) { enrolled = false; LinearLayout cart = card(content); add(cart, txt("Cash checkout", 18, INK, true)); add(cart, txt(this.cart.items.size() + " items  ·  " + money(Cart.money(this.cart.total())), 16, GREEN, true)); space(cart, 8); add(cart, txt("Posting requires shared inventory enrollment. Check readiness in the online portal.", 12, MUTED, false)); action(cart, "View cart", true, this::cartScreen); }
        else add(content, txt("Catalog · first 1,000 products", 12, MUTED, false));
        LinearLayout searchRow = row(); search = field("Search name / scan SKU", InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchRow.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        TextView scan = button("📷 Scan", false, () -> startActivityForResult(new android.content.Intent(this, ScanActivity.class), 12));
        LinearLayout.LayoutParams scanParams = new LinearLayout.LayoutParams(-2, -2); scanParams.leftMargin = dp(8);
        searchRow.addView(scan, scanParams); add(content, searchRow); space(content, 8);
        resultList = col(); add(content, resultList);
        // Each edit re-filters the loaded catalog; edits made during a request are skipped because
        // the list is redrawn when the fetch completes.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence a,int b,int c,int d){} public void onTextChanged(CharSequence a,int b,int c,int d){ if(!busy) renderProducts(forSale); } public void afterTextChanged(Editable e){} });
        // The IME search action, or an Enter key release, treats the text as a scanned SKU and
        // looks for an exact match.
        search.setOnEditorActionListener((v,actionId,event) -> {
            boolean enter = event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER&&event.getAction()==android.view.KeyEvent.ACTION_UP;
            if (actionId == EditorInfo.IME_ACTION_SEARCH||enter) { if(!busy) barcode(search.getText().toString().trim(), forSale); return true; } return false;
        });
        // The worker fetches products and, for a live POS response, asks the shared-market status
        // endpoint whether posting is allowed, recording false if that call fails. enrolled
        // becomes true only for a live POS response that says enrolled, so a cached catalog always
        // leaves checkout disabled.
        catalog=new JSONArray(); String jwt=token, scoped=scope(); run(()->{ JSONObject r=workspace.fetch(scoped,"/api/v1/products",jwt); if(forSale&&!r.has("_cached_at")) {try{r.put("enrolled", Api.call("/api/v1/shared-market/status",jwt,null).optBoolean("enrolled",false));}catch(Exception e){r.put("enrolled",false);}} return r; }, response -> { catalog=array(response,"products"); enrolled=forSale&&!response.has("_cached_at")&&response.optBoolean("enrolled",false); renderProducts(forSale); if(response.has("_cached_at")) cacheNotice(response); else if(forSale&&!enrolled) note("Shared inventory not enrolled. Cart review only; posting disabled."); }, null);
    }
    /**
     * Case-insensitive substring match on the SKU and name joined by a space; an empty query
     * matches every product. found counts all matches while cards stop at 80: with 95 matches, 80
     * cards are drawn and the footer reads Showing 80 of 95.
     */
    void renderProducts(boolean forSale) {
        // resultList is null after sign-out, so a watcher or scanner call then does nothing.
        if (resultList == null) return; resultList.removeAllViews(); String query = search.getText().toString().trim().toLowerCase(java.util.Locale.ROOT); int found = 0, shown = 0;
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject p = catalog.optJSONObject(i); if (p==null) continue;
            String sku = str(p,"sku"), name = str(p,"name"); if (!(sku + " " + name).toLowerCase(java.util.Locale.ROOT).contains(query)) continue; found++;
            // shown is post-incremented, so the 81st match is the first one skipped.
            if (shown++ >= 80) continue;
            LinearLayout c = card(resultList); add(c, txt(name, 16, INK, true)); add(c, txt(sku + "  ·  " + str(p, "unit"), 12, MUTED, false));
            add(c, txt(money(str(p, "base_sale_price"))+"  |  Stock: "+str(p,"stock_quantity"), 14, GREEN, true));
            if (forSale) { space(c,6); action(c,"Add to cart",false,() -> quantity(p)); }
        }
        if (found == 0) add(resultList, txt("No matching products.", 14, MUTED, false));
        if (found > 80) add(resultList, txt("Showing 80 of " + found + " matches. Refine search.", 12, MUTED, false));
    }
    /**
     * Exact SKU lookup over the catalog. One match opens the quantity dialog on POS only and does
     * nothing on Stock; zero or several matches post a notice.
     */
    void barcode(String code, boolean forSale) {
        if (code.isEmpty()) return;
        JSONObject match = null; int matches = 0;
        // a 13-digit code with a leading zero also matches the SKU without it
        for (int i=0;i<catalog.length();i++){ JSONObject product=catalog.optJSONObject(i); if(product==null) continue;
            String sku=str(product,"sku"); if(sku.equals(code)||(code.length()==13&&code.startsWith("0")&&sku.equals(code.substring(1)))){matches++;match=product;} }
        if (matches==1&&forSale) quantity(match); else if(matches>1) note("Multiple matching SKUs. Select the correct product."); else if(matches==0) note("No exact SKU match. Search by product name.");
    }
    /**
     * Request code 12 matches the scanner launch in products(). The code is copied into the search
     * box, which re-filters through the watcher, and then matched exactly, with POS mode taken
     * from the current screen title.
     */
    @Override protected void onActivityResult(int request, int result, android.content.Intent data) {
        super.onActivityResult(request,result,data);
        if(request==12&&result==RESULT_OK&&data!=null&&search!=null&&(screen.equals("POS")||screen.equals("Stock"))){ String code=data.getStringExtra("code"); if(code!=null){ search.setText(code); barcode(code,screen.equals("POS")); } }
    }
    /**
     * Refuses products that have a parent_sku. The Add button's listener is replaced once the
     * dialog shows, so a failed add leaves the dialog open with an error instead of dismissing it.
     */
    void quantity(JSONObject p) {
        if (!str(p,"parent_sku").isEmpty()) { note("Variant stock requires separate review."); return; }
        EditText qty = field("Quantity", InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); qty.setText("1");
        LinearLayout box=col(); pad(box,16); add(box,txt(str(p,"name")+" · "+money(str(p,"base_sale_price")),15,INK,true));
        space(box,8); add(box,qty); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Add item").setView(box).setNegativeButton("Cancel",null).setPositiveButton("Add",null).create();
        dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            // Any exception from numeric() or cart.add, for bad quantity, price or stock text,
            // lands in the field error below.
            try { cart.add(str(p,"sku"), str(p,"name"), numeric(str(p,"base_sale_price")), qty.getText().toString().trim(), str(p,"stock_quantity"));
                // saveDraft has already tried to roll the cart back, so the dialog stays open
                // without dismissing or showing the cart.
                if (!saveDraft()) { qty.setError("Draft could not be saved."); return; }
                dialog.dismiss(); cartScreen(); }
            catch(Exception e){ qty.setError("Invalid quantity, price or available stock."); }
        })); dialog.show();
    }
    /**
     * Prints only a non-empty cart with no unresolved checkout or unreadable draft, labelled as an
     * unposted quotation. Every text value passes through esc() before it enters the markup.
     */
    void printDraft() {
        if(cart.items.isEmpty()||saved!=null||pendingUnreadable||draftUnreadable) return;
        StringBuilder html=new StringBuilder("<!doctype html><meta charset=utf-8><style>body{font:13px sans-serif}td{padding:5px;border-bottom:1px solid #ddd}table{width:100%}</style><h2>"+esc(company)+"</h2><h3>UNPOSTED QUOTATION</h3><p>Not an invoice or payment receipt. Prices and stock subject to live verification.</p><table>");
        for(Cart.Item i:cart.items.values()) html.append("<tr><td>").append(esc(i.name)).append("</td><td>").append(esc(i.qty.toPlainString())).append(" × ").append(esc(money(i.price.toPlainString()))).append("</td><td>").append(esc(money(Cart.money(Cart.line(i.qty,i.price))))).append("</td></tr>");
        choosePrint(html.append("</table><h3>Estimated total: ").append(esc(money(Cart.money(cart.total())))).append("</h3>").toString());
    }
    /**
     * The loop walks a copy of the item values so Remove can delete from the map; a successful
     * save then rebuilds the screen. The cash confirmation appears only when enrolled is set and
     * the cart has items; otherwise the user is told to refresh POS.
     */
    void cartScreen() {
        base("Cart", true); if(saved!=null||pendingUnreadable){ pendingScreen(); return; } if(draftUnreadable){ draftGuard(); return; }
        for (Cart.Item it : new java.util.ArrayList<>(cart.items.values())) {
            LinearLayout c=card(content); add(c,txt(it.name,16,INK,true));
            add(c,txt(it.qty.toPlainString()+" × "+money(it.price.toPlainString())+"  =  "+money(Cart.money(Cart.line(it.qty,it.price))),14,MUTED,false));
            action(c,"Remove",false,()-> { cart.items.remove(it.sku); if(saveDraft()) cartScreen(); });
        }
        LinearLayout totals=card(content); add(totals,txt("Total  "+money(Cart.money(cart.total())),23,GREEN,true)); add(totals,txt("Cash only · PKR · tax-free items only · no credit, discount or delivery charges",12,MUTED,false)); space(totals,8);
        action(totals,"Add more items",false,()->navigate("POS")); if(!cart.items.isEmpty()) action(totals,"Print unposted quotation",false,this::printDraft);
        if(!enrolled){ add(totals,txt("Draft saved on this device. Reconnect and refresh POS before posting.",13,MUTED,true)); action(totals,"Refresh catalog & readiness",false,()->navigate("POS")); }
        // Only the dialog's positive button reaches prepare(); Cancel sends nothing.
        if(enrolled&&!cart.items.isEmpty()) action(totals,"Confirm cash received",true,()->new AlertDialog.Builder(this).setTitle("Confirm cash payment").setMessage("Confirm these items are tax-free and you received "+money(Cart.money(cart.total()))+" in cash. The server will verify stock, prices and accounting readiness before posting.").setNegativeButton("Cancel",null).setPositiveButton("Post invoice",(d,w)->prepare()).show());
    }
    /**
     * Rechecks every precondition, then asks the server about enrollment again just before
     * sending. A lapsed enrollment clears enrolled and redraws the cart without sending anything.
     */
    void prepare() {
        if(offline){ note("Sign in online before checkout."); return; }
        if(saved!=null||pendingUnreadable||draftUnreadable||cart.items.isEmpty()||!enrolled) return;
        get("/api/v1/shared-market/status", response -> { if(!response.optBoolean("enrolled",false)){ enrolled=false; cartScreen(); note("Shared inventory enrollment is no longer active. No checkout sent."); return; } saveAndSubmit(); });
    }
    /**
     * Builds the checkout with a fresh random request_id and writes the envelope to pending
     * storage before any network call, so an interrupted request leaves a record that submit()
     * resends unchanged. Quantities are sent without trailing zeros and prices through Cart.money.
     * If the write fails, storage is reread so saved reflects what actually persisted.
     */
    void saveAndSubmit() {
        if(offline){ note("Sign in online before checkout."); return; }
        try {
            if (saved != null||pendingUnreadable||draftUnreadable||cart.items.isEmpty()||!enrolled) return;
            JSONArray items = new JSONArray(); for (Cart.Item i:cart.items.values()) items.put(new JSONObject().put("sku",i.sku).put("qty",i.qty.stripTrailingZeros().toPlainString()).put("price",Cart.money(i.price)));
            JSONObject pay = new JSONObject().put("request_id", UUID.randomUUID().toString()).put("cash_received",true).put("items",items);
            // Company and user ids sit beside the payload so recovery can refuse to resend it
            // under a different account.
            JSONObject envelope=new JSONObject().put("company",cid).put("user",uid).put("total",Cart.money(cart.total())).put("payload",pay);
            pending.save(envelope); saved=envelope; submit();
        } catch (Exception e) { loadPending(); note("Unable to securely save request. No new checkout sent."); }
    }
    /**
     * Recovery view for an unresolved checkout: an unreadable envelope gets only a warning, one
     * from another company or user offers sign-out, and otherwise the total and a retry of the
     * same request are shown.
     */
    void pendingScreen() {
        LinearLayout c=card(content); add(c,txt("Checkout recovery",20,RED,true));
        if(pendingUnreadable) { add(c,txt("Saved checkout cannot be decrypted. Do not clear app data or create another invoice until support verifies the outcome.",14,MUTED,false)); return; }
        if(!cid.equals(str(saved,"company"))||!uid.equals(str(saved,"user"))) { add(c,txt("A different account has an unresolved checkout on this device. Sign in with the original company and user.",14,MUTED,false)); action(c,"Sign out",false,this::logout); return; }
        add(c,txt("Pending total: "+money(str(saved,"total")),18,INK,true)); add(c,txt("Retry sends exactly the original request ID and items. Never create a second sale while the outcome is unknown.",14,MUTED,false)); space(c,10); action(c,"Retry same checkout",true,this::submit); action(c,"View recent invoices",false,this::sales);
    }
    /**
     * Resends the saved payload as is. The receipt is accepted only if invoice_no is CASH- plus
     * the request id and grand_total equals the saved total numerically; compareTo treats 150.00
     * and 150.0 as equal. A mismatch throws inside the success callback, so the envelope is kept.
     */
    void submit() {
        if(offline){ note("Sign in online before resuming checkout."); return; }
        if(saved==null||pendingUnreadable||!cid.equals(str(saved,"company"))||!uid.equals(str(saved,"user"))) return;
        try { JSONObject pay=saved.getJSONObject("payload"); String requestId=pay.getString("request_id"), jwt=token, total=str(saved,"total"); run(()->Api.call("/api/v1/secure-checkout",jwt,pay), response -> {
            if(!("CASH-"+requestId).equals(response.getString("invoice_no"))||new java.math.BigDecimal(total).compareTo(new java.math.BigDecimal(response.getString("grand_total")))!=0) throw new JSONException("Receipt mismatch");
            // The uuid must parse before any state is cleared; then the stored cart, the pending
            // envelope and the in-memory cart are cleared in that order and a confirmation screen
            // is built.
            UUID.fromString(response.getString("uuid")); workspace.clear(scope(),"cart"); pending.clear(); saved=null; cart.clear(); base("Invoice posted",true);
            LinearLayout c=card(content); add(c,txt("✓  Payment recorded",22,GREEN,true)); add(c,txt(str(response,"invoice_no"),14,INK,true)); add(c,txt(date(str(response,"sale_date"))+"  ·  "+money(str(response,"grand_total")),18,INK,true));
            action(c,"Open receipt",true,()->invoice(response.optString("uuid"))); action(c,"New sale",false,()->navigate("POS"));
        }, e -> {
            // A failure flagged rejected drops the envelope and reopens POS with enrollment reset.
            // Any other failure keeps the envelope and shows the recovery screen with the error,
            // so no second sale can start while the outcome is unknown.
            if(e instanceof Api.Failure&&((Api.Failure)e).rejected) { try { pending.clear(); saved=null; enrolled=false; products(true); note(e.getMessage()+". Checkout rejected; verify the cash received before retrying."); } catch(Exception clear){ loadPending(); note("Cannot clear rejected request. Contact support."); } }
            else { base("POS",true); pendingScreen(); showError(e); } });
        } catch (Exception e) { note("Saved request invalid. Contact support."); }
    }

    /**
     * Lists up to 200 invoices from the server, or from the offline snapshot, each with a button
     * that opens its receipt.
     */
    void sales() {
        base("Sales", true); add(content,txt("Latest 200 invoices",12,MUTED,false)); space(content,8);
        get("/api/v1/sales?limit=200", response -> {
            JSONArray items=array(response,"sales"); for(int i=0;i<items.length();i++){ JSONObject s=items.getJSONObject(i); LinearLayout c=card(content); add(c,txt(str(s,"invoice_no"),15,INK,true)); add(c,txt(date(str(s,"sale_date"))+"  ·  "+money(str(s,"grand_total")),14,GREEN,true)); action(c,"View receipt",false,()->invoice(str(s,"uuid"))); }
            if(items.length()==0) add(content,txt("No invoices.",14,MUTED,false));
        });
    }
    /**
     * The id must parse as a UUID before it is placed in the request path. The on-screen receipt
     * and a printable HTML copy are built from the same values; printing is offered only for CASH-
     * invoices, and others point to the portal.
     */
    void invoice(String id) {
        try{UUID.fromString(id);}catch(Exception e){note("Invalid invoice reference.");return;}
        base("Receipt",true); refreshAction=()->invoice(id); get("/api/v1/sales/"+id,response -> {
            JSONObject sale=response.getJSONObject("sale"); JSONArray items=array(response,"items");
            LinearLayout c=card(content); add(c,txt(company,20,INK,true)); add(c,txt(str(sale,"invoice_no")+"\n"+date(str(sale,"sale_date")),14,MUTED,false));
            StringBuilder html=new StringBuilder("<!doctype html><meta charset=utf-8><style>body{font:14px sans-serif;color:#142a24;margin:20px}table{width:100%;border-collapse:collapse}td,th{padding:8px;border-bottom:1px solid #ddd;text-align:left}h1{font-size:20px}</style><h1>"+esc(company)+"</h1><p>"+esc(str(sale,"invoice_no"))+"<br>"+esc(date(str(sale,"sale_date")))+"</p><table><tr><th>Item</th><th>Qty</th><th>Price</th><th>Total</th></tr>");
            for(int i=0;i<items.length();i++){ JSONObject item=items.getJSONObject(i); String nm=str(item,"product_name"),q=str(item,"quantity"),pr=money(str(item,"price_per_unit")),lt=money(str(item,"line_total"));
                space(c,8); add(c,txt(nm,15,INK,true)); add(c,txt(q+" × "+pr+"  =  "+lt,13,MUTED,false)); html.append("<tr><td>").append(esc(nm)).append("</td><td>").append(esc(q)).append("</td><td>").append(esc(pr)).append("</td><td>").append(esc(lt)).append("</td></tr>"); }
            // Optional sale totals are shown only when present, labelled by the key with
            // underscores replaced, so discount_amount prints as discount amount.
            for(String k:new String[]{"subtotal","discount_amount","delivery_charges"}){ String v=str(sale,k); if(!v.isEmpty()){ String label=k.replace('_',' '); add(c,txt(label+": "+money(v),13,MUTED,false)); html.append("<tr><td colspan=3>").append(esc(label)).append("</td><td>").append(esc(money(v))).append("</td></tr>"); } }
            String total=money(str(sale,"grand_total")); space(c,10); add(c,txt("Total  "+total,22,GREEN,true)); html.append("</table><h2>Total ").append(esc(total)).append("</h2>");
            if(str(sale,"invoice_no").startsWith("CASH-")) action(c,"Print / save PDF",true,()->choosePrint(html.toString()));
            else { add(c,txt("Preview only. Use the online portal for the official invoice, including taxes and adjustments.",12,MUTED,false)); action(c,"Open invoice portal",false,()->web("/dashboard/sales.php")); }
            action(c,"Back to sales",false,this::sales);
        });
    }
    /**
     * The ampersand is replaced first so entities added by later replacements are not escaped
     * again: a<b & c becomes a&lt;b &amp; c.
     */
    static String esc(String v){ return v.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;"); }
    /**
     * The chosen list index, 0, 1 or 2, is passed to print() as the paper choice.
     */
    void choosePrint(String html){ new AlertDialog.Builder(this).setTitle("Receipt paper").setItems(new String[]{"A4 invoice","80 mm receipt","54 mm receipt"},(d,i)->print(html,i)).show(); }
    /**
     * Renders the HTML in a WebView that is never added to the layout, with JavaScript, file,
     * content and network loads disabled, destroying any earlier print view. When loading finishes
     * the print dialog opens with A4 for choice 0 or a custom receipt size for 1 and 2; MediaSize
     * takes its dimensions in thousandths of an inch.
     */
    void print(String html, int paper){
        if(printView!=null) printView.destroy(); printView=new WebView(this); printView.getSettings().setJavaScriptEnabled(false); printView.getSettings().setAllowFileAccess(false); printView.getSettings().setAllowContentAccess(false); printView.getSettings().setBlockNetworkLoads(true);
        // The printed flag and the v == printView check keep a repeated callback, or a view
        // already replaced by a newer print, from opening a second print job.
        WebView view=printView; view.setWebViewClient(new WebViewClient(){ boolean printed=false; public void onPageFinished(WebView v,String url){ if(!printed&&v==printView&&!isFinishing()){ printed=true; PrintManager printer=(PrintManager)getSystemService(PRINT_SERVICE); printer.print("Kaaf invoice",v.createPrintDocumentAdapter("Kaaf invoice"),new PrintAttributes.Builder().setMediaSize(paper==0?PrintAttributes.MediaSize.ISO_A4:new PrintAttributes.MediaSize(paper==1?"KAAF80":"KAAF54", paper==1?"80 mm receipt":"54 mm receipt", paper==1?3150:2126, 11811)).build()); } } });
        // Loads the markup inline as UTF-8 HTML; the end of this load triggers the print callback
        // above.
        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Opens only /login.php or a single /dashboard page named with lowercase letters and
     * underscores; any other path is ignored, so /dashboard/sales.php opens but
     * /dashboard/../x.php does not.
     */
    void web(String path){ if(!path.matches("/(?:login\\.php|dashboard/[a-z_]+\\.php)")) return; try{ startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://pos.example"+path))); }catch(Exception e){note("No browser available.");} }
    /**
     * Module buttons pass the same names refresh() recognises, so Refresh rebuilds whichever
     * module is open.
     */
    void more() { base("More", true); LinearLayout c=card(content); add(c,txt("Business modules",18,INK,true)); for(String t:new String[]{"Customers","Vendors","Expenses","Bank","Staff","Purchase orders","Delivery challans","Reports","Accounts","E-commerce","License & settings"}) action(c,t,false,()->module(t)); LinearLayout t=card(content); action(t,"Open full online ERP",false,()->web("/dashboard/index.php")); action(t,"Manage live records",true,()->NativeRecords.menu(this)); action(t,"📝  Business drafts",false,this::businessDrafts); action(t,"Offline workspace",false,this::offlineSettings); action(t,"Sign out",false,this::logout); add(t,txt("v4.0.14 · Encrypted offline drafts\nNo offline inventory posting.",12,MUTED,false)); }
    /**
     * Lists device-only drafts newest first by reading stored rows in reverse; a missing store
     * means no drafts. Each card previews fields 1 to 3 of the type's field list, because index 0
     * is not an input field.
     */
    void businessDrafts() {
        base("Business drafts", true); refreshAction=this::businessDrafts; LinearLayout intro=card(content);
        add(intro,txt("Native data entry",19,INK,true)); action(intro,"Manage live records",true,()->NativeRecords.menu(this));
        add(intro,txt("Save and edit work items offline. These are not posted transactions, stock movements, staff records or official invoices. Review in the online ERP before recording them there.",13,MUTED,false));
        // The type chooser shows the first entry of each DraftForms.TYPES row and opens an empty
        // editor for the picked type.
        action(intro,"New draft",true,()->{ String[] names=new String[DraftForms.TYPES.length]; for(int i=0;i<names.length;i++) names[i]=DraftForms.TYPES[i][0];
            new AlertDialog.Builder(this).setTitle("Draft type").setItems(names,(dialog,index)->draftEditor(names[index],null)).show(); });
        try {
            JSONObject stored=workspace.read(scope(),"business-drafts",false); JSONArray rows=stored==null?new JSONArray():stored.getJSONArray("rows");
            if(rows.length()==0) add(content,txt("No saved drafts.",14,MUTED,false)); else for(int i=rows.length()-1;i>=0;i--){ JSONObject draft=rows.getJSONObject(i); String type=draft.getString("type");
                LinearLayout c=card(content); add(c,txt(type+" · Draft",16,INK,true)); JSONObject values=draft.getJSONObject("values"); String[] fields=DraftForms.type(type);
                for(int f=1;f<Math.min(4,fields.length);f++) add(c,txt(fields[f]+": "+values.optString(fields[f]),13,MUTED,false));
                action(c,"Edit draft",false,()->draftEditor(type,draft)); action(c,"Print review copy",false,()->printBusinessDraft(draft));
                action(c,"Discard draft",false,()->new AlertDialog.Builder(this).setMessage("Discard this unposted draft?").setNegativeButton("Cancel",null).setPositiveButton("Discard",(dialog,button)->{ try{writeBusinessDraft(draft,true); businessDrafts();}catch(Exception e){note("Could not discard draft.");} }).show()); }
        } catch(Exception e) { note("Encrypted draft storage unavailable. Do not clear app data."); }
    }
    /**
     * Builds one input per field after index 0; Amount, Unit cost, Sale price and Quantity get a
     * decimal keypad. A new draft's Date field starts at today's date as dd-MM-yy.
     */
    void draftEditor(String type, JSONObject existing) {
        base(type+" draft",true); refreshAction=()->draftEditor(type,existing); LinearLayout c=card(content); add(c,txt("Unposted · device only",13,MUTED,true));
        String[] fields=DraftForms.type(type); EditText[] inputs=new EditText[fields.length-1]; JSONObject values=existing==null?new JSONObject():existing.optJSONObject("values");
        for(int i=1;i<fields.length;i++){ String field=fields[i]; add(c,txt(field,13,INK,true)); EditText entry=field(field,java.util.Arrays.asList("Amount","Unit cost","Sale price","Quantity").contains(field)?InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL:InputType.TYPE_CLASS_TEXT); entry.setText(values==null?"":values.optString(field,"")); if(existing==null&&field.equals("Date")) entry.setText(new java.text.SimpleDateFormat("dd-MM-yy",java.util.Locale.US).format(new java.util.Date())); inputs[i-1]=entry; add(c,entry); space(c,8); }
        // Each value must pass DraftForms.validate; the first IllegalArgumentException marks that
        // field and returns before anything is written. An existing draft keeps its id so
        // writeBusinessDraft replaces it in place.
        action(c,"Save draft",true,()->{ try{ JSONObject safeValues=new JSONObject(); for(int i=1;i<fields.length;i++) try{safeValues.put(fields[i],DraftForms.validate(fields[i],inputs[i-1].getText().toString()));}catch(IllegalArgumentException invalid){inputs[i-1].setError(invalid.getMessage());inputs[i-1].requestFocus();return;}
            writeBusinessDraft(new JSONObject().put("id",existing==null?UUID.randomUUID().toString():existing.getString("id")).put("type",type).put("values",safeValues),false); businessDrafts();
        }catch(Exception e){note("Draft could not be saved.");} });
        action(c,"Cancel",false,this::businessDrafts);
    }
    /**
     * Rewrites the whole rows array: a row with the same id is replaced, or left out when
     * removing, and a new draft is appended. The 100-row cap applies only to new drafts, so with
     * 100 stored an edit still saves but a new draft throws.
     */
    void writeBusinessDraft(JSONObject draft, boolean remove) throws Exception {
        JSONObject stored=workspace.read(scope(),"business-drafts",false); JSONArray old=stored==null?new JSONArray():stored.getJSONArray("rows");
        JSONArray next=new JSONArray(); boolean found=false; String id=draft.getString("id");
        for(int i=0;i<old.length();i++){ JSONObject row=old.getJSONObject(i); if(id.equals(row.getString("id"))){found=true; if(!remove)next.put(draft);} else next.put(row); }
        if(!found&&!remove){ if(next.length()>=100) throw new IllegalStateException("Draft limit reached"); next.put(draft); }
        workspace.put(scope(),"business-drafts",new JSONObject().put("rows",next));
    }
    /**
     * Builds an HTML review copy of every field after index 0, escaped and labelled as unposted,
     * and hands it to the paper chooser.
     */
    void printBusinessDraft(JSONObject draft) {
        try{ String type=draft.getString("type"); JSONObject values=draft.getJSONObject("values"); StringBuilder html=new StringBuilder("<!doctype html><meta charset=utf-8><style>body{font:14px sans-serif}td{padding:8px;border-bottom:1px solid #ddd}table{width:100%}</style><h2>"+esc(company)+"</h2><h3>UNPOSTED "+esc(type.toUpperCase(java.util.Locale.ROOT))+" DRAFT</h3><p>For review only. No server record or accounting entry has been created.</p><table>"); String[] fields=DraftForms.type(type); for(int i=1;i<fields.length;i++) html.append("<tr><td>").append(esc(fields[i])).append("</td><td>").append(esc(values.optString(fields[i]))).append("</td></tr>"); choosePrint(html.append("</table>").toString());
        }catch(Exception e){ note("Draft preview unavailable."); }
    }
    /**
     * Offers the saved cart and snapshot clearing; discarding the cart is offered only when no
     * checkout is pending or unreadable and the draft is readable.
     */
    void offlineSettings() {
        base("Offline workspace", true); refreshAction=this::offlineSettings; LinearLayout c=card(content); add(c,txt("Encrypted device storage",20,INK,true));
        add(c,txt("Catalog, reports and records can be viewed for up to 24 hours after a successful live read. Offline sign-in follows your signed license validity after a successful online sign-in. Draft cart is saved separately and restored for the same account. No stock or invoice is posted offline.",14,MUTED,false));
        action(c,"Open saved cart",true,this::cartScreen); action(c,"Clear cached snapshots",false,()->new AlertDialog.Builder(this).setMessage("Clear downloaded snapshots for this account? Saved cart and pending checkout will be retained.").setNegativeButton("Cancel",null).setPositiveButton("Clear",(d,w)->{ try{workspace.clearCache(scope()); note("Cached snapshots cleared.");}catch(Exception e){note("Could not clear snapshots.");} }).show());
        if(saved==null&&!pendingUnreadable&&!draftUnreadable) action(c,"Discard unposted cart",false,()->new AlertDialog.Builder(this).setMessage("Discard the saved unposted cart? This does not change server stock or invoices.").setNegativeButton("Cancel",null).setPositiveButton("Discard",(d,w)->{ try{workspace.clear(scope(),"cart"); cart.clear(); note("Unposted cart discarded.");}catch(Exception e){note("Could not discard draft.");} }).show());
    }
    /**
     * Routes a module name to a read-only list with its response key and displayed fields, a
     * report menu or the store view. Purchase orders and delivery challans pass no portal path, so
     * they get no portal button. In an offline session the license card offers Sign in online,
     * which logs out to the sign-in screen.
     */
    void module(String name) {
        base(name,true); switch(name){case "Customers":list("/api/v1/customers","customers",new String[]{"name","phone","city","opening_balance"},"/dashboard/customers.php");break;case "Vendors":list("/api/v1/erp/vendors","vendors",new String[]{"name","phone","city","balance"},"/dashboard/vendors.php");break;case "Expenses":list("/api/v1/erp/expenses","rows",new String[]{"category","date","amount","payment_method","vendor_name"},"/dashboard/expenses.php");break;case "Bank":list("/api/v1/erp/bank-transactions","transactions",new String[]{"description","txn_date","account_code","debit","credit","reconciled"},"/dashboard/bank.php");break;case "Staff":list("/api/v1/erp/staff","staff",new String[]{"name","designation","department","join_date"},"/dashboard/hr.php");break;case "Purchase orders":list("/api/v1/erp/purchase-orders","orders",new String[]{"po_number","po_date","status","total"},null);break;case "Delivery challans":list("/api/v1/erp/delivery-challans","challans",new String[]{"dc_number","dc_date","status"},null);break;case "Reports":reportMenu(false);break;case "Accounts":reportMenu(true);break;case "E-commerce":commerce();break;case "License & settings":LinearLayout l=card(content); add(l,txt("Plan: "+plan,18,INK,true)); add(l,txt("Cloud-enabled V2 device license verified at sign-in. Manage registered devices and renewals in the portal.",13,MUTED,false)); if(offline) action(l,"Sign in online",true,this::logout); action(l,"License portal",false,()->web("/dashboard/license.php")); action(l,"Company settings",false,()->web("/dashboard/settings.php")); action(l,"Inventory readiness",false,()->web("/dashboard/inventory_readiness.php")); break; default:more();
        }
    }
    /**
     * Field 0 is each record's title in large bold text; later fields are prefixed with their
     * name. Fields whose names contain date are reformatted, amount-like names are shown as money,
     * empty values are skipped, and at most 200 records are drawn.
     */
    void list(String path,String key,String[] fields,String webPath){
        LinearLayout header=card(content); add(header,txt("Records · read-only (offline snapshot when available)",13,MUTED,true)); if(webPath!=null) action(header,"Manage in online portal",false,()->web(webPath));
        get(path,response -> { JSONArray items=array(response,key); if(items.length()==0) add(content,txt("No records.",14,MUTED,false));
            for(int i=0;i<Math.min(items.length(),200);i++){JSONObject o=items.getJSONObject(i);LinearLayout c=card(content);for(int f=0;f<fields.length;f++){String field=fields[f];String value=str(o,field);if(!value.isEmpty()){ if(field.contains("date"))value=date(value); if(java.util.Arrays.asList("opening_balance","balance","amount","debit","credit","total").contains(field))value=money(value); if(f!=0)value=field.replace('_',' ')+": "+value; add(c,txt(value,f==0?16:13,f==0?INK:MUTED,f==0)); }}}
            if(items.length()>200) add(content,txt("First 200 records shown. Use portal for more.",12,MUTED,false)); });
    }
    /**
     * accounts selects the accounting reports instead of the operational ones; each button passes
     * its title and API path to report().
     */
    void reportMenu(boolean accounts) { LinearLayout c=card(content); add(c,txt("Server reports",17,INK,true)); String[][] items=accounts?new String[][]{{"Trial balance","/api/v1/accounts/trial-balance"},{"Chart of accounts","/api/v1/accounts/coa"},{"Profit & loss","/api/v1/accounts/pnl"},{"Balance sheet","/api/v1/accounts/balance-sheet"}}:new String[][]{{"Inventory valuation","/api/v1/reports/inventory"},{"Daily sales","/api/v1/reports/sales_day"},{"Cashbook","/api/v1/reports/cashbook"},{"Tax summary","/api/v1/erp/tax-summary"}}; for(String[] item:items)action(c,item[0],false,()->report(item[0],item[1])); action(c,"Full online reports",false,()->web(accounts?"/dashboard/accounts.php":"/dashboard/reports.php")); }
    /**
     * Renders an optional summary object, then rows, or accounts when rows is absent; with
     * neither, the thrown JSONException shows as the generic failure notice. At most 200 rows are
     * drawn.
     */
    void report(String title,String path){base(title,true);refreshAction=()->report(title,path);get(path,response->{ JSONObject summary=response.optJSONObject("summary"); if(summary!=null)renderObject(card(content),summary); JSONArray rows=response.optJSONArray("rows"); if(rows==null)rows=response.optJSONArray("accounts"); if(rows==null)throw new JSONException("Missing rows"); for(int i=0;i<Math.min(rows.length(),200);i++)renderObject(card(content),rows.getJSONObject(i)); if(rows.length()>200)add(content,txt("First 200 rows shown.",12,MUTED,false)); });}
    /**
     * Prints every key in iteration order with underscores turned into spaces, reformatting values
     * under keys containing date and skipping empty values.
     */
    void renderObject(LinearLayout card,JSONObject object){Iterator<String> keys=object.keys();while(keys.hasNext()){String key=keys.next();String value=str(object,key);if(key.toLowerCase(java.util.Locale.ROOT).contains("date"))value=date(value);if(!value.isEmpty())add(card,txt(key.replace('_',' ')+": "+value,14,INK,false));}}
    /**
     * An intro card and portal link come first, then a read-only list of connected stores with
     * platform, status and product and order counts.
     */
    void commerce(){LinearLayout c=card(content);add(c,txt("Daraz · Shopify · WooCommerce · Custom API",16,INK,true));add(c,txt("Read-only store status. Order posting and enrollment remain controlled on the server.",13,MUTED,false));action(c,"Manage stores online",false,()->web("/dashboard/ecommerce.php"));get("/api/v1/commerce/stores",response->{JSONArray stores=array(response,"stores");if(stores.length()==0)add(content,txt("No connected stores.",14,MUTED,false));for(int i=0;i<stores.length();i++){JSONObject s=stores.getJSONObject(i);LinearLayout storeCard=card(content);add(storeCard,txt(str(s,"label"),17,INK,true));add(storeCard,txt(str(s,"platform")+" · "+str(s,"status"),13,MUTED,false));add(storeCard,txt("Products: "+str(s,"products")+"   Orders: "+str(s,"orders"),14,GREEN,true));}});
    }
    /**
     * Ignored while busy. Without a session the default back behaviour applies; on Home it asks
     * before signing out; anywhere else it returns to Home.
     */
    @Override public void onBackPressed(){if(!busy){if(token==null&&!offline)super.onBackPressed();else if(screen.equals("Home"))new AlertDialog.Builder(this).setMessage("Sign out? Any submitted pending checkout will be retained.").setPositiveButton("Sign out",(d,w)->logout()).setNegativeButton("Cancel",null).show();else navigate("Home");}}
    /**
     * Stops the worker from accepting new jobs, frees the print WebView and drops the token from
     * memory.
     */
    @Override protected void onDestroy() { super.onDestroy(); worker.shutdown(); if(printView!=null) printView.destroy(); token = null; }
}
