/*
 * Drives the catalog screen, the item detail popup and the advanced search the way AppCase starts
 * them, and checks the SQL filter that SearchActivity builds. The row helpers fetch view holders
 * by adapter position, so they only reach rows the RecyclerView has already laid out after
 * startApp or a resume. The filter test writes fields of the shared MainActivity.searchingData
 * object straight after building a SearchActivity, then reads SearchActivity.getFilter, so the
 * clauses come from that static object and not from the screen's widgets.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CatalogTest extends AppCase {

    private RecyclerView catalog() {
        return main.findViewById(R.id.recyclerViewCatalog);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that has not been laid out, so
     * asking for such a row throws here instead of returning a view.
     */
    private View row(int position) {
        return catalog().findViewHolderForAdapterPosition(position).itemView;
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }

    /**
     * Only works while the photo view holds a BitmapDrawable; a row with no drawable or another
     * kind of drawable makes the casts or the call fail.
     */
    private static Bitmap thumb(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.photo_view)).getDrawable()).getBitmap();
    }

    @Test
    public void catalogRowsTickAndOpenTheItemDetail() throws Exception {
        // Puts a 142 x 100 JPEG where the app looks for the thumbnail of batch 1000012345:
        // images/thumb/ plus getBatchPathName, which gives 1000/012/1000012345.jpg. The later
        // width check of 142 shows that the row loaded this file.
        File thumb = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("images"),
                "thumb/" + DownloadHelper.getBatchPathName("1000012345"));
        // The nested batch folders do not exist yet, and FileOutputStream would fail without them.
        thumb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            Bitmap.createBitmap(142, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 75, out);
        }
        startApp();
        assertEquals("R100", text(row(0), R.id.ItemId));
        assertEquals("¥12,800.00", text(row(0), R.id.Location));
        assertEquals(142, thumb(row(0)).getWidth());
        // There is one row per batch, so position 1 holds the second R100 batch and P200 comes
        // third.
        assertEquals("P200", text(row(2), R.id.ItemId));

        // Ticking toggles. R100's first batch is ticked, then P200, then the first one again, so
        // only P200's bar code is left in the shared selectedItems list.
        row(0).findViewById(R.id.photo_selected).performClick();
        row(2).findViewById(R.id.photo_selected).performClick();
        row(0).findViewById(R.id.photo_selected).performClick();
        assertEquals(Arrays.asList("1000022346"), MainActivity.selectedItems);

        // Clicking the MO batch's row starts PopUpItem with the batch and style as extras.
        // Robolectric does not launch started activities, so the test builds PopUpItem from that
        // intent.
        row(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("1000012399", intent.getStringExtra("BatchId"));
        assertEquals("R100", intent.getStringExtra("ItemId"));
        PopUpItem item = Robolectric.buildActivity(PopUpItem.class, intent).setup().get();
        String detail = text(item.getWindow().getDecorView(), R.id.textViewXsign).toString();
        // The clicked batch leads the detail text, and the style's other batches follow the
        // similar-items heading, so the HK batch has to appear after it.
        int similar = detail.indexOf(item.getString(R.string.s_similar_item));
        assertTrue(detail, detail.startsWith("1000012399, ¥12800, qty 2 @ MO") && similar > 0
                && detail.indexOf("1000012345, ¥12800, qty 1 @ HK") > similar);
        // Opening the detail queues one download request, and a long click on the style button
        // queues a second. Their descriptions carry the flag the app passed, checked here as text.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) item.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        Button button = item.findViewById(R.id.buttonItemId);
        assertEquals("R100", button.getText());
        button.performLongClick();
        assertEquals(2, downloads.getRequestCount());
        assertEquals("true", shadowOf(downloads.getRequest(1)).getDescription());
        assertEquals("false", shadowOf(downloads.getRequest(0)).getDescription());
    }

    @Test
    public void advancedSearchNarrowsTheCatalog() {
        startApp();
        SearchActivity search = open(R.id.buttonSearch, SearchActivity.class);
        ((EditText) search.findViewById(R.id.etSearchItemId)).setText("100");
        Spinner metalTone = search.findViewById(R.id.spinnerMetalTone);
        metalTone.setSelection(2); // [placeholder, 18K, PT950]
        search.findViewById(R.id.buttonStartSearch).performClick();
        assertTrue(search.isFinishing());
        // The catalog is checked only after the main activity pauses and resumes, as it does when
        // the search screen closes over it.
        mainController.pause().resume();
        idle();
        assertEquals(1, catalog().getAdapter().getItemCount());
        assertEquals("P200", text(row(0), R.id.ItemId));
    }

    @Test
    public void searchFilterClauses() {
        Robolectric.buildActivity(SearchActivity.class).setup();
        SearchObject s = MainActivity.searchingData;
        assertEquals("", SearchActivity.getFilter());
        s.sItemId = "R'1";
        s.sCertification = true;
        s.sMetalTone = "18K";
        s.sProductShape = "Pearl";
        s.sCollection = "Ocean";
        s.sCodePriceMin = 1000;
        s.sCodePriceMax = 5000;
        s.sCenterStoneMin = 0.5;
        s.sCenterStoneMax = 1;
        s.sSizeStoneMin = 5;
        s.sSizeStoneMax = 5;
        // The single quote in R'1 is doubled to R''1, certification adds Certno != '', and weights
        // are written with three decimals.
        assertEquals(" and (style like '%R''1%' or bar_code like '%R''1%') and Certno != '' and Purity = '18K'"
                + " and Stonename = 'Pearl' and Brandname = 'Ocean' and (Retail_price >= 1000 and Retail_price <= 5000)"
                + " and (StoneWeight >= 0.500 and StoneWeight <= 1.000) and GoldWeight > 5.000", SearchActivity.getFilter());
        s = new SearchObject();
        MainActivity.searchingData = s;
        Robolectric.buildActivity(SearchActivity.class).setup();
        // When both bounds are equal, the asserted results differ by value: a price of 80000 gives
        // > 80000, a centre stone of 2.5 gives > 2.500 and a gold weight of 2 gives = 2.000.
        s.sCertification = true;
        s.sCertId = "GIA";
        s.sCodePriceMin = s.sCodePriceMax = 80000;
        s.sCenterStoneMin = s.sCenterStoneMax = 2.5;
        s.sSizeStoneMin = s.sSizeStoneMax = 2;
        assertEquals(" and Certno != '' and Certno like '%GIA%' and Retail_price > 80000 and StoneWeight > 2.500"
                + " and GoldWeight = 2.000", SearchActivity.getFilter());
        // A price of 5000 gives = 5000 and a stone of 1 gives = 1.000, while a gold weight of -1
        // adds no clause at all.
        s.sCodePriceMin = s.sCodePriceMax = 5000;
        s.sCenterStoneMin = s.sCenterStoneMax = 1;
        s.sSizeStoneMin = s.sSizeStoneMax = -1;
        assertEquals(" and Certno != '' and Certno like '%GIA%' and Retail_price = 5000 and StoneWeight = 1.000",
                SearchActivity.getFilter());
    }
}
