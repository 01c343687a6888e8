// Stands in for the sign-in service: an account and password for a provider ("password" for an
// email, "phone" for a phone number).
package com.telteria.wilddogauth.core.credentialandprovider;

public class AuthCredential {
    private final String provider;
    private final String account;
    private final String password;

    public AuthCredential(String provider, String account, String password) {
        this.provider = provider;
        this.account = account;
        this.password = password;
    }

    public String getProvider() {
        return provider;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }
}
