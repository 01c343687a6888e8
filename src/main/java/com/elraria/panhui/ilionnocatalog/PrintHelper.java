/*
 * Renders one invoice or quotation as a single- or multi-page A4 PDF in the app's external
 * Downloads folder and returns the file path, or an empty string if writing fails. createPdf sets
 * up the static document, page, canvas and vertical cursor curY, then calls the drawing helpers in
 * a fixed order: page header, invoice header, column titles, each line, totals and footer. Every
 * helper draws at curY and moves it down, so the helpers share one layout position. When the next
 * row would reach the footer band, printContinue, printPageFooter and printNewPage run in that
 * order to close the page and repeat the headers. Because all state is static, one call must
 * finish before another starts.
 */
package com.elraria.panhui.ilionnocatalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stateless apart from the static fields below; all coordinates are canvas units on the PDF page,
 * with y growing downward.
 */
public class PrintHelper {

    private static final int topMargin = 10;
    private static final int bottomMargin = 10;
    private static final int rightMargin = 20;
    private static final int leftMargin = 30;
    /**
     * Height of the band kept free at the bottom of each page for printPageFooter; page-break
     * checks compare curY against totalY minus this value.
     */
    private static final int footerHeight = 50;

    private static final int xLogo = 20;
    private static final int yLogo = 25;
    private static final int xCompanyInfo = 100;

    private static final int xHeader = 10;
    /**
     * Right-hand header labels are right-aligned so that they end at this x, and their values
     * start 5 units to the right of it.
     */
    private static final int xColRtHeader = 480;

    /**
     * The line number, image, item and description columns are drawn left-aligned from these x
     * values, while quantity, price and amount are right-aligned, so their x is the column's right
     * edge.
     */
    private static final int xColLineNbr = 15;
    private static final int xColImage = 30;
    private static final int xColItem = 115;
    private static final int xColDescription = 185;
    private static final int xColQty = 460;
    private static final int xColPrice = 510;
    private static final int xColAmount = 570;

    /**
     * Invoice being printed, set by createPdf and read by every helper.
     */
    private static InvoiceObject cInvoice;
    private static PrintedPdfDocument document;

    /**
     * Zero-based page index passed to startPage; the footer shows it plus one.
     */
    private static int curPage;
    private static PdfDocument.Page page;
    private static Canvas canvas;
    /**
     * Page height, read once from the first page and used by every later page-break and footer
     * calculation.
     */
    private static int totalY;

    /**
     * Text size last set by a section; createPdf adds it as a gap after each line, and
     * printTotalAmount uses it as its base text size.
     */
    private static int curTextSize = 0;
    private static int curY = 0;

    /**
     * Taken from PosActivity.posContext on the first call and kept for later calls.
     */
    private static Context mContext = null;

