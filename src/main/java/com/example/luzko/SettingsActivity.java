/*
 * Lets the user pick a language or ask for another Bluetooth device, and each choice sets one
 * static flag and finishes the screen. A language choice is saved in private shared preferences
 * and then applied by applyLanguage. StartUpActivity also calls applyLanguage at launch, so the
 * saved choice outlives a restart of the app.
 */
package com.example.luzko;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Locale;

/**
 * Settings opened from the panel's menu button. ControlActivity reads changed_language and
 * changed_bt when this screen returns.
 */
public class SettingsActivity extends Activity
{
    static boolean changed_language = false;
    static boolean changed_bt = false;

    final static String PREFERENCES = "settings";
    final static String LANGUAGE = "language";

    //==============================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both flags are cleared on each opening, so the screen that reads them sees only this
        // visit's choice.
        changed_language = false;
        changed_bt = false;
        setContentView(R.layout.activity_settings);
    }

    //==============================================================
    public void onEnglishClicked(View button)
    {
        setLanguage("en");
    }

    public void onCzechClicked(View button)
    {
        setLanguage("cs");
    }

    //==============================================================
    public void onBluetoothClicked(View button)
    {
        // The panel then restarts from StartUpActivity's device list.
        changed_bt = true;
        finish();
    }

    //==============================================================
    void setLanguage(String language)
    {
        // apply() writes to disk later, but the in-memory preferences change at once, so
        // applyLanguage on the next line already reads the new code.
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putString(LANGUAGE, language).apply();
        applyLanguage(this);
        // Set after the locale is applied, so a caller that sees the flag finds the new resources
        // in place.
        changed_language = true;
        finish();
    }

    /**
     * Applies the saved language, if any, to the app's resources, so the screens opened after
     * it show it.
     */
    static void applyLanguage(Context context)
    {
        String language = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString(LANGUAGE, null);
        // Null until a language has been chosen once; the system locale then stays as it is.
        if (language == null)
        {
            return;
        }
        // Built from the bare code ("en" or "cs"), with no country part.
        Locale locale = new Locale(language);
        // Also changes the JVM default, which formatting of numbers and dates uses.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        // Rewrites these resources' configuration in place; views already inflated keep their old
        // text.
        res.updateConfiguration(config, res.getDisplayMetrics());
        Log.d("applyLanguage", language);
    }
}
