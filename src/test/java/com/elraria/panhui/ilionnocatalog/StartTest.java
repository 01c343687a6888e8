/*
 * Starts the app three ways against its sync data and checks what each start leaves behind. The
 * first start sets the remaining run time to zero and expects a blocking dialog and no sync
 * server. The second expects a normal sign-in that writes the device record, loads POS settings
 * and fills the catalog. The third changes the stored password so that sign-in fails. It then
 * expects the run time to drop by one and no login time to be recorded.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** In name order: the blocked start runs before any start has made the sync server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends AppCase {

    @Test
    public void runTimeAtZeroBlocksTheStart() {
        // The run time must be stored before startApp, since the start reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("preferenceRemainRunTime", "0").apply();
        startApp();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message carries the device id. The dialog cannot be cancelled, so only its button
        // leaves it.
        assertEquals(main.getString(R.string.msg_request_access, MainActivity.DEVICE_ID), shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        // A null server shows that a blocked start never reaches the sync step.
        assertNull(server());
        assertNull(((RecyclerView) main.findViewById(R.id.recyclerViewCatalog)).getAdapter());
        // Pressing the positive button is expected to finish the main activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void startSignsInWritesTheDeviceRecordAndShowsTheCatalog() {
        startApp();

        Map<?, ?> device = (Map<?, ?>) read(server().child("devices").child(MainActivity.DEVICE_ID)).getValue();
        assertEquals("4.0.4", device.get("Version"));
        assertEquals(MainActivity.CURRENT_USERNAME, device.get("UserName"));
        // The key is matched exactly, trailing space included.
        assertEquals("Yes", device.get("Authorized "));
        assertEquals("no", device.get("PosAuthorized"));
        assertEquals("TEST", PosActivity.posId);
        assertEquals("ax.operator@shop.example", PosActivity.AxOperatorEmail);
        assertTrue(MainActivity.sPref.getString("pref_header_a4", "").startsWith("ILIONNO Jewellery"));

        RecyclerView catalog = main.findViewById(R.id.recyclerViewCatalog);
        assertEquals(5, catalog.getAdapter().getItemCount());
    }

    @Test
    public void theRunTimeCountsDownWhenTheSignInFails() {
        idle(); // the earlier start's listeners answer the cleared devices first
        // The changed password no longer matches the one the app signs in with.
        server().child("auth").child("users").child("operator").child("password").setValue("changed");
        startApp();

        // One failed sign-in takes one off the run time. The count is kept in the static field
        // and, as a string, in the preferences.
        assertEquals(19, MainActivity.RemainRunTime);
        assertEquals("19", MainActivity.sPref.getString("preferenceRemainRunTime", ""));
        assertFalse(read(server().child("devices").child(MainActivity.DEVICE_ID).child("lastLogin")).exists());
    }
}
