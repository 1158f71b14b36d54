/*
 * Plays whole user journeys through MainActivity against the local test server: sign-in and
 * licence refusal, home stats, a cash sale with receipt and print, a stock-rejected checkout,
 * module lists and reports, a vendor edit, an expense draft, and sign-out. Most tests get past the
 * licence-gated sign-in with Screen.signedIn. They move between screens with navigate or by
 * tapping shown labels. Each tap waits in Screen.idle until the activity is no longer busy, so
 * assertions read the finished screen.
 */
package com.taldeza.pos.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job of the app, through MainActivity with the stand-in server up. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Searches all visible text at once, so an expected string may span adjacent views joined by
     * newlines. A failure message shows everything that was on screen.
     */
    static void has(MainActivity app, String expected) {
        String text = Screen.text(app);
        assertTrue("\"" + expected + "\" missing from:\n" + text, text.contains(expected));
    }

    @Test public void signInRefusesEmptyFieldsOffersCompaniesAndShowsTheLicenceRefusal() throws Exception {
        MainActivity app = Screen.launch();
        Screen.tap(app, "Sign in securely");
        has(app, "Enter username, email or mobile and password.");
        Screen.type(app, "Username / Email / Mobile", "admin"); Screen.type(app, "Password", "admin-pass");
        Screen.tap(app, "Sign in securely");
        // The account's companies are offered as list items of a dialog, which Screen.text
        // prefixes with a dash.
        has(app, "- Taldeza Traders / admin"); has(app, "- Taldeza Outlet / admin");
        Screen.tap(app, "Taldeza Outlet / admin");
        has(app, "Enter your V2 Cloud-enabled license key to activate this phone.");
        // Activation needs the credentials retyped along with a key, and the server is expected to
        // refuse this key.
        Screen.tap(app, "Activate / replace license");
        Screen.type(app, "Username / Email / Mobile", "owner"); Screen.type(app, "Password", "owner-pass");
        Screen.type(app, "V2 license key (first activation)", "ABCD-1234");
        Screen.tap(app, "Sign in securely");
        has(app, "License: LICENSE_KEY_INVALID");
        // A refused licence leaves the app on the sign-in screen.
        assertEquals("Sign in", app.screen);
        Screen.type(app, "Username / Email / Mobile", "owner"); Screen.type(app, "Password", "wrong");
        Screen.tap(app, "Sign in securely");
        has(app, "Access denied. Check your account and permissions.");
    }

    @Test public void homeShowsServerStats() throws Exception {
        MainActivity app = Screen.signedIn(Screen.launch(), "owner", "owner-pass");
        // A stat's label and count match across one newline because Screen.text joins views that
        // way. The customer count is left open.
        has(app, "Taldeza Traders"); has(app, "Products\n5"); has(app, "Customers\n");
    }

    @Test public void cashSaleIsPostedListedAndItsReceiptPrinted() throws Exception {
        MainActivity app = Screen.signedIn(Screen.launch(), "owner", "owner-pass");
        app.navigate("POS"); Screen.idle(app);
        Screen.type(app, "Search name / scan SKU", "sugar");
        // The search filters the catalogue, so another product's name must be absent.
        has(app, "Sugar 1kg"); assertTrue(!Screen.text(app).contains("Basmati"));
        Screen.tap(app, "Add to cart");
        Screen.type(app, "Quantity", "1.5"); Screen.tap(app, "Add");
        // 1.5 units at Rs 165.00 give Rs 247.50, so fractional quantities are accepted and priced
        // exactly.
        assertEquals("Cart", app.screen); has(app, "1.5 × Rs 165.00  =  Rs 247.50");
        Screen.tap(app, "Confirm cash received"); Screen.tap(app, "Post invoice");
        assertEquals("Invoice posted", app.screen); has(app, "Rs 247.50");
        // The invoice number is read from the fifth visible line of the confirmation screen, so
        // this depends on that screen's layout order.
        String invoice = Screen.text(app).split("\n")[4];
        assertTrue(invoice, invoice.startsWith("CASH-"));
        assertTrue(app.cart.items.isEmpty());
        app.navigate("Sales"); Screen.idle(app);
        has(app, invoice);
        Screen.tap(app, "View receipt");
        assertEquals("Receipt", app.screen); has(app, "Sugar 1kg"); has(app, "1.5 × Rs 165.00  =  Rs 247.50");
        Screen.tap(app, "Print / save PDF"); Screen.tap(app, "80 mm receipt");
        WebView view = app.printView;
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Sugar 1kg"));
        // The page-finished callback is fired by hand to run the print step. Afterwards the same
        // print view must remain and the activity must not be finishing.
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        assertTrue(view == app.printView && !app.isFinishing());
    }

    @Test public void checkoutRejectedWhenStockWasSoldMeanwhile() throws Exception {
        MainActivity app = Screen.signedIn(Screen.launch(), "owner", "owner-pass");
        app.navigate("POS"); Screen.idle(app);
        Screen.type(app, "Search name / scan SKU", "Black Tea");
        String stock = "";
        // Takes the catalogue's stock figure for the product, so the cart asks for exactly all
        // that is in stock.
        for (int i = 0; i < app.catalog.length(); i++) if (app.catalog.getJSONObject(i).getString("name").equals("Black Tea 450g")) stock = app.catalog.getJSONObject(i).getString("stock_quantity");
        Screen.tap(app, "Add to cart"); Screen.type(app, "Quantity", stock); Screen.tap(app, "Add");
        // A second session signs in and posts a one-unit sale straight to the checkout API. This
        // leaves less stock than the cart already asks for.
        JSONObject other = Api.call("/api/v1/auth/login", null, new JSONObject().put("username", "owner").put("password", "owner-pass"));
        Api.call("/api/v1/secure-checkout", other.getString("jwt_token"), new JSONObject().put("request_id", java.util.UUID.randomUUID().toString())
                .put("cash_received", true).put("items", new JSONArray().put(new JSONObject().put("sku", "8901000000026").put("qty", "1").put("price", "980.00"))));
        Screen.tap(app, "Confirm cash received"); Screen.tap(app, "Post invoice");
        // The rejected sale returns to POS with the server's message. No pending envelope is left
        // behind to be resent.
        assertEquals("POS", app.screen);
        has(app, "Insufficient stock: Black Tea 450g. Checkout rejected");
        assertEquals(null, app.pending.read());
    }

    @Test public void moreOpensModuleListsAndReports() throws Exception {
        MainActivity app = Screen.signedIn(Screen.launch(), "owner", "owner-pass");
        app.navigate("More"); Screen.idle(app);
        Screen.tap(app, "Customers");
        has(app, "Ali Hassan"); has(app, "opening balance: Rs 1500.00");
        app.navigate("More"); Screen.idle(app);
        Screen.tap(app, "Accounts"); Screen.tap(app, "Trial balance");
        has(app, "Cash in hand"); has(app, "total debit: ");
        Screen.tap(app, "Refresh");
        has(app, "Owner capital");
    }

    @Test public void liveRecordIsCreatedThenEdited() throws Exception {
        MainActivity app = Screen.signedIn(Screen.launch(), "owner", "owner-pass");
        NativeRecords.menu(app); Screen.tap(app, "Vendor records"); Screen.tap(app, "New vendor");
        // nanoTime makes the vendor name unique, so a record from an earlier run cannot satisfy
        // the checks.
        String name = "Vendor " + System.nanoTime();
        Screen.type(app, "Name", name); Screen.type(app, "Phone", "0300-0000000");
        Screen.tap(app, "Review & submit"); Screen.tap(app, "Confirm");
        has(app, "Server confirmed vendor saved.");
        Screen.tap(app, "Vendor records");
        has(app, name);
        java.util.List<android.widget.TextView> edits = new java.util.ArrayList<>();
        // The last Edit button is taken to be the new vendor's, which holds only while the list
        // shows it last.
        for (android.widget.TextView view : Screen.shown(app)) if (view.getText().toString().equals("Edit")) edits.add(view);
        edits.get(edits.size() - 1).performClick();
        // Editing locks the name field.
        assertTrue(!Screen.find(app, "Name").isEnabled());
        Screen.type(app, "City", "Multan");
        Screen.tap(app, "Review & submit"); Screen.tap(app, "Confirm");
        has(app, "Server confirmed vendor saved.");
        app.module("Vendors"); Screen.idle(app);
        // The module list shows the record's fields joined by newlines, so the edit kept the phone
        // and added the city.
        has(app, name + "\nphone: 0300-0000000\ncity: Multan");
    }

    @Test public void businessDraftIsSavedOnTheDevice() throws Exception {
        MainActivity app = Screen.signedIn(Screen.launch(), "owner", "owner-pass");
        app.businessDrafts(); Screen.tap(app, "New draft"); Screen.tap(app, "Expense");
        Screen.type(app, "Category", "Fuel"); Screen.type(app, "Amount", "12.345");
        // An amount with three decimals must not save, so the draft screen stays open.
        Screen.tap(app, "Save draft");
        assertEquals("Expense draft", app.screen);
        // 31-02-26 names a day February lacks, so the date field carries its own error.
        Screen.type(app, "Amount", "1200"); Screen.type(app, "Date", "31-02-26");
        Screen.tap(app, "Save draft");
        assertEquals("Invalid date.", Screen.find(app, "Date").getError().toString());
        Screen.type(app, "Date", "24-12-26"); Screen.type(app, "Payment method", "Cash"); Screen.tap(app, "Save draft");
        // A valid save returns to the list, whose entry shows date, category and amount in that
        // order.
        assertEquals("Business drafts", app.screen); has(app, "Expense · Draft\nDate: 24-12-26\nCategory: Fuel\nAmount: 1200");
    }

    @Test public void portalOpensInABrowserAndSignOutReturnsToSignIn() throws Exception {
        MainActivity app = Screen.signedIn(Screen.launch(), "owner", "owner-pass");
        app.navigate("More"); Screen.idle(app);
        // The portal opens through an outside VIEW intent rather than inside the app.
        Screen.tap(app, "Open full online ERP");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://pos.example/dashboard/index.php", intent.getDataString());
        Screen.tap(app, "Sign out");
        assertEquals("Sign in", app.screen); assertEquals(null, app.token);
    }
}
