/*
 * Exercises invoices saved through TelteRiaHelper and two utilities of the sync SDK. The invoice
 * test creates an invoice in the POS screen, saves it and reads it back. It saves again after a
 * change and expects a version bump plus an archived copy of the previous version. The history
 * test writes invoices straight to the server with chosen ages and checks which of them the day
 * setting lets into the POS list. The last two tests check worked numbers for NodeSizeEstimator on
 * stored trees, and the ordering of push ids across and within milliseconds.
 */
package com.elraria.panhui.ilionnocatalog;

import com.telteria.client.SyncReference;
import com.telteria.client.snapshot.Node;
import com.telteria.client.utilities.NodeSizeEstimator;
import com.telteria.client.utilities.PushIdGenerator;

import org.junit.Test;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.*;

/** Invoices through TelteRiaHelper, and the node size estimate and push ids of the sync SDK. */
public class SyncTest extends AppCase {

    @Test
    public void savedInvoiceReadsBackEqualAndAChangeArchivesTheOldVersion() {
        startApp();
        PosActivity pos = openPos();
        // Setting the counter to 300 makes the new invoice TEST-300, under POS id TEST.
        MainActivity.sPref.edit().putString("pref_invoice_id", "300").apply();
        pos.findViewById(R.id.imageButtonAdd).performClick();
        idle();
        InvoiceObject inv = PosActivity.curInvoice;
        inv.addInvoiceLine(DbHelper.getBatchInfo("1000012345").get(0));
        inv.invoicePayment.put("CASH", 800.0);
        inv.footerRemark = "Gift box";
        // Totals are computed before saving, so the stored copy and the in-memory one compare
        // equal.
        inv.caluInvoiceTotal();
        TelteRiaHelper.saveInvoice(inv);
        idle();
        SyncReference ref = server().child("invoices/TEST/TEST-300");
        assertTrue(read(ref).getValue(InvoiceObject.class).compare(inv));
        // Saving a new invoice advances the counter by one, from 300 to 301.
        assertEquals("301", MainActivity.sPref.getString("pref_invoice_id", ""));

        inv.invCustomerName = "Chan Tai Man";
        TelteRiaHelper.saveInvoice(inv);
        idle();
        InvoiceObject saved = read(ref).getValue(InvoiceObject.class);
        // The second save of the same invoice raises its version from 0 to 1.
        assertEquals(1, saved.invVer);
        assertTrue(saved.compare(inv));
        // The archived key adds the replaced version's number, "-0", to the invoice key. The copy
        // keeps the customer name and amount from before the rename.
        InvoiceObject old = read(server().child("invoices archived/TEST/TEST-300-0")).getValue(InvoiceObject.class);
        assertEquals("VIP", old.invCustomerName);
        assertEquals(12000.0, old.netAmount, 0);
    }

    /**
     * Writes an invoice straight to the server, bypassing the app, dated age milliseconds before
     * now.
     */
    private static void put(int nbr, long age) {
        InvoiceObject inv = new InvoiceObject("TEST", nbr);
        inv.invDate = new Date(System.currentTimeMillis() - age);
        inv.invCustomerName = "Wong Siu\nMing Ltd";
        inv.invCurrency = "HKD";
        inv.invoiceGrandTotal = 5600;
        server().child("invoices/TEST/TEST-" + nbr).setValue(inv);
    }

    @Test
    public void invoiceHistoryHonoursTheDaySetting() {
        startApp();
        // With a one-day window, the invoice three days old is left out of the list.
        MainActivity.sPref.edit().putString("pref_load_invoice_history_day", "1").apply();
        put(7, 0);
        put(8, 3 * TelteRiaHelper.ONEDAY);
        idle();
        // The list entry shows number, status, the grand total in currency format and the customer
        // name. "Wong Siu\nMing Ltd" becomes "Wong Siu Ming Ltd" and is then cut to its first 12
        // characters, "Wong Siu Min".
        String recent = "TEST-7 open [HKD5,600] [Wong Siu Min]";
        // The first entry is the prompt string, ahead of any invoice.
        assertEquals(main.getString(R.string.select_inv), PosActivity.invoicesList.get(0));
        assertTrue(PosActivity.invoicesList.contains(recent));
        assertFalse(PosActivity.invoicesList.toString().contains("TEST-8"));

        // With the setting at 0, the reload lists both invoices, including the one three days old.
        MainActivity.sPref.edit().putString("pref_load_invoice_history_day", "0").apply();
        TelteRiaHelper.loadInvoicesHistory();
        idle();
        assertTrue(PosActivity.invoicesList.contains(recent));
        assertTrue(PosActivity.invoicesList.contains("TEST-8 open [HKD5,600] [Wong Siu Min]"));
    }

    @Test
    public void nodeSizeEstimateAndLeafCountOfStoredTrees() {
        startApp();
        Map<String, Object> tree = new LinkedHashMap<>();
        tree.put("a", 5L);
        server().child("size").setValue(tree);
        Node node = read(server().child("size")).getNode();
        // A map costs 1, and each child costs 5 plus its value; the long 5 costs 8. So {a: 5}
        // gives 1 + 5 + 8 = 14.
        assertEquals(14, NodeSizeEstimator.estimateSize(node));
        assertEquals(1, NodeSizeEstimator.countLeaves(node));

        Map<String, Object> nested = new LinkedHashMap<>();
        nested.put("x", 2L);
        tree.put("s", "abc");
        tree.put("d", 1.5);
        tree.put("b", true);
        tree.put("n", nested);
        server().child("size").setValue(tree);
        node = read(server().child("size")).getNode();
        // 1 + a (5 + 8) + s (5 + 5) + d (5 + 8) + b (5 + 4) + n (5 + 1 + x (5 + 8))
        assertEquals(65, NodeSizeEstimator.estimateSize(node));
        assertEquals(5, NodeSizeEstimator.countLeaves(node));
        // Read alone, the string leaf "abc" estimates 5, the same as its share inside the map.
        assertEquals(5, NodeSizeEstimator.estimateSize(read(server().child("size/s")).getNode()));
        node = read(server().child("nothing")).getNode();
        // A location holding nothing still estimates 4 and counts no leaves.
        assertEquals(4, NodeSizeEstimator.estimateSize(node));
        assertEquals(0, NodeSizeEstimator.countLeaves(node));
    }

    @Test
    public void pushIdsSortByTimeThenByOrderOfCalls() {
        // The first eight characters encode the time in base 64, with '-' as digit zero and '0' as
        // one. So 64, written "10" in base 64, becomes "------0-".
        assertEquals("------0-", PushIdGenerator.generatePushId(64).substring(0, 8));
        // Ids of an earlier millisecond sort before those of a later one as plain strings.
        assertTrue(PushIdGenerator.generatePushId(63).compareTo(PushIdGenerator.generatePushId(64)) < 0);
        String prev = PushIdGenerator.generatePushId(1000);
        // 200 ids in one millisecond: the last digit wraps and carries
        for (int i = 0; i < 200; i++) {
            String next = PushIdGenerator.generatePushId(1000);
            assertEquals(20, next.length());
            // Ids from the same millisecond share their eight-character time prefix, and only the
            // rest increases.
            assertEquals(prev.substring(0, 8), next.substring(0, 8));
            assertTrue(next.compareTo(prev) > 0);
            prev = next;
        }
        // An id from the next millisecond sorts after every id of the previous one, whatever their
        // counter reached.
        assertTrue(PushIdGenerator.generatePushId(1001).compareTo(prev) > 0);
    }
}
