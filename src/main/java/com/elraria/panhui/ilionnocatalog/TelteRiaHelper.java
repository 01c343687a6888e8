/*
 * Connects the app to a remote sync database, signs in, and keeps the static fields of
 * MainActivity and PosActivity and the shared preferences in step with device, shop, currency and
 * invoice data stored there. initTelteRia must run first, since every other method builds its
 * paths from the root reference it sets. It signs in, then attaches listeners that rewrite global
 * state whenever the remote data changes. Sign-in success writes device details and a time log and
 * checks the app version, while a failed sign-in lowers the remaining run count. The invoice
 * methods read, save, archive and delete records under invoices/<posId>/<invoiceId> and pass the
 * results to PosActivity or PopupQrScan.
 */
package com.elraria.panhui.ilionnocatalog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceScreen;

import com.telteria.client.DataSnapshot;
import com.telteria.client.SyncError;
import com.telteria.client.SyncReference;
import com.telteria.client.ValueEventListener;
import com.telteria.client.TelteriaSync;
import com.telteria.wilddogauth.TelteriaAuth;
import com.telteria.wilddogauth.core.listener.OnFailureListener;
import com.telteria.wilddogauth.core.listener.OnSuccessListener;
import com.telteria.wilddogauth.core.result.AuthResult;
import com.telteria.wilddogcore.TelteriaApp;
import com.telteria.wilddogcore.TelteriaOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * All state is static, so one connection and one set of cached lists serve the whole process.
 */
public class TelteRiaHelper {

    private static TelteriaOptions wdOptions;
    private static TelteriaSync telteRiaSync;
    /**
     * Root of every path used here; it stays null until initTelteRia runs, and any other method
     * called before that fails on this field.
     */
    private static SyncReference wdRootRef;

    private final static String TELTERIA_DB_URL = "https://YOUR_APP_ID.wilddogio.com";
    private final static String USERNAME = "operator@shop.example";
    private final static String PASSWORD = "YOUR_PASSWORD";

    /**
     * Sorted, duplicate-free currency keys from setting/currency; null until the first snapshot
     * arrives, and replaced as a whole on each change.
     */
    public static TreeSet<String> CurrencyList;
    /**
     * Shop keys from setting/shops in snapshot order; null until the first snapshot, then replaced
     * as a whole on each change.
     */
    public static List<String> ShopList;

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final long ONEDAY = 24 * 60 * 60 * 1000;


    public static void initTelteRia() {
        // The null check means the app, options and local persistence are set up only on the first
        // call; later calls reuse the same sync instance.
        if (TelteRiaHelper.wdRootRef == null) {
            // Create TelteRia Sync Reference Object
            TelteRiaHelper.wdOptions = new TelteriaOptions.Builder().setSyncUrl(TelteRiaHelper.TELTERIA_DB_URL).build();
            TelteRiaHelper.telteRiaSync = TelteriaSync.getInstance(TelteriaApp.initializeApp(MainActivity.myContext, TelteRiaHelper.wdOptions));
            TelteRiaHelper.telteRiaSync.setPersistenceEnabled(true);
        }
        // The root is fetched again and the sign-in and listener setup below run on every call, so
        // each call attaches a new set of listeners.
        TelteRiaHelper.wdRootRef = TelteRiaHelper.telteRiaSync.getReference();

        // Sign-in TelteRia
        signInTelteRia();

        // Retrieve Device Setting
        getDeviceSetting();

        // Retrieve Setting
        getSetting();

        // Get Currency
        queryCurrencyList();

        // Get Shop List
        queryShopList();

    }


