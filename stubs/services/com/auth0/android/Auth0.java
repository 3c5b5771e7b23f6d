// Stand-in for the Auth0 account settings (com.auth0.android): the client id and domain it is given.
package com.auth0.android;

public class Auth0 {
    private final String clientId;
    private final String domain;

    public Auth0(String clientId, String domain) {
        this.clientId = clientId;
        this.domain = domain;
    }

    public String getClientId() {
        return clientId;
    }

    public String getDomain() {
        return domain;
    }
}
