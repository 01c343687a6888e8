/*
 * Holds one invoice: header fields, its lines with the newest first, payments keyed by name, and a
 * signature stored as Base64 PNG text. caluInvoiceTotal derives quantity, total, tax, grand total,
 * paid and net amounts from the lines and payments. addInvoiceLine and deleteSelected call it
 * after changing the lines, and the row adapter calls it after each quantity or price edit.
 * compare tests two invoices field by field, including each pair of lines in order, and treats any
 * exception as a mismatch. Fields are public and are read and written directly by other classes.
 */
package com.elraria.panhui.ilionnocatalog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InvoiceObject {
    public String invoiceId;
    public String posId;
    public int invVer;
    public int printedCopy;                 // number of copy printed
    public String shopId;
    public String lastUpdatedDate;
    public String custAccount;
    public Date invDate;
    public String invCustomerName;
    public String salesTaxName;
    public double salesTaxAmount;
    public String invCurrency;
    public double invoiceQty;
    public double invoiceTotal;
    public double invoiceGrandTotal;
    public double totalDiscountedAmount;
    public double netAmount;
    public String event;
    public String copyFrom;
    public String footerRemark;
    public String eventFooter;
    public double salesTax;
    public String salesPerson;
    public int invNbr;
    public String invCustomerEmail;
    public String status;
    public float exchRate;
    public boolean showCodePrice;
    public List<InvoiceLineObject> invLines;
    public boolean printCustName;
    public boolean printSalesName;
    public Map<String, Double> qtyByCat;
    /**
     * Payment amounts by key; caluInvoiceTotal sums the values into totalPayment, and compare
     * checks both the keys and the amounts.
     */
    public Map<String, Double> invoicePayment;
    public double totalPayment;
    public double discountRate;
    public String signatureData;
    public String signedTime;

    /**
     * Every field other than invLines keeps its Java default here, so strings and invoicePayment
     * stay null until they are set.
     */
    public InvoiceObject() {
        // An invoice read back without lines keeps an empty list, as compare reads its size.
        invLines = new ArrayList<InvoiceLineObject>();
    }

    public InvoiceObject(String posId, int invNbr) {
        this.posId = posId;
        this.invNbr = invNbr;
        // The id joins the POS id and the invoice number with a dash: posId "P1" and invNbr 42
        // give "P1-42".
        this.invoiceId = String.format("%s-%s", posId, invNbr);
        this.invDate = new Date();
        this.netAmount = 0;
        this.exchRate = 1;
        this.status = "open";
        this.showCodePrice = false;
        this.invVer = 0;
        invLines = new ArrayList<InvoiceLineObject>();
        // Taken from invDate, so both record the same moment of creation.
        lastUpdatedDate = invDate.toString();
        this.printCustName = true;
        this.printSalesName = true;
        // A TreeMap keeps payment keys in sorted order when they are iterated.
        this.invoicePayment = new TreeMap<String, Double>();
        totalPayment = 0.0;
        signatureData = "";
        signedTime = "";
        custAccount = "";
    }

    public String getSalesPerson() {
        return this.salesPerson;
    }

    public void setSalesPerson(String salesPerson) {
        this.salesPerson = salesPerson;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getInvCurrency() {
        return this.invCurrency;
    }

    public void setInvCurrency(String invCurrency) {
        this.invCurrency = invCurrency;
    }

    public double getInvoiceQty() {
        return invoiceQty;
    }

    public void setInvoiceQty(double invoiceQty) {
        this.invoiceQty = invoiceQty;
    }

    public String getInvCustomerName() {
        return this.invCustomerName;
    }

    public void setInvCustomerName(String invCustomerName) {
        this.invCustomerName = invCustomerName;
    }

    public double getNetAmount() {
        return this.netAmount;
    }

    /**
     * Any value set here is replaced the next time caluInvoiceTotal runs.
     */
    public void setNetAmt(double netAmount) {
        this.netAmount = netAmount;
    }

    public double getDiscountRate() { return discountRate; }

    public void setDiscountRate(double discountRate) { this.discountRate = discountRate; }

    public double getTotalDiscountedAmount() { return totalDiscountedAmount; }

    public void setTotalDiscountedAmount(double totalDiscountedAmount) { this.totalDiscountedAmount = totalDiscountedAmount; }

    public double getTotalPayment() {
        return this.totalPayment;
    }

    public void setTotalPayment(double totalPayment) {
        this.totalPayment = totalPayment;
    }

    public int getPrintedCopy() {
        return printedCopy;
    }

    public void setPrinted(int copy) {
        this.printedCopy = copy;
    }

    public double getInvoiceTotal() {
        return this.invoiceTotal;
    }

    public void setInvoiceTotal(double invoiceTotal) {
        this.invoiceTotal = invoiceTotal;
    }

    /**
     * Returns the live list, so changes made through it skip the total recompute that
     * addInvoiceLine and deleteSelected perform.
     */
    public List<InvoiceLineObject> getinvLines() {
        return invLines;
    }

    public void setInvLines(List<InvoiceLineObject> invLines) {
        this.invLines = invLines;
    }

    public Date getInvDate() {
        return invDate;
    }

    public void setInvDate(Date invDate) {
        this.invDate = invDate;
    }

    public void addInvoiceLine(InvoiceLineObject _line) {
        if (invLines == null)
            invLines = new ArrayList<InvoiceLineObject>();

        // Inserting at index 0 keeps the newest line first, and the totals are recomputed at once.
        invLines.add(0, _line);
        caluInvoiceTotal();
    }

    /**
     * Each line's amount is price × qty and is stored back on the line. Example: a line at 50 × 2
     * plus a DISCOUNT line at -20 × 1 give an invoice total of 80 and a quantity of 2, because
     * DISCOUNT and MISC lines add to the amount but not to the quantity.
     */
    public void caluInvoiceTotal() {
        double tTotal = 0,
                tQty = 0,
                tDisc = 0;

        InvoiceLineObject line;
        double lineAmt;

        if (invLines == null)
            invLines = new ArrayList<InvoiceLineObject>();

        for (int i = 0; i < invLines.size(); i++) {
            line = invLines.get(i);
            lineAmt = line.price * line.qty;
            line.setLineAmount(lineAmt);
            tTotal += lineAmt;
            // batchId must be non-null on every line, or equalsIgnoreCase throws here.
            if (line.batchId.equalsIgnoreCase("DISCOUNT") || line.batchId.equalsIgnoreCase("MISC"))
                continue;

            tQty += line.getQty();
        }

        this.invoiceQty = tQty;
        // tDisc is not changed in the loop, so totalDiscountedAmount becomes 0 and invoiceTotal
        // equals the sum of line amounts.
        this.totalDiscountedAmount = tDisc;
        this.invoiceTotal = tTotal - tDisc;
        // salesTax is a percentage: a total of 200 at 8 gives tax 16 and a grand total of 216;
        // with 100 paid, netAmount becomes 116.
        this.salesTaxAmount = this.invoiceTotal * this.salesTax / 100;
        this.invoiceGrandTotal = this.invoiceTotal + this.salesTaxAmount;
        // totalPayment is reset and rebuilt from the map, so a value stored with setTotalPayment
        // is replaced. A null payment value would throw in doubleValue.
        this.totalPayment = 0;
        if (invoicePayment != null) {
            for (Map.Entry<String, Double> entryPayment : invoicePayment.entrySet()) {
                this.totalPayment += entryPayment.getValue().doubleValue();
            }
        }

        this.netAmount = this.invoiceGrandTotal - this.totalPayment;
    }

    public void deleteSelected() {
        // Walking backwards means a removal never shifts an index that has not been checked yet.
        for (int i = invLines.size() - 1; i >= 0; i--) {
            if (invLines.get(i).getSelected()) {
                invLines.remove(i);
            }
        }

        caluInvoiceTotal();
    }

    /**
     * Returns false at the first difference. Doubles are compared exactly, and status,
     * salesPerson, footerRemark and event ignore case, while the other strings are case-sensitive.
     * For custAccount, invCustomerEmail, invCustomerName, invCurrency, footerRemark and event, two
     * nulls match and one null does not. A null status, salesPerson, invDate or signedTime on this
     * invoice, a null argument or a null line list throws inside the try and yields false.
     */
    public boolean compare(InvoiceObject _obj) {
        try {
            if (!_obj.getClass().equals(this.getClass())) {
                return false;
            }

            if (this.invLines.size() != _obj.invLines.size()) {
                return false;
            }

            if (!this.status.equalsIgnoreCase(_obj.status)) {
                return false;
            }

            if (this.totalPayment != _obj.totalPayment) {
                return false;
            }

            if (this.totalDiscountedAmount != _obj.totalDiscountedAmount) {
                return false;
            }

            if(this.showCodePrice != _obj.showCodePrice) {
                return false;
            }

            if(this.discountRate != _obj.discountRate) {
                return false;
            }

            if(this.exchRate != _obj.exchRate) {
                return false;
            }

            if(!this.salesPerson.equalsIgnoreCase(_obj.salesPerson)) {
                return false;
            }

            // Dates match only when their millisecond values are equal.
            if(this.invDate.getTime() != _obj.invDate.getTime()) {
                return false;
            }

            if(this.custAccount != null && _obj.custAccount != null) {
                if (!this.custAccount.equals(_obj.custAccount)) {
                    return false;
                }
            } else if(this.custAccount != null || _obj.custAccount != null) {
                return false;
            }

            if(this.invCustomerEmail != null && _obj.invCustomerEmail != null) {
                if(!this.invCustomerEmail.equals(_obj.invCustomerEmail)) {
                    return false;
                }
            }  else if(this.invCustomerEmail != null || _obj.invCustomerEmail != null) {
                return false;
            }

            if(this.invCustomerName != null && _obj.invCustomerName != null) {
                if(!this.invCustomerName.equals(_obj.invCustomerName)) {
                    return false;
                }
            } else if(this.invCustomerName != null || _obj.invCustomerName != null) {
                return false;
            }

            if(this.invCurrency != null && _obj.invCurrency != null) {
                if(!this.invCurrency.equals(_obj.invCurrency)) {
                    return false;
                }
            } else if(this.invCurrency != null || _obj.invCurrency != null) {
                return false;
            }

            if(this.netAmount != _obj.netAmount) {
                return false;
            }

            if(this.footerRemark != null && _obj.footerRemark != null) {
                if(!this.footerRemark.equalsIgnoreCase(_obj.footerRemark)) {
                    return false;
                }
            } else if(this.footerRemark != null || _obj.footerRemark != null) {
                return false;
            }

            if(this.event != null && _obj.event != null) {
                if(!this.event.equalsIgnoreCase(_obj.event)) {
                    return false;
                }
            } else if(this.event != null || _obj.event != null) {
                return false;
            }

            if(!signedTime.equals(_obj.signedTime)) {
                return false;
            }

            int size = this.invLines.size();
            for (int i = 0; i < size; i++) {
                // Lines are paired by index, so the same lines in a different order do not match.
                boolean result = this.invLines.get(i).compare(_obj.invLines.get(i));
                if (!result) {
                    return false;
                }
            }

            // A null payment map counts as size 0, so a null map and an empty map match.
            int thisPaySize = 0, _objPaySize = 0;
            if (this.invoicePayment != null) {
                thisPaySize = this.invoicePayment.size();
            }
            if (_obj.invoicePayment != null) {
                _objPaySize = _obj.invoicePayment.size();
            }

            if (thisPaySize != _objPaySize) {
                return false;
            } else if (this.invoicePayment != null && _obj.invoicePayment != null) {
                if (!this.invoicePayment.equals(_obj.invoicePayment)) {
                    return false;
                } else {
                    for (Map.Entry<String, Double> payEntry : this.invoicePayment.entrySet()) {
                        // compare payment amounts with a small tolerance
                        if ((_obj.invoicePayment.get(payEntry.getKey()) - payEntry.getValue()) > 0.01) {
                            return false;
                        }
                    }
                }
            }

        }catch(Exception e)
            {
            return false;
        }

        return true;
    }

    public Bitmap convertSignatureBmp() {
        // Only null is checked here; data that does not decode to an image makes BitmapFactory
        // return null.
        if(this.signatureData == null) {
            return null;
        }

        byte[] decodedString = Base64.decode(this.signatureData, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return bitmap;
    }

    public void putSignatureDataFromBmp(Bitmap img) {
        int newHeight, newWidth=320;
        ByteArrayOutputStream byteArrayBitmapStream;
        byte[] b;

        // Scales to a width of 320 and keeps the aspect ratio with integer math: 640×480 becomes
        // 320×240. The multiplication is done first, so the height is not truncated to 0 by early
        // division.
        newHeight = img.getHeight() * newWidth / img.getWidth();
        Bitmap bitmap = Bitmap.createScaledBitmap(img, newWidth, newHeight, false);

        byteArrayBitmapStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        b = byteArrayBitmapStream.toByteArray();
        // NO_WRAP gives a single line without newlines, which convertSignatureBmp decodes with
        // Base64.DEFAULT.
        this.signatureData = Base64.encodeToString(b, Base64.NO_WRAP);

        Date currentTime = new Date();
        // The signing time is a Date.toString text that compare checks with exact equality.
        this.signedTime = currentTime.toString();
    }
}
