package com.elraria.panhui.ilionnocatalog;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.EditText;

import com.telteria.client.DataSnapshot;
import com.telteria.client.SyncError;
import com.telteria.client.SyncReference;
import com.telteria.client.TelteriaSync;
import com.telteria.client.ValueEventListener;
import com.telteria.wilddogcore.TelteriaApp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its user does, on a small catalog: MainActivity from the launcher, the
 * other screens from its buttons. Each test class runs in a JVM of its own (see the pom), while the
 * tests of one class share the sync server, so each test clears the server's invoices, devices and
 * stock takes first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;

    @Before
    public void fillCatalog() {
        MainActivity.myContext = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DbHelper.getDb();
        db.execSQL("delete from ILIONNOSTOCK");
        db.execSQL("delete from CUSTOMER");
        String stock = "insert into ILIONNOSTOCK (Style, bar_code, Retail_Price, ItemName, Purity, Color, GoldWeight, "
                + "Qty, StoreName, Category, Stoneweight, Certno, Stonename, Brandname) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        db.execSQL(stock, new Object[]{"R100", "1000012345", 12800, "Diamond ring", "18K", "White", 3.2, 1, "HK", "Ring", 0.5, "GIA123", "Diamond", "Classic"});
        db.execSQL(stock, new Object[]{"R100", "1000012399", 12800, "Diamond ring", "18K", "White", 3.2, 2, "MO", "Ring", 0.5, "", "Diamond", "Classic"});
        db.execSQL(stock, new Object[]{"P200", "1000022346", 5600, "Pearl pendant", "PT950", "", 1.1, 2, "HK", "Pendant", 0, "", "Pearl", "Ocean"});
        db.execSQL(stock, new Object[]{"MISC", "MISC", 0, "Miscellaneous", "", "", 0, 0, "HK", "", 0, "", "", ""});
        db.execSQL(stock, new Object[]{"DISCOUNT", "DISCOUNT", 0, "Discount", "", "", 0, 0, "HK", "", 0, "", "", ""});
        String customer = "insert into CUSTOMER (vipNo, CrmCardNo, custCnName, custEnName, custPhone, custEmail, shopId) values (?,?,?,?,?,?,?)";
        db.execSQL(customer, new Object[]{"V001", "C9001", "Chan Tai Man", "Chan", "91234567", "chan@mail.example", "HK"});
        db.execSQL(customer, new Object[]{"V002", "C9002", "Wong Siu Ming", "Wong", "98765432", "wong@mail.example", "HK"});
        db.close();

        PosActivity.curInvoice = null;
        MainActivity.selectedItems.clear();
        MainActivity.searchingData = new SearchObject();
        if (server() != null) {
            for (String node : new String[]{"invoices", "invoices archived", "devices", "stock take"}) {
                server().child(node).removeValue();
            }
        }
    }

    /** The root of the sync server, once the app has connected to it in this JVM. */
    protected static SyncReference server() {
        try {
            return TelteriaSync.getInstance(TelteriaApp.getInstance()).getReference();
        } catch (IllegalStateException notStarted) {
            return null;
        }
    }

    /** What the server holds at ref now. */
    protected static DataSnapshot read(SyncReference ref) {
        final DataSnapshot[] snapshot = {null};
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(SyncError syncError) {
            }
        });
        idle();
        return snapshot[0];
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for work on a background thread (an AsyncTask) that posts its result to the main looper. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
            idle();
        }
    }

    /** Types the text into the field and presses Enter, as a scanner does. */
    protected static void enter(EditText field, String text) {
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    protected MainActivity startApp() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        idle();
        return main;
    }

    /** Clicks a button of the main screen and starts the activity it asks for. */
    protected <T extends Activity> T open(int buttonId, Class<T> activityClass) {
        main.findViewById(buttonId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** What the shop's administrator does on the server: authorize this device for the POS. */
    protected static void authorizePos() {
        server().child("devices").child(MainActivity.DEVICE_ID).child("PosAuthorized").setValue("yes");
        idle();
    }

    /** The POS opened from the main screen, with the default currency's rate set and the POS authorized. */
    protected PosActivity openPos() {
        MainActivity.sPref.edit().putString("pref_rmb", "1").apply();
        authorizePos();
        return open(R.id.buttonPos, PosActivity.class);
    }

    /** The app started, the POS opened and a new invoice numbered invoiceNbr added. */
    protected PosActivity newInvoice(String invoiceNbr) {
        startApp();
        MainActivity.sPref.edit().putString("pref_invoice_id", invoiceNbr).apply();
        PosActivity pos = openPos();
        pos.findViewById(R.id.imageButtonAdd).performClick();
        idle();
        return pos;
    }
}
