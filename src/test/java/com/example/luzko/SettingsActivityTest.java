/*
 * Checks the settings screen reached from the panel's menu. Choosing Czech must reload the panel
 * in Czech and still hold after a fresh launch under an English system locale, and choosing
 * English switches back. Choosing the Bluetooth option must return to the device list, from which
 * a tap opens a new link and the panel.
 */
package com.example.luzko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsActivityTest extends LinkTest
{
    /** Opens the settings from the panel's menu button, presses a button and returns. */
    static void choose(ControlActivity panel, int button)
    {
        panel.findViewById(R.id.bt_menu).performClick();
        // Keeps the request's intent, because receiveResult needs it to hand the panel its result.
        Intent intent = shadowOf(panel).peekNextStartedActivityForResult().intent;
        SettingsActivity settings = next(panel, SettingsActivity.class);
        settings.findViewById(button).performClick();
        assertTrue(settings.isFinishing());
        // RESULT_CANCELED, as SettingsActivity never sets a result; the panel must then finish.
        shadowOf(panel).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(panel.isFinishing());
    }

    static String text(Activity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    @Test
    public void languageShowsInLaterScreensAndAfterRestart()
    {
        ControlActivity panel = openPanel();
        choose(panel, R.id.czech);
        // The finishing panel has started a new ControlActivity, which is opened here.
        ControlActivity reloaded = next(panel, ControlActivity.class);
        reloaded.findViewById(R.id.bt_menu).performClick();
        assertEquals("Bluetooth zařízení", text(next(reloaded, SettingsActivity.class), R.id.bt_device));

        // The app starts anew in the system's English; the launcher applies the saved choice.
        RuntimeEnvironment.setQualifiers("en-rUS");
        StartUpActivity start = launch();
        // The launcher shows Czech although the system locale is English.
        assertEquals("Klepnutím na zařízení otevřete ovládání, dlouhým stiskem konzoli.", text(start, R.id.start_hint));

        tapDevice(start);
        choose(next(start, ControlActivity.class), R.id.english);
        assertEquals("Tap a device to open the panel, long press it for the console.", text(launch(), R.id.start_hint));
    }

    @Test
    public void bluetoothDeviceRestartsFromTheListForANewLink()
    {
        ControlActivity panel = openPanel();
        choose(panel, R.id.bt_device);
        // After the Bluetooth choice, the panel starts the device list again.
        StartUpActivity start = next(panel, StartUpActivity.class);
        tapDevice(start);

        // The tap on the new list must open a connected link.
        assertTrue(StartUpActivity.mBTSocket.isConnected());
        next(start, ControlActivity.class);
    }
}
