// Stand-in for Auth0's web sign-in. No browser and no server: it signs in the account a run sets
// with setAccount, or, with none set, fails with an AuthenticationException. The id token is a
// real JWT (HS256, signed with this stand-in's own key) carrying sub and email; the access token
// is a random string.
package com.auth0.android.provider;

import android.app.Activity;
import android.util.Base64;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.result.Credentials;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAuthProvider {
    private static String accountSub;
    private static String accountEmail;

    /** The account the next sign-ins succeed with; null for none. */
    public static synchronized void setAccount(String sub, String email) {
        accountSub = sub;
        accountEmail = email;
    }

    public static Builder init(Auth0 account) {
        return new Builder(account);
    }

    public static class Builder {
        private final Auth0 account;
        private String scope;
        private String audience;

        Builder(Auth0 account) {
            this.account = account;
        }

        public Builder withScope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder withAudience(String audience) {
            this.audience = audience;
            return this;
        }

        public void start(Activity activity, AuthCallback callback) {
            String sub;
            String email;
            synchronized (WebAuthProvider.class) {
                sub = accountSub;
                email = accountEmail;
            }
            if (sub == null) {
                callback.onFailure(new AuthenticationException("a0.authentication_canceled", "No account signed in"));
                return;
            }
            try {
                JSONObject claims = new JSONObject()
                        .put("iss", "https://" + account.getDomain() + "/")
                        .put("aud", account.getClientId())
                        .put("sub", sub)
                        .put("email", email)
                        .put("scope", scope)
                        .put("iat", System.currentTimeMillis() / 1000);
                callback.onSuccess(new Credentials(jwt(claims), UUID.randomUUID().toString()));
            } catch (JSONException | GeneralSecurityException e) {
                callback.onFailure(new AuthenticationException("a0.sdk.internal_error", e.toString()));
            }
        }
    }

    static String jwt(JSONObject claims) throws GeneralSecurityException {
        String body = part("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + part(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("web-auth-stand-in".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return body + "." + part(mac.doFinal(body.getBytes(StandardCharsets.US_ASCII)));
    }

    static String part(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
