/*
 * Shows the detail text and photo for one catalog batch, using the "BatchId" and "ItemId" extras
 * from the starting intent. onCreate first checks that the batch photo exists locally and asks for
 * a download if it does not. It then reads the stock rows whose bar code starts with the batch id,
 * followed by the other rows of the same style, and shows all of them as one scrolling text.
 * getCursorDetails formats each row for both queries, and downloadPhoto builds the image file name
 * and passes the request to DownloadHelper.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PopUpItem extends Activity {
    private SQLiteDatabase myDb;
    PhotoViewAttacher photoView;
    ImageView itemPhotoView;
    private String itemId;
    private String batchId;
    private String localPhotoFilename;
    private String rootPath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_item_detail);

        final TextView tv = findViewById(R.id.textViewXsign);
        Bundle b = getIntent().getExtras();
        batchId = b.getString("BatchId");
        itemId = b.getString("ItemId");

        // The same path is decoded into the photo view further down, so the existence check and
        // the display refer to one file.
        localPhotoFilename =  MainActivity.LOCAL_APP_IMAGE_PATH + DownloadHelper.getBatchPathName(batchId);
        File f = new File(localPhotoFilename);
        if(!f.exists()){
            Toast.makeText( this, "Batch photo not found, downloading from server if available.", Toast.LENGTH_LONG).show();
            // false means an existing file is not overwritten; a long press on the style button
            // repeats the request with overwrite forced.
            downloadPhoto(false);
        }

        myDb = DbHelper.getDb();
        String sql = "select Style, bar_code, Retail_Price, ItemName, Purity, Color, D_purity, Cut, Girth, " +
                "GoldWeight, Qty, StoreName, Category, Stoneweight, Stoneqty,  Certno, " +
                "Total_Weight, Stockin, StoreStockin from ILIONNOSTOCK where bar_code like ?";
        // The trailing "%" makes this a prefix match, so batch "AB123" matches bar codes "AB123"
        // and "AB123-01" alike.
        Cursor c = myDb.rawQuery(sql, new String[]{batchId + "%"});
        String msg="";
        String style = "";
        // style is reassigned on every row, so it ends up holding the Style of the last matched
        // row; rows are joined with a blank line between them.
        if(c.moveToFirst()) {
            do {
                style = c.getString(0);
                if(msg.length() >  0){
                    msg += "\n\n";
                }
                msg += getCursorDetails(c);
            } while (c.moveToNext());
        }
        c.close();
        // Lists other rows of that style, leaving out the rows listed above, sorted by store name.
        sql = "select Style, bar_code, Retail_Price, ItemName, Purity, Color, D_purity, Cut, Girth, " +
                "GoldWeight, Qty, StoreName, Category, Stoneweight, Stoneqty,  Certno, " +
                "Total_Weight, Stockin, StoreStockin from ILIONNOSTOCK where Style = ? and bar_code not like ? order by StoreName asc";
        // Excluding the batch's own bar code prefix keeps the rows already listed above from
        // appearing twice.
        Cursor c1 = myDb.rawQuery(sql, new String[]{String.valueOf(style), batchId + "%"});
        // With no style found there are no similar items.
        if(style.length() > 0 && c1.moveToFirst()){
            msg += "\n\n***  " + getString( R.string.s_similar_item) + "  ***";
            do {
                msg += "\n\n" + getCursorDetails(c1);
            }while (c1.moveToNext());
        }
        c1.close();

        // Text, button label and photo are filled in only for batch ids longer than five
        // characters; the database is closed either way.
        if (batchId.length() > 5){
            Button btnItem = findViewById(R.id.buttonItemId);
            btnItem.setText(style);
            btnItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    downloadPhoto(true);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

            tv.setText(msg);
            tv.setMovementMethod(new ScrollingMovementMethod());
            itemPhotoView = findViewById(R.id.itemPhotoView);
            // The attacher adds pinch zoom and panning to the image view.
            photoView = new PhotoViewAttacher(itemPhotoView);

            // decodeFile returns null when the file is absent or unreadable, which leaves the
            // image view empty.
            final Bitmap bm = BitmapFactory.decodeFile(localPhotoFilename);
            itemPhotoView.setImageBitmap(bm);
        }

        myDb.close();
    }

    /**
     * The file name is the last three characters of the batch id, then
     * DownloadHelper.getView(itemId), then ".jpg"; batch "AB12345" gives "345" + view + ".jpg".
     * The batch id must have at least three characters or substring throws.
     */
    private void downloadPhoto(boolean _forceOverwrite){
        String filename = batchId.substring(batchId.length() - 3);
        filename += DownloadHelper.getView(this.itemId) + ".jpg";
        String imageUrl = "http://shop.example/image/batch/" + DownloadHelper.getBatchPath(batchId) + filename;

        DownloadHelper.downloadBatchPhoto(this,
                imageUrl,
                batchId,
                MainActivity.sPref.getBoolean( "preferenceDownloadDatabase", false),
                _forceOverwrite);
    }

    /**
     * Column indexes follow the select list of both queries (1 bar_code, 2 Retail_Price, 10 Qty,
     * 11 StoreName, and so on). Text fields are left out when empty and weights and Girth when
     * exactly "0", so bar code "X1" with price "1200" starts as "X1, ¥1200". length and
     * equalsIgnoreCase are called on each tested column directly, so those columns are expected to
     * be non-null.
     */
    private String getCursorDetails(Cursor c){
        String msg = "";

        if(c != null){
            msg += String.format("%s", c.getString(1));
            msg += (c.getString(2).length() > 0) ? ", " + '¥' + c.getString(2) : "";
            msg += String.format(getString(R.string.s_qty), c.getString(10), c.getString(11));
            msg += "\n\t";
            msg += (c.getString(3).length() > 0) ? c.getString(3) : "";
            msg += (c.getString(4).length() > 0) ? String.format(getString(R.string.s_metal), c.getString(4)) : "";
            msg += (c.getString(5).length() > 0) ? String.format(getString(R.string.s_color), c.getString(5)) : "";
            msg += (c.getString(6).length() > 0) ? String.format(getString(R.string.s_purity), c.getString(6)) : "";
            msg += (c.getString(7).length() > 0) ? String.format(getString(R.string.s_cut), c.getString(7)) : "";
            msg += (c.getString(13).equalsIgnoreCase( "0")) ? "" : String.format(getString(R.string.s_stone_weight), c.getString(13));
            msg += (c.getString(9).equalsIgnoreCase("0")) ? "" : String.format(getString(R.string.s_gold_weight), c.getString(9));
            msg += (c.getString(16).equalsIgnoreCase( "0")) ? "" : String.format(getString(R.string.s_total_weight), c.getString(16));
            msg += (c.getString(8).equalsIgnoreCase( "0")) ? "" : String.format(getString(R.string.s_ring_size), c.getString(8));
            msg += (c.getString(15).length() > 0) ? String.format(getString(R.string.s_cert), c.getString(15)) : "";
        }

        return msg;
    }

    /**
     * A public method taking a View is the form Android uses for click handlers named in layout
     * XML.
     */
    public void closePopup(View v){
        finish();
    }
}
