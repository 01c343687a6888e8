/*
 * Checks how values written under the device's server node steer the app: a time log at sign-in, a
 * notification dialog, the update offer, POS authorization, forced shop, POS and invoice numbers,
 * remote disabling and withdrawn authorization. Each server write is followed by idle() before the
 * app's reaction is asserted. Name order matters, as the class comment says.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.AlertDialog;

import com.telteria.client.SyncReference;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** In name order, so that c_ starts after the earlier tests' main screens: the remote disable closes the latest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteControlTest extends AppCase {

    private static SyncReference device() {
        return server().child("devices").child(MainActivity.DEVICE_ID);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void a_signInLogsTheTimeShowsNotificationsAndOffersTheUpdate() {
        startApp();
        Calendar now = Calendar.getInstance();
        // The path is year, month, yyyyMMdd day, then device id. Calendar.MONTH counts from 0,
        // hence the +1.
        assertEquals(MainActivity.CURRENT_USERNAME, read(server().child("timelog" + now.get(Calendar.YEAR))
                .child(String.valueOf(now.get(Calendar.MONTH) + 1)).child(new SimpleDateFormat("yyyyMMdd").format(now.getTime()))
                .child(MainActivity.DEVICE_ID).child("UserName")).getValue());

        device().child("notification").setValue("Stock take at 6 pm");
        idle();
        assertEquals("Stock take at 6 pm", shadowOf(dialog()).getMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the notification writes a single space back to the node.
        assertEquals(" ", read(device().child("notification")).getValue());

        // A versioncode of 38 makes the next start offer the update; the offer is declined and the
        // value is set back to 37.
        server().child("setting").child("versioncode").setValue(38);
        startApp();
        assertEquals(main.getString(R.string.msg_update_prg), shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        server().child("setting").child("versioncode").setValue(37);
        idle();
    }

    @Test
    public void b_posIsRefusedUntilTheServerAuthorizesIt() {
        startApp();
        PosActivity pos = open(R.id.buttonPos, PosActivity.class);
        AlertDialog refused = dialog();
        assertEquals(main.getString(R.string.msg_not_authorized), shadowOf(refused).getMessage());
        // The refusal cannot be cancelled, and its OK finishes the POS screen. Once the POS is
        // authorized, no new dialog appears and the screen stays open.
        assertFalse(shadowOf(refused).isCancelable());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(pos.isFinishing());

        authorizePos();
        pos = open(R.id.buttonPos, PosActivity.class);
        assertSame(refused, dialog());
        assertFalse(pos.isFinishing());
    }

    @Test
    public void c_serverForcesShopPosAndInvoiceNumberAndDisablesTheDevice() {
        startApp();
        // A forced ShopID sets the shop and its flag. PosId also becomes the invoice prefix
        // preference, and forceInvoiceId becomes the stored invoice number.
        device().child("ShopID").setValue(Map.of("forced", "yes", "id", "MO"));
        device().child("PosId").setValue("P9");
        device().child("forceInvoiceId").setValue("250");
        idle();
        assertEquals("MO", PosActivity.shopId);
        assertTrue(MainActivity.ShopIdForced);
        assertEquals("P9", PosActivity.posId);
        assertEquals("P9", MainActivity.sPref.getString("pref_prefix_invoice_id", ""));
        assertEquals("250", MainActivity.sPref.getString("pref_invoice_id", ""));

        // Un-forcing returns the shop to HK, while a forceInvoiceId of 0 leaves the stored 250
        // alone.
        device().child("ShopID").child("forced").setValue("no");
        device().child("forceInvoiceId").setValue("0");
        idle();
        assertEquals("HK", PosActivity.shopId);
        assertFalse(MainActivity.ShopIdForced);
        assertEquals("250", MainActivity.sPref.getString("pref_invoice_id", ""));
        // This value on the ILIONNO node finishes the main screen.
        device().child("ILIONNO").setValue("Dis abled");
        idle();
        assertTrue(main.isFinishing());

        // Withdrawing authorization shows an access request naming the device id that cannot be
        // cancelled, and it sets preferenceRemainRunTime to 0.
        device().child("Authorized ").setValue("No");
        idle();
        assertEquals(main.getString(R.string.msg_request_access, MainActivity.DEVICE_ID), shadowOf(dialog()).getMessage());
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals("0", MainActivity.sPref.getString("preferenceRemainRunTime", ""));
    }
}
