package com.example.luzko;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric, Android's host here, with one paired shadow Bluetooth device
 * (see LinkTest). Run: mvn -q test -Dtest=StartExample
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends LinkTest
{
    @Test
    public void start() throws Exception
    {
        StartUpActivity start = launch();
        show(start);
        tapDevice(start);
        show(next(start, ControlActivity.class));
    }

    /** Prints the screen's class name and writes its screenshot to target/. */
    static void show(Activity activity) throws Exception
    {
        idle(0);
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        String name = activity.getClass().getSimpleName();
        try (FileOutputStream file = new FileOutputStream("target/" + name + ".png"))
        {
            screen.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println(name);
    }
}
