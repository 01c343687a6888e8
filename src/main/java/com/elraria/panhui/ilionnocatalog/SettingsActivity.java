package com.elraria.panhui.ilionnocatalog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Every preference the app reads. The shop, location, currency and printer lists are filled here
 * from the sync server, the catalog and the paired Bluetooth devices.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        ListPreference prefShop = (ListPreference) findPreference("pref_shopId");
        setEntries(prefShop, TelteRiaHelper.ShopList);
        prefShop.setEnabled(!MainActivity.ShopIdForced);
        prefShop.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());
                TelteRiaHelper.getShopInfo(newValue.toString(), getPreferenceScreen());
                return true;
            }
        });

        List<String> locations = DbHelper.getDistinct("StoreName");
        locations.add(MainActivity.ALL_SHOPS);
        setEntries((ListPreference) findPreference("preferenceLocation"), locations);

        setEntries((ListPreference) findPreference("pref_currency_default"),
                TelteRiaHelper.CurrencyList == null ? null : new ArrayList<>(TelteRiaHelper.CurrencyList));

        List<String> printers = new ArrayList<>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                printers.add(device.getName());
            }
        }
        setEntries((ListPreference) findPreference("listPref_bt_devices"), printers);

        for (String key : new String[]{"pref_header_a4", "pref_header_tp", "pref_sales_tax", "pref_exch_date"}) {
            findPreference(key).setSummary(MainActivity.sPref.getString(key, ""));
        }

        findPreference("pref_update_rates").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new DownloadHelper.setLiveExchangeRates().execute(
                        MainActivity.sPref.getString("pref_rates_url", "https://api.exchangerate-api.com/v4/latest/CNY"));
                return true;
            }
        });
    }

    private static void setEntries(ListPreference preference, List<String> values) {
        String[] entries = values == null ? new String[0] : values.toArray(new String[0]);
        preference.setEntries(entries);
        preference.setEntryValues(entries);
        preference.setSummary(preference.getValue());
    }
}
