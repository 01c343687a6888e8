package com.elraria.panhui.ilionnocatalog;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Launcher: sets the statics every screen reads, checks the remaining run time, connects to the
 * sync server and shows the catalog as a grid of photos.
 */
public class MainActivity extends Activity {

    public static Context myContext;
    public static Activity myActivity;
    public static SharedPreferences sPref;
    public static String DEVICE_ID;
    public static String CURRENT_USERNAME;
    public static int CURRENT_DB_VERSION;
    public static String STOCK_TAKE_EMAIL = "";
    public static String DOWNLOAD_FULL_PATH;
    public static String LOCAL_APP_IMAGE_PATH;
    public static String LOCAL_APP_IMAGE_THUMB_PATH;
    // The stock take location that stands for every shop at once.
    public static final String ALL_SHOPS = "ALL";
    public static boolean POS_AUTHORIZED = false;
    public static boolean ShopIdForced;
    public static int RemainRunTime;
    public static HashSet<String> setPhotoLocal = new HashSet<>();
    public static HashSet<String> setPhotoServer = new HashSet<>();
    public static ArrayList<String> selectedItems = new ArrayList<>();
    public static SearchObject searchingData = new SearchObject();

    private RecyclerView rvCatalog;
    private boolean searchOpened = false;
    private boolean posOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myContext = this;
        myActivity = this;
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (DEVICE_ID == null) DEVICE_ID = "unknown";
        Account[] accounts = AccountManager.get(this).getAccounts();
        // Without an account the name stays apart from the device id: the server keeps
        // devices/<user name> beside devices/<device id>.
        CURRENT_USERNAME = accounts.length > 0 ? accounts[0].name : "user-" + DEVICE_ID;
        SQLiteDatabase db = DbHelper.getDb();
        CURRENT_DB_VERSION = db.getVersion();
        db.close();
        DOWNLOAD_FULL_PATH = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
        LOCAL_APP_IMAGE_PATH = getExternalFilesDir("images") + "/";
        LOCAL_APP_IMAGE_THUMB_PATH = LOCAL_APP_IMAGE_PATH + "thumb/";
        PosActivity.LOCAL_IMAGE_PATH = LOCAL_APP_IMAGE_PATH;

        setContentView(R.layout.activity_main);

        RemainRunTime = Integer.valueOf(sPref.getString("preferenceRemainRunTime", "20"));
        if (RemainRunTime <= 0) {
            sendRequestAccess(0);
            return;
        }

        TelteRiaHelper.initTelteRia();

        setPhotoLocal = DownloadHelper.listFiles(LOCAL_APP_IMAGE_PATH, new HashSet<String>());
        setPhotoServer = new HashSet<>();
        for (ItemObject item : DbHelper.getCatalog("")) {
            if (!setPhotoLocal.contains(item.batchId)) setPhotoServer.add(item.batchId);
        }

        rvCatalog = findViewById(R.id.recyclerViewCatalog);
        rvCatalog.setLayoutManager(new GridLayoutManager(this, 3));

        findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchOpened = true;
                startActivity(new Intent(MainActivity.this, SearchActivity.class));
            }
        });
        findViewById(R.id.buttonPos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                posOpened = true;
                startActivity(new Intent(MainActivity.this, PosActivity.class));
            }
        });
        findViewById(R.id.buttonStockTake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, InventoryCountActivity.class));
            }
        });
        findViewById(R.id.buttonSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        findViewById(R.id.buttonDownloadPhotos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A copy, as the download receiver takes finished batches out of setPhotoServer.
                for (String batchId : new ArrayList<>(setPhotoServer)) {
                    DownloadHelper.downloadBatchPhoto(MainActivity.this, null, batchId,
                            sPref.getBoolean("preferenceDownloadDatabase", false), false);
                }
            }
        });
    }

    /**
     * Coming back from the POS clears the selection; coming back from the search narrows the list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (rvCatalog == null) return;
        if (posOpened) {
            selectedItems.clear();
            posOpened = false;
        }
        List<ItemObject> items = DbHelper.getCatalog(searchOpened ? SearchActivity.getFilter() : "");
        for (ItemObject item : items) {
            item.photoSelected = selectedItems.contains(item.batchId);
        }
        rvCatalog.setAdapter(new RecyclerViewAdapter(this, items));
    }

    public static void setPosAuthorized(boolean authorized) {
        POS_AUTHORIZED = authorized;
    }

    public static void AddOrRemoveItem(String batchId) {
        if (!selectedItems.remove(batchId)) {
            selectedItems.add(batchId);
        }
    }

    /**
     * The last known position, or null when there is none or the app may not read it.
     */
    public static Location getLocation() {
        if (myContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);
        Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return l != null ? l : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Stores the remaining run time and asks for access for this device. With no run time left the
     * dialog can't be cancelled and closes the app.
     */
    public static void sendRequestAccess(final int remainRunTime) {
        sPref.edit().putString("preferenceRemainRunTime", String.valueOf(remainRunTime)).apply();
        new AlertDialog.Builder(myActivity)
                .setMessage(myContext.getString(R.string.msg_request_access, DEVICE_ID))
                .setCancelable(remainRunTime > 0)
                .setPositiveButton(R.string.action_request_access, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent iEmail = new Intent(Intent.ACTION_SEND);
                        iEmail.setType("text/plain");
                        iEmail.putExtra(Intent.EXTRA_SUBJECT, "ILIONNO Catalog access request " + DEVICE_ID);
                        iEmail.putExtra(Intent.EXTRA_TEXT, String.format("Device: %s\nUser: %s", DEVICE_ID, CURRENT_USERNAME));
                        myActivity.startActivity(iEmail);
                        if (remainRunTime <= 0) myActivity.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (remainRunTime <= 0) myActivity.finish();
                    }
                })
                .show();
    }
}
