/*
 * Holds one account's provider, id, name, e-mail and token as strings that are never null, since
 * the constructor turns each null into an empty string. Profiles come from a Google sign-in
 * account or from JSON. toJson writes the same keys that fromJson reads, so a saved profile reads
 * back unchanged.
 */
package app.util;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONException;
import org.json.JSONObject;

/** A signed-in account (Google or Facebook): its id, name, e-mail and token. */
public class UserProfile {

    private final String provider;
    private final String id;
    private final String name;
    private final String email;
    private final String token;

    public UserProfile(String provider, String id, String name, String email, String token) {
        this.provider = provider != null ? provider : "";
        this.id = id != null ? id : "";
        this.name = name != null ? name : "";
        this.email = email != null ? email : "";
        this.token = token != null ? token : "";
    }

    /** From a Facebook "/me" answer (id, name, email), or from toJson(). */
    public static UserProfile fromJson(JSONObject json) {
        if (json == null) return null;
        String name = json.optString("name", "");
        // When "name" is missing or empty, first and last name are joined instead. trim drops the
        // spare space when one part is absent, so "Ann" and "" give "Ann".
        if (name.length() == 0) name = (json.optString("first_name", "") + " " + json.optString("last_name", "")).trim();
        // A Facebook answer carries no "provider" key, so the provider falls back to "facebook".
        // JSON from toJson always names its provider.
        return new UserProfile(json.optString("provider", "facebook"), json.optString("id", ""), name,
            json.optString("email", ""), json.optString("token", ""));
    }

    public static UserProfile fromGoogleAccount(GoogleSignInAccount account) {
        if (account == null) return null;
        return new UserProfile("google", account.getId(), account.getDisplayName(), account.getEmail(), account.getIdToken());
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("provider", provider);
        json.put("id", id);
        json.put("name", name);
        json.put("email", email);
        json.put("token", token);
        return json;
    }

    public boolean isValid() {
        // Only the provider and id must be non-empty. Name, e-mail and token may be empty.
        return provider.length() > 0 && id.length() > 0;
    }

    /** "google" or "facebook". */
    public String getProvider() {
        return provider;
    }

    /** The player's id: provider and account id, e.g. "google_123...". */
    public String getUserId() {
        return provider + "_" + id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }
}
