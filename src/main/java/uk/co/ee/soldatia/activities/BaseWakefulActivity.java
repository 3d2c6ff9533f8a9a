package uk.co.ee.soldatia.activities;

import android.view.WindowManager;

/**
 * Keeps the screen on while the screen runs. mIsRunning is true between onResume and onPause.
 */
public abstract class BaseWakefulActivity extends BaseSoldatiaActivity {

    protected boolean mIsRunning = false;

    @Override
    public void onResume() {
        super.onResume();
        mIsRunning = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        mIsRunning = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }
}
