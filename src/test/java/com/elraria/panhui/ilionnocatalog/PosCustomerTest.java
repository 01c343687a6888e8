/*
 * Drives three POS dialogs: the customer-info popup, the customer finder reached from it, and the
 * payment popup opened by long-pressing the invoice total. Each test starts a fresh invoice with
 * newInvoice, finds widgets inside whichever popup Robolectric recorded last, and checks both the
 * fields of PosActivity.curInvoice and the net on screen. Tests run in name order, which puts the
 * payment test last.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The payment test, which saves, runs last: its saveInvoice listener outlives it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PosCustomerTest extends AppCase {

    private PosActivity pos;
    /**
     * Taken right after creation, so assertions read the object PosActivity.curInvoice referred to
     * when the test began.
     */
    private InvoiceObject inv;

    private void newInvoice() {
        pos = newInvoice("100");
        inv = PosActivity.curInvoice;
    }

    /**
     * Only the newest popup is returned, so once the finder opens, in() searches the finder
     * instead of the customer popup.
     */
    private PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * The caller's target type decides the cast, so a wrong type fails at the call site.
     */
    private <T extends View> T in(int id) {
        return popup().getContentView().findViewById(id);
    }

    private void set(int id, String text) {
        ((TextView) in(id)).setText(text);
    }

    @Test
    public void customerPopupFillsTheInvoiceAndAcceptsOnlyACurrencyWithARate() {
        newInvoice();
        pos.findViewById(R.id.imageButtonChangeCustomer).performClick();
        // Kept so that the later isShowing checks and the second OK click address this window.
        PopupWindow customer = popup();
        assertEquals("TEST-100", ((TextView) in(R.id.textViewInvoiceId)).getText().toString());
        set(R.id.editTextCustomerName, "Lee Ka Yan");
        set(R.id.editTextCustomerEmail, "lee@mail.example");
        set(R.id.editTextSalesPerson, "Amy");
        set(R.id.editTextDiscountRate, "0.8");
        ((CheckBox) in(R.id.checkBoxShowCustName)).setChecked(false);
        ((CheckBox) in(R.id.checkBoxShowCodePrice)).setChecked(true);
        Spinner currency = in(R.id.spinnerCurrency);
        // getPosition gives -1 for an absent entry, so USD must be in the currency list.
        currency.setSelection(((ArrayAdapter<String>) currency.getAdapter()).getPosition("USD"));
        in(R.id.buttonOkCustomerInfo).performClick();
        idle();

        // No pref_usd rate is stored yet, so OK is refused: the currency stays RMB and the popup
        // stays open, though the text and check-box fields have already been written to the
        // invoice.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pos.getString(R.string.s2_no_exchange_rate), shadowOf(refused).getMessage().toString());
        assertEquals("RMB", inv.invCurrency);
        assertTrue(customer.isShowing());
        assertEquals("Lee Ka Yan", inv.invCustomerName);
        assertEquals("lee@mail.example", inv.invCustomerEmail);
        assertEquals("Amy", inv.salesPerson);
        assertEquals(0.8, inv.discountRate, 0);
        assertFalse(inv.printCustName);
        assertTrue(inv.printSalesName);
        assertTrue(inv.showCodePrice);

        // With a USD rate of 0.14 stored, the second OK succeeds, and the emptied discount field
        // keeps the earlier 0.8.
        MainActivity.sPref.edit().putString("pref_usd", "0.14").apply();
        set(R.id.editTextDiscountRate, "");
        customer.getContentView().findViewById(R.id.buttonOkCustomerInfo).performClick();
        assertEquals(0.8, inv.discountRate, 0);
        assertEquals("USD", inv.invCurrency);
        assertEquals(0.14f, inv.exchRate, 0);
        assertFalse(customer.isShowing());
    }

    @Test
    public void findCustomerFiltersTheDatabaseAndATapFillsTheInvoice() {
        newInvoice();
        pos.findViewById(R.id.imageButtonChangeCustomer).performClick();
        EditText name = in(R.id.editTextCustomerName);
        in(R.id.imageButtonFindCustomer).performClick();
        ListView customers = in(R.id.listViewFilteredCustomer);
        assertEquals(2, customers.getAdapter().getCount());
        set(R.id.editTextSearchString, "9876");
        customers = in(R.id.listViewFilteredCustomer);
        assertEquals(1, customers.getAdapter().getCount());
        // The search leaves one match; tapping it fills the invoice and the name field taken
        // before the finder opened, then closes the popup.
        customers.performItemClick(null, 0, 0);
        assertEquals("Wong Siu Ming", inv.invCustomerName);
        assertEquals("V002", inv.custAccount);
        assertEquals("wong@mail.example", inv.invCustomerEmail);
        assertEquals("Wong Siu Ming", name.getText().toString());
        assertFalse(popup().isShowing());
    }

    /**
     * A null amount keeps whatever amount the popup prefilled.
     */
    private void pay(int method, String amount) {
        pos.findViewById(R.id.editTextInvoiceTotal).performLongClick();
        in(method).performClick();
        if (amount != null) set(R.id.editTextPaymentAmount, amount);
        in(R.id.buttonOk).performClick();
        idle();
    }

    @Test
    public void paymentsTakeTwoMethodsShowTheNetAndZeroRemovesAMethod() {
        newInvoice();
        enter((EditText) pos.findViewById(R.id.editTextInputStr), "1000022346");
        TextView net = pos.findViewById(R.id.textViewNet);

        // The line costs 5,600.00, so cash of 1000 leaves a net of 4,600.00. The card payment with
        // no typed amount then takes the remaining 4,600, leaving a net of "-" and a netAmount of
        // 0.
        pay(R.id.radioButtonCash, "1000");
        assertEquals("4,600.00", net.getText().toString());
        pay(R.id.radioButtonVisaMaster, null);
        assertEquals(4600, inv.invoicePayment.get("CREDIT CARD"), 0);
        assertEquals("-", net.getText().toString());
        assertEquals(0, inv.netAmount, 0);

        pos.findViewById(R.id.editTextInvoiceTotal).performLongClick();
        // Reopening shows the 1000.00 cash amount. Saving 0 removes the cash entry, so the net
        // goes back to 1,000.00.
        assertEquals("1000.00", ((TextView) in(R.id.editTextPaymentAmount)).getText().toString());
        set(R.id.editTextPaymentAmount, "0");
        in(R.id.buttonOk).performClick();
        idle();
        assertEquals("{CREDIT CARD=4600.0}", inv.invoicePayment.toString());
        assertEquals("1,000.00", net.getText().toString());
        // An amount of "." leaves the net at 1,000.00.
        pay(R.id.radioButtonCash, ".");
        assertEquals("1,000.00", net.getText().toString());
    }
}
