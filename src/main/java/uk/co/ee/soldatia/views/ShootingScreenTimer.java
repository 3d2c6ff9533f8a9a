/*
 * Runs a countdown from a fixed number of milliseconds, showing the remaining time as
 * hours:minutes:seconds in a given TextView and, for the last ten seconds, a large number overlaid
 * in the centre of a RelativeLayout. A java.util.Timer fires CountdownTimerTask once a second on
 * its own thread; the task never touches views itself but posts each change through a Handler on
 * the main looper. At zero the overlay shows the time-out text, the timer stops, and a second
 * later the overlay is removed and the listener is called. stopCountDown ends all of this early,
 * and mCancelled keeps a tick already under way from bringing the overlay back.
 */
package uk.co.ee.soldatia.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.Duration;
import org.joda.time.Period;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.DateUtilities;
import uk.co.ee.soldatia.helpers.FontsManager;

public class ShootingScreenTimer {

	public static final long ONE_SECOND_MILLIS = 1000;
	/**
	 * Id given to the overlay so it can be found in mLayout again; findViewById relies on no other
	 * child of that layout using it.
	 */
	public static final int COUNT_DOWN_ID = 23;

	private TextView mTimerTextView;
	private long mTimeOutMillis;
	private Context mContext;

	private TextView mCountDownTextView;
	private Handler mHandler;
	private Timer mTimer;
	private RelativeLayout mLayout;
	private OnTimeOutListener mOnTimeoutListener;
	private AnimationSet mAnimation;
	/**
	 * Set by startCountDown and stopCountDown and read by the posted overlay runnable on the main
	 * thread.
	 */
	private boolean mCancelled = false;

	public interface OnTimeOutListener {
		public void onTimeout();
	}

	public ShootingScreenTimer(Context context, RelativeLayout layout,
			TextView textView, long timeOutMillis) {
		mTimer = new Timer();
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
		mLayout = layout;
		mTimerTextView = textView;
		mTimeOutMillis = timeOutMillis;
	}

	/**
	 * A java.util.Timer cannot schedule again once cancelled, so after stopCountDown or a time-out
	 * this throws IllegalStateException; one instance serves one countdown. The first tick runs at
	 * once, so the full time shows immediately.
	 */
	public void startCountDown(OnTimeOutListener onTimeoutListener) {
		mOnTimeoutListener = onTimeoutListener;
		// Resets the colour in case the text view was left red.
		mTimerTextView.setTextColor(Color.WHITE);
		mCancelled = false;
		mTimer.scheduleAtFixedRate(new CountdownTimerTask(), 0,
				ONE_SECOND_MILLIS);

	}

	/**
	 * Timer.cancel does not stop a tick already running, which may still post after this;
	 * mCancelled makes such a posted overlay update do nothing.
	 */
	public void stopCountDown() {
		mTimer.cancel();
		mCancelled = true;
		// Also drops what the ticks queued, such as the time-out queued by the last one.
		mHandler.removeCallbacksAndMessages(null);
		removeView();
	}
	
	private void removeView() {
		View v = mLayout.findViewById(COUNT_DOWN_ID);

		if (v != null) {
			v.setVisibility(View.GONE);
			mLayout.removeView(v);
			// Cleared so the next overlay tick builds a fresh view to add.
			mCountDownTextView = null;
		}
	}

	private void createCountDownTextView() {
		mCountDownTextView = new TextView(mContext);
		mCountDownTextView.setId(COUNT_DOWN_ID);

		mCountDownTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100);
		mCountDownTextView.setTextColor(mContext.getResources().getColorStateList(
						R.color.white));
		mCountDownTextView.setTypeface(FontsManager.getLeagueGothicRegular());
		mCountDownTextView.setGravity(Gravity.CENTER);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mCountDownTextView.setLayoutParams(params);

	}

	private void createAnimation() {
		// With false each part keeps its own interpolator; the duration set here applies to both,
		// so each number shrinks to 30% about its centre and fades out within one second, before
		// the next tick replaces it.
		mAnimation = new AnimationSet(false);
		Animation scale = new ScaleAnimation(1f, 0.3f, 1f, 0.3f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		Animation alpha = new AlphaAnimation(1, 0);

		mAnimation.addAnimation(alpha);
		mAnimation.addAnimation(scale);
		mAnimation.setDuration(ONE_SECOND_MILLIS);

	}

	private void postTimerColorChange(final int color) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mTimerTextView.setTextColor(color);

			}
		});
	}

	private void postTime(final String time) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mTimerTextView.setText(time);
			}
		});
	}

	private void postCountdown(final long seconds) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {

				if (!mCancelled) {

					// The view and animation are made once and reused on each tick; the id check
					// keeps the view from being added to the layout twice.
					if (mCountDownTextView == null) {
						createCountDownTextView();
					}

					if (mLayout.findViewById(COUNT_DOWN_ID) == null) {
						mLayout.addView(mCountDownTextView);
					}

					if (mAnimation == null) {
						createAnimation();
					}

					// No animation at zero, so the time-out text stays fully visible until
					// postTimeout removes it.
					if (seconds == 0) {
						mCountDownTextView.setText(mContext.getString(
								R.string.time_out).toUpperCase());
					} else {
						mCountDownTextView
								.setText(String.valueOf(seconds));

						mCountDownTextView.startAnimation(mAnimation);

					}
					

				}

			}
		});
	}

	private void postTimeout() {
		// Delayed one second so the time-out text can be seen; stopCountDown's
		// removeCallbacksAndMessages drops it if called within that second.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				removeView();
				if (mOnTimeoutListener != null) {
					mOnTimeoutListener.onTimeout();
				}

			}
		}, ONE_SECOND_MILLIS);
	}

	private class CountdownTimerTask extends TimerTask {
		/**
		 * Lives in the task rather than the outer class and is lowered by one second on each tick.
		 */
		Duration duration = new Duration(mTimeOutMillis);

		@Override
		public void run() {

			// For 20000 ms the first tick shows 00:00:20, the tick at 15 turns the text red, the
			// one at 10 starts the overlay, and the 21st tick reaches zero. Only whole seconds
			// count, so 2500 ms runs 2, 1, then zero with the remainder dropped.
			if (duration.getStandardSeconds() == 0) {

				postTime("00:00:00");
				postCountdown(0);
				// Stops further ticks; the time-out itself reaches the main thread a second later.
				mTimer.cancel();
				postTimeout();

			} else {

				Period period = duration.toPeriod();
				String hours = DateUtilities.correctTimeUnit(period.getHours());
				String minutes = DateUtilities.correctTimeUnit(period.getMinutes());
				String seconds = DateUtilities.correctTimeUnit(period.getSeconds());

				String time = new StringBuilder().append(hours).append(":")
						.append(minutes).append(":").append(seconds).toString();

				postTime(time);

				if (duration.getStandardSeconds() <= 10) {
					postCountdown(duration.getStandardSeconds());
				}

				if (duration.getStandardSeconds() <= 15) {
					postTimerColorChange(Color.RED);
				}

				duration = duration.minus(ONE_SECOND_MILLIS);
			}
		}

	}

}
