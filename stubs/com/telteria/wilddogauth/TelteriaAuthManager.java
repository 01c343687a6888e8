// Stands in for the sign-in service: accounts live in the sync server stand-in under
// auth/users/<uid> as {email or phone, password}; tasks complete later on the main looper.
package com.telteria.wilddogauth;

import com.telteria.client.DataSnapshot;
import com.telteria.client.SyncError;
import com.telteria.client.SyncReference;
import com.telteria.client.TelteriaSync;
import com.telteria.client.ValueEventListener;
import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.credentialandprovider.AuthCredential;
import com.telteria.wilddogauth.core.result.AuthResult;
import com.telteria.wilddogauth.core.result.ProviderQueryResult;
import com.telteria.wilddogauth.model.TelteriaUser;
import com.telteria.wilddogcore.TelteriaApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/** The app id is not used: there is one set of accounts. */
public class TelteriaAuthManager {
    private static final String EMAIL = "email";
    private static final String PHONE = "phone";
    private static final String PASSWORD = "password";

    private static TelteriaAuthManager instance;
    private static final Map<String, String> smsOutbox = new HashMap<>();
    private static final Random random = new Random();

    private interface AccountsJob<T> {
        T run(DataSnapshot users) throws Exception;
    }

    private TelteriaAuthManager() {
    }

    public static synchronized TelteriaAuthManager getInstance() {
        if (instance == null) {
            instance = new TelteriaAuthManager();
        }
        return instance;
    }

    /** The stand-in's SMS outbox: the last password reset code sent to phone, or null. */
    public static String lastSmsCode(String phone) {
        return smsOutbox.get(phone);
    }

    /** No user is remembered between runs: nobody is signed in at the start. */
    public void initTelteriaUser() {
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String appId, String email, String password) {
        return create(EMAIL, email, password);
    }

    public Task<AuthResult> createUserWithPhoneAndPassword(String appId, String phone, String password) {
        return create(PHONE, phone, password);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String appId, String email, String password) {
        return signIn(EMAIL, email, password);
    }

    public Task<AuthResult> signInWithPhoneAndPassword(String appId, String phone, String password) {
        return signIn(PHONE, phone, password);
    }

    public Task<AuthResult> signInAnonymously(String appId) {
        return signInAs(newUid());
    }

    /** The token is taken as the user's uid. */
    public Task<AuthResult> signInWithCustomToken(String appId, String customToken) {
        return signInAs(customToken);
    }

    /** Provider "password" (email) or "phone", with the account's password. */
    public Task<AuthResult> signInWithCredential(String appId, AuthCredential credential) {
        if (PASSWORD.equals(credential.getProvider())) {
            return signIn(EMAIL, credential.getAccount(), credential.getPassword());
        } else if (PHONE.equals(credential.getProvider())) {
            return signIn(PHONE, credential.getAccount(), credential.getPassword());
        }
        Task<AuthResult> task = new Task<>();
        task.setException(new IllegalArgumentException("Unsupported provider: " + credential.getProvider()));
        return task;
    }

    public Task<ProviderQueryResult> fetchProvidersForEmail(String appId, final String email) {
        return withAccounts(new AccountsJob<ProviderQueryResult>() {
            @Override
            public ProviderQueryResult run(DataSnapshot users) {
                List<String> providers = new ArrayList<>();
                if (find(users, EMAIL, email) != null) {
                    providers.add(PASSWORD);
                }
                return new ProviderQueryResult(providers);
            }
        });
    }

    /** Succeeds for an email that has an account; nothing is sent. */
    public Task<Void> sendPasswordResetEmail(String appId, final String email) {
        return withAccounts(new AccountsJob<Void>() {
            @Override
            public Void run(DataSnapshot users) {
                account(users, EMAIL, email);
                return null;
            }
        });
    }

