package com.elraria.panhui.ilionnocatalog;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the serial link to the Bluetooth thermal printer.
 */
public class BluetoothUtil {

    // Serial Port Profile, the service thermal printers offer
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Returns a connected RFCOMM socket to the device, or null when there is no device or it
     * can't connect; a socket that failed to connect is closed.
     */
    public static BluetoothSocket connectDevice(BluetoothDevice device) {
        if (device == null)
            return null;

        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return socket;
        } catch (IOException e) {
            e.printStackTrace();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e1) {
                }
            }
        }
        return null;
    }
}
