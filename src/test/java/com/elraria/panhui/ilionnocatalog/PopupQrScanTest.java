/*
 * Covers the invoice scan screen that a long click on the POS load button opens. It lists the
 * invoices this POS has saved, filters them by typed text, and loads one either from a row click
 * or when the barcode detector reports its id. scanned() reads the activity's cameraSource field
 * by reflection and feeds a fake detection straight into its detector, so no camera runs. Each
 * test sets the pos field before the helpers use it.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PopupQrScanTest extends AppCase {

    private PosActivity pos;

    private PopupQrScan openScan() {
        pos.findViewById(R.id.imageButtonLoad).performLongClick();
        PopupQrScan scan = Robolectric.buildActivity(PopupQrScan.class, shadowOf(pos).getNextStartedActivity()).setup().get();
        idle();
        return scan;
    }

    private static RecyclerView list(PopupQrScan scan) {
        return scan.findViewById(R.id.recyclerViewPosId);
    }

    private static void scanned(PopupQrScan scan, String id) {
        CameraSource camera = ReflectionHelpers.getField(scan, "cameraSource");
        SparseArray<Barcode> codes = new SparseArray<>();
        codes.put(0, new Barcode(id));
        ((Detector<Barcode>) camera.getDetector()).receiveFrame(new Detector.Detections<>(codes));
        idle();
    }

    private void saveNewInvoice(String customer) {
        // When an invoice is already open, adding a new one asks whether to replace it, and the
        // test confirms. The customer is set before saving, so the saved invoice carries it.
        boolean replace = PosActivity.curInvoice != null;
        pos.findViewById(R.id.imageButtonAdd).performClick();
        if (replace) ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        PosActivity.curInvoice.invCustomerName = customer;
        pos.findViewById(R.id.imageButtonSave).performClick();
        idle();
    }

    @Test
    public void scanScreenListsFiltersAndLoadsTheInvoicesOfThisPos() {
        startApp();
        pos = openPos();
        PopupQrScan scan = openScan();
        // fillCatalog clears the server's invoices, so the list starts empty.
        assertEquals(0, list(scan).getAdapter().getItemCount());
        scan.findViewById(R.id.buttonScanCancel).performClick();
        assertTrue(scan.isFinishing());

        saveNewInvoice("Chan Tai Man");
        // These two saves get the ids TEST-100 and TEST-101, in that order.
        saveNewInvoice("Wong Siu Ming");
        scan = openScan();
        assertEquals(2, list(scan).getAdapter().getItemCount());
        ((EditText) scan.findViewById(R.id.editTextScanSearch)).setText("wong");
        idle();
        assertEquals(1, list(scan).getAdapter().getItemCount());
        TextView row = list(scan).getLayoutManager().findViewByPosition(0).findViewById(R.id.rvTextViewPosId);
        assertEquals("TEST-101", row.getText().toString());
        ((android.view.View) row.getParent()).performClick();
        assertEquals("TEST-101", PosActivity.curInvoice.invoiceId);
        assertEquals("Wong Siu Ming", PosActivity.curInvoice.invCustomerName);
        assertTrue(scan.isFinishing());

        scan = openScan();
        // Neither an unknown invoice id nor a batch bar code loads anything: both show the
        // not-found toast and leave the screen open. Resetting the toasts makes the second check
        // see a new toast.
        scanned(scan, "TEST-999");
        assertEquals(scan.getString(R.string.pos_inv_not_found), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        scanned(scan, "1000012345");    // a batch's bar code, no invoice id
        assertEquals(scan.getString(R.string.pos_inv_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
        // A known id scanned by the camera loads that invoice and closes the screen.
        scanned(scan, "TEST-100");
        assertEquals("TEST-100", PosActivity.curInvoice.invoiceId);
        assertEquals("Chan Tai Man", PosActivity.curInvoice.invCustomerName);
        assertTrue(scan.isFinishing());
    }
}
