/*
 * Drives the stock take for one shop: counting batches by scanned id and quantity, hiding counted
 * rows, saving to the sync server under this device's id and loading back from it, signing to
 * close the take and mailing the result. The count helper types the quantity before entering the
 * batch id, because pressing Enter in the input field is what records a count with the quantity
 * field's current value. Choosing ALL_SHOPS as the location is refused with a warning that
 * finishes the screen.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The stock take, opened from the main screen. */
public class InventoryCountTest extends AppCase {

    private InventoryCountActivity openFor(String shop) {
        startApp();
        // The location is set after startApp and before the screen opens, so the stock take reads
        // the shop when it starts.
        MainActivity.sPref.edit().putString("preferenceLocation", shop).apply();
        return open(R.id.buttonStockTake, InventoryCountActivity.class);
    }

    private static void count(Activity a, String batchId, String qty) {
        ((EditText) a.findViewById(R.id.editTextQtyInvCnt)).setText(qty);
        enter((EditText) a.findViewById(R.id.editTextInvCntInput), batchId);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void refusedForAllShops() {
        InventoryCountActivity take = openFor(MainActivity.ALL_SHOPS);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(take.getString(R.string.msg_stock_take_warning), shadowOf(warning).getMessage());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(take.isFinishing());
    }

    @Test
    public void countSaveLoadSignAndMailTheShopsStock() {
        InventoryCountActivity take = openFor("HK");
        RecyclerView rows = take.findViewById(R.id.recyclerViewCurInv);
        // HK holds four rows: R100 with 1, P200 with 2, and MISC and DISCOUNT with 0, so 1 + 2 =
        // 3.0 to find.
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("On hand: 4 batches, 3.0 to find", text(take, R.id.textViewLabelOnhand));

        // After these counts, 1000012345 has 0 left, the MO batch is added as a fifth with -1, and
        // P200 has 2 - 0.5 = 1.5 left, so 1.5 remains to find.
        count(take, "1000012345", "1");
        count(take, "1000012399", "1");     // a batch of the MO shop
        count(take, "1000022346", "0.5");
        count(take, "1234", "1");           // too short for a batch id: ignored
        count(take, "1000022346", "");      // no quantity: not counted
        assertEquals("On hand: 5 batches, 1.5 to find", text(take, R.id.textViewLabelOnhand));
        click(take, R.id.checkBoxHideCounted);
        // Once counted rows are hidden, two of the five rows are left.
        assertEquals(2, rows.getAdapter().getItemCount());

        ((EditText) take.findViewById(R.id.editTextNameInvCnt)).setText("Amy");
        // Saving stores the taker, an open status and the remaining quantity per batch: 0.0 for
        // counted, 1.5 still to find and -1.0 for the extra batch.
        click(take, R.id.buttonOkInvCnt);
        Map<?, ?> saved = (Map<?, ?>) read(server().child("stock take").child(MainActivity.DEVICE_ID)).getValue();
        assertEquals("Amy", saved.get("takerName"));
        assertEquals("open", saved.get("status"));
        Map<?, ?> onHand = (Map<?, ?>) saved.get("onHandStockMap");
        assertEquals(-1.0, ((Number) onHand.get("1000012399")).doubleValue(), 0);
        assertEquals(1.5, ((Number) onHand.get("1000022346")).doubleValue(), 0);
        assertEquals(0.0, ((Number) onHand.get("1000012345")).doubleValue(), 0);

        // Counting the last 1.5 brings the total to find to 0.0. Loading then replaces it with the
        // saved state, so 1.5 is back and all five rows show.
        count(take, "1000022346", "1.5");
        assertEquals("On hand: 5 batches, 0.0 to find", text(take, R.id.textViewLabelOnhand));
        click(take, R.id.buttonLoadInvCnt);
        assertEquals("On hand: 5 batches, 1.5 to find", text(take, R.id.textViewLabelOnhand));
        assertEquals(5, rows.getAdapter().getItemCount());
        // Mailing stays disabled until the take is signed.
        assertFalse(take.findViewById(R.id.buttonEmailToInvCnt).isEnabled());

        // Confirming the signature popup closes the take both on screen and on the server, and
        // disables further input and saving.
        click(take, R.id.buttonSignInvCnt);
        shadowOf(take.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.buttonOkSign).performClick();
        idle();
        assertEquals("closed", text(take, R.id.textViewStatusInvCnt));
        assertEquals("closed", read(server().child("stock take").child(MainActivity.DEVICE_ID).child("status")).getValue());
        assertFalse(take.findViewById(R.id.editTextInvCntInput).isEnabled());
        assertFalse(take.findViewById(R.id.buttonOkInvCnt).isEnabled());

        click(take, R.id.buttonEmailToInvCnt);
        Intent mail = shadowOf(take).getNextStartedActivity();
        assertArrayEquals(new String[]{"stocktake@shop.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The mail body splits into three parts at its two section headings: first the batches
        // still to find with style, name and price, then the extra batch at -1.0, then the fully
        // counted batch at 0.0.
        String[] part = mail.getStringExtra(Intent.EXTRA_TEXT).split("额外产品|已盘点产品");
        assertTrue(part[0].contains("1000022346\t1.5\tP200\tPearl pendant\t5,600.00\n"));
        assertTrue(part[1].contains("1000012399\t-1.0\n"));
        assertTrue(part[2].contains("1000012345\t0.0\n"));
        assertFalse(part[0].contains("MISC") || part[1].contains("MISC"));
    }
}
