/*
 * Drives TelteriaAuth after the app's start through its task API. Each call's outcome is collected
 * by done, which attaches success and failure listeners and then idles. The first test covers
 * creating and signing in email accounts, provider lookup and reset mail for known and unknown
 * addresses. The second covers phone accounts, a reset by SMS code, and anonymous sign-in. It also
 * records what state listeners are told, including listeners that remove themselves while being
 * notified.
 */
package com.elraria.panhui.ilionnocatalog;

import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogauth.TelteriaAuthManager;
import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.result.AuthResult;
import com.telteria.wilddogauth.core.result.ProviderQueryResult;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/** TelteriaAuth after the app's start. */
public class TelteriaAuthTest extends AppCase {

    /** The task's result ("ok" for none) or its exception. */
    private static Object done(Task<?> task) {
        // A one-element array lets the lambdas store a result in a local.
        final Object[] r = {null};
        // A successful task with no value is mapped to "ok", so it differs from a task that has
        // not answered.
        task.addOnSuccessListener(v -> r[0] = v == null ? "ok" : v).addOnFailureListener(e -> r[0] = e);
        idle();
        // This is null if neither listener fired while idling.
        return r[0];
    }

    private static String uid(Object authResult) {
        return ((AuthResult) authResult).getUser().getUid();
    }

    @Test
    public void emailAccountsSignInProvidersAndResetByMail() {
        startApp();
        TelteriaAuth auth = TelteriaAuth.getInstance();
        String created = uid(done(auth.createUserWithEmailAndPassword("ann@mail.example", "secret1")));
        assertEquals("ann@mail.example", auth.getCurrentUser().getEmail());
        // A second account on an existing email fails and returns the exception.
        assertTrue(done(auth.createUserWithEmailAndPassword("ann@mail.example", "other")) instanceof Exception);
        auth.signOut();
        idle();
        assertNull(auth.getCurrentUser());
        // A wrong password yields an exception and leaves no current user.
        assertTrue(done(auth.signInWithEmailAndPassword("ann@mail.example", "secret2")) instanceof Exception);
        assertNull(auth.getCurrentUser());
        assertEquals(created, uid(done(auth.signInWithEmailAndPassword("ann@mail.example", "secret1"))));
        assertEquals(created, auth.getCurrentUser().getUid());

        assertEquals(Arrays.asList("password"), ((ProviderQueryResult) done(auth.fetchProvidersForEmail("ann@mail.example"))).getProviders());
        // An address with no account gives an empty provider list rather than a failure.
        assertEquals(Collections.emptyList(), ((ProviderQueryResult) done(auth.fetchProvidersForEmail("bob@mail.example"))).getProviders());
        assertEquals("ok", done(auth.sendPasswordResetEmail("ann@mail.example")));
        assertTrue(done(auth.sendPasswordResetEmail("bob@mail.example")) instanceof Exception);
    }

    @Test
    public void phoneAccountsSmsResetAnonymousAndStateListeners() {
        startApp();
        TelteriaAuth auth = TelteriaAuth.getInstance();
        // Signing out first makes the listener's first report "-".
        auth.signOut();
        idle();
        final List<String> told = new ArrayList<>();
        TelteriaAuth.AuthStateListener listener = a -> told.add(a.getCurrentUser() == null ? "-" : a.getCurrentUser().getUid());
        auth.addAuthStateListener(listener);
        // A listener is told the current state when added, which gives the first "-".
        idle();
        String phone = "+85291234567";
        String created = uid(done(auth.createUserWithPhoneAndPassword(phone, "pin1")));
        auth.signOut();
        idle();
        assertEquals(Arrays.asList("-", created, "-"), told);

        assertEquals("ok", done(auth.sendPasswordResetSms(phone)));
        // The manager hands out the last code sent to that phone, standing in for reading the SMS.
        assertEquals("ok", done(auth.confirmPasswordResetSms(phone, TelteriaAuthManager.lastSmsCode(phone), "pin2")));
        // After the reset, the old pin fails and the new one signs in to the same account.
        assertTrue(done(auth.signInWithPhoneAndPassword(phone, "pin1")) instanceof Exception);
        assertEquals(created, uid(done(auth.signInWithPhoneAndPassword(phone, "pin2"))));
        assertEquals(phone, auth.getCurrentUser().getPhone());

        String anonymous = uid(done(auth.signInAnonymously()));
        assertNotEquals(created, anonymous);
        assertNull(auth.getCurrentUser().getEmail());
        // The failed sign-in adds nothing. Signing in anonymously while signed in reports the new
        // uid with no "-" in between.
        assertEquals(Arrays.asList("-", created, "-", created, anonymous), told);
        auth.removeAuthStateListener(listener);
        auth.signOut();
        idle();
        // The removed listener is not told of this sign-out, so the list stays at 5.
        assertEquals(5, told.size());

        // Listeners that leave the set while it is being notified.
        for (int i = 0; i < 2; i++) {
            // Each of the two listeners removes itself on the first state that has a user.
            auth.addAuthStateListener(new TelteriaAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(TelteriaAuth a) {
                    if (a.getCurrentUser() != null) {
                        told.add("once");
                        a.removeAuthStateListener(this);
                    }
                }
            });
        }
        // Added while signed out, both are told at once, but with no user they record nothing.
        idle();
        done(auth.signInAnonymously());
        auth.signOut();
        idle();
        // The sign-in makes each listener record "once" and leave, giving 5 + 2 = 7. The sign-out
        // then reaches neither of them.
        assertEquals(7, told.size());
    }
}
