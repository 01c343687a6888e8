/*
 * Tests how PosActivity creates invoices and fills them: refusal while no exchange rate is stored,
 * typed batch ids and the "." and "-" lines, the chooser for ambiguous input, a catalog selection
 * carried into the POS, and line edits, deletion and the price-factor toggle. Helpers read the
 * invoice through the static PosActivity.curInvoice, and rows through the recycler view's layout
 * manager.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PosInvoiceTest extends AppCase {

    private PosActivity pos;

    private void type(String text) {
        enter((EditText) pos.findViewById(R.id.editTextInputStr), text);
    }

    /**
     * Joins the batch ids in invLines order; an empty invoice gives "".
     */
    private String lines() {
        String s = "";
        for (InvoiceLineObject l : PosActivity.curInvoice.invLines) s += l.batchId + " ";
        return s.trim();
    }

    /**
     * findViewByPosition returns null for a row that is not laid out.
     */
    private TextView cell(int row, int id) {
        RecyclerView rv = pos.findViewById(R.id.recyclerViewInvoiceItem);
        return rv.getLayoutManager().findViewByPosition(row).findViewById(id);
    }

    /**
     * The text is set between gaining and losing focus, as a user's edit would be, and idle() runs
     * before totals are read.
     */
    private void edit(int row, int id, String text) {
        TextView v = cell(row, id);
        v.requestFocus();
        v.setText(text);
        v.clearFocus();
        idle();
    }

    private String shown(int id) {
        return ((TextView) pos.findViewById(id)).getText().toString();
    }

    @Test
    public void newInvoiceIsRefusedWithoutARateAndOpenedWithOne() {
        // With no stored rate, Add shows s7_exch_rate_error and creates no invoice, and the input
        // is then found disabled.
        startApp();
        authorizePos();
        pos = open(R.id.buttonPos, PosActivity.class);
        pos.findViewById(R.id.imageButtonAdd).performClick();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pos.getString(R.string.s7_exch_rate_error), shadowOf(d).getMessage().toString());
        assertNull(PosActivity.curInvoice);
        type("1000022346");
        assertFalse(pos.findViewById(R.id.editTextInputStr).isEnabled());
        assertNull(PosActivity.curInvoice);

        // An RMB rate of 1 and invoice number 7 let Add open TEST-7, with status open and the save
        // button shown.
        MainActivity.sPref.edit().putString("pref_rmb", "1").putString("pref_invoice_id", "7").apply();
        pos.findViewById(R.id.imageButtonAdd).performClick();
        idle();
        assertEquals("TEST-7", PosActivity.curInvoice.invoiceId);
        assertEquals("open", PosActivity.curInvoice.status);
        assertEquals(View.VISIBLE, pos.findViewById(R.id.imageButtonSave).getVisibility());
    }

    @Test
    public void typedIdsAddLinesAndSeveralMatchesOpenTheChooser() {
        pos = newInvoice("100");
        type(".");
        type("-");
        type("1000022346");
        // The ids were typed as ".", "-", batch, yet the batch is listed first, so line order is
        // not entry order.
        assertEquals("1000022346 DISCOUNT MISC", lines());
        type("R100");
        // "R100" matches three items; the listener, called directly for position 2, adds
        // 1000012399, which is listed first.
        Spinner chooser = pos.findViewById(R.id.spinnerItemChooser);
        assertEquals(3, chooser.getAdapter().getCount());
        chooser.getOnItemSelectedListener().onItemSelected(chooser, null, 2, 2);
        idle();
        assertEquals("1000012399 1000022346 DISCOUNT MISC", lines());
        // An unknown id adds nothing, so 4 lines remain, and the id is reported in the input hint.
        type("zzz");
        assertEquals("zzz not found", ((EditText) pos.findViewById(R.id.editTextInputStr)).getHint().toString());
        assertEquals(4, PosActivity.curInvoice.invLines.size());
    }

    @Test
    public void catalogSelectionBecomesTheInvoice() {
        startApp();
        RecyclerView catalog = main.findViewById(R.id.recyclerViewCatalog);
        catalog.getLayoutManager().findViewByPosition(0).findViewById(R.id.photo_selected).performClick();
        catalog.getLayoutManager().findViewByPosition(2).findViewById(R.id.photo_selected).performClick();
        authorizePos();
        open(R.id.buttonPos, PosActivity.class);       // no rate for the default currency: no invoice
        assertNull(PosActivity.curInvoice);
        // The two ticked catalog items arrive as the lines of TEST-100.
        pos = openPos();
        assertEquals("TEST-100", PosActivity.curInvoice.invoiceId);
        assertEquals("1000022346 1000012345", lines());
        assertEquals(2, ((RecyclerView) pos.findViewById(R.id.recyclerViewInvoiceItem)).getAdapter().getItemCount());
    }

    @Test
    public void lineEditsAndDeletesChangeTheTotalsAndTheTotalTogglesThePriceFactor() {
        pos = newInvoice("100");
        type("1000022346");
        type(".");
        // Row 1 is 1000022346 at 5,600.00, set to qty 2; row 0, the "." line, is priced 100, so
        // the total is 2 × 5,600 + 100 = 11,300.00. Deleting row 0 later leaves 11,200.00.
        edit(1, R.id.editTextQty, "-");
        edit(1, R.id.editTextQty, "2");
        edit(0, R.id.editTextPrice, "100");
        assertEquals(11300, PosActivity.curInvoice.invoiceTotal, 0);
        assertEquals(2, PosActivity.curInvoice.invoiceQty, 0);
        assertEquals("11,300.00", shown(R.id.editTextInvoiceTotal));
        assertEquals("11,300.00", shown(R.id.textViewNet));

        // Delete stays hidden until a row check box is ticked.
        assertEquals(View.INVISIBLE, pos.findViewById(R.id.imageButtonDelete).getVisibility());
        cell(0, R.id.checkBoxInvItemSelected).performClick();
        pos.findViewById(R.id.imageButtonDelete).performClick();
        idle();
        assertEquals("1000022346", lines());
        assertEquals("11,200.00", shown(R.id.editTextInvoiceTotal));

        // ShowPriceFactory is static and may carry over between tests, so the checks compare
        // against its value before the click. Each click on the total flips it, and the visibility
        // of the 1.00 factor cell follows.
        boolean before = PosActivity.ShowPriceFactory;
        pos.findViewById(R.id.editTextInvoiceTotal).performClick();
        idle();
        assertNotEquals(before, PosActivity.ShowPriceFactory);
        TextView factor = cell(0, R.id.textViewPriceFactor);
        assertEquals("1.00", factor.getText().toString());
        assertEquals(before ? View.INVISIBLE : View.VISIBLE, factor.getVisibility());
        pos.findViewById(R.id.editTextInvoiceTotal).performClick();
        idle();
        assertEquals(before ? View.VISIBLE : View.INVISIBLE, cell(0, R.id.textViewPriceFactor).getVisibility());
    }
}
