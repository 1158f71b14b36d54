/*
 * Builds the Android screens for listing, creating and editing five kinds of record, all tied to
 * one pending request kept in the workspace under PENDING. menu leads to list, list to editor, and
 * editor's confirm dialog stores the request before calling submit. submit clears the stored
 * request and related caches only when the server confirms. Any other result keeps the request, so
 * menu and list block new records and offer resume or reviewPending until it is resolved.
 */
package com.taldeza.pos.erp;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeRecords {
    /**
     * In each row, index 0 is the kind and the rest are field labels in form order; index 1 is the
     * field shown as the record's title.
     */
    static final String[][] TYPES = {{"Product", "SKU", "Name", "Unit", "Sale price"}, {"Customer", "Name", "Phone", "City", "Notes"}, {"Vendor", "Name", "Phone", "City", "Address"}, {"Staff", "Name", "Phone", "Designation", "Department", "Notes"}, {"Expense", "Date", "Category", "Amount", "Payment method", "Notes"}};
    /**
     * Workspace key for the single outstanding request; only one may exist per scope.
     */
    static final String PENDING = "native-record-pending-v1";
    /**
     * Throws for any unknown kind, so path validates a kind before building a URL from it.
     */
    static String[] fields(String kind) { for (String[] type : TYPES) if (type[0].equals(kind)) return type; throw new IllegalArgumentException("Unknown module"); }
    static String path(String kind) { fields(kind); return "/api/v1/android-records/" + kind; }
    static void menu(MainActivity app) {
        app.base("Manage records", true); app.refreshAction = () -> menu(app); LinearLayout card = app.card(app.content);
        app.add(card, app.txt("Native cloud ERP", 20, MainActivity.INK, true)); app.add(card, app.txt("Live master data and confirmed cash expenses. Saved submissions can be retried without creating duplicate records. Stock quantities and opening balances are not editable here.", 13, MainActivity.MUTED, false));
        // A failed read returns early, so no record actions are offered while the pending state is
        // unknown.
        try { JSONObject pending = app.workspace.read(app.scope(), PENDING, false); if (pending != null) { app.action(card, "Resume pending submission", true, () -> submit(app, pending)); app.add(card, app.txt("Resolve the saved request before starting another record.", 13, MainActivity.RED, true)); app.action(card, "Review / discard pending", false, () -> reviewPending(app, pending)); } }
        catch (Exception error) { app.note("Pending storage unavailable. Do not clear app data."); return; }
        for (String[] type : TYPES) app.action(card, type[0] + " records", false, () -> list(app, type[0]));
        app.action(card, "Offline business drafts", false, app::businessDrafts);
    }
    static void list(MainActivity app, String kind) {
        app.base(kind + " records", true); app.refreshAction = () -> list(app, kind); LinearLayout card = app.card(app.content); app.action(card, "Back to modules", false, () -> menu(app));
        // When a request is pending, the screen stops after the resume and review actions, so no
        // new-record button or fetched list is shown.
        try { JSONObject pending = app.workspace.read(app.scope(), PENDING, false); if (pending != null) { app.action(card, "Resume pending submission", true, () -> submit(app, pending)); app.action(card, "Review / discard pending", false, () -> reviewPending(app, pending)); return; } }
        catch (Exception error) { app.note("Pending storage unavailable. Do not clear app data."); return; }
        app.action(card, "New " + kind.toLowerCase(Locale.ROOT), true, () -> editor(app, kind, null));
        // The response holds a records array whose items carry id, version and values; the
        // presence of _cached_at is taken to mean the data came from a cached copy, which changes
        // the edit label.
        app.get(path(kind), response -> {
            JSONArray records = response.getJSONArray("records"); boolean cached = response.has("_cached_at"); if (records.length() == 0) app.add(app.content, app.txt("No records yet.", 14, MainActivity.MUTED, false));
            for (int index = 0; index < records.length(); index++) {
                JSONObject resource = records.getJSONObject(index); JSONObject values = resource.getJSONObject("values"); LinearLayout record = app.card(app.content);
                String[] fields = fields(kind);
                // Empty values are skipped; the first field is drawn larger and bold, and the
                // others appear as "Label: value".
                for (int field = 1; field < fields.length; field++) { String text = values.optString(fields[field]); if (!text.isEmpty()) app.add(record, app.txt(field == 1 ? text : fields[field] + ": " + text, field == 1 ? 17 : 13, field == 1 ? MainActivity.INK : MainActivity.MUTED, field == 1)); }
                // Expense records get no edit action.
                if (!kind.equals("Expense")) app.action(record, cached ? "Prepare edit (offline)" : "Edit", false, () -> editor(app, kind, resource));
            }
            if (response.optBoolean("more")) app.add(app.content, app.txt("Latest 200 records. Use the portal for older records.", 12, MainActivity.MUTED, false));
        });
    }
    static void editor(MainActivity app, String kind, JSONObject existing) {
        // For a new record, values is an empty object, so every field starts blank apart from the
        // defaults set below.
        app.base((existing == null ? "New " : "Edit ") + kind, true); app.refreshAction = () -> list(app, kind); LinearLayout card = app.card(app.content); String[] fields = fields(kind); EditText[] inputs = new EditText[fields.length - 1]; JSONObject values = existing == null ? new JSONObject() : existing.optJSONObject("values");
        app.add(card, app.txt(kind.equals("Expense") ? "Cash paid only · balanced journal on confirmation" : "Changes are saved to the shared cloud record after confirmation.", 13, MainActivity.MUTED, false));
        for (int field = 1; field < fields.length; field++) {
            // Sale price and Amount get a decimal keypad; new records default Date to today as
            // dd-MM-yy and Unit to pcs; Payment method is always fixed to Cash and disabled;
            // product SKU and Unit and vendor Name are locked when editing.
            app.add(card, app.txt(fields[field], 13, MainActivity.INK, true)); EditText input = app.field(fields[field], Arrays.asList("Sale price", "Amount").contains(fields[field]) ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT); input.setText(values.optString(fields[field])); if (existing == null && fields[field].equals("Date")) input.setText(new SimpleDateFormat("dd-MM-yy", Locale.US).format(new Date())); if (existing == null && fields[field].equals("Unit")) input.setText("pcs"); if (fields[field].equals("Payment method")) { input.setText("Cash"); input.setEnabled(false); } if (existing != null && ((kind.equals("Product") && (fields[field].equals("SKU") || fields[field].equals("Unit"))) || (kind.equals("Vendor") && fields[field].equals("Name")))) input.setEnabled(false); inputs[field - 1] = input; app.add(card, input); app.space(card, 8);
        }
        app.action(card, "Review & submit", true, () -> {
            try {
                JSONObject form = new JSONObject();
                for (int field = 1; field < fields.length; field++) {
                    // Each field is normalised by DraftForms.validate; the first invalid field
                    // shows the exception message and stops the submission before anything is
                    // stored.
                    try { form.put(fields[field], DraftForms.validate(fields[field], inputs[field - 1].getText().toString())); }
                    catch (IllegalArgumentException invalid) { inputs[field - 1].setError(invalid.getMessage()); return; }
                }
                // Each tap on review makes a new request_id; resuming later resends the stored
                // body, so the same id goes out on every retry.
                JSONObject request = new JSONObject().put("request_id", UUID.randomUUID().toString()).put("values", form).put("confirmed", true);
                // Edits carry the record id and version read from the listed record.
                if (existing != null) request.put("target", existing.getString("id")).put("version", existing.getString("version"));
                JSONObject pending = new JSONObject().put("kind", kind).put("body", request);
                new AlertDialog.Builder(app).setTitle("Confirm " + kind.toLowerCase(Locale.ROOT)).setMessage(kind.equals("Expense") ? "Confirm cash was actually paid. This creates an expense and two accounting entries. No offline posting." : "Save these values to your company's live ERP records? If offline, the same request will be retained for retry.").setNegativeButton("Cancel", null).setPositiveButton("Confirm", (dialog, option) -> {
                    // Pending is checked again at confirm time so an earlier dialog cannot be
                    // overwritten, and it is written before submit so the request survives an
                    // offline or failed send.
                    try { if (app.workspace.read(app.scope(), PENDING, false) != null) { app.note("Resolve existing pending request first."); return; } app.workspace.put(app.scope(), PENDING, pending); submit(app, pending); }
                    catch (Exception error) { app.note("Could not save encrypted request. Nothing sent."); }
                }).show();
            } catch (Exception error) { app.note("Invalid form values."); }
        });
        app.action(card, "Cancel", false, () -> list(app, kind));
    }
    static void reviewPending(MainActivity app, JSONObject pending) {
        try {
            JSONObject body = pending.getJSONObject("body");
            // Discarding needs two confirmations and only removes the local entry; it sends
            // nothing to the server.
            new AlertDialog.Builder(app).setTitle("Review pending request").setMessage("Request: " + body.getString("request_id") + "\n" + pending.getString("kind") + "\n" + body.getJSONObject("values").toString(2) + "\n\nCheck the online ERP for this record first. Discarding does not reverse a server transaction. Never create another expense if the first may have posted.").setNegativeButton("Keep", null).setPositiveButton("Discard after review", (dialog, option) -> new AlertDialog.Builder(app).setMessage("Have you verified the server outcome? This only removes the local retry request.").setNegativeButton("Cancel", null).setPositiveButton("Discard", (second, choice) -> { try { app.workspace.clear(app.scope(), PENDING); menu(app); } catch (Exception error) { app.note("Could not clear request."); } }).show()).show();
        } catch (Exception error) { app.note("Pending request unavailable."); }
    }
    static void submit(MainActivity app, JSONObject pending) {
        // Offline mode leaves the stored request untouched and sends nothing.
        if (app.offline) { app.note("Saved locally. Sign in online to resume this request."); return; }
        try {
            // Scope and token are captured now, so the callbacks act on the session that started
            // the send.
            String kind = pending.getString("kind"); String scope = app.scope(); String token = app.token; JSONObject body = pending.getJSONObject("body");
            app.run(() -> Api.call(path(kind), token, body), response -> {
                // On success, the pending entry, this kind's cached list, and the product and
                // stats caches are cleared, so later screens fetch fresh data.
                app.workspace.clear(scope, PENDING); app.workspace.clear(scope, "cache:" + path(kind)); app.workspace.clear(scope, "cache:/api/v1/products"); app.workspace.clear(scope, "cache:/api/v1/stats"); menu(app); app.note("Server confirmed " + kind.toLowerCase(Locale.ROOT) + " saved.");
            }, error -> {
                // Whether the server rejected the request or the outcome is unknown, the stored
                // request is kept; only the message differs.
                if (error instanceof Api.Failure && ((Api.Failure) error).rejected) app.note(error.getMessage() + ". Saved request retained; review before discarding.");
                else app.note("Outcome not confirmed. Saved request retained; resume it from Manage records.");
            });
        } catch (Exception error) { app.note("Saved request unavailable. Do not clear app data."); }
    }
}
