package com.elraria.panhui.ilionnocatalog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Printing, mailing and the photo popup of the POS; the amount in words; the program update. */
@Config(shadows = PosPrintTest.Spooler.class)
public class PosPrintTest extends AppCase {

    /** The host has no print service: this keeps what the app hands to the print manager. */
    @Implements(PrintManager.class)
    public static class Spooler {
        static String job;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes attributes) {
            job = name;
            adapter = a;
            return null;
        }
    }

    /** Robolectric gives each test new folders, FileProvider keeps the roots of the first. */
    @Before
    public void forgetFileProviderRoots() {
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    // Each test its own invoice number, as the tests of a class share the server.
    private PosActivity posWith(int nbr, String id) {
        PosActivity pos = newInvoice("" + nbr);
        enter(PosActivity.edInputStr, id);
        return pos;
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }


    @Test
    public void a4PdfGoesToThePrintManagerAndByMail() throws Exception {
        PosActivity pos = posWith(100, "1000012345");
        pos.findViewById(R.id.imageButtonPrinter).performClick();
        idle();
        File pdf = new File(pos.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "TEST-100.pdf");
        byte[] made = Files.readAllBytes(pdf.toPath());
        assertEquals("%PDF", new String(made, 0, 4));
        assertTrue(Spooler.job.endsWith("TEST-100"));
        File spooled = File.createTempFile("job", ".pdf");
        final PageRange[][] written = {null};
        Spooler.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(spooled, ParcelFileDescriptor.MODE_WRITE_ONLY), new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = pages;
                    }
                });
        assertArrayEquals(made, Files.readAllBytes(spooled.toPath()));
        assertEquals(PageRange.ALL_PAGES, written[0][0]);

        pos.findViewById(R.id.imageButtonEmail).performClick();
        idle();
        Intent chooser = shadowOf(pos).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.elraria.panhui.ilionnocatalog.fileprovider", uri.getAuthority());
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), bytes(pos.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void longPressPostsThenPrintsA4AndLocksTheInvoiceOfAShortPosId() {
        startApp();
        server().child("devices").child(MainActivity.DEVICE_ID).child("PosId").setValue("P1");
        MainActivity.sPref.edit().putString("pref_invoice_id", "103").apply();
        PosActivity pos = openPos();
        pos.findViewById(R.id.imageButtonAdd).performClick();
        idle();
        enter(PosActivity.edInputStr, "1000012345");
        pos.findViewById(R.id.imageButtonPrinter).performLongClick();
        idle();
        assertEquals("posted", read(server().child("invoices/P1/P1-103/status")).getValue());
        assertTrue(new File(pos.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "P1-103.pdf").exists());
        assertFalse(PosActivity.edInputStr.isEnabled());
    }

    @Test
    public void thermalPrintWritesEveryCopyToThePairedPrinter() throws Exception {
        PosActivity pos = posWith(101, "1000012345");
        MainActivity.sPref.edit().putString("listPref_bt_devices", "PT-210").putString("pref_invoice_print_copies", "2").apply();
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:00");
        shadowOf(other).setName("Headset");
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("PT-210");
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setBondedDevices(new HashSet<>(Arrays.asList(other, printer)));
        final InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        final byte[][] got = {null};
        Thread reader = new Thread(() -> {
            try {
                got[0] = bytes(sink);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        reader.start();

        pos.findViewById(R.id.imageButtonPrint).performClick();
        idle();
        reader.join(5000);
        String printed = new String(got[0], "GBK");
        String header = MainActivity.sPref.getString("pref_header_tp", "");
        assertTrue(header.startsWith("ILIONNO Jewellery HK\n"));
        assertEquals(3, printed.split(Pattern.quote(header), -1).length);
        assertEquals(3, printed.split("\u001dVB\u0000", -1).length);
        assertTrue(printed.contains("Quotation ID: TEST-101(open)\n"));
        assertTrue(printed.contains("1000012345 / R100\n"));
        assertTrue(printed.contains("      1 x 12,800.00 = 12,800.00\n"));
        assertTrue(printed.contains("Net amount in RMB:     12,800.00"));
        Map<?, ?> saved = (Map<?, ?>) read(server().child("invoices/TEST/TEST-101")).getValue();
        assertEquals(2L, saved.get("printedCopy"));
    }

    @Test
    public void itemPhotoPopupShowsThePhotoOrSaysThereIsNone() throws Exception {
        PosActivity pos = posWith(102, "1000012345");
        RecyclerView lines = pos.findViewById(R.id.recyclerViewInvoiceItem);
        lines.getChildAt(0).findViewById(R.id.imageViewItem).performClick();
        idle();
        assertEquals(pos.getString(R.string.no_item_photo), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        File photo = new File(MainActivity.LOCAL_APP_IMAGE_PATH + DownloadHelper.getBatchPathName("1000012345"));
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        lines.getChildAt(0).findViewById(R.id.imageViewItem).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ImageView image = popup.getContentView().findViewById(R.id.imageViewPopupItem);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void numberToWords() {
        long[] n = {0, 7, 13, 19, 20, 47, 100, 115, 999, 1000, 1234, 20016, 1000001, 2005000, 3000000000L, -5};
        String[] words = {"zero", "seven", "thirteen", "nineteen", "twenty", "forty seven", "one hundred",
                "one hundred fifteen", "nine hundred ninety nine", "one thousand",
                "one thousand two hundred thirty four", "twenty thousand sixteen", "one million one",
                "two million five thousand", "three billion", "minus five"};
        for (int i = 0; i < n.length; i++) assertEquals(words[i], NumberToWords.convert(n[i]));
    }

    @Test
    public void updateProgramInstallsTheDownloadOrSaysItFailed() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 7 : -1);
            if (found) exchange.getResponseBody().write("APKDATA".getBytes());
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        android.app.Application app = RuntimeEnvironment.getApplication();
        try {
            new UpdateProgram(app).execute(base + "/app.apk");
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content", install.getData().getScheme());
            assertEquals("APKDATA", new String(bytes(app.getContentResolver().openInputStream(install.getData()))));
            File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ilionnocatalog.apk");
            assertTrue(apk.exists());

            new UpdateProgram(app).execute(base + "/gone.apk");
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.msg_download_failed), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(apk.exists());
        } finally {
            http.stop(0);
        }
    }
}
