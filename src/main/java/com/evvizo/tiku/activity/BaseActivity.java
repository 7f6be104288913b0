package com.evvizo.tiku.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's activities.
 */
public class BaseActivity extends AppCompatActivity {
}