    /**
     * Builds the whole PDF and returns its path, or "" when an IOException occurs or the file is
     * missing after writing; any other exception reaches the caller.
     */
    public static String createPdf(InvoiceObject _invoice) {
        File outputfile;
        String sFilename;

        if (mContext == null)
            mContext = PosActivity.posContext;
        cInvoice = _invoice;
        // For invoice id "INV001" this gives the app-specific Downloads directory followed by
        // "/INV001.pdf".
        sFilename = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile().toString()
                + "/" + cInvoice.getInvoiceId() + ".pdf";
        outputfile = new File(sFilename);
        // An earlier file with the same id is removed so the new PDF fully replaces it.
        if (outputfile.exists())
            outputfile.delete();	// delete existing file

        try {
            //start print document job
            PrintAttributes printAttributes = new PrintAttributes.Builder()
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setMinMargins(new PrintAttributes.Margins(leftMargin, topMargin, rightMargin, topMargin))
                    .setResolution(new PrintAttributes.Resolution(cInvoice.getInvoiceId(), "Example Shop POS invoice", 288, 288))
                    .build();
            // The page size of every page comes from these attributes, which is why totalY can be
            // read once.
            document = new PrintedPdfDocument(mContext.getApplicationContext(), printAttributes);

            curPage = 0;
            page = document.startPage(curPage);
            canvas = page.getCanvas();
            totalY = canvas.getHeight();
            // The helpers add to curY, so it must start at 0 before printPageHeader runs.
            curY = 0;

            printPageHeader();

            printHorizontalLine(0, 0);
            curY += topMargin;

            printInvoiceHeader();

            printHorizontalLine(0,0);
            printInvoiceLineTitle();

            // Pulls the rule under the column titles up, closer to the title text.
            curY -= 2;
            printHorizontalLine(0,0);

            List<InvoiceLineObject> invLines = cInvoice.getinvLines();
            int sizes = invLines.size();

            // i counts down from the list size, so the rows are drawn from the last list element
            // to the first while the printed numbers still rise; with 3 lines, number 1 shows
            // element 2 and number 3 shows element 0.
            for (int i = sizes; i > 0; i--) {
                printInvoiceLine(sizes - i +1, invLines.get(i-1));
                // curTextSize is 8 at this point, so it adds an 8-unit gap between rows.
                curY += curTextSize;

                // handle item exceed page, move to next
                if (curY + 75 > totalY - footerHeight) {
                    printContinue();

                    // footer
                    printPageFooter();

                    // create new page
                    printNewPage();
                }
            }

            printHorizontalLine(0,0);
            curY += 5;

            // handle title exceed page, move to next
            if (curY + 140 > totalY - footerHeight) {
                printContinue();

                // footer
                printPageFooter();

                // create new page
                printNewPage();
            }

            //total
            printTotalAmount();

            //footer
            printPageFooter();

            // write pdf to file
            document.finishPage(page);
            // try-with-resources closes the stream even if writeTo throws; the document is closed
            // separately.
            try (FileOutputStream pdfOut = new FileOutputStream(outputfile)) {
                document.writeTo(pdfOut);
            }
            document.close();

            if (outputfile.exists())
                return sFilename;
        } catch (IOException e) {
            // The document is released before "" is returned.
            document.close();
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Closes the current page, opens the next index and redraws the page header, invoice header
     * and column titles from y 0. The title rule here sits 5 units below the titles rather than 2
     * above as on the first page.
     */
    private static void printNewPage() {
        document.finishPage(page);
        page = document.startPage(++curPage);
        canvas = page.getCanvas();
        curY = 0;

        printPageHeader();
        printHorizontalLine(0,0);
        curY += topMargin;
        printInvoiceHeader();

        printHorizontalLine(0,0);

        printInvoiceLineTitle();
        curY += 5;
        printHorizontalLine(0,0);
    }

    /**
     * Draws two columns from the same starting y. The left one, tracked in leftY, holds the
     * quantity, remarks, amount in words and fixed declarations. The right one, tracked in curY,
     * holds right-aligned totals, payments, net amount and signature. curY then becomes the lower
     * of the two ends before the centred footer text is drawn.
     */
    private static void printTotalAmount() {
        // Display total amount with currency
        DecimalFormat df = new DecimalFormat("#,###.##");
        Paint paintTotalAmount = new Paint();
        paintTotalAmount.setColor(Color.BLACK);

        paintTotalAmount.setTextSize(curTextSize);

        int leftY = curY;
        canvas.drawText(String.format("Total quantity: %s", df.format(cInvoice.getInvoiceQty())),
                xColLineNbr, leftY, paintTotalAmount);
        // Each text line moves down by the paint's full text height, descent minus ascent.
        leftY += (paintTotalAmount.descent() - paintTotalAmount.ascent());

        DecimalFormat dfAmount = new DecimalFormat("#,##0.##");
        if ((cInvoice.footerRemark != null) && (cInvoice.footerRemark.length() > 0)) {
            String[] ss = cInvoice.footerRemark.split("\n");
            for (String ln: ss) {
                canvas.drawText(ln, xColLineNbr, leftY, paintTotalAmount);
                leftY += (paintTotalAmount.descent() - paintTotalAmount.ascent());
            }
            leftY += (paintTotalAmount.descent() - paintTotalAmount.ascent());
        }

        // The amount in words uses a smaller 7-unit size because the sentence can be long.
        paintTotalAmount.setTextSize(7);

        // Only the whole part goes to NumberToWords; for a grand total of 1234.56 in HKD the
        // fractional 0.56 is added below as " and 56/100", and the sentence ends with a period.
        String sayTotalAmount = String.format("Says Total Amount %s %s", cInvoice.invCurrency, NumberToWords.convert((long)cInvoice.invoiceGrandTotal));
        double subAmount = cInvoice.invoiceGrandTotal % 1.0;
        // A fractional part below half a cent is left out of the wording.
        if (subAmount >= 0.005) {
            sayTotalAmount += String.format(" and %1.0f/100", subAmount*100.0);
        }
        sayTotalAmount += ".";
        canvas.drawText(sayTotalAmount, xColLineNbr, leftY, paintTotalAmount);
        leftY += (paintTotalAmount.descent() - paintTotalAmount.ascent())*2;

        paintTotalAmount.setTextSize(curTextSize);
        canvas.drawText("ORIGIN: HONG KONG", xColLineNbr, leftY, paintTotalAmount);

        leftY += (paintTotalAmount.descent() - paintTotalAmount.ascent())*1.5;
        canvas.drawText("MARKS & NOS. AS ADD.", xColLineNbr, leftY, paintTotalAmount);
        leftY += (paintTotalAmount.descent() - paintTotalAmount.ascent())*1.5;
        canvas.drawText("WE CERTIFY THAT THERE IS NO SOLID WOOD PACKAGING MATERIAL.", xColLineNbr,
                leftY, paintTotalAmount);
        leftY += (paintTotalAmount.descent() - paintTotalAmount.ascent())*1.5;

        String customer_remark = PosActivity.INVOICE_REMARK;
        if ((customer_remark != null) && (customer_remark.length() > 0)) {
            String[] ss = customer_remark.split("\n");
            for (String ln: ss) {
                canvas.drawText(ln, xColLineNbr, leftY, paintTotalAmount);
                leftY += (paintTotalAmount.descent() - paintTotalAmount.ascent());
            }
        }

        // From here on, labels end at xColPrice and values end at xColAmount.
        paintTotalAmount.setTextAlign(Paint.Align.RIGHT);

        // show discount amount
        if (cInvoice.getTotalDiscountedAmount() != 0.0) {
            // The right column starts at curY, the same y where the left column began.
            canvas.drawText("Total discount: ", xColPrice, curY, paintTotalAmount);
            paintTotalAmount.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(String.format("%,1.2f", cInvoice.getTotalDiscountedAmount()), xColAmount, curY, paintTotalAmount);
            // Each total row is followed by one and a half text heights of spacing.
            curY += (paintTotalAmount.descent() - paintTotalAmount.ascent())*1.5;
            paintTotalAmount.setTypeface(Typeface.DEFAULT);
        }

        // show total in invoice currency
        canvas.drawText(String.format("Total in %s: ", cInvoice.invCurrency), xColPrice, curY, paintTotalAmount);
        paintTotalAmount.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(String.format("%,1.2f", cInvoice.invoiceTotal), xColAmount, curY, paintTotalAmount);
        paintTotalAmount.setTypeface(Typeface.DEFAULT);

        curY += (paintTotalAmount.descent() - paintTotalAmount.ascent())*1.5;

        // The tax and grand-total rows appear only when there is a tax amount; otherwise the total
        // is the last figure before the rule.
        if (cInvoice.salesTaxAmount != 0.0) {
            // show sales tax value
            canvas.drawText(String.format("%s(%s%%): ", cInvoice.salesTaxName, cInvoice.salesTax), xColPrice, curY, paintTotalAmount);
            paintTotalAmount.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(String.format("%,1.2f", cInvoice.salesTaxAmount), xColAmount, curY, paintTotalAmount);
            curY += (paintTotalAmount.descent() - paintTotalAmount.ascent())*1.5;

            // show grand total value
            canvas.drawText(String.format("Grand total in %s: ", cInvoice.invCurrency), xColPrice, curY, paintTotalAmount);
            paintTotalAmount.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(String.format("%,1.2f", cInvoice.invoiceGrandTotal), xColAmount, curY, paintTotalAmount);
            paintTotalAmount.setTypeface(Typeface.DEFAULT);
            curY += (paintTotalAmount.descent() - paintTotalAmount.ascent())*1.5;
        }
        // A short rule from x 400 to the page edge separates totals from payments.
        printHorizontalLine(400,0);
        curY += 3;

        if (cInvoice.invoicePayment != null && cInvoice.invoicePayment.size() > 0) {
            // Each currency paid gets its own row, in the map's iteration order.
            for (Map.Entry<String, Double> pairs : cInvoice.invoicePayment.entrySet()) {
                canvas.drawText(String.format("Payment in %s: ", pairs.getKey()), xColPrice, curY, paintTotalAmount);

                paintTotalAmount.setTypeface(Typeface.DEFAULT_BOLD);
                // offset payment value to negative
                canvas.drawText(String.format("%,1.2f", pairs.getValue().doubleValue()*-1.0), xColAmount, curY, paintTotalAmount);
                curY += (paintTotalAmount.descent() - paintTotalAmount.ascent());
                paintTotalAmount.setTypeface(Typeface.DEFAULT);
            }
            printHorizontalLine(400,0);
            curY += 3;
        }

        // show net amount
        canvas.drawText(String.format("Net amount in %s: ", cInvoice.getInvCurrency()), xColPrice, curY, paintTotalAmount);
        paintTotalAmount.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(String.format("%,1.2f", cInvoice.getNetAmount()), xColAmount, curY, paintTotalAmount);

        // The signature area is drawn only while an amount is still owed; the captured signature
        // image is added only when signature data exists.
        if (cInvoice.netAmount != 0.0) {
            if ((cInvoice.signatureData != null) && (cInvoice.signatureData.length() > 0)) {
                curY += 20;

                Bitmap sign = cInvoice.convertSignatureBmp();
                sign.setDensity(160*12);

                canvas.drawBitmap(sign, xColRtHeader, curY, null);
            }
            // Leaves room above the signature line, whether or not an image was drawn.
            curY += 55;
            canvas.drawText("x___________________________", xColAmount, curY, paintTotalAmount);
            curY += (paintTotalAmount.descent() - paintTotalAmount.ascent());
            canvas.drawText("customer signature", xColAmount, curY, paintTotalAmount);
        }

        curY += (paintTotalAmount.descent() - paintTotalAmount.ascent());

        // An id starting with "test" in any case adds a test notice.
        if (cInvoice.posId.regionMatches(true, 0, "test", 0, 4)) {
            canvas.drawText("**** THIS IS A TEST INVOICE ****", xColAmount, curY, paintTotalAmount);
            curY += (paintTotalAmount.descent() - paintTotalAmount.ascent());
        }
        paintTotalAmount.setTypeface(Typeface.DEFAULT);

        // The section below must start under whichever column ended lower.
        curY = (leftY > curY) ? leftY : curY;

        printHorizontalLine(0, 0);

        // footer
        Paint pText = new Paint();
        pText.setColor(Color.BLACK);
        pText.setTextSize(9);
        pText.setTypeface(Typeface.DEFAULT_BOLD);
        pText.setTextAlign(Paint.Align.CENTER);
        curY += 10;
        // The footer text comes from the shared preference "pref_invoice_footer", empty by
        // default, with the invoice's event footer added after three spaces.
        String footer = MainActivity.sPref.getString("pref_invoice_footer", "");
        if ((cInvoice.eventFooter != null) && (cInvoice.eventFooter.length() > 0)) {
            footer += "   " + cInvoice.eventFooter;
        }
        // Centre alignment places the text's middle at half the page width.
        canvas.drawText(footer, canvas.getWidth() / 2, curY, pText);

        curY += (paintTotalAmount.descent() - paintTotalAmount.ascent());
    }

    /**
     * Draws the page-break notice at the current cursor, starting at the quantity column, without
     * moving curY.
     */
    private static void printContinue() {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(7);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        canvas.drawText("Continue on next page...", xColQty, curY, paint);
    }

    /**
     * Draws the rule at the top of the footer band, then the notice, page number and print time on
     * one baseline just below it. It leaves curY inside the footer band, so a new page or the end
     * of the document must follow.
     */
    private static void printPageFooter() {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(7);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        // horizontal line
        int yFooter = totalY - footerHeight;
        canvas.drawLine(0, yFooter, canvas.getWidth(), yFooter, paint);

        // The baseline sits one text height of the 7-unit font below the footer rule.
        curY = (int) (paint.descent() - paint.ascent()) + yFooter;
        canvas.drawText("E. &. O. E.", canvas.getWidth() / 2 - 50, curY, paint);

        // page number
        canvas.drawText(String.format("Page %s", curPage+1), xColImage, curY, paint);

        // print date
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(6);
        // Date.toString is used, so the time appears in the device's default format and time zone.
        canvas.drawText(String.format("Printed on %s %s", new Date(), MainActivity.DEVICE_ID),
                        canvas.getWidth() - rightMargin, curY, paint);
    }

    /**
     * A value of 0 or less means the page edge: (0,0) draws across the full width, and (400,0)
     * draws from 400 to the right edge.
     */
    private static void printHorizontalLine(int sX, int eX) {
        int _sX = (sX <= 0) ? 0 : sX;
        int _eX = (eX <= 0) ? canvas.getWidth() : eX;

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawLine(_sX, curY, _eX, curY, paint);
        // The move uses the text height of a fresh Paint at its default size, which gives a fixed
        // gap after each rule.
        curY += (paint.descent() - paint.ascent());
    }

    private static void printInvoiceLineTitle() {
        Paint paintLineTitle = new Paint();
        paintLineTitle.setColor(Color.BLACK);
        // Stored in curTextSize so the later row gap in createPdf uses this size.
        curTextSize = 8;
        paintLineTitle.setTextSize(curTextSize);

        // The paint is still left-aligned here, so "#" starts at the line-number x.
        canvas.drawText("#", xColLineNbr, curY, paintLineTitle);
        paintLineTitle.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Ref. Image", xColImage, curY, paintLineTitle);
        canvas.drawText("Batch/Item", xColItem, curY, paintLineTitle);
        canvas.drawText("Description", xColDescription, curY, paintLineTitle);
        paintLineTitle.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("Quantity", xColQty, curY, paintLineTitle);
        canvas.drawText("Unit Price", xColPrice, curY, paintLineTitle);
        canvas.drawText("Amount", xColAmount, curY, paintLineTitle);

        // Five units less than a full text height keeps the following rule close to the titles.
        curY += (paintLineTitle.descent() - paintLineTitle.ascent() -5);
    }

    /**
     * Draws one row using three cursors: tmpY for the image top, curY for the number, item and
     * code-price stack, and descY for the description lines. The row ends at whichever of the
     * three reaches lowest.
     */
    private static void printInvoiceLine(int _lineNbr, InvoiceLineObject _invLine) {
        Paint paintLine = new Paint();
        int tmpY = curY;
        paintLine.setColor(Color.BLACK);
        curTextSize = 8;        // to adjust row height during continue to another page
        paintLine.setTextSize(curTextSize);
        // A 2-unit gap puts the first text baseline slightly below the previous rule.
        curY += 2;
        int descY = curY;

        paintLine.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(String.valueOf(_lineNbr), xColLineNbr, curY, paintLine);

        canvas.drawText(_invLine.getBatchId(), xColItem, curY, paintLine);

        paintLine.setTextAlign(Paint.Align.RIGHT);
        // Quantity, price and amount cells are left blank when their value is zero.
        if (_invLine.getQty() != 0.0)
            canvas.drawText(String.format("%s", _invLine.getQty()), xColQty, curY, paintLine);
        if (_invLine.getPrice() != 0.0)
            canvas.drawText(String.format("%,1.2f", _invLine.getPrice()), xColPrice, curY, paintLine);
        if (_invLine.getLineAmount() != 0.0)
            canvas.drawText(String.format("%,1.2f", _invLine.getLineAmount()), xColAmount, curY, paintLine);

        // The item id goes on the second text line, under the batch id.
        curY += (paintLine.descent() - paintLine.ascent());

        // description
        String desc = _invLine.getDescription();
        if (desc.length() > 0) {
            paintLine.setTextAlign(Paint.Align.LEFT);
            // Each newline in the description starts a new line in the description column,
            // beginning at the row's first baseline.
            String[] ss = desc.split("\n");
            for (String ln: ss) {
                canvas.drawText(ln, xColDescription, descY, paintLine);
                descY += (paintLine.descent() - paintLine.ascent());
            }
        }

        paintLine.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(_invLine.getItemId(), xColItem, curY, paintLine);
        curY += (paintLine.descent() - paintLine.ascent());

        // The code price is printed only when the invoice enables it and the line has one.
        if (cInvoice.showCodePrice && (_invLine.getCodePrice().length() > 0)) {
            canvas.drawText(_invLine.getCodePrice(), xColItem, curY, paintLine);
            curY += (paintLine.descent() - paintLine.ascent());
        }

        // item image
        String imgPath = PosActivity.LOCAL_IMAGE_PATH + DownloadHelper.getBatchPathName(_invLine.batchId);
        File imgFile = new File(imgPath);
        if (imgFile.exists() && imgFile.isFile()) {
            Bitmap bm = BitmapFactory.decodeFile(imgPath);
            if (bm != null) {
                bm.setDensity(160*12);

                double ratio = (double)bm.getWidth() / (double) bm.getHeight();
                int iImgWidth = 96 * 3;
                // The width is fixed at 288 and the height follows the aspect ratio, so a 400x300
                // image becomes 288x216.
                int iImgHeight = (int) ( iImgWidth / ratio );

                Bitmap sbm = Bitmap.createScaledBitmap(bm, iImgWidth, iImgHeight, true);
                // The image is drawn 8 units above the row's first baseline so its top lines up
                // with the text.
                canvas.drawBitmap(sbm, xColImage, tmpY-8, paintLine);
                // Only a quarter of the scaled height counts toward the row, so the 216-high
                // example adds 54 units.
                tmpY += sbm.getHeight() / 4;    // move down for image
            }
        }

        // if image had bigger height, adjust y to image's y
        curY = (curY > tmpY) ? curY : tmpY;
        // if description had more line, adjust y to description's y
        curY = (curY > descY) ? curY : descY;
    }

    /**
     * Draws the right-hand block (id, date, optional sales person and event) down from tmpY, and
     * the customer name down from curY on the left. It then sets curY to the lower end.
     */
    private static void printInvoiceHeader() {
        int tmpY = curY;
        SimpleDateFormat sdfInvDate = new SimpleDateFormat("MMM dd, yyyy HH:mm");

        // Date, Invoice No
        Paint paintHeader = new Paint();
        paintHeader.setColor(Color.BLACK);
        curTextSize = 10;
        paintHeader.setTextSize(curTextSize);
        paintHeader.setTextAlign(Paint.Align.RIGHT);
        // Status "open" in any case prints quotation labels; every other status prints invoice
        // labels.
        String s = cInvoice.status.equalsIgnoreCase("open") ? "Quotation ID:" : "Invoice ID:";
        canvas.drawText(s, xColRtHeader, tmpY, paintHeader);
        paintHeader.setTextAlign(Paint.Align.LEFT);
        s = cInvoice.getInvoiceId();
        // Any status other than "posted" is shown after the id, for example "INV001(open)".
        if (!cInvoice.status.equalsIgnoreCase("posted"))
            s += String.format("(%s)", cInvoice.status);
        canvas.drawText(s, xColRtHeader + 5, tmpY, paintHeader);
        tmpY += (paintHeader.descent() - paintHeader.ascent());

        paintHeader.setTextAlign(Paint.Align.RIGHT);
        s = cInvoice.status.equalsIgnoreCase("open") ? "Quotation date:" : "Invoice date:";
        canvas.drawText(s, xColRtHeader, tmpY, paintHeader);
        paintHeader.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(String.format("%s", sdfInvDate.format(cInvoice.getInvDate())), xColRtHeader+5, tmpY, paintHeader);
        tmpY += (paintHeader.descent() - paintHeader.ascent());

        if (cInvoice.printSalesName) {
            paintHeader.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("Sales/Op:", xColRtHeader, tmpY, paintHeader);
            paintHeader.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.format("%s", cInvoice.getSalesPerson()), xColRtHeader+5, tmpY, paintHeader);
            tmpY += (paintHeader.descent() - paintHeader.ascent());
        }

        // event
        if ((cInvoice.event != null) && (cInvoice.event.length() > 0)) {
            paintHeader.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("Event:", xColRtHeader, tmpY, paintHeader);
            paintHeader.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.format("%s", cInvoice.event), xColRtHeader+5, tmpY, paintHeader);
            tmpY += (paintHeader.descent() - paintHeader.ascent());
        }

        // Customer
        if (cInvoice.printCustName) {
            canvas.drawText("Customer:", xHeader, curY, paintHeader);
            // Each line of the customer name gets its own row, 70 units right of the label.
            String[] ss = cInvoice.getInvCustomerName().split("\n");
            for (String ln: ss) {
                canvas.drawText(ln, xHeader + 70, curY, paintHeader);
                curY += (paintHeader.descent() - paintHeader.ascent());
            }
        }
        // if Customer had more line, adjust y to Customer's y
        curY = (curY > tmpY) ? curY : tmpY;
    }

