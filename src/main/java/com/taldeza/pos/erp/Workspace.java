/*
 * Keeps the app's records on the device, one AES-GCM encrypted file a record under the app's
 * private files dir, keyed by (scope, kind). The 256-bit key is made once with SecureRandom and
 * kept beside the records; the scope and kind are bound to each file as associated data, so a
 * record moved under another key does not decrypt. fetch serves cacheable API paths from a copy
 * stamped _cached_at when the server is unreachable.
 */
package com.taldeza.pos.erp;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Encrypted record store scoped by account. */
final class Workspace {
    final File root;
    /** Loaded from its file on first use, then kept for this store's lifetime. */
    SecretKeySpec key;

    Workspace(Context context) { root = new File(context.getFilesDir(), "workspace"); }

    /** Cache records carry a prefix in their file name so clearCache can find them. */
    File file(String scope, String kind) throws Exception {
        return new File(new File(root, LeaseCrypto.hex(LeaseCrypto.hash(scope.getBytes(StandardCharsets.UTF_8)))),
                (kind.startsWith("cache:") ? "cache-" : "") + LeaseCrypto.hex(LeaseCrypto.hash(kind.getBytes(StandardCharsets.UTF_8))));
    }
    synchronized SecretKeySpec key() throws Exception {
        if (key != null) return key;
        File file = new File(root, "workspace.key");
        if (!file.exists()) {
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Storage unavailable.");
            write(file, LeaseCrypto.random(32));
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (bytes.length != 32) throw new IOException("Storage key unreadable.");
        return key = new SecretKeySpec(bytes, "AES");
    }
    Cipher cipher(int mode, String scope, String kind, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key(), new GCMParameterSpec(128, iv));
        cipher.updateAAD((scope + "\n" + kind).getBytes(StandardCharsets.UTF_8));
        return cipher;
    }
    /** Writes a temporary file and renames it, so a record is either old or new, never half. */
    static void write(File file, byte[] data) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) { out.write(data); out.getFD().sync(); }
        if (!temp.renameTo(file)) throw new IOException("Storage write failed.");
    }

    /**
     * Null when nothing is stored; throws when a record exists but does not decrypt or parse. With
     * freshOnly, a record counts only while its _cached_at stamp is within OfflinePolicy.fresh.
     */
    JSONObject read(String scope, String kind, boolean freshOnly) throws Exception {
        File file = file(scope, kind);
        if (!file.exists()) return null;
        byte[] data = Files.readAllBytes(file.toPath());
        if (data.length < 12) throw new IOException("Record unreadable.");
        byte[] plain = cipher(Cipher.DECRYPT_MODE, scope, kind, Arrays.copyOf(data, 12)).doFinal(data, 12, data.length - 12);
        JSONObject record = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        if (freshOnly && !OfflinePolicy.fresh(record.optLong("_cached_at"), System.currentTimeMillis())) return null;
        return record;
    }
    void put(String scope, String kind, JSONObject value) throws Exception {
        File file = file(scope, kind);
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) throw new IOException("Storage unavailable.");
        byte[] iv = LeaseCrypto.random(12);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, scope, kind, iv).doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        byte[] data = Arrays.copyOf(iv, 12 + sealed.length);
        System.arraycopy(sealed, 0, data, 12, sealed.length);
        write(file, data);
    }
    void clear(String scope, String kind) throws Exception {
        File file = file(scope, kind);
        if (file.exists() && !file.delete()) throw new IOException("Storage delete failed.");
    }
    /** Drops only this scope's cached snapshots; cart, drafts and pending records stay. */
    void clearCache(String scope) throws Exception {
        File[] files = file(scope, "cache:").getParentFile().listFiles((dir, name) -> name.startsWith("cache-"));
        if (files != null) for (File file : files) if (!file.delete()) throw new IOException("Storage delete failed.");
    }

    /**
     * Live reads of cacheable paths keep a stamped copy and return the reply as sent. When the
     * server is unreachable, a cacheable path answers from its fresh copy, which keeps _cached_at.
     */
    JSONObject fetch(String scope, String path, String jwt) throws Exception {
        boolean cacheable = OfflinePolicy.cacheable(path);
        JSONObject live;
        try {
            live = Api.call(path, jwt, null);
        } catch (Exception e) {
            JSONObject cached = cacheable && AndroidLicense.unavailable(e) ? read(scope, "cache:" + path, true) : null;
            if (cached == null) throw e;
            return cached;
        }
        if (cacheable) put(scope, "cache:" + path, new JSONObject(live.toString()).put("_cached_at", System.currentTimeMillis()));
        return live;
    }

    void saveCart(String scope, Cart cart) throws Exception {
        JSONArray items = new JSONArray();
        for (Cart.Item item : cart.items.values()) items.put(new JSONObject().put("sku", item.sku).put("name", item.name)
                .put("price", item.price.toPlainString()).put("qty", item.qty.toPlainString()).put("stock", item.stock.toPlainString()));
        put(scope, "cart", new JSONObject().put("items", items));
    }
    /** Rebuilds the cart through Cart.add, so the cart is replaced only when every line passes. */
    void restoreCart(String scope, Cart cart) throws Exception {
        JSONObject stored = read(scope, "cart", false);
        Cart restored = new Cart();
        JSONArray items = stored == null ? new JSONArray() : stored.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            restored.add(item.getString("sku"), item.getString("name"), item.getString("price"), item.getString("qty"), item.getString("stock"));
        }
        cart.clear();
        cart.items.putAll(restored.items);
    }
}
