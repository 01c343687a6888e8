package com.elraria.panhui.ilionnocatalog;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

/**
 * Prints PosActivity.curInvoice on the Bluetooth thermal printer as ESC/POS text. The receipt is
 * laid out for 58 mm paper, LINE_WIDTH characters a line.
 */
public class PrintUtil {

    private static final int LINE_WIDTH = 32;

    // ESC/POS commands
    private static final byte[] INIT = {0x1B, 0x40};                   // ESC @
    private static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};       // ESC a 0
    private static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};     // ESC a 1
    private static final byte[] BOLD_ON = {0x1B, 0x45, 0x01};          // ESC E 1
    private static final byte[] BOLD_OFF = {0x1B, 0x45, 0x00};         // ESC E 0
    private static final byte[] FEED_LINES = {0x1B, 0x64, 0x04};       // ESC d 4
    private static final byte[] CUT = {0x1D, 0x56, 0x42, 0x00};        // GS V 66 0: feed and cut

    // Chinese thermal printers take GBK; ASCII is the same in both.
    private static final Charset charset = Charset.isSupported("GBK")
            ? Charset.forName("GBK") : Charset.forName("UTF-8");

    /**
     * Writes copies receipts of the current invoice, each ending in a paper cut, then closes the
     * socket. Errors are only logged.
     */
    public static void printInvoice(BluetoothSocket socket, int copies) {
        InvoiceObject inv = PosActivity.curInvoice;
        OutputStream out = null;
        try {
            out = socket.getOutputStream();
            if (inv != null) {
                for (int i = 0; i < copies; i++) {
                    out.write(receipt(inv));
                    out.flush();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    // One receipt with its cut, as bytes
    private static byte[] receipt(InvoiceObject inv) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        SimpleDateFormat sdfInvDate = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        DecimalFormat dfQty = new DecimalFormat("#,##0.##");
        String line = repeat('-', LINE_WIDTH);
        boolean open = "open".equalsIgnoreCase(inv.status);

        buf.write(INIT);

        // shop header, centred
        buf.write(ALIGN_CENTER);
        buf.write(BOLD_ON);
        text(buf, MainActivity.sPref.getString("pref_header_tp", ""));
        buf.write(BOLD_OFF);
        buf.write(ALIGN_LEFT);
        text(buf, line);

        // An invoice not yet posted shows its status after the id, as on the A4 invoice.
        String s = inv.getInvoiceId();
        if (!"posted".equalsIgnoreCase(inv.status))
            s += String.format("(%s)", inv.status);
        text(buf, (open ? "Quotation ID: " : "Invoice ID: ") + s);
        if (inv.getInvDate() != null)
            text(buf, "Date: " + sdfInvDate.format(inv.getInvDate()));
        if (inv.printCustName)
            text(buf, "Customer: " + nz(inv.getInvCustomerName()));
        if (inv.printSalesName)
            text(buf, "Sales/Op: " + nz(inv.getSalesPerson()));
        text(buf, line);

        // Lines are stored newest first; they are printed oldest first.
        List<InvoiceLineObject> invLines = inv.getinvLines();
        if (invLines != null) {
            for (int i = invLines.size() - 1; i >= 0; i--) {
                InvoiceLineObject l = invLines.get(i);
                text(buf, nz(l.getBatchId()) + " / " + nz(l.getItemId()));
                if ((l.getDescription() != null) && (l.getDescription().length() > 0))
                    text(buf, l.getDescription());
                text(buf, justify("", String.format("%s x %,1.2f = %,1.2f",
                        dfQty.format(l.getQty()), l.getPrice(), l.getLineAmount())));
            }
        }
        text(buf, line);

        // totals
        text(buf, justify(String.format("Total in %s:", nz(inv.invCurrency)),
                String.format("%,1.2f", inv.invoiceTotal)));
        if (inv.salesTaxAmount != 0.0) {
            text(buf, justify(String.format("%s(%s%%):", nz(inv.salesTaxName), inv.salesTax),
                    String.format("%,1.2f", inv.salesTaxAmount)));
            text(buf, justify(String.format("Grand total in %s:", nz(inv.invCurrency)),
                    String.format("%,1.2f", inv.invoiceGrandTotal)));
        }
        // payments are shown as negative amounts
        if (inv.invoicePayment != null) {
            for (Map.Entry<String, Double> pay : inv.invoicePayment.entrySet()) {
                text(buf, justify(String.format("Payment in %s:", pay.getKey()),
                        String.format("%,1.2f", pay.getValue().doubleValue() * -1.0)));
            }
        }
        buf.write(BOLD_ON);
        text(buf, justify(String.format("Net amount in %s:", nz(inv.getInvCurrency())),
                String.format("%,1.2f", inv.getNetAmount())));
        buf.write(BOLD_OFF);
        text(buf, line);

        // footer: the shop's footer, then the event's
        String footer = MainActivity.sPref.getString("pref_invoice_footer", "");
        if ((inv.eventFooter != null) && (inv.eventFooter.length() > 0)) {
            footer += (footer.length() > 0 ? "\n" : "") + inv.eventFooter;
        }
        buf.write(ALIGN_CENTER);
        if (footer.length() > 0)
            text(buf, footer);
        buf.write(ALIGN_LEFT);

        buf.write(FEED_LINES);
        buf.write(CUT);
        return buf.toByteArray();
    }

    // Writes the text and a line feed; "\n" inside the text starts new lines.
    private static void text(ByteArrayOutputStream buf, String s) throws IOException {
        buf.write(nz(s).getBytes(charset));
        buf.write(0x0A);
    }

    // Left text and right text on one line; when both don't fit, the right one goes below.
    private static String justify(String left, String right) {
        int gap = LINE_WIDTH - left.length() - right.length();
        if (gap < 1) {
            return left.length() > 0
                    ? left + "\n" + repeat(' ', Math.max(0, LINE_WIDTH - right.length())) + right
                    : right;
        }
        return left + repeat(' ', gap) + right;
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(c);
        return sb.toString();
    }

    private static String nz(String s) {
        return (s == null) ? "" : s;
    }
}
