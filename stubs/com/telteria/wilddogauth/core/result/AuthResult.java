// Stands in for the sign-in service: the user a sign-in or account creation gave.
package com.telteria.wilddogauth.core.result;

import com.telteria.wilddogauth.model.TelteriaUser;

public class AuthResult {
    private final TelteriaUser user;

    public AuthResult(TelteriaUser user) {
        this.user = user;
    }

    public TelteriaUser getUser() {
        return user;
    }
}
