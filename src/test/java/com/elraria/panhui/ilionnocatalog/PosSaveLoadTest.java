/*
 * Covers the invoice lifecycle against the shared test server: save, post with an operator mail,
 * void with archiving, copying to a new number, loading from history, and the footer remark and
 * signature. Helpers click a view and then settle the main looper. saved() reads the server copy
 * under invoices/TEST by invoice id. Tests run in name order, and each uses its own invoice
 * number.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.telteria.client.DataSnapshot;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test numbers its invoice apart, as the tests of a class share the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PosSaveLoadTest extends AppCase {

    private PosActivity pos;

    private void newInvoiceWithALine(String nbr) {
        pos = newInvoice(nbr);
        enter((EditText) pos.findViewById(R.id.editTextInputStr), "1000022346");
    }

    private void click(int id) {
        pos.findViewById(id).performClick();
        settle();
    }

    private void longClick(int id) {
        pos.findViewById(id).performLongClick();
        settle();
    }

    /**
     * Confirms the newest alert dialog, then settles.
     */
    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Runs what was posted, failing instead of hanging when the saves never settle. */
    private static void settle() {
        ShadowLooper looper = shadowOf(getMainLooper());
        // At most 200 tasks run, so work that keeps re-posting ends in the assertion below rather
        // than looping forever.
        for (int i = 0; i < 200 && !looper.isIdle(); i++) looper.runOneTask();
        assertTrue("the saves never settle", looper.isIdle());
    }

    /**
     * A missing server node yields null, which the copy test's void check relies on.
     */
    private static InvoiceObject saved(String id) {
        return read(server().child("invoices/TEST/" + id)).getValue(InvoiceObject.class);
    }

    private static View popup(int id) {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return w.getContentView().findViewById(id);
    }

    @Test
    public void savePostAndVoidKeepTheServerCopyAndMailTheOperator() {
        newInvoiceWithALine("100");
        click(R.id.imageButtonSave);
        InvoiceObject inv = PosActivity.curInvoice;
        // A short press saves, and the server copy must compare equal to the invoice in memory.
        assertTrue(inv.compare(saved("TEST-100")));

        // A long press posts: the status becomes posted, and a mail to the operator quotes the
        // invoice and batch ids.
        longClick(R.id.imageButtonSave);
        assertEquals("posted", saved("TEST-100").status);
        Intent mail = shadowOf(pos).getNextStartedActivity();
        assertArrayEquals(new String[]{"ax.operator@shop.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(">INVOICE ID: TEST-100\n>"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(">BATCH ID: 1000022346\n"));

        // Voiding needs the confirm dialog. Afterwards the archive holds the two earlier server
        // states in order, open then posted.
        longClick(R.id.imageButtonVoid);
        ok();
        assertEquals("void", saved("TEST-100").status);
        String archived = "";
        for (DataSnapshot v : read(server().child("invoices archived/TEST")).getChildren()) {
            archived += v.getValue(InvoiceObject.class).status + " ";
        }
        assertEquals("open posted ", archived);
    }

    @Test
    public void aCopyIsSavedApartLinkedToTheOldAndAnOpenInvoiceIsDeleted() {
        newInvoiceWithALine("200");
        click(R.id.imageButtonSave);
        // A long press on Add, once confirmed, copies the saved TEST-200 into a new invoice. The
        // copy records copyFrom, takes the next number and is saved at once, while the original
        // keeps its one line.
        longClick(R.id.imageButtonAdd);
        ok();
        InvoiceObject copy = PosActivity.curInvoice;
        assertEquals("TEST-200", copy.copyFrom);
        assertEquals("HK-TEST-201", copy.invoiceId);   // the next number, once TEST-200 is saved
        assertTrue(copy.compare(saved(copy.invoiceId)));
        assertEquals(1, saved("TEST-200").invLines.size());

        // Voiding the copy while it is still open deletes it from the server and clears the
        // current invoice; the original remains.
        longClick(R.id.imageButtonVoid);
        ok();
        assertNull(saved(copy.invoiceId));
        assertNull(PosActivity.curInvoice);
        assertNotNull(saved("TEST-200"));
    }

    @Test
    public void theHistoryLoadsASavedInvoiceThatCanBePosted() {
        newInvoiceWithALine("300");
        click(R.id.imageButtonSave);
        click(R.id.imageButtonAdd);
        ok();
        assertEquals("TEST-301", PosActivity.curInvoice.invoiceId);

        click(R.id.imageButtonLoad);
        Spinner history = pos.findViewById(R.id.spinnerInvoiceList);
        // The index comes from the static invoicesList, and the spinner must show the same entry
        // at that index.
        int i = PosActivity.invoicesList.indexOf("TEST-300 open [RMB5,600] [VIP]");
        assertEquals("TEST-300 open [RMB5,600] [VIP]", history.getAdapter().getItem(i));
        // Calling the listener directly loads TEST-300 with its line, and a long press then posts
        // it.
        history.getOnItemSelectedListener().onItemSelected(history, null, i, i);
        settle();
        assertEquals("TEST-300", PosActivity.curInvoice.invoiceId);
        assertEquals("1000022346", PosActivity.curInvoice.invLines.get(0).batchId);

        longClick(R.id.imageButtonSave);
        assertEquals("posted", saved("TEST-300").status);
    }

    @Test
    public void footerRemarkAndTheSignatureOfAPostedInvoice() {
        newInvoiceWithALine("400");
        click(R.id.imageButtonFooter);
        EditText remark = (EditText) popup(R.id.editTextFooterRemark);
        // Confirming the default "Remark:\n" unchanged stores an empty footerRemark.
        assertEquals("Remark:\n", remark.getText().toString());
        popup(R.id.buttonFooterOk).performClick();
        assertEquals("", PosActivity.curInvoice.footerRemark);
        click(R.id.imageButtonFooter);
        ((EditText) popup(R.id.editTextFooterRemark)).setText("Remark:\nGift box");
        popup(R.id.buttonFooterOk).performClick();

        // The signature button stays hidden until the invoice is posted. Signing then writes the
        // signature and time to both copies, saves the remark with them and closes the popup.
        assertEquals(View.INVISIBLE, pos.findViewById(R.id.imageButtonSignature).getVisibility());
        longClick(R.id.imageButtonSave);
        click(R.id.imageButtonSignature);
        popup(R.id.buttonOkSign).performClick();
        settle();
        InvoiceObject inv = PosActivity.curInvoice, server = saved("TEST-400");
        assertTrue(inv.signatureData.length() > 0);
        assertTrue(inv.signedTime.length() > 0);
        assertEquals(inv.signatureData, server.signatureData);
        assertEquals(inv.signedTime, server.signedTime);
        assertEquals("Remark:\nGift box", server.footerRemark);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }
}
