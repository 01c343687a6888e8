/*
 * Checks the photo download flow from start to finish, the batch id and path rules of
 * DownloadHelper, and the exchange-rate update on the settings screen. The photo test queues
 * downloads from the main screen and writes the downloaded file by hand. It then sends the
 * download-complete broadcast and reads back the moved photo, its thumbnail and the app's local
 * and server photo sets. The rate test answers from a local HttpServer whose reply is the static
 * body field, so each request gets whatever body holds when it arrives. await polls the main
 * looper until the background update has posted its result.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.Preference;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DownloadHelperTest extends AppCase {

    @Test
    public void photosButtonDownloadsAndTheReceiverMovesThePhotoAndMakesTheThumbnail() throws Exception {
        startApp();
        main.findViewById(R.id.buttonDownloadPhotos).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        // The catalog has five stock rows and five requests are queued. The test does not rely on
        // their order, so the loop looks for the one titled with the batch id.
        assertEquals(5, downloads.getRequestCount());
        long id = 0;
        while (!"1000012345".equals(shadowOf(downloads.getRequest(id)).getTitle().toString())) id++;
        // The remote name joins the batch path 1000/012/, the last three digits 345 and the view
        // suffix _2 that getView gives style R100.
        assertEquals("http://shop.catalog-store.example/image/batch/1000/012/345_2.jpg", shadowOf(downloads.getRequest(id)).getUri().toString());

        // The shadow download manager transfers nothing, so the test writes the finished file
        // itself in the download folder, named by batch id.
        try (FileOutputStream out = new FileOutputStream(MainActivity.DOWNLOAD_FULL_PATH + "1000012345.jpg")) {
            Bitmap.createBitmap(1000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The request is marked successful before the complete broadcast, so the receiver sees a
        // finished download.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();

        // The receiver moved the file out of the download folder and kept it at full size as view
        // 2, 1000 wide. It also made a 142-wide thumbnail as view 1, keeping the aspect ratio:
        // 1500 * 142 / 1000 = 213.
        assertFalse(new File(MainActivity.DOWNLOAD_FULL_PATH + "1000012345.jpg").exists());
        assertEquals(1000, DownloadHelper.getBatchBitmap("1000012345", 2).getWidth());
        Bitmap thumb = DownloadHelper.getBatchBitmap("1000012345", 1);
        assertEquals(142, thumb.getWidth());
        assertEquals(213, thumb.getHeight());
        // P200's batch was never downloaded, so it has no thumbnail.
        assertNull(DownloadHelper.getBatchBitmap("1000022346", 1));
        assertTrue(MainActivity.setPhotoLocal.contains("1000012345"));
        assertFalse(MainActivity.setPhotoServer.contains("1000012345"));
        assertEquals(Collections.singleton("1000012345"), DownloadHelper.listFiles(MainActivity.LOCAL_APP_IMAGE_PATH, new java.util.HashSet<String>()));
        assertTrue(DownloadHelper.listFiles(MainActivity.LOCAL_APP_IMAGE_THUMB_PATH, new java.util.HashSet<String>()).isEmpty());
    }

    @Test
    public void pathRules() {
        // fixBatchId trims and left-pads the id to ten digits, and longer ids stay as they are.
        // The path takes the first four and the next three digits of the padded id: 12345 becomes
        // 0000012345, which gives 0000/012/. The file name keeps the id as it was passed in.
        assertEquals("0000012345", DownloadHelper.fixBatchId(" 12345 "));
        assertEquals("12345678901", DownloadHelper.fixBatchId("12345678901"));
        assertEquals("0000/012/", DownloadHelper.getBatchPath("12345"));
        assertEquals("1000/012/", DownloadHelper.getBatchPath("1000012345"));
        assertEquals("0000/123/123456.jpg", DownloadHelper.getBatchPathName("123456"));
        assertEquals("0000/012/12345.jpg", DownloadHelper.getBatchPathName("12345"));
        assertTrue(DownloadHelper.getRemoteUrl("12345", "R1").endsWith("/0000/012/345_2.jpg"));
        assertTrue(DownloadHelper.getRemoteUrl("12345", "P1").endsWith("/0000/012/345_1.jpg"));
        // Styles starting with P get _1, others such as s9 or T get _2, and an empty style gets no
        // suffix.
        assertEquals("_2", DownloadHelper.getView("s9"));
        assertEquals("_2", DownloadHelper.getView("T"));
        assertEquals("_1", DownloadHelper.getView("P200"));
        assertEquals("", DownloadHelper.getView(""));
    }

    /**
     * The server's handler thread reads this on each request, so the test sets it before each
     * click to choose the next reply.
     */
    private static String body;

    @Test
    public void exchangeRatesFromTheSettingsScreen() throws Exception {
        // Port 0 lets the system pick a free port, and the handler sends the exact byte length of
        // body.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        try {
            startApp();
            MainActivity.sPref.edit().putString("pref_rates_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/latest").apply();
            SettingsActivity settings = open(R.id.buttonSettings, SettingsActivity.class);
            Preference update = settings.findPreference("pref_update_rates");

            // CNY is 7.0 in this reply, and the app stores each rate against it to four places:
            // HKD 7.8 / 7.0 = 1.1143, JPY 105 / 7.0 = 15.0000, USD 0.14 / 7.0 = 0.0200, and RMB is
            // 1.0000.
            body = "{\"date\":\"2024-05-02\",\"rates\":{\"CNY\":7.0,\"HKD\":7.8,\"AUD\":1.05,\"CHF\":0.7,\"JPY\":105,"
                    + "\"GBP\":0.56,\"MYR\":3.5,\"EUR\":0.63,\"SEK\":7,\"SGD\":1.4,\"TWD\":21,\"NZD\":1.12,\"USD\":0.14}}";
            // The click listener is called directly. await then polls in 10 ms steps, up to 500
            // tries, until the date key is stored.
            update.getOnPreferenceClickListener().onPreferenceClick(update);
            await(() -> MainActivity.sPref.contains("pref_exch_date"));
            assertEquals("2024-05-02", MainActivity.sPref.getString("pref_exch_date", ""));
            assertEquals("1.1143", MainActivity.sPref.getString("pref_hkd", ""));
            assertEquals("1.0000", MainActivity.sPref.getString("pref_rmb", ""));
            assertEquals("15.0000", MainActivity.sPref.getString("pref_jpy", ""));
            assertEquals("0.0200", MainActivity.sPref.getString("pref_usd", ""));
            assertEquals(settings.getString(R.string.s5_rate_updated), ShadowToast.getTextOfLatestToast());

            // A reply that is not JSON stores no rates and shows the error dialog instead.
            body = "<html>rates</html>";
            update.getOnPreferenceClickListener().onPreferenceClick(update);
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(settings.getString(R.string.s6_update_currency_err), shadowOf(error).getMessage());
        } finally {
            // The server is stopped in finally so its port is released even when an assertion
            // fails.
            http.stop(0);
        }
    }
}
