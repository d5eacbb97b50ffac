/*
 * Helpers for pressed-state background swapping and for AlertDialogs built on a given Activity,
 * with button labels taken from the app's string resources.
 */
package com.pririria.app.DrivingLogger.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

public class MyViews {
	/**
	 * On press the background switches to the keydown resource, and on release it returns to
	 * normal. Any other action leaves the background as it is.
	 */
	public static void setViewTouchListener(View view, final int normal, final int keydown){
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(keydown);
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(normal);
					break;
				}
				// Returning false leaves the event unconsumed, so the view's own click handling
				// still runs.
				return false;
			}
		});
	}
	
	public static void alertOKMessage(Activity activity, String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Because the dialog is not cancelable, it closes only through the OK button, which also
		// runs the listener.
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(activity.getString(R.string.my_ok), listener);
		AlertDialog alert = builder.create();
		
		alert.show();
	}
	
	public static void alertOKMessage(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(activity.getString(R.string.my_ok), listener);
		AlertDialog alert = builder.create();
		
		alert.show();
	}
	
	public static void alertYesNoMessage(Activity activity, String message, final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The dialog is cancelable, so back or an outside touch dismisses it without calling
		// either listener.
		builder.setTitle(activity.getString(R.string.my_confirmation))
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(activity.getString(R.string.my_yes), yesListener)
				.setNegativeButton(activity.getString(R.string.my_no), noListener);
		AlertDialog alert = builder.create();
		
		alert.show();
	}
	
	public static void alertMessage(Activity activity, String message) {
		// Uses a default display time of 2000 ms.
		alertMessage(activity, message, 2000);
	}
	
	public static void alertMessage(Activity activity, String message, final long showTimes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message)
				.setCancelable(true);
		final AlertDialog alert = builder.create();
		
		alert.show();
		// A separate thread sleeps for showTimes ms and then dismisses the dialog, so the caller
		// is not blocked. If the thread is interrupted, the dialog is dismissed early.
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(showTimes);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				alert.dismiss();
			}
		});
		
		thread.start();
	}
}
