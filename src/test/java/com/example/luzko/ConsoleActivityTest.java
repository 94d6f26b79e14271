/*
 * Drives ConsoleActivity over the shadow link: a long press on the device list opens it, and fed
 * bytes must appear in its text view. Typed lines must go out with a line ending, except "$$$",
 * and destroying the console must close the socket while the list stays open. The second test
 * checks that two separate reads both appear and that pause and resume keep the same reader
 * thread. It also checks that closing the input stream ends that reader.
 */
package com.example.luzko;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class ConsoleActivityTest extends LinkTest
{
    static void longPress(View view)
    {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // The touch is held for twice the long-press timeout by advancing the main looper, so the
        // long-click handler fires before the release.
        idle(ViewConfiguration.getLongPressTimeout() * 2);
        // The down time stays at now, so this up event ends the same gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 20, 0));
    }

    static byte[] send(ConsoleActivity console, String line) throws Exception
    {
        EditText field = (EditText)console.findViewById(R.id.m_message);
        field.setText(line);
        console.findViewById(R.id.send).performClick();
        // The send button must also clear the field.
        assertEquals("", field.getText().toString());
        // Only this click's bytes come back, because sent drains the sink each time.
        return sent();
    }

    static ActivityController<ConsoleActivity> openConsole(StartUpActivity start)
    {
        longPress((ListView)start.findViewById(R.id.devices));
        // This is the intent given to startActivityForResult by the long-click handler.
        Intent intent = shadowOf(start).peekNextStartedActivityForResult().intent;
        assertEquals(ConsoleActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ConsoleActivity.class, intent).setup();
    }

    @Test
    public void consoleShowsAndSendsLinesThenClosingEndsTheLink() throws Exception
    {
        StartUpActivity start = launch();
        ActivityController<ConsoleActivity> controller = openConsole(start);
        ConsoleActivity console = controller.get();

        feed('o', 'k');
        TextView shown = (TextView)console.findViewById(R.id.m_console);
        // The reader thread posts the text, and waitFor runs the looper until it shows.
        waitFor(() -> shown.getText().toString().endsWith("ok"));

        // An ordinary line gets 0x0D 0x0A appended.
        assertArrayEquals(new byte[] {'h', 'i', 0x0D, 0x0A}, send(console, "hi"));
        assertArrayEquals(new byte[] {'$', '$', '$'}, send(console, "$$$"));
        // An empty field writes nothing at all.
        assertArrayEquals(new byte[0], send(console, ""));

        controller.pause().stop().destroy();
        // Destroying the console must close the shared link.
        assertFalse(StartUpActivity.mBTSocket.isConnected());
        assertFalse(start.isFinishing());
    }

    @Test
    public void eachReadIsShownByOneReaderThatEndsWithTheStream() throws Exception
    {
        ActivityController<ConsoleActivity> controller = openConsole(launch());
        ConsoleActivity console = controller.get();
        TextView shown = (TextView)console.findViewById(R.id.m_console);
        // The reader is read by field name, so renaming it in ConsoleActivity breaks this test.
        Thread reader = ReflectionHelpers.getField(console, "mConnectedThread");

        // Two reads before the console shows either.
        feed('a');
        // Returns once the reader has drained 'a' and sleeps, so 'b' arrives as a second read.
        readerWaits(console);
        feed('b');
        readerWaits(console);
        waitFor(() -> shown.getText().toString().endsWith("ab"));

        controller.pause().resume();
        // Pause and resume must not replace the reader thread.
        assertSame(reader, ReflectionHelpers.getField(console, "mConnectedThread"));

        shadowOf(StartUpActivity.mBTSocket).getInputStreamFeeder().close();
        // The join waits at most 2000 ms for the reader to end after end of stream.
        reader.join(2000);
        assertFalse(reader.isAlive());
    }
}
