// Stands in for the sign-in service: a signed-in user (email and phone null when unknown).
package com.telteria.wilddogauth.model;

public class TelteriaUser {
    private final String uid;
    private final String email;
    private final String phone;

    public TelteriaUser(String uid, String email, String phone) {
        this.uid = uid;
        this.email = email;
        this.phone = phone;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
