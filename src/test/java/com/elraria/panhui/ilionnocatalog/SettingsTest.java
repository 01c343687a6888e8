/*
 * Checks that the settings screen fills its lists from sync data and device state, and that
 * choosing a shop rewrites the header and tax preferences. The test seeds a second shop record and
 * the device's shop record on the sync server, and bonds one Bluetooth printer through Robolectric
 * shadows. It then opens settings from the main screen's button and reads the lists. It calls the
 * shop list's change listener directly and checks each derived value in both the shared
 * preferences and the preference summaries.
 */
package com.elraria.panhui.ilionnocatalog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppCase {

    @Test
    public void settingsListShopsCurrenciesPrintersAndLocationsAndAShopChangeFillsItsHeaders() {
        startApp();
        // These fields are the source of every expected header and tax string checked at the end.
        server().child("setting").child("shops").child("MO").setValue(Map.of("companyName", "ILIONNO Macau",
                "address", "1 Rua Central", "website", "mo.example", "phone", "+853 2800", "email", "mo@shop.example",
                "salesTaxName", "VAT", "salesTax", 5, "salesTaxId", "MO-123", "tp_companyName", "ILIONNO MO", "tp_address", "Macau"));
        // With "forced" set to "no", the shop list below is expected to stay enabled.
        server().child("devices").child(MainActivity.DEVICE_ID).child("ShopID").setValue(Map.of("forced", "no", "id", "HK"));
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("PT-210");
        // The printer list is expected to show exactly the names of the bonded devices, so this
        // one printer becomes its only entry.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        idle();

        SettingsActivity settings = open(R.id.buttonSettings, SettingsActivity.class);
        ListPreference shop = (ListPreference) settings.findPreference("pref_shopId");
        // MO is the shop added above and is listed after HK.
        assertArrayEquals(new String[]{"HK", "MO"}, shop.getEntries());
        assertTrue(shop.isEnabled());
        assertArrayEquals(new String[]{"AUD", "CHF", "EUR", "GBP", "HKD", "JPY", "MYR", "RMB", "SEK", "SGD", "TWD", "USD"},
                ((ListPreference) settings.findPreference("pref_currency_default")).getEntries());
        assertArrayEquals(new String[]{"PT-210"}, ((ListPreference) settings.findPreference("listPref_bt_devices")).getEntries());
        // The location list holds the shops followed by an extra "ALL" entry.
        assertArrayEquals(new String[]{"HK", "MO", "ALL"}, ((ListPreference) settings.findPreference("preferenceLocation")).getEntries());
        assertEquals(MainActivity.sPref.getString("pref_header_a4", "?"), settings.findPreference("pref_header_a4").getSummary());

        // The listener is invoked directly rather than through a click, and its true return means
        // the new value is accepted.
        assertTrue(shop.getOnPreferenceChangeListener().onPreferenceChange(shop, "MO"));
        idle();
        assertEquals("MO", shop.getSummary());
        // The A4 header puts name and address on lines and joins website, phone, email and tax id
        // with " | ". The thermal header uses the tp_ name and address, then phone, website, email
        // and tax id, one per line. A salesTax of 5 shows as "VAT (5.0%)".
        String[][] expected = {{"pref_header_a4", "ILIONNO Macau\n1 Rua Central\nmo.example | +853 2800 | mo@shop.example | MO-123"},
                {"pref_header_tp", "ILIONNO MO\nMacau\n+853 2800\nmo.example\nmo@shop.example\nMO-123"},
                {"pref_sales_tax", "VAT (5.0%)"}};
        for (String[] pref : expected) {
            assertEquals(pref[1], MainActivity.sPref.getString(pref[0], ""));
            assertEquals(pref[1], settings.findPreference(pref[0]).getSummary());
        }
    }
}
