/*
 * Checks the device list. A tap connects and replaces the list with the panel. A refused connect
 * shows connect_error, leaves mBTSocket null and keeps the list open. A disabled adapter makes
 * launch ask the system to enable Bluetooth.
 */
package com.example.luzko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartUpActivityTest extends LinkTest
{
    @Test
    public void tapConnectsAndOpensPanelInPlaceOfTheList()
    {
        StartUpActivity start = launch();
        tapDevice(start);

        assertTrue(StartUpActivity.mBTSocket.isConnected());
        assertTrue(start.isFinishing());
        next(start, ControlActivity.class);
    }

    @Test
    public void failedConnectShowsMessageAndStaysOnTheList() throws IOException
    {
        // A socket for the same device and UUID that connect uses is set to refuse connecting.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(StartUpActivity.SPP_UUID);
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();

        StartUpActivity start = launch();
        tapDevice(start);

        assertEquals(start.getString(R.string.connect_error), ShadowToast.getTextOfLatestToast());
        // pairDevice cleared the link, so a failed connect leaves none behind.
        assertNull(StartUpActivity.mBTSocket);
        assertNull(shadowOf(start).getNextStartedActivity());
        // The list must stay open for another try.
        assertFalse(start.isFinishing());
    }

    @Test
    public void bluetoothOffIsRequestedOn()
    {
        shadowOf(adapter).setEnabled(false);
        StartUpActivity start = launch();

        // The enable request is the first screen the list starts.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(start).getNextStartedActivity().getAction());
    }
}
