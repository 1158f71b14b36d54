/*
 * Holds a sale cart keyed by SKU using exact BigDecimal arithmetic. add checks the input, merges
 * repeated SKUs at the same price, and enforces stock, a 100-line limit and a total cap before
 * replacing the entry. Each line is rounded to two places, and total sums those rounded lines, so
 * the check in add and total agree.
 */
package com.taldeza.pos.erp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;

/** Exact-decimal cart aggregated by SKU. */
final class Cart {
    static final class Item {
        final String sku, name;
        final BigDecimal price, qty, stock;
        Item(String sku, String name, BigDecimal price, BigDecimal qty, BigDecimal stock) {
            this.sku = sku; this.name = name; this.price = price; this.qty = qty; this.stock = stock;
        }
    }

    /**
     * Insertion order is the display order. Re-putting an existing SKU keeps its original
     * position.
     */
    final LinkedHashMap<String, Item> items = new LinkedHashMap<>();
    /**
     * This is the cap for amounts, quantities and the invoice total alike.
     */
    static final BigDecimal MAX = new BigDecimal("9999999999.99");

    /**
     * Accepts up to 10 integer digits and up to `scale` decimals, with no sign or exponent. "0.00"
     * matches the pattern but is refused as zero, and "1.234" fails when scale is 2.
     */
    static BigDecimal parse(String value, int scale) {
        if (value == null || !value.matches("[0-9]{1,10}(\\.[0-9]{1," + scale + "})?"))
            throw new IllegalArgumentException("Enter a valid positive amount.");
        BigDecimal decimal = new BigDecimal(value);
        if (decimal.signum() <= 0 || decimal.compareTo(MAX) > 0)
            throw new IllegalArgumentException("Amount outside supported range.");
        return decimal;
    }

    static BigDecimal line(BigDecimal qty, BigDecimal price) {
        // For example, 1.333 × 2.50 = 3.33250, which rounds to 3.33.
        return qty.multiply(price).setScale(2, RoundingMode.HALF_UP);
    }
    static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    void add(String sku, String name, String price, String qty, String stock) {
        if (sku == null || sku.isEmpty() || sku.length() > 80)
            throw new IllegalArgumentException("Invalid SKU.");
        // Stock is not checked by parse, so a malformed value throws NumberFormatException.
        BigDecimal p = parse(price, 2), q = parse(qty, 3), s = new BigDecimal(stock);
        Item existing = items.get(sku);
        if (existing != null) {
            if (existing.price.compareTo(p) != 0)
                throw new IllegalArgumentException("Price changed. Clear cart and reload.");
            // `q` becomes the merged quantity. Adding 1.5 to an existing 2 tests 3.5 against
            // stock.
            q = q.add(existing.qty);
        }
        if (q.compareTo(s) > 0 || q.compareTo(MAX) > 0)
            throw new IllegalArgumentException("Insufficient stock.");
        if (existing == null && items.size() >= 100)
            throw new IllegalArgumentException("Maximum 100 lines.");
        // The old line is swapped for the merged one before the cap check. With a total of 100.00,
        // an old line of 20.00 and a new line of 30.00, the check uses 110.00.
        BigDecimal prospective = total()
                .subtract(existing == null ? BigDecimal.ZERO : line(existing.qty, existing.price))
                .add(line(q, p));
        if (prospective.compareTo(MAX) > 0) throw new IllegalArgumentException("Invoice total too large.");
        items.put(sku, new Item(sku, name, p, q, s));
    }

    BigDecimal total() {
        BigDecimal t = BigDecimal.ZERO;
        for (Item item : items.values()) t = t.add(line(item.qty, item.price));
        return t;
    }
    void clear() { items.clear(); }
}
