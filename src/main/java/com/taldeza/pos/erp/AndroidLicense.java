/*
 * Signs an owner or administrator in online, activates or validates this phone's license, and
 * keeps what is needed for a later offline sign-in; it can also sign in offline from those stored
 * records. signIn calls the login endpoint, then the license endpoint, and checks the signed lease
 * with claims. It then stores an AUTH record (the lease, a salted password verifier and the
 * offline limits) under the account key, and an ALIAS record under the normalized username. When
 * the server is unreachable, offlineAlias and offline read those records back, check the lockout
 * and the lease again, and then check the password. Offline access therefore works only after one
 * successful online signIn for the same identifier.
 */
package com.taldeza.pos.erp;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/** Native license/session state machine and password-unlocked offline envelopes. */
final class AndroidLicense {
    /**
     * These are the record kinds passed to Workspace. IDENTITY holds the device uuid and proof for
     * one company, AUTH holds the offline record for one account, and ALIAS maps a normalized
     * username to the last account it signed in as.
     */
    static final String IDENTITY = "android-identity";
    static final String AUTH = "offline-login-v1";
    static final String ALIAS = "unified-alias-v1";

    static final class Denied extends Exception {
        Denied(String m) {
            super(m);
        }
    }

    /**
     * Decides whether a failure counts as "server unreachable" rather than a definitive answer.
     * That choice controls both the offline fallback and whether stored records are cleared.
     */
    static boolean unavailable(Exception e) {
        return OfflinePolicy.network(e)
                || e instanceof Api.Failure && OfflinePolicy.unavailable(((Api.Failure) e).status);
    }

    /**
     * Checks the lease signature against the bundled public key and parses the payload as JSON.
     * `now` is in milliseconds and is divided to seconds for the time check. A missing field makes
     * the JSON getters throw; any mismatch makes it throw Denied.
     */
    static JSONObject claims(
            String lease, String cid, String did, long now) throws Exception {
        JSONObject c = new JSONObject(
                new String(LeaseCrypto.verify(lease,
                        LeaseCrypto.publicKey()), StandardCharsets.UTF_8));
        // The key id is the first 16 hex characters of the hash of the key's last 32 bytes. The
        // lease's "kid" must name exactly this key.
        byte[] key = LeaseCrypto.publicKey();
        String kid = LeaseCrypto.hex(LeaseCrypto.hash(
                Arrays.copyOfRange(key, key.length - 32, key.length))).substring(0, 16);
        if (c.getInt("v") != 2 || !"kaaf-pos".equals(c.getString("iss"))
                || !"kaaf-android".equals(c.getString("aud"))
                || !kid.equals(c.getString("kid")) || !c.getBoolean("cloud")
                || !cid.equals(c.getString("company_id"))
                || !did.equals(c.getString("device_uuid"))
                || !LeaseCrypto.validTime(c.getLong("iat"), c.getLong("exp"), now / 1000L,
                c.optInt("offline_days", 7))) {
            throw new Denied("License is not valid for this Android device and company.");
        }
        // `&&` binds tighter than `||`. So this denies a trial with any offline_days other than 7
        // (for example 30), and it also denies a 90-day policy that carries a non-null expires_at.
        int days = c.optInt("offline_days", 7);
        if ("trial".equals(c.optString("plan")) && days != 7 || days == 90
                && !c.isNull("expires_at")) throw new Denied("Invalid offline policy.");
        // A lease whose exp is even one second past the parsed expires_at instant is refused.
        if (!c.isNull("expires_at") && c.getLong("exp")
                > OffsetDateTime.parse(c.getString("expires_at")).toEpochSecond()) {
            throw new Denied("License expiry mismatch.");
        }
        // The parsed values are discarded. These calls only make a malformed id throw
        // IllegalArgumentException.
        UUID.fromString(c.getString("license_id"));
        UUID.fromString(c.getString("device_id"));
        return c;
    }

