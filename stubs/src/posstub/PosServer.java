/*
 * STAND-IN: a small local replacement for the POS backend at https://pos-service.example, which
 * can't be had here. It serves exactly the JSON endpoints the app calls, over HTTPS with the
 * build's self-signed certificate, from the seed data in stubs/seed.json held in memory; every
 * reply is computed from that data and what earlier calls changed. The licence endpoints stand for
 * a licence server and always refuse. The app's JVM reaches it through -Djdk.net.hosts.file and
 * trusts it through -Djavax.net.ssl.trustStore (see README).
 */
package posstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PosServer {
    /** Thrown by a handler to answer with a status and a JSON body. */
    static final class Reply extends Exception {
        final int status; final transient JSONObject body;
        Reply(int status, JSONObject body) { super(body.toString()); this.status = status; this.body = body; }
    }
    /** Android record kinds: the company list they live in and the app's labels mapped to its keys. */
    static final String[][] RECORDS = {
            {"Product", "products", "SKU:sku", "Name:name", "Unit:unit", "Sale price:base_sale_price"},
            {"Customer", "customers", "Name:name", "Phone:phone", "City:city", "Notes:notes"},
            {"Vendor", "vendors", "Name:name", "Phone:phone", "City:city", "Address:address"},
            {"Staff", "staff", "Name:name", "Phone:phone", "Designation:designation", "Department:department", "Notes:notes"},
            {"Expense", "expenses", "Date:date", "Category:category", "Amount:amount", "Payment method:payment_method", "Notes:notes"}};

    static HttpsServer server;
    final JSONArray accounts;
    final Map<String, JSONObject> companies = new HashMap<>();
    final Map<String, JSONObject> tokens = new HashMap<>();
    /** Replies already given to a request_id, so a retry gets the same answer. */
    final Map<String, JSONObject> requests = new HashMap<>();

    PosServer(JSONObject seed) throws Exception {
        accounts = seed.getJSONArray("accounts");
        JSONArray list = seed.getJSONArray("companies");
        for (int i = 0; i < list.length(); i++) {
            JSONObject company = list.getJSONObject(i); company.put("sales", new JSONArray());
            for (String[] kind : RECORDS) for (int r = 0; r < company.getJSONArray(kind[1]).length(); r++)
                company.getJSONArray(kind[1]).getJSONObject(r).put("id", UUID.randomUUID().toString()).put("version", "1");
            companies.put(company.getString("id"), company);
        }
    }

    /** Starts the stand-in on this machine's loopback, once per JVM; the port defaults to 443. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/pos-service.p12"))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
        PosServer pos = new PosServer(new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.seed", "stubs/seed.json"))), StandardCharsets.UTF_8)));
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("stub.port", 443)), 0);
        } catch (BindException inUse) { System.err.println("Stand-in port in use; using the server already running."); return; }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", pos::handle);
        https.start();
        server = https;
    }
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in POS server on https://pos-service.example (loopback). Ctrl-C stops it.");
    }

    void handle(HttpExchange exchange) {
        try { answer(exchange); } catch (Exception broken) { exchange.close(); }
    }
    void answer(HttpExchange exchange) throws Exception {
        int status = 200; JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                        exchange.getRequestHeaders().getFirst("Authorization"), body.isEmpty() ? null : new JSONObject(body));
            }
            reply.put("ok", true);
        } catch (Reply failure) { status = failure.status; reply = failure.body.put("ok", false); }
        catch (Exception error) { status = 400; reply = new JSONObject().put("ok", false).put("error", "Bad request"); }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, data.length); out.write(data);
        }
    }
    static Reply fail(int status, String error) throws Exception { return new Reply(status, new JSONObject().put("error", error)); }
    static Reply rejected(String error) throws Exception { return new Reply(409, new JSONObject().put("error", error).put("rejected", true)); }

    JSONObject route(String method, String path, String authorization, JSONObject body) throws Exception {
        if (path.startsWith("/api/v2/license/")) {
            // A licence server's part: always refuses; no key or lease is made here.
            throw new Reply(403, new JSONObject().put("code", path.endsWith("/activate") ? "LICENSE_KEY_INVALID" : "DEVICE_NOT_ACTIVATED"));
        }
        if (method.equals("POST") && path.equals("/api/v1/auth/login")) return login(body);
        JSONObject account = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (account == null) throw fail(401, "Sign in again.");
        JSONObject company = companies.get(account.getString("company_id"));
        if (path.startsWith("/api/v1/android-records/")) return records(company, path.substring(24), method.equals("POST") ? body : null);
        if (method.equals("POST") && path.equals("/api/v1/secure-checkout")) return checkout(company, body);
        if (!method.equals("GET")) throw fail(404, "Not found");
        switch (path) {
            case "/api/v1/stats": return new JSONObject().put("stats", new JSONObject().put("total_sales", money(salesTotal(company)))
                    .put("invoices", company.getJSONArray("sales").length()).put("products", company.getJSONArray("products").length())
                    .put("customers", company.getJSONArray("customers").length()));
            case "/api/v1/products": return new JSONObject().put("products", company.getJSONArray("products"));
            case "/api/v1/shared-market/status": return new JSONObject().put("enrolled", company.getBoolean("enrolled"));
            case "/api/v1/customers": return new JSONObject().put("customers", company.getJSONArray("customers"));
            case "/api/v1/sales?limit=200": {
                JSONArray sales = company.getJSONArray("sales"), newest = new JSONArray();
                for (int i = sales.length() - 1; i >= 0 && newest.length() < 200; i--) newest.put(new JSONObject(sales.getJSONObject(i).toString()).put("items", (Object) null));
                return new JSONObject().put("sales", newest);
            }
            case "/api/v1/erp/vendors": return new JSONObject().put("vendors", company.getJSONArray("vendors"));
            case "/api/v1/erp/expenses": return new JSONObject().put("rows", company.getJSONArray("expenses"));
            case "/api/v1/erp/bank-transactions": return new JSONObject().put("transactions", company.getJSONArray("bank_transactions"));
            case "/api/v1/erp/staff": return new JSONObject().put("staff", company.getJSONArray("staff"));
            case "/api/v1/erp/purchase-orders": return new JSONObject().put("orders", company.getJSONArray("purchase_orders"));
            case "/api/v1/erp/delivery-challans": return new JSONObject().put("challans", company.getJSONArray("delivery_challans"));
            case "/api/v1/commerce/stores": return new JSONObject().put("stores", company.getJSONArray("stores"));
            case "/api/v1/erp/tax-summary": return daily(company, true);
            case "/api/v1/reports/sales_day": return daily(company, false);
            case "/api/v1/reports/inventory": return inventory(company);
            case "/api/v1/reports/cashbook": return cashbook(company);
            default: break;
        }
        if (path.startsWith("/api/v1/sales/")) return sale(company, path.substring(14));
        if (path.startsWith("/api/v1/accounts/")) return ledger(company, path.substring(17));
        throw fail(404, "Not found");
    }

    /** One account by id, else by company, else the only one; a user in several companies must choose. */
    JSONObject login(JSONObject body) throws Exception {
        String username = body.getString("username").trim();
        JSONArray matches = new JSONArray();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("username").equalsIgnoreCase(username) && account.getString("password").equals(body.getString("password"))
                    && (!body.has("account_id") || account.getString("account_id").equals(body.getString("account_id")))) matches.put(account);
        }
        if (matches.length() > 1 && body.has("company_id")) {
            for (int i = 0; i < matches.length(); i++)
                if (matches.getJSONObject(i).getString("company_id").equals(body.getString("company_id"))) { JSONObject one = matches.getJSONObject(i); matches = new JSONArray().put(one); break; }
        }
        if (matches.length() == 0) throw fail(403, "Invalid username or password.");
        if (matches.length() > 1) {
            JSONArray choices = new JSONArray();
            for (int i = 0; i < matches.length(); i++) {
                JSONObject account = matches.getJSONObject(i);
                choices.put(new JSONObject().put("name", companies.get(account.getString("company_id")).getString("name"))
                        .put("username", account.getString("username")).put("account_id", account.getString("account_id")));
            }
            throw new Reply(409, new JSONObject().put("code", "company_selection_required").put("companies", choices));
        }
        JSONObject account = matches.getJSONObject(0), company = companies.get(account.getString("company_id"));
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return new JSONObject().put("jwt_token", token)
                .put("company", new JSONObject().put("id", company.getString("id")).put("name", company.getString("name"))
                        .put("slug", company.getString("slug")).put("plan", company.getString("plan")))
                .put("user", new JSONObject().put("id", account.getString("user_id")).put("username", account.getString("username"))
                        .put("full_name", account.getString("full_name")).put("role", account.getString("role")));
    }

    /** Checks every line against live price and stock before anything changes, then posts the sale. */
    JSONObject checkout(JSONObject company, JSONObject body) throws Exception {
        String requestId = UUID.fromString(body.getString("request_id")).toString();
        if (requests.containsKey(requestId)) return new JSONObject(requests.get(requestId).toString());
        if (!company.getBoolean("enrolled")) throw rejected("Inventory Readiness: shared inventory is not enrolled.");
        if (!body.optBoolean("cash_received")) throw rejected("Cash, inventory and accounting readiness not confirmed.");
        JSONArray lines = body.getJSONArray("items"), items = new JSONArray();
        if (lines.length() == 0) throw rejected("Invoice amount must be positive.");
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i), product = find(company.getJSONArray("products"), "sku", line.getString("sku"));
            if (product == null) throw rejected("Product missing: " + line.getString("sku"));
            if (product.has("parent_sku")) throw rejected("Variant/parent stock requires review: " + line.getString("sku"));
            BigDecimal qty = new BigDecimal(line.getString("qty")), price = new BigDecimal(line.getString("price"));
            if (price.compareTo(new BigDecimal(product.getString("base_sale_price"))) != 0) throw rejected("Price changed: " + product.getString("name"));
            if (qty.signum() <= 0 || qty.compareTo(new BigDecimal(product.getString("stock_quantity"))) > 0) throw rejected("Insufficient stock: " + product.getString("name"));
            BigDecimal amount = qty.multiply(price).setScale(2, RoundingMode.HALF_UP); total = total.add(amount);
            items.put(new JSONObject().put("sku", product.getString("sku")).put("product_name", product.getString("name"))
                    .put("quantity", qty.toPlainString()).put("price_per_unit", money(price)).put("line_total", money(amount)));
        }
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i), product = find(company.getJSONArray("products"), "sku", line.getString("sku"));
            product.put("stock_quantity", new BigDecimal(product.getString("stock_quantity")).subtract(new BigDecimal(line.getString("qty"))).toPlainString());
        }
        JSONObject sale = new JSONObject().put("uuid", UUID.randomUUID().toString()).put("invoice_no", "CASH-" + requestId)
                .put("grand_total", money(total)).put("subtotal", money(total)).put("sale_date", LocalDate.now().toString()).put("items", items);
        company.getJSONArray("sales").put(sale);
        JSONObject reply = new JSONObject().put("uuid", sale.getString("uuid")).put("invoice_no", sale.getString("invoice_no"))
                .put("grand_total", sale.getString("grand_total")).put("sale_date", sale.getString("sale_date"));
        requests.put(requestId, reply);
        return new JSONObject(reply.toString());
    }
    JSONObject sale(JSONObject company, String id) throws Exception {
        JSONObject sale = find(company.getJSONArray("sales"), "uuid", id);
        if (sale == null) throw fail(404, "Sale not found");
        JSONObject head = new JSONObject(sale.toString()); head.remove("items");
        return new JSONObject().put("sale", head).put("items", sale.getJSONArray("items"));
    }

    /** Lists a kind as {id, version, values}, or creates or updates one with a version check. */
    JSONObject records(JSONObject company, String kind, JSONObject body) throws Exception {
        String[] type = null;
        for (String[] candidate : RECORDS) if (candidate[0].equals(kind)) type = candidate;
        if (type == null) throw fail(404, "Unknown module");
        JSONArray rows = company.getJSONArray(type[1]);
        if (body == null) {
            JSONArray records = new JSONArray();
            for (int i = Math.max(0, rows.length() - 200); i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i), values = new JSONObject();
                for (int f = 2; f < type.length; f++) values.put(type[f].split(":")[0], row.optString(type[f].split(":")[1]));
                records.put(new JSONObject().put("id", row.getString("id")).put("version", row.getString("version")).put("values", values));
            }
            return new JSONObject().put("records", records).put("more", rows.length() > 200);
        }
        String requestId = UUID.fromString(body.getString("request_id")).toString();
        if (requests.containsKey(requestId)) return new JSONObject(requests.get(requestId).toString());
        if (!body.optBoolean("confirmed")) throw rejected("Confirmation required.");
        JSONObject values = body.getJSONObject("values"), row;
        if (body.has("target")) {
            row = find(rows, "id", body.getString("target"));
            if (row == null) throw fail(404, "Record not found");
            if (!row.getString("version").equals(body.getString("version"))) throw rejected("Record changed on the server since it was read. Reload and review.");
            if (kind.equals("Expense")) throw rejected("Posted expenses cannot be edited.");
            row.put("version", String.valueOf(Integer.parseInt(row.getString("version")) + 1));
        } else {
            if (kind.equals("Product") && find(rows, "sku", values.getString("SKU")) != null) throw rejected("SKU already exists.");
            row = new JSONObject().put("id", UUID.randomUUID().toString()).put("version", "1");
            if (kind.equals("Product")) row.put("stock_quantity", "0");
            if (kind.equals("Expense")) row.put("vendor_name", "");
            rows.put(row);
        }
        for (int f = 2; f < type.length; f++) {
            String label = type[f].split(":")[0], key = type[f].split(":")[1];
            if (!values.has(label)) continue;
            String value = values.getString(label);
            // Dates arrive as dd-MM-yy; the lists and reports keep yyyy-MM-dd.
            if (label.equals("Date") && value.matches("[0-9]{2}-[0-9]{2}-[0-9]{2}")) value = "20" + value.substring(6) + "-" + value.substring(3, 5) + "-" + value.substring(0, 2);
            if (!(body.has("target") && kind.equals("Product") && (label.equals("SKU") || label.equals("Unit")))) row.put(key, value);
        }
        JSONObject reply = new JSONObject().put("record", new JSONObject().put("id", row.getString("id")).put("version", row.getString("version")));
        requests.put(requestId, reply);
        return new JSONObject(reply.toString());
    }

    /** Sales per day; the tax summary shows the same days as exempt sales, since the app sells tax-free items only. */
    JSONObject daily(JSONObject company, boolean tax) throws Exception {
        TreeMap<String, BigDecimal> totals = new TreeMap<>(); TreeMap<String, Integer> counts = new TreeMap<>();
        JSONArray sales = company.getJSONArray("sales");
        for (int i = 0; i < sales.length(); i++) {
            String day = sales.getJSONObject(i).getString("sale_date");
            totals.merge(day, new BigDecimal(sales.getJSONObject(i).getString("grand_total")), BigDecimal::add); counts.merge(day, 1, Integer::sum);
        }
        JSONArray rows = new JSONArray();
        for (String day : totals.keySet()) rows.put(tax ? new JSONObject().put("sale_date", day).put("exempt_sales", money(totals.get(day))).put("tax", "0.00")
                : new JSONObject().put("sale_date", day).put("invoices", counts.get(day)).put("total", money(totals.get(day))));
        JSONObject summary = tax ? new JSONObject().put("exempt_sales", money(salesTotal(company))).put("taxable_sales", "0.00").put("tax_collected", "0.00")
                : new JSONObject().put("invoices", sales.length()).put("total_sales", money(salesTotal(company)));
        return new JSONObject().put("summary", summary).put("rows", rows);
    }
    JSONObject inventory(JSONObject company) throws Exception {
        JSONArray products = company.getJSONArray("products"), rows = new JSONArray(); BigDecimal value = BigDecimal.ZERO;
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            BigDecimal line = new BigDecimal(product.optString("stock_quantity", "0")).multiply(new BigDecimal(product.optString("base_sale_price", "0")));
            value = value.add(line);
            rows.put(new JSONObject().put("sku", product.getString("sku")).put("name", product.optString("name")).put("stock_quantity", product.optString("stock_quantity", "0")).put("value_at_sale_price", money(line)));
        }
        return new JSONObject().put("summary", new JSONObject().put("products", products.length()).put("stock_value", money(value))).put("rows", rows);
    }
    /** Cash sales in, cash expenses out, from the opening cash. */
    JSONObject cashbook(JSONObject company) throws Exception {
        JSONArray rows = new JSONArray(), sales = company.getJSONArray("sales"), expenses = company.getJSONArray("expenses");
        for (int i = 0; i < sales.length(); i++) rows.put(new JSONObject().put("entry_date", sales.getJSONObject(i).getString("sale_date"))
                .put("description", sales.getJSONObject(i).getString("invoice_no")).put("cash_in", sales.getJSONObject(i).getString("grand_total")).put("cash_out", "0.00"));
        for (int i = 0; i < expenses.length(); i++) rows.put(new JSONObject().put("entry_date", expenses.getJSONObject(i).optString("date"))
                .put("description", expenses.getJSONObject(i).optString("category")).put("cash_in", "0.00").put("cash_out", money(amount(expenses.getJSONObject(i)))));
        return new JSONObject().put("summary", new JSONObject().put("opening", company.getString("opening_cash")).put("closing", money(cash(company)))).put("rows", rows);
    }
    /** A small double-entry ledger: opening cash against capital, sales into cash and revenue, expenses out of cash. */
    JSONObject ledger(JSONObject company, String report) throws Exception {
        BigDecimal cash = cash(company), revenue = salesTotal(company), opening = new BigDecimal(company.getString("opening_cash")), spent = spent(company);
        String[][] chart = {{"1010", "Cash in hand", "asset"}, {"3010", "Owner capital", "equity"}, {"4010", "Sales revenue", "income"}, {"5010", "Operating expenses", "expense"}};
        BigDecimal[] balances = {cash, opening, revenue, spent};
        JSONArray accounts = new JSONArray();
        switch (report) {
            case "coa":
                for (String[] account : chart) accounts.put(new JSONObject().put("code", account[0]).put("name", account[1]).put("type", account[2]));
                return new JSONObject().put("accounts", accounts);
            case "trial-balance":
                for (int i = 0; i < chart.length; i++) {
                    boolean debit = chart[i][2].equals("asset") || chart[i][2].equals("expense");
                    accounts.put(new JSONObject().put("code", chart[i][0]).put("name", chart[i][1]).put("debit", debit ? money(balances[i]) : "0.00").put("credit", debit ? "0.00" : money(balances[i])));
                }
                return new JSONObject().put("summary", new JSONObject().put("total_debit", money(cash.add(spent))).put("total_credit", money(opening.add(revenue)))).put("accounts", accounts);
            case "pnl":
                return new JSONObject().put("summary", new JSONObject().put("revenue", money(revenue)).put("expenses", money(spent)).put("net_profit", money(revenue.subtract(spent))))
                        .put("rows", new JSONArray().put(new JSONObject().put("account", "Sales revenue").put("amount", money(revenue))).put(new JSONObject().put("account", "Operating expenses").put("amount", money(spent))));
            case "balance-sheet":
                return new JSONObject().put("summary", new JSONObject().put("assets", money(cash)).put("liabilities", "0.00").put("equity", money(opening.add(revenue).subtract(spent))))
                        .put("rows", new JSONArray().put(new JSONObject().put("account", "Cash in hand").put("amount", money(cash)))
                                .put(new JSONObject().put("account", "Owner capital").put("amount", money(opening))).put(new JSONObject().put("account", "Retained earnings").put("amount", money(revenue.subtract(spent)))));
            default: throw fail(404, "Not found");
        }
    }

    static BigDecimal salesTotal(JSONObject company) throws Exception {
        BigDecimal total = BigDecimal.ZERO; JSONArray sales = company.getJSONArray("sales");
        for (int i = 0; i < sales.length(); i++) total = total.add(new BigDecimal(sales.getJSONObject(i).getString("grand_total")));
        return total;
    }
    static BigDecimal amount(JSONObject expense) throws Exception { return new BigDecimal(expense.optString("amount", "0")); }
    static BigDecimal spent(JSONObject company) throws Exception {
        BigDecimal spent = BigDecimal.ZERO; JSONArray expenses = company.getJSONArray("expenses");
        for (int i = 0; i < expenses.length(); i++) spent = spent.add(amount(expenses.getJSONObject(i)));
        return spent;
    }
    static BigDecimal cash(JSONObject company) throws Exception {
        return new BigDecimal(company.getString("opening_cash")).add(salesTotal(company)).subtract(spent(company));
    }
    static String money(BigDecimal value) { return value.setScale(2, RoundingMode.HALF_UP).toPlainString(); }
    static JSONObject find(JSONArray rows, String key, String value) throws Exception {
        for (int i = 0; i < rows.length(); i++) if (value.equalsIgnoreCase(rows.getJSONObject(i).optString(key))) return rows.getJSONObject(i);
        return null;
    }
}
