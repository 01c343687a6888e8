/*
 * Downloads batch photos through the system DownloadManager, files them under a folder tree
 * derived from the batch id, and makes 142-pixel-wide thumbnails. downloadBatchPhoto enqueues a
 * request whose title carries the batch id and whose description carries the overwrite flag. It
 * then registers onPhotoDownloaded, which reads those two values back to move the file, build the
 * thumbnail and update MainActivity's sets of local and server photos. fixBatchId, getBatchPath
 * and getBatchPathName turn a batch id into the relative path that the move, the thumbnail code
 * and getBatchBitmap all share. setLiveExchangeRates fetches a rates JSON in the background and
 * stores each rate relative to CNY in shared preferences.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelper {
    /**
     * Shared by every download, and it reacts to every completion broadcast. It finds the finished
     * entry by its id and acts only if the expected file is present in the download folder.
     */
    static BroadcastReceiver onPhotoDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // A broadcast without an id yields -1, which matches no entry, so the cursor is empty
            // and nothing happens.
            long refid = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            DownloadManager dm = (DownloadManager)ctxt.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(refid);
            Cursor cursor = dm.query(query);
            if (cursor.moveToFirst()) {

                // The title was set to the batch id when the request was built, so it names both
                // the downloaded file and its target folder.
                final String batchId = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));

                String downloadedZipPhoto = MainActivity.DOWNLOAD_FULL_PATH + batchId + ".jpg";
                File downloadedFile = new File(downloadedZipPhoto);
                if (downloadedFile.exists()) {

                    // For batch id "12345" the file goes to the local image path plus "0000/012/".
                    String nFilepath = MainActivity.LOCAL_APP_IMAGE_PATH + getBatchPath(batchId);
                    DbHelper.moveFile(MainActivity.DOWNLOAD_FULL_PATH, batchId + ".jpg", nFilepath);

                    // The description holds the text "true" or "false" written by
                    // downloadBatchPhoto, which turns back into the overwrite flag here.
                    String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                    DownloadHelper.createPhotoThumb(batchId, Boolean.valueOf(description));

                    // The move and thumbnail are done first, then the batch is counted as local
                    // and no longer pending on the server.
                    MainActivity.setPhotoLocal.add(batchId);
                    MainActivity.setPhotoServer.remove(batchId);
                }
            }
            cursor.close();
        }
    };

    /**
     * An item id starting with R, S or T, in either case, gives "_2". Any other first character
     * gives "_1", and an empty id gives "".
     */
    public static String getView(String _itemId) {
        if (_itemId.length() < 1) return "";
        String iView = "_1";
        switch (_itemId.substring(0, 1).toUpperCase()) {
            case "R":
            case "S":
            case "T":
                iView = "_2";
                break;
        }
        return iView;
    }

    /**
     * Pads with zeros on the left to ten characters, for example " 12345 " becomes "0000012345".
     * Ids of ten or more characters are only trimmed.
     */
    public static String fixBatchId(String _batchId) {
        _batchId = _batchId.trim();

        if (_batchId.length() < 10) { // left-pad with zeros to 10 digits
            String zeros = "00000000000";
            _batchId = zeros.substring(0, 10 - _batchId.length()) + _batchId;
        }
        return _batchId;
    }

    /**
     * After padding the id has at least ten characters. The first four and the next three become
     * two folder levels, so "12345" gives "0000/012/".
     */
    public static String getBatchPath(String _batchId) {
        String batchId = fixBatchId(_batchId);

        String iPath = "";
        if (batchId.length() > 5) {
            iPath = String.format("%s/%s/", batchId.substring(0, 4), batchId.substring(4, 7));
        }
        return iPath;
    }

    /**
     * The folder comes from the padded id but the file name keeps the id as given, so "12345"
     * gives "0000/012/12345.jpg". An empty id gives "".
     */
    public static String getBatchPathName(String _batchId) {
        String iPath = "";
        if (_batchId.length() > 0) {
            iPath = String.format("%s%s.jpg", getBatchPath(_batchId), _batchId);
        }
        return iPath;
    }


    /**
     * The remote name is the batch folder, the last three characters of the id as given, and the
     * view suffix. The batch id therefore needs at least three characters.
     */
    public static String getRemoteUrl(String batchId, String itemId) {
        int pId = batchId.length();
        return "http://shop.catalog-store.example/image/batch/" + getBatchPath(batchId) + batchId.substring(pId - 3) + getView(itemId) + ".jpg";
    }


    /**
     * With no URL given, it builds one from the batch id and the item id that DbHelper returns for
     * it.
     */
    public static void downloadBatchPhoto(Context _ctx, String _imageUrl, String _batchId, boolean _DlDbWifi3G, boolean _forceOverwrite) {

        if (_imageUrl == null) {
            _imageUrl = DownloadHelper.getRemoteUrl(_batchId, DbHelper.getItemId(_batchId));
        }
        Uri remoteFileUri = Uri.parse(_imageUrl);
        File dlName = new File(MainActivity.DOWNLOAD_FULL_PATH + _batchId + ".jpg");
        // Clears any earlier file at the path the receiver later checks for this batch.
        if (dlName.exists()) dlName.delete();

        DownloadManager.Request request = new DownloadManager.Request(remoteFileUri);

        // The flag chooses between Wi-Fi plus mobile data and Wi-Fi only. Roaming is refused
        // either way.
        if (_DlDbWifi3G) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        } else {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }

        // Title and description carry the batch id and overwrite flag to onPhotoDownloaded, which
        // reads them back from the download record.
        request.setAllowedOverRoaming(false)
                .setTitle(_batchId)
                .setDescription(String.valueOf(_forceOverwrite))
                .setDestinationInExternalFilesDir(_ctx, Environment.DIRECTORY_DOWNLOADS, _batchId + ".jpg");

        DownloadManager dm = (DownloadManager) _ctx.getSystemService(Context.DOWNLOAD_SERVICE);

        dm.enqueue(request);

        IntentFilter iFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // Registering on the application context keeps the receiver tied to the app rather than to
        // the calling screen.
        _ctx.getApplicationContext().registerReceiver(DownloadHelper.onPhotoDownloaded, iFilter);
    }

    /**
     * Reads the full photo from the local image tree and writes the thumbnail to the same relative
     * path under the thumb tree.
     */
    public static void createPhotoThumb(String batchId, boolean forceOverwrite) {
        String batchPathName = getBatchPathName(batchId);

        File destThumbPhoto = new File(MainActivity.LOCAL_APP_IMAGE_THUMB_PATH + batchPathName);
        // File.length() is 0 for a missing file, so this returns early only when a non-empty
        // thumbnail exists and no overwrite is asked for.
        if ((destThumbPhoto.length() > 0) && !forceOverwrite) {    //Skip if the thumbnail existed
            return;
        }

        File fileOrigPhoto = new File(MainActivity.LOCAL_APP_IMAGE_PATH + batchPathName);
        if (fileOrigPhoto.length() > 0 ) {  //create local "thumb" version, to save space & speed up loading
            Bitmap bm = BitmapFactory.decodeFile(MainActivity.LOCAL_APP_IMAGE_PATH + batchPathName);

            if (bm != null) {
                File thumbPath = new File(MainActivity.LOCAL_APP_IMAGE_THUMB_PATH + getBatchPath(batchId));
                if (!thumbPath.exists()) {
                    thumbPath.mkdirs();
                }

                FileOutputStream thumbOut;
                try {
                    thumbOut = new FileOutputStream(destThumbPhoto);
                    // Height keeps the aspect ratio using integer math. For example, an 800x600
                    // photo gives 142*600/800 = 106 pixels.
                    int bmHeight = 142 * bm.getHeight() / bm.getWidth(); //set image width to 142 pixels
                    bm = Bitmap.createScaledBitmap(bm, 142, bmHeight, false);

                    // The thumbnail is written as JPEG at quality 75. Stream errors are swallowed,
                    // so a failed thumbnail leaves no message.
                    bm.compress(Bitmap.CompressFormat.JPEG, 75, thumbOut);
                    thumbOut.close();

                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Run with a rates URL as the only parameter. doInBackground returns the raw body, and
     * onPostExecute parses it on the UI thread, where dialogs and toasts can be shown.
     */
    public static class setLiveExchangeRates extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream stream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                // Lines are joined with "\n", so the text keeps its line breaks apart from a
                // trailing newline.
                return buffer.toString();

            } catch (IOException e) {
                // A network or read failure gives null, which onPostExecute treats as "do nothing"
                // without showing an error.
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Uses the activity context and preferences kept in MainActivity's static fields.
            Context ctx = MainActivity.myContext;
            SharedPreferences sPref = MainActivity.sPref;

            if (result != null) {
                try {
                    String defCurrency = "CNY";
                    JSONObject json = new JSONObject(result);
                    JSONObject jsonResponse = json.getJSONObject("rates");
                    // Every stored rate is divided by the CNY rate, so values are per one CNY.
                    // With USD 1 and CNY 7.1, pref_usd is 0.1408 and pref_rmb is always 1.0000.
                    double defRate = jsonResponse.getDouble(defCurrency);
                    if( defRate <=0) { //No valid rate for the default currency
                        new AlertDialog.Builder(ctx).setMessage(R.string.s6_update_currency_err).show();
                        return;
                    }

                    // A currency missing from "rates" throws JSONException, which shows the error
                    // dialog and writes none of these values.
                    sPref.edit()
                            .putString("pref_hkd", String.format("%.4f", jsonResponse.getDouble("HKD") / defRate))
                            .putString("pref_rmb", String.format("%.4f", jsonResponse.getDouble("CNY") / defRate))
                            .putString("pref_aud", String.format("%.4f", jsonResponse.getDouble("AUD") / defRate))
                            .putString("pref_chf", String.format("%.4f", jsonResponse.getDouble("CHF") / defRate))
                            .putString("pref_jpy", String.format("%.4f", jsonResponse.getDouble("JPY") / defRate))
                            .putString("pref_gbp", String.format("%.4f", jsonResponse.getDouble("GBP") / defRate))
                            .putString("pref_myr", String.format("%.4f", jsonResponse.getDouble("MYR") / defRate))
                            .putString("pref_eur", String.format("%.4f", jsonResponse.getDouble("EUR") / defRate))
                            .putString("pref_sek", String.format("%.4f", jsonResponse.getDouble("SEK") / defRate))
                            .putString("pref_sgd", String.format("%.4f", jsonResponse.getDouble("SGD") / defRate))
                            .putString("pref_twd", String.format("%.4f", jsonResponse.getDouble("TWD") / defRate))
                            .putString("pref_usd", String.format("%.4f", jsonResponse.getDouble("USD") / defRate))
                            .apply();

                    // The date is saved in a second edit, after the rates, and shows when the
                    // stored rates were fetched.
                    String jsonDate = json.getString("date");
                    sPref.edit().putString("pref_exch_date", jsonDate).apply();

                    Toast.makeText(ctx, R.string.s5_rate_updated, Toast.LENGTH_LONG).show();

                } catch (JSONException e) {
                    new AlertDialog.Builder(ctx).setMessage(R.string.s6_update_currency_err).show();
                    return;
                }
            }
        }
    }


    /**
     * Walks the directory tree depth-first and adds each file's name with ".jpg" removed to the
     * given set, then returns that same set. A path that can't be listed leaves the set unchanged.
     */
    public static HashSet<String> listFiles(String directory, HashSet<String> files) {
        File fPath = new File(directory);

        // Any folder named thumb, in any case, is skipped with its contents, so thumbnails are not
        // counted as photos.
        if (fPath.getName().equalsIgnoreCase("thumb")) return files; //skip "thumb" folder
        File[] fList = fPath.listFiles();
        if (fList == null) return files;

        for (File f : fList) {
            // The set drops duplicates, so equal names in different folders count once.
            if (f.isFile())
                files.add(f.getName().replace(".jpg", ""));
            else listFiles(f.getAbsolutePath(), files);
        }
        return files;
    }

    /**
     * Size 1 reads the thumbnail and any other value reads the full photo. The result is null if
     * the file is missing, empty or can't be decoded.
     */
    public static Bitmap getBatchBitmap(String batchId, int size) {

        String imgPath;
        if (size == 1)
            imgPath = MainActivity.LOCAL_APP_IMAGE_THUMB_PATH + getBatchPathName(batchId);
        else
            imgPath = MainActivity.LOCAL_APP_IMAGE_PATH + getBatchPathName(batchId);

        File bmFile = new File(imgPath);
        if (bmFile.exists() && bmFile.length() > 0) {
            return BitmapFactory.decodeFile(imgPath);
        }
        return null;
    }
}
