/*
 * A startup screen that runs a chain of checks, where each step calls the next only when it
 * passes: the agreement dialog, the storage card, the network, GPS, a background version check,
 * and finally a login by stored pid that opens DrivingLogger or Sign. A failed step shows an alert
 * whose button finishes the activity. onResume starts the chain from the top, so coming back from
 * the location settings runs the checks again. The isInterrupt flag, set in onDestroy, stops the
 * version thread from showing dialogs or starting activities once the activity is being destroyed.
 */
package com.pririria.app.DrivingLoggerCN;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.pririria.app.DrivingLogger.api.FileManager;
import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.MyViews;
import com.pririria.app.DrivingLogger.api.request.Request;

public class Loading extends Activity {
	private boolean isInterrupt = false;
	/**
	 * True while the agreement dialog is showing. Stops onResume from stacking a second one, or
	 * running the checks behind it before it is answered.
	 */
	private boolean isShowAgree = false;
	/**
	 * Created on the main thread. The version thread posts its dialogs through it.
	 */
	final Handler mHandler = new Handler();
	/**
	 * A null version counts as a failed request, so up to three requests are made before reporting
	 * a network problem.
	 */
	Thread checkVersionThread = new Thread() {
		public void run() {
			String version = null;
			int count = 0;
			// Try the version check up to three times
			do {
				count++;
				version = Request.getVersionCheck();
			} while (version == null && count < 3);
			if (!isInterrupt) {
				if (version == null) {
					mHandler.post(new Runnable() {
						public void run() {
							MyViews.alertOKMessage(Loading.this,
									getString(R.string.check_network),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											finish();
										}
									});
						}
					});
				} else if (!version.equals(getString(R.string.version_name))) {
					mHandler.post(new Runnable() {
						public void run() {
							MyViews.alertOKMessage(Loading.this,
									getString(R.string.version_wrong),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											finish();
										}
									});
						}
					});

				} else {
					if (!isInterrupt) {
						// checkPid runs on this background thread, so the login request stays off
						// the main thread.
						checkPid();
					}
				}

			}
		}
	};

	/**
	 * A missing pid, or one the server rejects, leads to Sign. Either way this activity finishes.
	 */
	private void checkPid() {
		String pid = MyPreference.getPid(this);
		if (!isInterrupt) {
			if (pid != null && Request.getAppLogin(pid)) {
				Intent intent = new Intent(this, DrivingLogger.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, Sign.class);
				startActivity(intent);
			}
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.loading);
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkAgreement();
	}

	private void checkAgreement() {
		if (!MyPreference.getIsAgree(this) && !isShowAgree) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.agreement,
					(ViewGroup) findViewById(R.id.layout_root));
			final CheckBox cb = (CheckBox) layout
					.findViewById(R.id.CheckBox_Agree);
			Button btnOk = (Button) layout.findViewById(R.id.Button_Ok);
			Button btnCancel = (Button) layout.findViewById(R.id.Button_Cancel);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					Loading.this);
			builder.setView(layout);
			// Not cancelable, so only the two buttons close the dialog.
			builder.setCancelable(false);
			final AlertDialog alertDialog = builder.create();
			btnOk.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The checkbox state is saved but the chain continues either way. An unchecked
					// box saves false, so the dialog returns when the chain runs again.
					MyPreference.saveIsAgree(Loading.this, cb.isChecked());
					alertDialog.dismiss();
					isShowAgree=false;
					checkSDCard();
				}
			});

			btnCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					alertDialog.dismiss();
					finish();
				}
			});

			alertDialog.show();
			// Set after show, so a later onResume neither stacks a second dialog nor moves on to
			// the checks.
			isShowAgree=true;
		} else if (!isShowAgree) {
			checkSDCard();
		}
	}

	protected void checkNetWork() {
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network.
		if (null != networkInfo && networkInfo.isAvailable()) {
			checkGPS();
		} else {
			mHandler.post(new Runnable() {
				public void run() {
					MyViews.alertOKMessage(Loading.this,
							getString(R.string.no_network),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									finish();
								}
							});
				}
			});
		}

	}

	private void checkSDCard() {
		// The code treats -1 from getSDCardSize as no card.
		if (FileManager.getSDCardSize() == -1) {
			MyViews.alertOKMessage(Loading.this,
					getString(R.string.no_sd_card),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.cancel();
							finish();
						}
					});
		}else{
			checkNetWork();
		}

	}

	private void checkGPS() {
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (!manager
				.isProviderEnabled(LocationManager.GPS_PROVIDER))
			buildAlertMessageNoGps();
		else if (checkVersionThread.getState() == Thread.State.NEW) {
			checkVersionThread.start();
		}
	}

	@Override
	protected void onDestroy() {
		isInterrupt = true;
		super.onDestroy();
	}

	private void buildAlertMessageNoGps() {
		final Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.gps_enable))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int id) {
								launchGPSOptions();
							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int id) {
								dialog.cancel();
								finish();
							}
						});

		// The dialog is shown by a post to the main thread rather than directly.
		mHandler.post(new Runnable() {
			public void run() {
				final AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	private void launchGPSOptions() {
		final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

}
