package com.telteria.wilddogauth;

import android.util.Log;

import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.Utilities;
import com.telteria.wilddogauth.core.TelteriaExecutor;
import com.telteria.wilddogauth.core.credentialandprovider.AuthCredential;
import com.telteria.wilddogauth.core.result.AuthResult;
import com.telteria.wilddogauth.core.result.ProviderQueryResult;
import com.telteria.wilddogauth.model.TelteriaUser;
import com.telteria.wilddogcore.TelteriaApp;
import com.telteria.wilddogcore.utils.TelteriaAppUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Instances are cached per app id, and each sends requests with its own app id. The user,
 * listeners, manager and mappId (the app id of the latest lookup) are common to all of them.
 */
public class TelteriaAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(TelteriaAuth telteriaAuth);
    }

    private static final String TAG = "TelteriaAuth";

    private static Map<String, TelteriaAuth> telteriaAuthMap;
    private static TelteriaAuth telteriaAuth;
    private static String mappId;
    private static TelteriaUser user = null;
    // Iterated on the executor while listeners may be added or removed.
    private static Set<AuthStateListener> mListeners = new CopyOnWriteArraySet<>();
    private static TelteriaExecutor telteriaExecutor;
    private static TelteriaAuthManager telteriaAuthManager;
    private static com.telteria.wilddogauth.common.Context sContext;
    private static android.content.Context androidContext;
    private String appId;

    private TelteriaAuth() {
    }

    /**
     * Uses the default app. Synchronized because the shared map and static fields are set lazily
     * here.
     */
    public synchronized static TelteriaAuth getInstance() {
        TelteriaApp telteriaApp = TelteriaApp.getInstance();
        android.content.Context androidContext = telteriaApp.getApplicationContext();
        initAppContext(androidContext);
        String name = TelteriaApp.getInstance().getName();
        return initTelteriaAuth(name);
    }

    private static TelteriaAuth initTelteriaAuth(String name) {
        Utilities.emptyStringWithReason(name, "Name can't be empty !");
        if (telteriaAuthMap == null) {
            telteriaAuthMap = new HashMap<>();
        }
        String syncUrl = TelteriaApp.getInstance(name).getTelteriaOptions().getSyncUrl();
        String appId = TelteriaAppUtil.getAppId(syncUrl);
        TelteriaAuth telteriaAuth = telteriaAuthMap.get(appId);
        // Overwritten on every lookup; getAppId returns it.
        mappId = appId;
        if (telteriaExecutor == null) {
            telteriaExecutor = TelteriaExecutor.getInstance();
        }
        // The manager is fetched and the user loaded only the first time an app id is seen.
        if (telteriaAuth == null) {
            telteriaAuth = new TelteriaAuth();
            telteriaAuth.appId = appId;
            telteriaAuthManager = TelteriaAuthManager.getInstance();
            initTelteriaUser();
            telteriaAuthMap.put(appId, telteriaAuth);
        }
        return telteriaAuth;
    }

    private static void initTelteriaUser() {
        telteriaAuthManager.initTelteriaUser();
    }

    /**
     * Both getInstance overloads store the context before creating or returning an instance.
     */
    private static void initAppContext(android.content.Context context) {
        Utilities.validationObjectRefrence(context);
        androidContext = context;
        com.telteria.wilddogauth.common.Context.setAndroidContext(context);
    }

    public synchronized static TelteriaAuth getInstance(TelteriaApp telteriaApp) {
        String name = telteriaApp.getName();
        // This checks the app name; initTelteriaAuth checks it again.
        Utilities.emptyStringWithReason(name, "appId can't be empty !");
        Utilities.nullPointerException(telteriaApp.getApplicationContext(), "The Context can't be null !");
        android.content.Context androidContext = telteriaApp.getApplicationContext();
        initAppContext(androidContext);
        return initTelteriaAuth(name);
    }

    /**
     * Shared by all instances and null until some user has been set.
     */
    public TelteriaUser getCurrentUser() {
        return user;
    }

    /**
     * The listener fires once right away on the executor, and again on later auth state changes.
     * The set keeps one entry per listener, but each add still triggers the immediate call.
     */
    public void addAuthStateListener(final AuthStateListener authStateListener) {
        Utilities.nullPointerException(authStateListener, "The authStateListener can't be empty");
        mListeners.add(authStateListener);
        telteriaExecutor.execute(new Runnable() {
            @Override
            public void run() {
                authStateListener.onAuthStateChanged(TelteriaAuth.this);
            }
        });

    }

    /**
     * A null user means sign-out. The stored user is always replaced, but listeners run only when
     * isAuthStateChange is true.
     */
    public void processListenerWithTelteriaUser(TelteriaUser telteriaUser, final boolean isAuthStateChange) {
        String msg;
        if (telteriaUser != null) {
            msg = "Notifying listeners about user ( " + telteriaUser.getUid() + " ).";
            Log.d(TAG, msg);
        } else {
            msg = "Notifying listeners about a sign-out event.";
            Log.d(TAG, msg);
        }
        user = telteriaUser;
        if (isAuthStateChange) {
            // Listeners run later on the executor, so getCurrentUser returns whatever is stored
            // when they run.
            telteriaExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Iterator<AuthStateListener> iterator = mListeners.iterator();
                    while (iterator.hasNext()) {
                        AuthStateListener listener = iterator.next();
                        listener.onAuthStateChanged(TelteriaAuth.this);
                    }
                }
            });

        }
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    public void removeAuthStateListener(AuthStateListener authStateListener) {
        Utilities.nullPointerException(authStateListener, "The authStateListener can't be empty");
        mListeners.remove(authStateListener);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        Utilities.validationStringEmpty(email);
        Utilities.validationStringEmpty(password);
        return telteriaAuthManager.createUserWithEmailAndPassword(appId, email, password);
    }

    public Task<AuthResult> signInAnonymously() {
        return telteriaAuthManager.signInAnonymously(appId);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Utilities.validationStringEmpty(email);
        Utilities.validationStringEmpty(password);
        return telteriaAuthManager.signInWithEmailAndPassword(appId, email, password);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        Utilities.validationObjectRefrence(credential);
        return telteriaAuthManager.signInWithCredential(appId, credential);
    }

    public Task<AuthResult> signInWithCustomToken(String customToken) {
        Utilities.validationStringEmpty(customToken);
        return telteriaAuthManager.signInWithCustomToken(appId, customToken);
    }

    public Task<ProviderQueryResult> fetchProvidersForEmail(String email) {
        Utilities.validationStringEmpty(email);
        return telteriaAuthManager.fetchProvidersForEmail(appId, email);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        Utilities.validationStringEmpty(email);
        return telteriaAuthManager.sendPasswordResetEmail(appId, email);
    }

    public void signOut() {
        telteriaAuthManager.signOut(true);
    }

    //获取AppId
    public static String getAppId() {
        return mappId;
    }

    //提供Android Context
    public static android.content.Context getAndroidContext() {
        return androidContext;
    }

    /**
     * Create a new user account with the given phone and password.
     *
     * @param phone    The phone of the user to create in your Telteria project
     * @param password The password of the user to create in your Telteria project
     * @return Task<AuthResult> A Task which denotes the authentication result of phone and password
     */
    public Task<AuthResult> createUserWithPhoneAndPassword(String phone, String password) {
        Utilities.nullPointerException(phone, "The phone can't be empty when you want to create User !");
        Utilities.nullPointerException(password, "The password can't be empty when you want to create User!");
        return telteriaAuthManager.createUserWithPhoneAndPassword(appId, phone, password);
    }

    /**
     * Signs in a user using the given phone number and password.
     *
     * @param phone The phone for the account you want to sign in.
     * @param password The password for the account you want to sign in.
     * @return Task<AuthResult> A Task which denotes the authentication result of phone and password
     */
    public Task<AuthResult> signInWithPhoneAndPassword(String phone, String password) {
        Utilities.nullPointerException(phone, "The phone can't be empty when you want to signIn with phone !");
        Utilities.nullPointerException(password, "The password can't be empty when you want to signIn with phone!");
        return telteriaAuthManager.signInWithPhoneAndPassword(appId, phone, password);
    }

    /**
     * The method will send a reset password SMS to the provided phone.
     *
     * @param phone The phone of the user you want to reset password.
     */
    public Task<Void> sendPasswordResetSms(String phone) {
        Utilities.validationStringEmpty(phone);
        return telteriaAuthManager.sendPasswordResetSms(appId, phone);
    }

    /**
     * Resets the password of the user with the given phone, using the code of the reset password SMS.
     *
     * @param phone     The phone of the user
     * @param code      The code of reset password SMS
     * @param newPass   The new password you want to reset to
     */
    public Task<Void> confirmPasswordResetSms(String phone, String code, String newPass) {
        Utilities.validationStringEmpty(code);
        Utilities.validationStringEmpty(newPass);
        Utilities.validationStringEmpty(phone);
        // The manager takes code, new password, then phone, which differs from this method's
        // parameter order.
        return telteriaAuthManager.confirmPasswordReset(appId, code, newPass, phone);
    }

    //set TelteriaUser
    protected static void setTelteriaUser(TelteriaUser telteriaUser) {
        user = telteriaUser;
    }
}