    /**
     * Attaches live listeners to devices/<DEVICE_ID>. Where a key is missing, several handlers
     * write a default back, which fires the same listener again with the new value.
     */
    private static void getDeviceSetting() {
        // Get Device Configurations ##################################
        final SyncReference wdDeviceRef = wdRootRef.child("devices").child(MainActivity.DEVICE_ID);

        // Get Authorization configurations
        wdDeviceRef.child("PosAuthorized").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Any case of "yes" authorises the POS; every other value turns it off.
                    MainActivity.setPosAuthorized(dataSnapshot.getValue().toString().equalsIgnoreCase("yes"));
                } else {
                    // Writing "no" for a missing key fires this listener again, which then sets
                    // the flag to false.
                    dataSnapshot.getRef().setValue("no");
                }
            }

            @Override
            public void onCancelled(SyncError syncError) {
            }
        });

        // Get ShopID configurations
        wdDeviceRef.child("ShopID").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // With forced set to "yes", the remote id wins and the user setting is locked.
                    // Otherwise the id comes from pref_shopId, falling back to "HK".
                    if (dataSnapshot.child("forced").getValue().toString().equalsIgnoreCase("yes")) {
                        PosActivity.shopId = dataSnapshot.child("id").getValue().toString();
                        MainActivity.ShopIdForced = true;
                    } else {
                        PosActivity.shopId = MainActivity.sPref.getString("pref_shopId", "HK");
                        MainActivity.ShopIdForced = false;
                    }
                } else {
                    // A device with no ShopID node is locked to "HK".
                    PosActivity.shopId = "HK";
                    MainActivity.ShopIdForced = true;
                }
                // Each change to ShopID attaches a further listener for the chosen shop, with no
                // preference screen to refresh.
                TelteRiaHelper.getShopInfo(PosActivity.shopId, null);
            }

            @Override
            public void onCancelled(SyncError syncError) {
            }
        });

        // Get Pos ID configurations
        wdDeviceRef.child("PosId").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    PosActivity.posId = dataSnapshot.getValue().toString();
                } else {
                    // A missing PosId becomes "TEST" both locally and remotely.
                    PosActivity.posId = "TEST";
                    dataSnapshot.getRef().setValue("TEST");
                }
                // The invoice history is reloaded for the new POS id, and the id also becomes the
                // invoice id prefix preference.
                TelteRiaHelper.loadInvoicesHistory();
                MainActivity.sPref.edit().putString("pref_prefix_invoice_id", PosActivity.posId).apply();

            }

            @Override
            public void onCancelled(SyncError syncError) {
            }
        });

        // Set Invoice ID Number
        wdDeviceRef.child("forceInvoiceId").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // Only a value that parses as a positive integer is stored, as a string. For
                    // "0", for a negative number, or for text such as "abc" (whose parse error the
                    // catch absorbs), the stored invoice id stays as it was.
                    if (dataSnapshot.exists() && Integer.valueOf(dataSnapshot.getValue().toString()) > 0) {
                        MainActivity.sPref.edit().putString("pref_invoice_id", dataSnapshot.getValue().toString()).apply();
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void onCancelled(SyncError syncError) {
            }
        });

    }


    /**
     * Everything in the success handler depends on being signed in. On failure, only the run
     * counter changes.
     */
    private static void signInTelteRia() {
        //Telteria sign in
        TelteriaAuth.getInstance().signInWithEmailAndPassword(TelteRiaHelper.USERNAME, TelteRiaHelper.PASSWORD)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        // The device node gets its details refreshed on every successful sign-in.
                        final SyncReference wdDeviceRef = wdRootRef.child("devices").child(MainActivity.DEVICE_ID);

                        // Save Device Information
                        wdDeviceRef.child("Brand").setValue(Build.BRAND);
                        wdDeviceRef.child("Version").setValue(BuildConfig.VERSION_NAME);
                        wdDeviceRef.child("ID").setValue(Build.ID);
                        wdDeviceRef.child("DBVersionCode").setValue(Long.valueOf(MainActivity.CURRENT_DB_VERSION));
                        wdDeviceRef.child("UserName").setValue(MainActivity.CURRENT_USERNAME);
                        wdDeviceRef.child("lastLogin").setValue(new Date().toString());

                        // Get Authorization
                        wdDeviceRef.child("Authorized ").addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // A value of "No" in any case asks for access. Any other value
                                // resets the remaining run count to "20", and a missing key is
                                // created as "Yes".
                                if (dataSnapshot.exists()) {
                                    if (dataSnapshot.getValue().toString().equalsIgnoreCase("No")) {
                                        MainActivity.sendRequestAccess(0);
                                    } else {
                                        MainActivity.sPref.edit().putString("preferenceRemainRunTime", "20").apply();   // reset remaining run time.
                                    }
                                } else {
                                    wdDeviceRef.child("Authorized ").setValue("Yes");
                                }
                            }

                            @Override
                            public void onCancelled(SyncError syncError) {
                            }
                        });

                        // Remote DISABLE
                        wdDeviceRef.child("ILIONNO").addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    // Any value that contains a space closes the main activity.
                                    if (dataSnapshot.getValue().toString().contains(" ")) {
                                        MainActivity.myActivity.finish();
                                    }
                                } else {
                                    // A missing key is created with the value "Catalog", which has
                                    // no space, so the app keeps running.
                                    wdDeviceRef.child("ILIONNO").setValue("Catalog");
                                }
                            }

                            @Override
                            public void onCancelled(SyncError syncError) {
                            }
                        });

                        // Notifications
                        wdDeviceRef.child("notification").addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(final DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    final String val = dataSnapshot.getValue().toString();
                                    // Only text longer than 2 characters shows a dialog. OK writes
                                    // a single space, which stays under that limit and so clears
                                    // the message. Cancel leaves the text in place, so it appears
                                    // again when the listener next delivers it.
                                    if (val.length() > 2) {
                                        new AlertDialog.Builder(MainActivity.myContext)
                                                .setTitle("notification")
                                                .setMessage(val)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dataSnapshot.getRef().setValue(" ");
                                                        dialog.dismiss();
                                                    }
                                                })

                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(SyncError syncError) {
                            }
                        });

                        ///// Update TimeLog Information in Telteria Database ########################
                        Location l = MainActivity.getLocation();
                        // Without a location fix, the log records 0.0,0.0.
                        double lat = 0.0d;
                        double lon = 0.0d;
                        if (l != null) {
                            lat = l.getLatitude();
                            lon = l.getLongitude();
                        }

                        Date d = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                        String sDate = formatter.format(d);
                        formatter = new SimpleDateFormat("HH-mm-ssZ");
                        String sTime = formatter.format(d);
                        Calendar cal = Calendar.getInstance();
                        String sYear = String.valueOf(cal.get(Calendar.YEAR));
                        // Calendar months start at 0, so one is added; the result is not padded,
                        // so March gives "3", not "03".
                        String sMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);
                        // Log path is timelog<year>/<month>/<yyyyMMdd>/<DEVICE_ID>/<HH-mm-ssZ>;
                        // the time key includes the zone offset, such as "+0800".
                        final SyncReference wdTimeLogRef = wdRootRef.child("timelog" + sYear);
                        wdTimeLogRef.child(sMonth).child(sDate).child(MainActivity.DEVICE_ID).child(sTime).setValue(MainActivity.CURRENT_USERNAME);
                        wdTimeLogRef.child(sMonth).child(sDate).child(MainActivity.DEVICE_ID).child("UserName").setValue(MainActivity.CURRENT_USERNAME);
                        // This writes to the same time key as the first write, so the value left
                        // under it is the "lat,lon" pair. The user name stays under the separate
                        // UserName key.
                        wdTimeLogRef.child(sMonth).child(sDate).child(MainActivity.DEVICE_ID).child(sTime).setValue(String.format("%s,%s", lat, lon));

                        // Update Device ID and UserName Information in Telteria Database ########################
                        wdRootRef.child("devices").child(MainActivity.CURRENT_USERNAME.replace(".", "_")).setValue(MainActivity.DEVICE_ID);


                        // Check Version Number ############################################
                        final SyncReference wdSettingRef = wdRootRef.child("setting");
                        // The version settings are read once per sign-in, not kept under watch.
                        wdSettingRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {

                                    // minversioncode, versioncode and forceupdate must all be
                                    // present, or reading them fails inside this handler.
                                    int minVersionCode = Integer.valueOf(dataSnapshot.child("minversioncode").getValue().toString());

                                    // Example: build 5 with minversioncode 6 updates at once.
                                    // Build 6 with versioncode 7 updates at once if forceupdate is
                                    // "yes", and otherwise asks the user.
                                    if (BuildConfig.VERSION_CODE < minVersionCode) {
                                        runUpdateProgram();

                                    } else {
                                        int versionCode = Integer.valueOf(dataSnapshot.child("versioncode").getValue().toString());
                                        if (BuildConfig.VERSION_CODE < versionCode) {

                                            if (dataSnapshot.child("forceupdate").getValue().toString().equalsIgnoreCase("yes")) {
                                                runUpdateProgram();

                                            } else {
                                                new AlertDialog.Builder(MainActivity.myContext)
                                                        .setTitle(R.string.msg_update_prg)
                                                        .setPositiveButton(R.string.action_update_program, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                runUpdateProgram();
                                                                dialog.dismiss();
                                                            }
                                                        })

                                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .show();

                                            }

                                        }
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(SyncError syncError) {
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Each failed sign-in lowers the counter by one and saves it. A later
                        // successful sign-in whose Authorized value is not "No" resets it to 20.
                        MainActivity.RemainRunTime--;
                        MainActivity.sPref.edit().putString("preferenceRemainRunTime",
                                String.valueOf(MainActivity.RemainRunTime)).apply();
                    }
                });
    }


    private static void queryShopList() {
        SyncReference wdShopsRef = TelteRiaHelper.wdRootRef.child("setting").child("shops");
        wdShopsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // The list is built fresh each time, so shops removed remotely drop out.
                List<String> listShop = new ArrayList<String>();
                for (DataSnapshot shop : dataSnapshot.getChildren()) {
                    listShop.add(shop.getKey());
                }
                TelteRiaHelper.ShopList = listShop;
            }

            @Override
            public void onCancelled(SyncError syncError) {
            }
        });
    }


    private static void getSetting() {
        final SyncReference wdSettingRef = wdRootRef.child("setting");
        wdSettingRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Both emails are read on every change to any part of setting, including shops and
                // currency.
                PosActivity.AxOperatorEmail = dataSnapshot.child("AxOperatorEmail").getValue().toString();
                MainActivity.STOCK_TAKE_EMAIL = dataSnapshot.child("StockTakeEmail").getValue().toString();

            }

            @Override
            public void onCancelled(SyncError syncError) {
            }
        });
    }


    private static void queryCurrencyList() {
        SyncReference wdCurrencyRef = TelteRiaHelper.wdRootRef.child("setting").child("currency");
        wdCurrencyRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // A TreeSet sorts the keys and drops any repeats.
                TreeSet<String> currency = new TreeSet<String>();
                for (DataSnapshot itrCur : dataSnapshot.getChildren()) {
                    currency.add(itrCur.getKey());
                }
                TelteRiaHelper.CurrencyList = currency;
            }

            @Override
            public void onCancelled(SyncError syncError) {
            }
        });
    }


    public static void getShopInfo(String shopId, final PreferenceScreen preferenceScreen) {
        // A listener is attached for each call, and it keeps rewriting the headers whenever this
        // shop's node changes.
        final SyncReference wdShopIdRef = wdRootRef.child("setting").child("shops").child(shopId);
        wdShopIdRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        // Any failure while mapping or formatting is absorbed, leaving the earlier
                        // header preferences as they were.
                        ShopInfoObject shopInfo = dataSnapshot.getValue(ShopInfoObject.class);
                        PosActivity.shopInfo = shopInfo;
                        String header = String.format("%s\n%s\n%s | %s | %s", shopInfo.companyName, shopInfo.address, shopInfo.website, shopInfo.phone, shopInfo.email);
                        String header_tp = String.format("%s\n%s\n%s\n%s\n%s", shopInfo.tp_companyName, shopInfo.tp_address, shopInfo.phone, shopInfo.website, shopInfo.email);
                        // A tax id is appended only when longer than 2 characters: after " | " on
                        // the A4 header, and on a new line on the tp header.
                        if (shopInfo.salesTaxId != null && shopInfo.salesTaxId.length() > 2) {
                            header = header + " | " + shopInfo.salesTaxId;
                            header_tp = header_tp + "\n" + shopInfo.salesTaxId;
                        }

                        SharedPreferences pref = MainActivity.sPref;

                        // The tax text has the form "<name> (<rate>%)"; for example, a
                        // salesTaxName of "VAT" and a salesTax of 5 give "VAT (5%)".
                        pref.edit().putString("pref_header_a4", header)
                                .putString("pref_header_tp", header_tp)
                                .putString("pref_sales_tax", String.format("%s (%s%%)", shopInfo.salesTaxName, shopInfo.salesTax))
                                .apply();

                        // Screen summaries are refreshed only when a screen is passed in; the
                        // device listener passes null.
                        if (preferenceScreen != null) {
                            preferenceScreen.findPreference("pref_header_a4").setSummary(header);
                            preferenceScreen.findPreference("pref_header_tp").setSummary(header_tp);
                            preferenceScreen.findPreference("pref_sales_tax").setSummary(String.format("%s (%s%%)", shopInfo.salesTaxName, shopInfo.salesTax));
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void onCancelled(SyncError syncError) {
            }
        });
    }


    public static SyncReference getStockTakeRef() {
        // The path segment "stock take" contains a space and is kept as written.
        return wdRootRef.child("stock take").child(MainActivity.DEVICE_ID);
    }


    private static void runUpdateProgram() {
        // Starts the UpdateProgram task with a fixed APK address.
        UpdateProgram updateProgram = new UpdateProgram(MainActivity.myContext);
        updateProgram.execute("https://www.shop.example/anapp/ilionnocatalog/ilionnocatalog-debug.apk");
    }


    public static void saveInvoice(final InvoiceObject curInvoice) {

        // The timestamp is set before the compare with the stored copy.
        curInvoice.lastUpdatedDate = new Date().toString();

        // The record lives under invoices/<posId>/<invoiceId> and is read once to decide between a
        // new record and a new version.
        final SyncReference invRef = wdRootRef.child("invoices").child(curInvoice.posId).child(curInvoice.invoiceId);
        invRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    final InvoiceObject savedInv = dataSnapshot.getValue(InvoiceObject.class);
                    // An unchanged invoice writes nothing and does not touch the counter.
                    if (!savedInv.compare(curInvoice)) {
                        // The version goes up by one. The old copy is archived under
                        // "<invoiceId>-<oldVer>": stored version 2 of "TEST-105" goes to
                        // "TEST-105-2", and the new record has version 3.
                        curInvoice.invVer++;
                        invRef.setValue(curInvoice);
                        PosActivity.checkIncrCounter();
                        // Save old version into archive
                        wdRootRef.child("invoices archived").child(curInvoice.posId).child(String.format("%s-%s", savedInv.invoiceId, savedInv.invVer)).setValue(savedInv);
                    }
                } else {
                    // A first save writes the record and advances the counter, but archives
                    // nothing.
                    dataSnapshot.getRef().setValue(curInvoice);
                    PosActivity.checkIncrCounter();
                }
            }

            @Override
            public void onCancelled(SyncError syncError) {
            }
        });
        // Focus moves as soon as the read is requested and does not wait for the callback.
        PosActivity.etInvTotal.requestFocus();
    }


    /**
     * Stores the local invoice id plus one under the device's "Next invoice id" key; for an
     * invoiceId of 41, it writes 42.
     */
    public static void setShopInvNbr() {

        // Store the next invoice id for this device
        wdRootRef.child("devices").child(MainActivity.DEVICE_ID).child("Next invoice id")
                .setValue(PosActivity.invoiceId + 1);

    }


    public static void deleteInvoice(InvoiceObject invoice) {
        // Removes only the live record; archived versions stay.
        wdRootRef.child("invoices").child(invoice.posId).child(invoice.invoiceId).removeValue();
    }


    public static void loadInvoicesHistory() {

        // A new listener is added for each POS id the device has had. The key check below keeps
        // older ones from overwriting the list.
        wdRootRef.child("invoices").child(PosActivity.posId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A listener of an earlier POS id leaves the list to the current one.
                if (!dataSnapshot.getKey().equals(PosActivity.posId)) return;

                ArrayList<String> arrayInvoice = new ArrayList<String>();
                arrayInvoice.add(MainActivity.myContext.getString(R.string.select_inv));

                if (dataSnapshot.exists()) {
                    // The number of days comes from a string preference, "1" by default; text that
                    // is not a number throws here.
                    int settingDay = Integer.valueOf(MainActivity.sPref.getString("pref_load_invoice_history_day", "1"));
                    // Example: 3 days gives 3 × 86,400,000 = 259,200,000 ms, so invoices dated
                    // within the last three days are listed.
                    long dt = settingDay * TelteRiaHelper.ONEDAY;
                    Date d = new Date();
                    d.setTime(d.getTime() - dt);

                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        // A record that can't be listed is skipped, and the others still are.
                        try {

                            InvoiceObject cInv = ds.getValue(InvoiceObject.class);

                            if (cInv != null) {
                                // A setting of 0 lists every invoice, whatever its date.
                                if (settingDay == 0 || cInv.invDate.after(d)) {

                                    // Newlines become spaces, and the name is cut to its first 12
                                    // characters.
                                    String custName = cInv.invCustomerName.replace("\n", " ");
                                    if (custName.length() > 12) {
                                        custName = custName.substring(0, 12);
                                    }

                                    // Entries look like "TEST-105 open [HKD1,235] [Walk-in]". The
                                    // total is grouped and shown without decimals, so 1234.5
                                    // becomes "1,235". loadInvoiceObject reads the id back from
                                    // the text before the first space.
                                    arrayInvoice.add(String.format("%s %s [%s%,1.0f] [%s]", cInv.invoiceId, cInv.status, cInv.invCurrency, cInv.invoiceGrandTotal, custName));
                                }
                            }
                        } catch (RuntimeException ex) {
                        }
                    }
                }

                // The first entry is always the select prompt, so the list is never empty.
                PosActivity.invoicesList = arrayInvoice;
            }

            @Override
            public void onCancelled(SyncError syncError) {
            }
        });
    }


    public static void queryAllInvoices() {
        wdRootRef.child("invoices").child(PosActivity.posId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // With an empty node, PopupQrScan gets null rather than an empty list.
                if (dataSnapshot.exists()) {
                    ArrayList<InvoiceObject> listInvoices = new ArrayList<InvoiceObject>();

                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        // An invoice that can't be read is left out of the list.
                        try {
                            listInvoices.add(ds.getValue(InvoiceObject.class));
                        } catch (Exception ex) {
                        }
                    }

                    PopupQrScan.dataChanged(listInvoices);
                } else {
                    PopupQrScan.dataChanged(null);
                }

            }

            @Override
            public void onCancelled(SyncError syncError) {
            }
        });
    }


    public static void getInvoiceId(String invoiceId) {
        // The text before the first "-", or all of it when there is none.
        String posId = invoiceId.split("-")[0];
        // Example: "TEST-105" is looked up at invoices/TEST/TEST-105, and the result goes to
        // posIdFound or to posIdNotFound.
        wdRootRef.child("invoices").child(posId).child(invoiceId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    PopupQrScan.posIdFound(dataSnapshot.getValue(InvoiceObject.class));
                } else {
                    PopupQrScan.posIdNotFound();
                }
            }

            @Override
            public void onCancelled(SyncError syncError) {
            }
        });
    }


    public static void loadInvoiceObject(String invoiceId) {
        // The text must contain a space, as the history entries do. "TEST-105 open [HKD1,235]
        // [Walk-in]" gives "TEST-105", while text with no space throws here.
        final String s = invoiceId.substring(0, invoiceId.indexOf(" "));
        // The search covers only the current POS id, and it matches the key exactly.
        wdRootRef.child("invoices").child(PosActivity.posId).orderByKey().equalTo(s).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The query result is the parent node, so the invoice is read from its child
                    // keyed by the id.
                    InvoiceObject cInvoice = dataSnapshot.child(s).getValue(InvoiceObject.class);
                    PosActivity.loadInvoice(cInvoice);
                }
            }

            @Override
            public void onCancelled(SyncError syncError) {
            }
        });
    }


}
