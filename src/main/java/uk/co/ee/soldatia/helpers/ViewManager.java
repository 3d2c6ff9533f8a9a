/*
 * Static view helpers: one-shot ObjectAnimator runs on translation, alpha and rotation, hiding the
 * soft keyboard, showing or collapsing a view, building a full-screen black view, and replacing a
 * fragment in a container. Each animation starts at once and is not returned, so callers cannot
 * cancel it, and only the X translation accepts a listener. Fragment replacement is posted to a
 * Handler and runs later, with any exception logged instead of thrown.
 */
package uk.co.ee.soldatia.helpers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public class ViewManager
{
	private static final String TAG = ViewManager.class.getSimpleName();
	public static final int BLOCKER_VIEW_ID = 123;
	
	/**
	 * The listener, when given, receives the animator's start, end, cancel and repeat events.
	 */
	public static void assignTranslationXAnimation(View view, long duration, float firstValue, float secondValue, final Animator.AnimatorListener listener)
	{
		ObjectAnimator oAnimator;

		oAnimator = ObjectAnimator.ofFloat(view, "translationX", firstValue, secondValue);
		oAnimator.setDuration(duration);
		if (listener != null)
		{
			oAnimator.addListener(listener);
		}

		oAnimator.start();
	}
	
	public static void assignTranslationYAnimation(View view, int duration, float firstValue, float secondValue)
	{
		ObjectAnimator oAnimator;

		oAnimator = ObjectAnimator.ofFloat(view, "translationY", firstValue, secondValue);
		oAnimator.setDuration(duration);
		oAnimator.start();
	}
	
	public static void assignAlphaAnimation(View view, float firstValue, float secondValue, int time)
	{
		ObjectAnimator oAnimator;

		oAnimator = ObjectAnimator.ofFloat(view, "alpha", firstValue, secondValue);
		oAnimator.setDuration(time);
		oAnimator.start();
	}

	/**
	 * Duration is fixed at 500 ms.
	 */
	public static void assignRotationAnimation(View view, float firstValue, float secondValue)
	{
		ObjectAnimator oAnimator;

		oAnimator = ObjectAnimator.ofFloat(view, "rotation", firstValue, secondValue);
		oAnimator.setDuration(500);
		oAnimator.start();
	}
	
	/**
	 * The context must be an Activity, since it is cast; nothing happens when there is no focused
	 * view or it has no window token.
	 */
	public static void closeKeyboard(Context context)
	{
		if (context != null && ((Activity) context).getCurrentFocus() != null && ((Activity) context).getCurrentFocus().getWindowToken() != null)
		{
			InputMethodManager inputManager = 
					(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 

			inputManager.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 
					0);
		}
	}
	
	public static void setVisibility(View v, boolean visibly)
	{
		if (v != null)
		{
			// GONE rather than INVISIBLE, so a hidden view takes no layout space.
			v.setVisibility(visibly ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Returns an unattached opaque black view that fills its parent; the caller adds it to a
	 * layout.
	 */
	public static View createBlockerView(Context context)
	{
		View view = new View(context);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setBackgroundColor(Color.BLACK);

		return view;
	}
	
	public static void openFragment(final Fragment fragment, final String tag, final Context context, final int animTo, final int animOut, final int animPopIn, final int animPopOut, final int holder)
	{
		// Handler() binds to the calling thread's Looper, so this must be called on a thread that
		// has one; posting defers the transaction to a later pass of that loop.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.setCustomAnimations(animTo, animOut, animPopIn, animPopOut);
					// Replaces whatever is in the holder container and records the step on the
					// back stack under the same tag, so Back restores the prior fragment using the
					// pop animations.
					ft.replace(holder, fragment, tag);
					ft.addToBackStack(tag);
					ft.commit();
				}
				catch (Exception e)
				{
					Logger.e(TAG, Log.getStackTraceString(e));
				}
			}
		});
	}
}
