package com.example.luzko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Pairs one shadow Bluetooth device and opens the app's screens the way a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LinkTest
{
    BluetoothAdapter adapter;
    BluetoothDevice device;

    @Before
    public void pairDevice()
    {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Bed");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        StartUpActivity.mBTSocket = null;
    }

    /** Starts the app as the launcher does. */
    static StartUpActivity launch()
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(StartUpActivity.class, launcher).setup().get();
    }

    /** Opens the screen that {@code from} started last, and checks that it is {@code type}. */
    static <T extends Activity> T next(Activity from, Class<T> type)
    {
        return nextController(from, type).get();
    }

    static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void tapDevice(StartUpActivity start)
    {
        shadowOf((ListView)start.findViewById(R.id.devices)).performItemClick(0);
    }

    static ControlActivity openPanel()
    {
        return openPanelController().get();
    }

    static ActivityController<ControlActivity> openPanelController()
    {
        StartUpActivity start = launch();
        tapDevice(start);
        return nextController(start, ControlActivity.class);
    }

    /** The device sends these bytes at once. */
    static void feed(int... bytes) throws IOException
    {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
        {
            data[i] = (byte)bytes[i];
        }
        // One write, so that the app reads these bytes together; flush wakes the reader.
        shadowOf(StartUpActivity.mBTSocket).getInputStreamFeeder().write(data);
        shadowOf(StartUpActivity.mBTSocket).getInputStreamFeeder().flush();
    }

    /** The bytes the app has written to the device since the last call. */
    static byte[] sent() throws IOException
    {
        InputStream sink = shadowOf(StartUpActivity.mBTSocket).getOutputStreamSink();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (sink.available() > 0)
        {
            bytes.write(sink.read());
        }
        return bytes.toByteArray();
    }

    /** Waits, with the main looper stopped, until the screen's reader has read all fed bytes. */
    static void readerWaits(Activity screen) throws Exception
    {
        Thread reader = ReflectionHelpers.getField(screen, "mConnectedThread");
        InputStream in = StartUpActivity.mBTSocket.getInputStream();
        for (int i = 0; i < 200 && (in.available() > 0 || reader.getState() != Thread.State.TIMED_WAITING); i++)
        {
            Thread.sleep(10);
        }
    }

    /** Runs the main looper's tasks that are due within the next millis. */
    static void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the reader thread's messages make the condition true. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(condition.getAsBoolean());
    }
}
