package com.elraria.panhui.ilionnocatalog;

import org.junit.Test;

import java.util.Collections;
import java.util.Date;
import java.util.TreeMap;

import static org.junit.Assert.*;

/** InvoiceObject's totals, compare and deleteSelected, and InvoiceLineObject's price. */
public class InvoiceRulesTest {

    private static InvoiceLineObject line(String batchId, double qty, double price) {
        return new InvoiceLineObject(batchId, "R100", "", "18K", "Ring", "Ring", qty, price, "Ring", "R100 Ring");
    }

    /** B1 2 x 12345, a MISC 100 and a DISCOUNT -200 line at rate 0.5 and discount 0.9, tax 10%. */
    private static InvoiceObject invoice(Date date) {
        InvoiceObject inv = new InvoiceObject("TEST", 5);
        inv.invDate = date;
        inv.exchRate = 0.5f;
        inv.discountRate = 0.9;
        inv.salesTax = 10;
        inv.salesPerson = "Amy";
        PosActivity.curInvoice = inv;
        inv.addInvoiceLine(line("DISCOUNT", 1, -200));
        inv.addInvoiceLine(line("Misc", 1, 100));
        inv.addInvoiceLine(line("B1", 2, 12345));
        return inv;
    }

    @Test
    public void linePricesTotalsTaxPaymentsAndDeletingSelectedLines() {
        InvoiceObject inv = invoice(new Date());
        assertEquals(5555.25, inv.invLines.get(0).price, 0);
        assertEquals(12345, inv.invLines.get(0).cPrice, 0);
        // The same rates apply to a line built on its own: 10.01 * 0.45 = 4.5045, which shows as
        // 4.5.
        assertEquals(4.5, line("B2", 1, 10.01).price, 0);
        inv.invoicePayment.put("CASH", 2000.0);
        inv.invoicePayment.put("CREDIT CARD", 172.05);
        // The total is B1 2 * 5555.25 = 11110.5, plus Misc 45, minus Discount 90, giving 11065.5.
        // Only B1 counts toward the quantity. Adding 10% tax gives 12172.05, and after 2172.05
        // paid the net is 10000.
        inv.caluInvoiceTotal();
        assertEquals(11110.5, inv.invLines.get(0).lineAmount, 0);
        assertEquals(11065.5, inv.invoiceTotal, 1e-9);
        assertEquals(2, inv.invoiceQty, 0);
        assertEquals(1106.55, inv.salesTaxAmount, 1e-9);
        assertEquals(12172.05, inv.invoiceGrandTotal, 1e-9);
        assertEquals(2172.05, inv.totalPayment, 1e-9);
        assertEquals(10000, inv.netAmount, 1e-9);

        inv.invLines.get(0).selected = true;
        inv.invLines.get(1).selected = true;
        // Deleting B1 and Misc recalculates the totals from DISCOUNT alone: -90 plus -9 tax, minus
        // the 2172.05 paid, gives -2271.05.
        inv.deleteSelected();
        assertEquals(1, inv.invLines.size());
        assertEquals(-90, inv.invoiceTotal, 1e-9);
        assertEquals(0, inv.invoiceQty, 0);
        assertEquals(-2271.05, inv.netAmount, 1e-9);
    }

    @Test
    public void compareGoesFieldByField() {
        Date date = new Date();
        InvoiceObject a = invoice(date), b = invoice(date);
        assertTrue(a.compare(b));
        // Changing status to OPEN or only the case of salesPerson still compares equal. A null
        // custAccount equals only another null.
        b.status = "OPEN";
        b.salesPerson = "AMY";
        assertTrue(a.compare(b));
        b.custAccount = null;
        assertFalse(a.compare(b));
        a.custAccount = null;
        assertTrue(a.compare(b));
        b.invCustomerName = "chan";
        assertFalse(a.compare(b));
        a.invCustomerName = "chan";
        b.footerRemark = "Gift";
        assertFalse(a.compare(b));
        // footerRemark is compared without regard to case. A null payment map equals an empty one,
        // and payment amounts must match per key.
        a.footerRemark = "GIFT";
        assertTrue(a.compare(b));

        a.invoicePayment = null;
        assertTrue(a.compare(b));
        b.invoicePayment.put("CASH", 1.0);
        assertFalse(a.compare(b));
        a.invoicePayment = new TreeMap<>();
        a.invoicePayment.put("CASH", 2.0);
        assertFalse(a.compare(b));
        a.invoicePayment.put("CASH", 1.0);
        assertTrue(a.compare(b));

        // Lines are compared in order and field by field, so a different quantity or a swapped
        // order makes the invoices unequal. A null argument gives false.
        b.invLines.get(0).qty = 3;
        assertFalse(a.compare(b));
        b.invLines.get(0).qty = 2;
        Collections.swap(b.invLines, 0, 2);
        assertFalse(a.compare(b));
        assertFalse(a.compare(null));
    }
}