    static String alias(String username) throws Exception {
        // Trimming and lowering with ROOT make " Ali " and "ali" share one alias key.
        return LeaseCrypto.account("unified", username.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * An empty `key` validates an existing activation, and a non-empty one activates. A
     * selectedAccount that is non-empty and not "*" is sent as account_id. An empty one sends the
     * remembered company id when an alias exists. "*" sends neither.
     */
    static JSONObject signIn(Workspace s, String username, String password,
                             String key, String selectedAccount) throws Exception {
        String unifiedAlias = alias(username);
        JSONObject lastAlias = s.read(unifiedAlias, ALIAS, false);
        JSONObject loginData = new JSONObject().put("username", username)
                .put("password", password);
        if (!selectedAccount.isEmpty() && !selectedAccount.equals("*")) {
            loginData.put("account_id", selectedAccount);
        } else if (selectedAccount.isEmpty() && lastAlias != null) {
            // The round-trip through UUID checks the stored id and puts it in canonical form.
            loginData.put("company_id", UUID.fromString(lastAlias.getString("cid")).toString());
        }

        JSONObject login;
        try {
            login = Api.call("/api/v1/auth/login", null, loginData);
        } catch (Exception e) {
            // The offline fallback happens only when the server is unreachable and the user
            // supplied neither a key nor an account choice.
            if (unavailable(e) && key.isEmpty() && selectedAccount.isEmpty()) {
                return offlineAlias(s, lastAlias, password);
            }
            // A definitive rejection wipes the remembered offline record and alias, so the next
            // offline attempt gets "Sign in online once". Status 409 is excluded because the
            // company-selection reply uses it, and stored data is kept for it.
            if (selectedAccount.isEmpty()
                    && e instanceof Api.Failure && !unavailable(e)
                    && ((Api.Failure) e).status != 409) {
                if (lastAlias != null) {
                    s.clear(lastAlias.getString("account"), AUTH);
                }
                s.clear(unifiedAlias, ALIAS);
            }
            throw e;
        }

        JSONObject co = login.getJSONObject("company");
        JSONObject us = login.getJSONObject("user");
        String role = us.getString("role");
        if (!role.equals("owner") && !role.equals("admin")) {
            throw new Denied("Native access requires the company owner or administrator.");
        }

        String account = LeaseCrypto.account(
                co.getString("slug"), us.getString("username"));
        String cid = UUID.fromString(co.getString("id")).toString();
        UUID.fromString(us.getString("id"));

        // The device identity is per company and is created only when a key is given. It is saved
        // before the activation call, so a failed activation keeps the same device uuid and proof
        // when retried.
        String identityKey = "license:" + cid;
        JSONObject identity = s.read(identityKey, IDENTITY, false);
        if (identity == null) {
            if (key.isEmpty()) {
                throw new Denied("Enter your V2 Cloud-enabled license key to activate this phone.");
            }
            identity = new JSONObject()
                    .put("device_uuid", UUID.randomUUID().toString())
                    .put("device_proof",
                            LeaseCrypto.b64(LeaseCrypto.random(32)));
            s.put(identityKey, IDENTITY, identity);
        }
        String did = identity.getString("device_uuid");
        String proof = identity.getString("device_proof");

        JSONObject requestData = new JSONObject().put("platform", "android")
                .put("offline_policy", 2).put("company_id", cid)
                .put("device_uuid", did).put("device_proof", proof);
        // With a key the request goes to "activate" and also carries the key in trimmed upper
        // case; without a key it goes to "validate".
        boolean hasKey = !key.isEmpty();
        if (hasKey) {
            requestData.put("license_key", key.trim().toUpperCase(Locale.ROOT));
            requestData.put("device_name", "Android POS");
        }

        JSONObject lr;
        try {
            lr = Api.call("/api/v2/license/" + (hasKey ? "activate" : "validate"),
                    null, requestData);
        } catch (Exception e) {
            // Offline fallback at this point needs the same account and user id as the alias, plus
            // a stored record whose role equals the role the server just returned.
            if (unavailable(e) && !hasKey && lastAlias != null
                    && account.equals(lastAlias.getString("account"))
                    && us.getString("id").equals(lastAlias.getString("uid"))) {
                JSONObject record = s.read(account, AUTH, false);
                if (record != null && role.equals(record.getJSONObject("user").getString("role"))) {
                    return offlineAlias(s, lastAlias, password);
                }
            }
            // A definitive license refusal drops this account's offline record. An unreachable
            // server keeps it.
            if (e instanceof Api.Failure && !unavailable(e)) {
                s.clear(account, AUTH);
            }
            throw e;
        }

        long now = System.currentTimeMillis();
        String lease = lr.getString("lease");
        JSONObject c;
        try {
            c = claims(lease, cid, did, now);
        } catch (Exception e) {
            s.clear(account, AUTH);
            throw new Denied("Android license verification failed. Contact support; do not reset the device.");
        }

        // Each successful online sign-in gets a fresh salt and verifier, so a changed password
        // takes effect offline.
        byte[] salt = LeaseCrypto.random(32);
        long maxAge = 90L * 24L * 60L * 60L * 1000L;
        // Offline access ends at the earlier of 90 days or the lease exp (seconds × 1000). A lease
        // expiring in 10 days gives 10 days, and one expiring in 200 days gives 90.
        long expires = Math.min(now + maxAge, c.getLong("exp") * 1000L);
        JSONObject record = new JSONObject().put("company", co).put("user", us)
                .put("lease", lease).put("device_uuid", did)
                .put("salt", LeaseCrypto.b64(salt))
                .put("verifier", LeaseCrypto.b64(LeaseCrypto.derive(password, salt)))
                .put("online_at", now)
                .put("unlock_at", now).put("offline_until", expires).put("failures", 0);
        s.put(account, AUTH, record);
        // The alias keeps exactly the fields offlineAlias needs to rebuild and cross-check the
        // account.
        s.put(unifiedAlias, ALIAS, new JSONObject().put("account", account)
                .put("cid", cid).put("uid", us.getString("id"))
                .put("slug", co.getString("slug")).put("username", us.getString("username")));
        login.put("offline", false);
        return login;
    }

    /**
     * Rebuilds the account key from the stored slug and username and requires it to match the
     * stored account. It also requires the AUTH record's company id and user id to match the alias
     * before the password is tried.
     */
    static JSONObject offlineAlias(
            Workspace s, JSONObject lastAlias, String password) throws Exception {
        if (lastAlias == null) {
            throw new Denied("Sign in online once with this identifier before using offline access.");
        }
        String account = LeaseCrypto.account(
                lastAlias.getString("slug"), lastAlias.getString("username"));
        if (!account.equals(lastAlias.getString("account"))) {
            throw new Denied("Account mismatch.");
        }
        JSONObject record = s.read(account, AUTH, false);
        if (record == null || !lastAlias.getString("cid")
                .equals(record.getJSONObject("company").getString("id"))
                || !lastAlias.getString("uid")
                .equals(record.getJSONObject("user").getString("id"))) {
            throw new Denied("Account mismatch.");
        }
        return offline(s, account, lastAlias.getString("slug"),
                lastAlias.getString("username"), password);
    }

    /**
     * The checks run in this order: record present, offlineTime accepted, now before offline_until
     * (24 hours after online_at when absent), and failures below 5 (a missing count is treated as
     * 5). After that come the slug and username (compared ignoring case), the device identity, the
     * lease claims, and finally the password. Because lockout is checked first, a locked record
     * refuses even the correct password.
     */
    static JSONObject offline(Workspace s, String account, String slug,
                              String username, String password) throws Exception {
        JSONObject record = s.read(account, AUTH, false);
        if (record == null) {
            throw new Denied("First sign-in and device activation require internet.");
        }
        long now = System.currentTimeMillis();
        if (!LeaseCrypto.offlineTime(record.getLong("online_at"),
                record.getLong("unlock_at"), now)
                || now >= record.optLong("offline_until",
                record.getLong("online_at") + (24L * 60L * 60L * 1000L))
                || record.optInt("failures", 5) >= 5) {
            throw new Denied("Offline access expired or locked. Sign in online.");
        }

        JSONObject company = record.getJSONObject("company");
        JSONObject us = record.getJSONObject("user");
        String cid = company.getString("id");
        if (!slug.equals(company.getString("slug"))
                || !username.equalsIgnoreCase(us.getString("username"))) {
            throw new Denied("Account mismatch.");
        }

        JSONObject identity = s.read("license:" + cid, IDENTITY, false);
        if (identity == null || !identity.getString("device_uuid")
                .equals(record.getString("device_uuid"))) {
            throw new Denied("Device identity unavailable.");
        }
        claims(record.getString("lease"), cid,
                identity.getString("device_uuid"), now);

        if (!LeaseCrypto.passwordMatches(password, record.getString("salt"),
                record.getString("verifier"))) {
            // The counter is saved before throwing. With failures at 4, one wrong password stores
            // 5, and the next call stops at the lockout check.
            record.put("failures", record.getInt("failures") + 1);
            s.put(account, AUTH, record);
            throw new Denied("Offline credentials invalid. Five failures require online sign-in.");
        }

        // Success resets the counter and records the unlock time that offlineTime sees on the next
        // attempt.
        record.put("unlock_at", now).put("failures", 0);
        s.put(account, AUTH, record);
        return new JSONObject().put("ok", true).put("offline", true)
                .put("company", company).put("user", us);
    }
}
