package com.elraria.panhui.ilionnocatalog;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppCase {

    @Test
    public void startSignsInWritesTheDeviceRecordAndShowsTheCatalog() {
        startApp();

        Map<?, ?> device = (Map<?, ?>) read(server().child("devices").child(MainActivity.DEVICE_ID)).getValue();
        assertEquals("4.0.4", device.get("Version"));
        assertEquals(MainActivity.CURRENT_USERNAME, device.get("UserName"));
        assertEquals("Yes", device.get("Authorized "));
        assertEquals("no", device.get("PosAuthorized"));
        assertEquals("TEST", PosActivity.posId);
        assertEquals("ax.operator@shop.example", PosActivity.AxOperatorEmail);
        assertTrue(MainActivity.sPref.getString("pref_header_a4", "").startsWith("ILIONNO Jewellery"));

        RecyclerView catalog = main.findViewById(R.id.recyclerViewCatalog);
        assertEquals(5, catalog.getAdapter().getItemCount());
    }
}
