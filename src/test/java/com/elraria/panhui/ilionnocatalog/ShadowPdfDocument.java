package com.elraria.panhui.ilionnocatalog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the PDF renderer of the host (Robolectric 4.18.1 has no PdfDocument shadow and no
 * native PDF code, so startPage throws "document is closed!"). Registered for the tests and the
 * start in robolectric.properties; PrintedPdfDocument, which PrintHelper uses, extends PdfDocument
 * and so gets it too.
 *
 * Each page's Canvas draws into a page-sized ARGB_8888 bitmap with a white background (real text
 * with @GraphicsMode(NATIVE); the default LEGACY mode draws nothing visible, the pages stay
 * white). writeTo writes the finished pages as a real PDF with Apache PDFBox, each bitmap as a
 * lossless image filling a page of the same size in points. The page's content rect is not
 * applied: the canvas covers the whole page.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<Bitmap> pageBitmaps = new ArrayList<>();
    private PdfDocument.Page currentPage;
    private Bitmap currentBitmap;
    private boolean closed;

    // No native document and no CloseGuard: the shadow keeps the pages.
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        if (currentPage != null)
            throw new IllegalStateException("Previous page not finished!");
        if (pageInfo == null)
            throw new IllegalArgumentException("page cannot be null");

        currentBitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(),
                Bitmap.Config.ARGB_8888);
        currentBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(currentBitmap);
        // Page has only a private constructor (Canvas, PageInfo).
        currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return currentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page == null)
            throw new IllegalArgumentException("page cannot be null");
        if (page != currentPage)
            throw new IllegalStateException("invalid page");
        if (page.getCanvas() == null)
            throw new IllegalStateException("page already finished");

        pages.add(page.getInfo());
        pageBitmaps.add(currentBitmap);
        currentPage = null;
        currentBitmap = null;
        // A finished page has no canvas any more, as on the device.
        ReflectionHelpers.setField(page, "mCanvas", null);
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        throwIfClosed();
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        throwIfCurrentPageNotFinished();
        if (out == null)
            throw new IllegalArgumentException("out cannot be null!");

        // Written to memory first: PDFBox closes the stream it saves to, PdfDocument does not.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages.size(); i++) {
                PdfDocument.PageInfo info = pages.get(i);
                Bitmap bitmap = pageBitmaps.get(i);
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, pixels, 0, w);

                PDPage pdPage = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
                doc.addPage(pdPage);
                PDImageXObject pdImage = LosslessFactory.createFromImage(doc, image);
                try (PDPageContentStream content = new PDPageContentStream(doc, pdPage)) {
                    content.drawImage(pdImage, 0, 0, info.getPageWidth(), info.getPageHeight());
                }
            }
            doc.save(pdf);
        }
        out.write(pdf.toByteArray());
        out.flush();
    }

    @Implementation
    protected void close() {
        throwIfCurrentPageNotFinished();
        if (!closed) {
            closed = true;
            for (Bitmap bitmap : pageBitmaps)
                bitmap.recycle();
            pageBitmaps.clear();
        }
    }

    private void throwIfClosed() {
        if (closed)
            throw new IllegalStateException("document is closed!");
    }

    private void throwIfCurrentPageNotFinished() {
        if (currentPage != null)
            throw new IllegalStateException("Current page not finished!");
    }
}
