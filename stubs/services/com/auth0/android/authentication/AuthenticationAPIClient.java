// Stand-in for Auth0's authentication client: the app only creates it.
package com.auth0.android.authentication;

import com.auth0.android.Auth0;

public class AuthenticationAPIClient {
    public AuthenticationAPIClient(Auth0 auth0) {
    }
}
