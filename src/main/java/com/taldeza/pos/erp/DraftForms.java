package com.taldeza.pos.erp;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Arrays;
import java.util.Locale;

/** Field validation for local draft forms. */
final class DraftForms {

    static final String[][] TYPES = {
            {"Product", "SKU", "Name", "Unit", "Sale price", "Notes"},
            {"Customer", "Name", "Phone", "City", "Notes"},
            {"Vendor", "Name", "Phone", "City", "Address", "Notes"},
            {"Expense", "Date", "Category", "Amount", "Payment method", "Notes"},
            {"Purchase order", "Date", "Vendor", "Item / SKU", "Quantity", "Unit cost", "Notes"},
            {"Delivery challan", "Date", "Customer", "Item / SKU", "Quantity", "Notes"},
            {"Staff", "Name", "Phone", "Designation", "Department", "Notes"},
            {"Bank transaction", "Date", "Account", "Direction", "Amount", "Reference", "Notes"},
            {"Job order", "Date", "Customer", "Description", "Quantity", "Notes"},
            {"Production order", "Date", "Item / SKU", "Quantity", "Notes"}
    };

    static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("dd-MM-uu", Locale.ROOT)
            .withResolverStyle(ResolverStyle.STRICT);

    static String validate(String label, String value) {
        String text = value == null ? "" : value.trim();
        if (text.length() > 500 || text.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("Maximum 500 characters.");
        }
        boolean optional = Arrays.asList("Notes", "Phone", "City", "Address", "Department", "Reference").contains(label);
        if (!optional && text.isEmpty()) throw new IllegalArgumentException("Required.");
        if (text.isEmpty()) return text;

        if (label.equals("Date")) {
            if (!text.matches("[0-9]{2}-[0-9]{2}-[0-9]{2}")) {
                throw new IllegalArgumentException("Use DD-MM-YY.");
            }
            try {
                return LocalDate.parse(text, DISPLAY).format(DISPLAY);
            } catch (DateTimeException invalidDate) {
                throw new IllegalArgumentException("Invalid date.");
            }
        }
        if (Arrays.asList("Amount", "Unit cost", "Sale price", "Quantity").contains(label)) {
            return Cart.parse(text, label.equals("Quantity") ? 3 : 2).toPlainString();
        }
        if (label.equals("Direction") && !text.equalsIgnoreCase("Debit") && !text.equalsIgnoreCase("Credit")) {
            throw new IllegalArgumentException("Enter Debit or Credit.");
        }
        if (label.equals("SKU") && text.length() > 80) {
            throw new IllegalArgumentException("SKU too long.");
        }
        return text;
    }

    static String[] type(String name) {
        for (String[] type : TYPES) if (type[0].equals(name)) return type;
        throw new IllegalArgumentException("Unknown draft type");
    }
}