    /**
     * Draws the logo, company name, title, address and contact line. It adds to curY, so it relies
     * on the caller having reset curY to 0.
     */
    private static void printPageHeader() {
        ShopInfoObject shopInfo = PosActivity.shopInfo;

        Bitmap bm= BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ili_logo);
        bm.setDensity(160*6);
        float ratio = (float)bm.getWidth()/(float)bm.getHeight();
        // The logo is scaled to 144 units wide, with the height following its aspect ratio.
        Bitmap logo = Bitmap.createScaledBitmap(bm, 144, (int) (144/ratio), false);

        canvas.drawBitmap(logo, xLogo, yLogo, null);

        Paint paintCompanyInfo = new Paint();
        paintCompanyInfo.setColor(Color.BLACK);
        paintCompanyInfo.setTextSize(24);
        // The company name and the title share a fixed baseline of 50, regardless of curY.
        canvas.drawText(shopInfo.companyName, xCompanyInfo, 50, paintCompanyInfo);
        paintCompanyInfo.setTypeface(Typeface.DEFAULT_BOLD);
        curY+=50;
        paintCompanyInfo.setTextAlign(Paint.Align.RIGHT);

        // An open invoice gets "Proforma" in 18-unit type above "INVOICE"; the size then goes back
        // to 24 for the title.
        if (cInvoice.status.equalsIgnoreCase("open")) {
            paintCompanyInfo.setTextSize(18);
            canvas.drawText("Proforma", canvas.getWidth() - rightMargin, 30, paintCompanyInfo);
            paintCompanyInfo.setTextSize(24);
        }
        canvas.drawText("INVOICE", canvas.getWidth() - rightMargin, 50, paintCompanyInfo);

        // curY moves down 50 plus one 24-unit text height, so the address line lands below the
        // title area.
        curY += (paintCompanyInfo.descent() - paintCompanyInfo.ascent());

        paintCompanyInfo.setTypeface(Typeface.DEFAULT);
        // curTextSize is 8 here, so the value seen by later sections is already set.
        curTextSize=8;
        paintCompanyInfo.setTextSize(curTextSize);
        paintCompanyInfo.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(shopInfo.address, xCompanyInfo, curY, paintCompanyInfo);
        curY += (paintCompanyInfo.descent() - paintCompanyInfo.ascent())*1.5;

        // Website, phone and email are joined with " | ", and the tax id is added the same way
        // when it is present.
        String line2 = String.format("%s | %s | %s", shopInfo.website, shopInfo.phone, shopInfo.email);
        if (shopInfo.salesTaxId != null)
            line2 += " | " + shopInfo.salesTaxId;

        canvas.drawText(line2, xCompanyInfo, curY, paintCompanyInfo);
        curY += (paintCompanyInfo.descent() - paintCompanyInfo.ascent());
    }
}