    /** Puts a new code for the phone's account in the SMS outbox. */
    public Task<Void> sendPasswordResetSms(String appId, final String phone) {
        return withAccounts(new AccountsJob<Void>() {
            @Override
            public Void run(DataSnapshot users) {
                account(users, PHONE, phone);
                smsOutbox.put(phone, String.format("%06d", random.nextInt(1000000)));
                return null;
            }
        });
    }

    /** Sets the password of the phone's account when code is the one last sent to it. */
    public Task<Void> confirmPasswordReset(String appId, final String code, final String newPassword, final String phone) {
        return withAccounts(new AccountsJob<Void>() {
            @Override
            public Void run(DataSnapshot users) {
                DataSnapshot account = account(users, PHONE, phone);
                if (!code.equals(smsOutbox.remove(phone))) {
                    throw new IllegalArgumentException("Wrong or expired code");
                }
                account.getRef().child(PASSWORD).setValue(newPassword);
                return null;
            }
        });
    }

    /** Tells TelteriaAuth that nobody is signed in. */
    public void signOut(boolean isAuthStateChange) {
        TelteriaAuth.getInstance().processListenerWithTelteriaUser(null, isAuthStateChange);
    }

    private Task<AuthResult> create(final String field, final String value, final String password) {
        return withAccounts(new AccountsJob<AuthResult>() {
            @Override
            public AuthResult run(DataSnapshot users) {
                if (find(users, field, value) != null) {
                    throw new IllegalStateException("An account already uses " + value);
                }
                String uid = newUid();
                Map<String, Object> account = new LinkedHashMap<>();
                account.put(field, value);
                account.put(PASSWORD, password);
                users.getRef().child(uid).setValue(account);
                return signedIn(new TelteriaUser(uid, EMAIL.equals(field) ? value : null, PHONE.equals(field) ? value : null));
            }
        });
    }

    private Task<AuthResult> signIn(final String field, final String value, final String password) {
        return withAccounts(new AccountsJob<AuthResult>() {
            @Override
            public AuthResult run(DataSnapshot users) {
                DataSnapshot account = find(users, field, value);
                if (account == null || password == null || !password.equals(account.child(PASSWORD).getValue())) {
                    throw new IllegalArgumentException("Wrong account or password");
                }
                return signedIn(new TelteriaUser(account.getKey(), (String) account.child(EMAIL).getValue(),
                        (String) account.child(PHONE).getValue()));
            }
        });
    }

    private Task<AuthResult> signInAs(final String uid) {
        return withAccounts(new AccountsJob<AuthResult>() {
            @Override
            public AuthResult run(DataSnapshot users) {
                return signedIn(new TelteriaUser(uid, null, null));
            }
        });
    }

    private static AuthResult signedIn(TelteriaUser user) {
        TelteriaAuth.getInstance().processListenerWithTelteriaUser(user, true);
        return new AuthResult(user);
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Runs job on the main looper with the accounts as they are then; its exception fails the task. */
    private static <T> Task<T> withAccounts(final AccountsJob<T> job) {
        final Task<T> task = new Task<>();
        SyncReference users = TelteriaSync.getInstance(TelteriaApp.getInstance()).getReference().child("auth/users");
        users.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                T result;
                try {
                    result = job.run(dataSnapshot);
                } catch (Exception e) {
                    task.setException(e);
                    return;
                }
                task.setResult(result);
            }

            @Override
            public void onCancelled(SyncError syncError) {
                task.setException(new IllegalStateException(syncError.getMessage()));
            }
        });
        return task;
    }

    private static DataSnapshot find(DataSnapshot users, String field, String value) {
        for (DataSnapshot account : users.getChildren()) {
            Object v = account.child(field).getValue();
            if (v != null && (EMAIL.equals(field) ? v.toString().equalsIgnoreCase(value) : v.toString().equals(value))) {
                return account;
            }
        }
        return null;
    }

    private static DataSnapshot account(DataSnapshot users, String field, String value) {
        DataSnapshot account = find(users, field, value);
        if (account == null) {
            throw new IllegalArgumentException("No account for " + value);
        }
        return account;
    }
}
