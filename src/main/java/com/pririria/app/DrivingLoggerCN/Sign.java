/*
 * Registration screen that collects sex, car year and engine size and sends them, with the device
 * id and locale, to the server. On success it stores the returned pid and moves to the
 * DrivingLogger screen. Year and size are chosen through spinners opened by buttons; each spinner
 * callback stores its index as a string and copies the label onto the button. OK checks that both
 * were picked, then clickOk runs the network calls on a worker thread behind a progress dialog,
 * using mHandler to show errors on the UI thread.
 */
package com.pririria.app.DrivingLoggerCN;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.MyViews;
import com.pririria.app.DrivingLogger.api.request.Request;

public class Sign extends Activity implements OnClickListener {

	private ImageButton mButtonSex;
	private Button mButtonYear;
	private Button mButtonCarCC;
	private ImageButton mButtonOK;
	
	private Spinner mSpinnerYear;
	private Spinner mSpinnerCarCC;
	
	/**
	 * Sent as-is in the register request; the OK check ignores it because it always holds one of
	 * its two values.
	 */
	private String mSex = "1"; //"1": male, "0": female
	/**
	 * "-1" means nothing has been selected yet, and it makes the OK handler show the sign_nodata
	 * alert instead of registering.
	 */
	private String mCarYear = "-1";  //spinner index
	private String mCarCC = "-1";  //spinner index
	/**
	 * Created when the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread, where the alert must be shown.
	 */
	final Handler mHandler = new Handler();
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sign);
		initView();
	}
	
	private void initView() {
		mButtonSex = (ImageButton)findViewById(R.id.ImageButton_Sex);
		mButtonYear = (Button)findViewById(R.id.Button_Year);
		mButtonCarCC = (Button)findViewById(R.id.Button_CC);
		mButtonOK = (ImageButton)findViewById(R.id.ImageButton_Ok);
		
		mSpinnerYear = (Spinner)findViewById(R.id.Spinner_Year);
		mSpinnerCarCC = (Spinner)findViewById(R.id.Spinner_CC);			
		
		setAdapter();
		
		mSpinnerYear.setOnItemSelectedListener(
				new OnItemSelectedListener(){ 
					public void onItemSelected(AdapterView<?> parent,View view, int pos, long id) { 
				    	// Stores the position, not the label text, so sendRegister gets the index
				    	// into register_year.
				    	mCarYear = String.valueOf(pos);
				    	mButtonYear.setText(parent.getItemAtPosition(pos).toString());
				     } 
				    public void onNothingSelected(AdapterView<?> arg0) {} 
		 }); 
		
		mSpinnerCarCC.setOnItemSelectedListener(
				new OnItemSelectedListener(){ 
					public void onItemSelected(AdapterView<?> parent,View view, int pos, long id) { 
				    	mCarCC = String.valueOf(pos);
				    	mButtonCarCC.setText(parent.getItemAtPosition(pos).toString());				    	
				    } 
				    public void onNothingSelected(AdapterView<?> arg0) {} 
		 }); 
		
		MyViews.setViewTouchListener(mButtonYear, R.drawable.setting_item_select, 
    			R.drawable.setting_item_select_click);

		MyViews.setViewTouchListener(mButtonCarCC, R.drawable.setting_item_select, 
    			R.drawable.setting_item_select_click);
		
		MyViews.setViewTouchListener(mButtonOK, R.drawable.checkin_item_submit, 
    			R.drawable.checkin_item_submit_click);
		
		mButtonSex.setOnClickListener(this);
		mButtonYear.setOnClickListener(this);
		mButtonCarCC.setOnClickListener(this);
		mButtonOK.setOnClickListener(this);		
	}
	
	private void setAdapter() {					 		
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.register_year, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerYear.setAdapter(adapter);				
		
		final ArrayAdapter<CharSequence> adapterCC = ArrayAdapter.createFromResource(this, R.array.register_cc, android.R.layout.simple_spinner_item);
		adapterCC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerCarCC.setAdapter(adapterCC);	
	}
				
	@Override
	public void onClick(View view) {
		switch(view.getId()) {			
			case R.id.ImageButton_Sex:
				// Reference comparison works here only because mSex is only ever assigned the
				// literals "1" and "0", and identical literals are the same interned object.
				if(mSex == "1") {
					mButtonSex.setBackgroundResource(R.drawable.checkin_item_girl);
					mSex = "0";
				} else {
					mButtonSex.setBackgroundResource(R.drawable.checkin_item_boy);
					mSex = "1";
				}
				
				break;
			case R.id.Button_Year:
				//show spinner droplist	
				mSpinnerYear.performClick();
				break;
			case R.id.Button_CC:
				//show spinner droplist
				mSpinnerCarCC.performClick();
				break;
			case R.id.ImageButton_Ok:
				// Both indexes must have been set by a spinner callback; if either is still "-1",
				// the user gets an alert and nothing is sent.
				if(mCarCC.equals("-1") || mCarYear.equals("-1")) {
					MyViews.alertMessage(this, getString(R.string.sign_nodata));
				} else {
					clickOk();
				}
				break;
		}
	}
	
	private void clickOk() {
		final ProgressDialog progressDialog = ProgressDialog.show(this, 
				getString(R.string.wait), getString(R.string.wait));
		// Reads the positions straight from the spinners, so the request uses the current
		// selection whatever the fields last held.
		mCarYear = String.valueOf(mSpinnerYear.getSelectedItemPosition());
		mCarCC = String.valueOf(mSpinnerCarCC.getSelectedItemPosition());
		final Thread welcomeThread = new Thread() {
			@Override
			public void run() {				
				// The locale string, such as en_US, is sent as the language.
				final String language = getResources().getConfiguration().locale.toString();
				// Blocking network call, which is why this runs off the UI thread; a null pid is
				// treated as failure.
				String pid = Request.sendRegister(getImei(), mSex, mCarYear, mCarCC, language);
				
				// getAppLogin is attempted only with a non-null pid. The pid is saved only after
				// both calls succeed, and this screen then finishes so Back does not return to it.
				if(pid != null && Request.getAppLogin(pid)) {
					MyPreference.savePid(Sign.this, pid);
					progressDialog.dismiss();
					startActivity(new Intent(Sign.this, DrivingLogger.class));
					finish();
				} else {
					// The dialog is dismissed from the worker thread, but the alert goes through
					// mHandler because it is built on the UI thread.
					progressDialog.dismiss();
					mHandler.post(new Runnable() { 
				        public void run() {                	
				        	MyViews.alertMessage(Sign.this, getString(R.string.connection_error));                	
				        }
				    });
				}
			}
	    };
	    welcomeThread.start();		
	}
	
	private String getImei() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Returns the telephony device id, which is sent as the device identifier in the register
		// request.
		return tm.getDeviceId();
	}
}
