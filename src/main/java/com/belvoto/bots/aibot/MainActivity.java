package com.belvoto.bots.aibot;

import android.app.Activity;

/**
 * The main page, opened from the settings screen after login.
 */
public class MainActivity extends Activity {
}
