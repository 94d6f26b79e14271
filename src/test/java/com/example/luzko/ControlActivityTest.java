/*
 * Checks ControlActivity over the shadow link. A held button sends its frame at once and then
 * repeats it, release sends one other frame, and a pause stops the repeat. Incoming bytes must
 * light the lock, battery and stop indicators, and bytes that fail their check must be ignored.
 * Without a link the panel shows fatal_error and closes, and a write that fails on release shows
 * lost_connection.
 */
package com.example.luzko;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ControlActivityTest extends LinkTest
{
    static void touch(View button, int action)
    {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        // Tasks due now run, so the press's first frame is written before the test reads it.
        idle(0);
    }

    static int shownResource(View view)
    {
        // Compares the resource id the background was created from rather than its pixels.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void heldButtonRepeatsItsFrameAndReleaseSendsOne() throws Exception
    {
        ActivityController<ControlActivity> controller = openPanelController();
        ControlActivity panel = controller.get();
        // Tasks the panel posted for its first 200 ms run before the first touch.
        idle(200);
        View up1 = panel.findViewById(R.id.up1);

        touch(up1, MotionEvent.ACTION_DOWN);
        assertArrayEquals(new byte[] {(byte)0xAA}, sent());
        assertTrue(shadowOf((Vibrator)panel.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        idle(ControlActivity.LOOP_DURATION * 2);
        // After two loop periods, exactly two more copies of the frame have gone out.
        assertArrayEquals(new byte[] {(byte)0xAA, (byte)0xAA}, sent());

        touch(up1, MotionEvent.ACTION_UP);
        idle(ControlActivity.LOOP_DURATION * 2);
        // The release writes one 0x29, and no further 0xAA follows it.
        assertArrayEquals(new byte[] {0x29}, sent());

        // Paused while held: the frame stops and does not come back on resume.
        touch(up1, MotionEvent.ACTION_DOWN);
        // Drains the press frame, so only writes after the resume are counted.
        sent();
        controller.pause().resume();
        idle(ControlActivity.LOOP_DURATION * 2);
        assertArrayEquals(new byte[0], sent());
    }

    @Test
    public void deviceFramesLightIndicatorsAndBadOnesAreIgnored() throws Exception
    {
        ControlActivity panel = openPanel();
        View battery = panel.findViewById(R.id.sym_bat);
        View stop = panel.findViewById(R.id.bt_stop);

        // 0xAB fails its check bits; 0x3D lights the four locks.
        feed(0xAB, 0x3D);
        for (int lock : new int[] {R.id.lock1, R.id.lock2, R.id.lock3, R.id.lock4})
        {
            waitFor(() -> shownResource(panel.findViewById(lock)) == R.anim.bt_lock_on_animation);
        }
        assertEquals(R.drawable.bt_bat_off, shownResource(battery));
        assertEquals(R.anim.bt_stop_animation, shownResource(stop));

        // Two status frames in one read: each is applied.
        feed(0xAB, 0xAA);
        waitFor(() -> shownResource(battery) == R.drawable.bt_bat_2);
        // 0xAA sets battery level 2 and the running stop animation.
        assertEquals(R.anim.bt_stop_on_animation, shownResource(stop));

        // Two reads before the panel shows either: locks off, then battery and stop off.
        feed(0x01);
        // The main looper is not run here, so the 0x01 update is still queued when 0x82 is read.
        readerWaits(panel);
        feed(0x82);
        readerWaits(panel);
        waitFor(() -> shownResource(battery) == R.drawable.bt_bat_off);
        // The 0x01 frame put lock1 back to its unlit animation.
        assertEquals(R.anim.bt_lock_animation, shownResource(panel.findViewById(R.id.lock1)));
    }

    @Test
    public void panelWithoutLinkSaysSoAndCloses()
    {
        // Built without the device list, so mBTSocket is still null from pairDevice.
        ControlActivity panel = Robolectric.buildActivity(ControlActivity.class).setup().get();
        assertTrue(panel.isFinishing());
        assertEquals(panel.getString(R.string.fatal_error), ShadowToast.getTextOfLatestToast());
        // The panel must close without opening any other screen.
        assertNull(shadowOf(panel).getNextStartedActivity());
    }

    @Test
    public void releaseThatCannotBeWrittenShowsLostConnection() throws Exception
    {
        ControlActivity panel = openPanel();
        idle(200);
        // Closing the sink makes every later write to the link fail.
        shadowOf(StartUpActivity.mBTSocket).getOutputStreamSink().close();
        View go = panel.findViewById(R.id.bt_go);

        touch(go, MotionEvent.ACTION_DOWN);
        // The press reports nothing; the failure shows only on release.
        assertEquals(0, ShadowToast.shownToastCount());
        touch(go, MotionEvent.ACTION_UP);
        assertEquals(panel.getString(R.string.lost_connection), ShadowToast.getTextOfLatestToast());
    }
}
