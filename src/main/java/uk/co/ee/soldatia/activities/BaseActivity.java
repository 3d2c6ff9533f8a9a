package uk.co.ee.soldatia.activities;

import android.support.v4.app.FragmentActivity;

/**
 * The root of the app's screens: a support FragmentActivity, so that fragments go through
 * getSupportFragmentManager.
 */
public abstract class BaseActivity extends FragmentActivity {
}
