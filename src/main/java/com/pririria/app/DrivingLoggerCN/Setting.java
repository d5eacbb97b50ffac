/*
 * Lets the user pick a video quality and a recording capacity through spinners opened by styled
 * buttons, and toggle automatic route upload, which only switches on when a user is stored.
 * onCreate loads stored values into fields, builds spinner labels from the CameraStrring tables
 * and the SD card size, then selects the stored indexes. From then on the spinner callbacks update
 * the fields, the button text and the recording time tip. A title bar swaps between the settings
 * and about panels.
 */
package com.pririria.app.DrivingLoggerCN;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririria.app.DrivingLogger.api.CameraStrring;
import com.pririria.app.DrivingLogger.api.FileManager;
import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.MyViews;

/**
 * Settings screen for video quality, recording capacity and automatic route upload. Values live in
 * fields while the screen is open and are written to preferences only in onPause.
 */
public class Setting extends Activity implements OnClickListener {
	
	/** Index into CameraStrring.VIDEO_SIZE */
	private int mQuality = 0;
	
	/** Index into CameraStrring.CAPACITY */
	private int mCapacity = 0;
	
	/** in MB*/
	private int mCapacitySize = 0;
	
	/**
	 * Mirrors the upload switch; restorePrefs replaces the default true with the stored value
	 * before any view reads it.
	 */
	private boolean mUploadRoute = true;
	
	//For TAB UI
	private Button mButtonQuality;
	private Button mButtonCapacity;
	private TextView mTextTip;
	private ImageButton mButtonUploadRoute;
	private Spinner mSpinnerQuality;
	private Spinner mSpinnerCapacity;
	
	//Title
    private ImageButton mButtonSetting;
    private ImageButton mButtonAbout;
    private View mViewAbout;
	private View mViewSetting;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
				
		// Fields must be loaded before initView, because initView selects the spinners and sets
		// the upload switch image from them.
		restorePrefs();
		initView();		
		// mCapacitySize is still 0 here because restorePrefs does not load it, so the tip shows 0
		// hours 0 minutes until the capacity spinner callback recomputes the size.
		setTextTip();
	}

	@Override
	protected void onPause() {		
		// This is the only place settings are persisted. It runs on leaving, before the screen
		// below resumes and reads them.
		MyPreference.saveSettings(this, mQuality, mCapacity, mCapacitySize, mUploadRoute, mCapacity);		
		super.onPause();
	}
	
	private void restorePrefs() {		
		this.mQuality = MyPreference.getQuality(this);
		this.mCapacity = MyPreference.getCapacity(this);
		this.mUploadRoute = MyPreference.getAutoUpload(this);		
	}
	
	private void initView() {
		
		//Tab
		mButtonQuality = (Button)findViewById(R.id.Button_Quailty);
		mButtonCapacity = (Button)findViewById(R.id.Button_Capacity);
		mTextTip = (TextView)findViewById(R.id.TextView_Tip);
		mButtonUploadRoute = (ImageButton)findViewById(R.id.ImageButton_UploadRoute);
		
		mSpinnerQuality = (Spinner)findViewById(R.id.Spinner_Quality);
		mSpinnerCapacity = (Spinner)findViewById(R.id.Spinner_Capacity);
		
		mButtonSetting = (ImageButton)findViewById(R.id.ImageButton_Setting);
		mButtonAbout = (ImageButton)findViewById(R.id.ImageButton_About);
		
		mViewAbout = findViewById(R.id.View_About);
		mViewSetting = findViewById(R.id.View_Setting);
			
		// Adapters must be attached before setSelection below, or the stored index would point
		// into an empty spinner.
		setAdapter();
		
		mSpinnerQuality.setOnItemSelectedListener(
				new OnItemSelectedListener(){ 
					public void onItemSelected(AdapterView<?> parent,View view, int pos, long id) { 
				    	mQuality = pos;
				    	mButtonQuality.setText(parent.getItemAtPosition(pos).toString());
				    	setTextTip();
				     } 
				    public void onNothingSelected(AdapterView<?> arg0) {} 
		 }); 
		
		mSpinnerCapacity.setOnItemSelectedListener(
				new OnItemSelectedListener(){ 
					public void onItemSelected(AdapterView<?> parent,View view, int pos, long id) { 
				    	mCapacity = pos;
				    	mButtonCapacity.setText(parent.getItemAtPosition(pos).toString());
				    	// Uses the same product as the capacity label, fraction times card size in
				    	// MB, truncated; e.g. 0.25 of an 8000 MB card gives 2000.
				    	mCapacitySize = (int)(CameraStrring.CAPACITY[mCapacity]*FileManager.getSDCardSize());
				    	setTextTip();
				    } 
				    public void onNothingSelected(AdapterView<?> arg0) {} 
		 }); 
		
		MyViews.setViewTouchListener(mButtonQuality, R.drawable.setting_item_select, 
    			R.drawable.setting_item_select_click);
		MyViews.setViewTouchListener(mButtonCapacity, R.drawable.setting_item_select, 
    			R.drawable.setting_item_select_click);
				
		mButtonSetting.setOnClickListener(this);
		mButtonAbout.setOnClickListener(this);
		mButtonQuality.setOnClickListener(this);
		mButtonCapacity.setOnClickListener(this);
		mButtonUploadRoute.setOnClickListener(this);
		
		// Selecting the restored index lets the listeners fill in the button labels, capacity size
		// and tip, instead of setting them directly here.
		mSpinnerQuality.setSelection(mQuality);
		mSpinnerCapacity.setSelection(mCapacity);
				
		if(mUploadRoute)
			mButtonUploadRoute.setBackgroundResource(R.drawable.setting_item_yes);
		else
			mButtonUploadRoute.setBackgroundResource(R.drawable.setting_item_no);
	}
	
	private void setAdapter() {
		ArrayAdapter<String> qualityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item); 
		qualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		
		// The loop is bounded by VIDEO_SIZE_NAME, so VIDEO_SIZE needs at least as many rows. Each
		// label is width x height with the name in brackets, and a label's position is the quality
		// index that gets saved.
		for(int i=0, size = CameraStrring.VIDEO_SIZE_NAME.length;i < size ;i++) {
			qualityAdapter.add(
					new StringBuilder()
					.append(CameraStrring.VIDEO_SIZE[i][0])
					.append("x")
					.append(CameraStrring.VIDEO_SIZE[i][1])
					.append("(")
					.append(CameraStrring.VIDEO_SIZE_NAME[i])
					.append(")")
					.toString()
			);
		}
		mSpinnerQuality.setAdapter(qualityAdapter);
		
		ArrayAdapter<String> capacityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item); 
		capacityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		
		// Each label shows the truncated MB size and the percentage; e.g. 0.25 with an 8000 MB
		// card gives 2000MB(25.0%), the .0 coming from appending a double.
		for(int i=0, size = CameraStrring.CAPACITY.length; i < size; i++) {
			capacityAdapter.add(
					new StringBuilder()
					.append((int)(CameraStrring.CAPACITY[i] * FileManager.getSDCardSize()))
					.append("MB")
					.append("(")
					.append(CameraStrring.CAPACITY[i] * 100.0)
					.append("%)")
					.toString()
			);
		}
		mSpinnerCapacity.setAdapter(capacityAdapter);		
	}
	
	//Time: Minutes.
	private void setTextTip() {
		// Converts MB to minutes at 0.375 per MB, then splits into whole hours and leftover
		// minutes; e.g. 400 MB gives 150 minutes, shown as 2 hours 30 minutes.
		double min = mCapacitySize * 0.375;
		int chour = (int)(min / 60);//Hour
		int cmin = (int)(min % 60);//Minute
		mTextTip.setText(getString(R.string.setting_tip, chour, cmin));
	}

	@Override
	public void onClick(View view) {
		// Title buttons swap the visible panel and their own images; the select buttons open their
		// spinner's drop-down, and its selection callback does the rest.
		switch(view.getId()) {
			case R.id.ImageButton_Setting:
				mViewAbout.setVisibility(View.GONE);
				mViewSetting.setVisibility(View.VISIBLE);
				mButtonAbout.setBackgroundResource(R.drawable.title_about);
				mButtonSetting.setBackgroundResource(R.drawable.title_setting_click);
				break;
			case R.id.ImageButton_About:
				mViewAbout.setVisibility(View.VISIBLE);
				mViewSetting.setVisibility(View.GONE);
				mButtonAbout.setBackgroundResource(R.drawable.title_about_click);
				mButtonSetting.setBackgroundResource(R.drawable.title_setting);
				break;
			case R.id.Button_Quailty:
				mSpinnerQuality.performClick();
				break;
			case R.id.Button_Capacity:
				mSpinnerCapacity.performClick();
				break;
			case R.id.ImageButton_UploadRoute:
				// Turning off is immediate. Turning on calls DialogLogin.tryLogin and then checks
				// for a stored user right away, so the switch stays off if no user is saved by the
				// time tryLogin returns.
				if(mUploadRoute) {
					mButtonUploadRoute.setBackgroundResource(R.drawable.setting_item_no);
					mUploadRoute = false;
				} else {
					DialogLogin.tryLogin(this);
					if(MyPreference.hasUser(this)){
						mButtonUploadRoute.setBackgroundResource(R.drawable.setting_item_yes);
						mUploadRoute = true;
					}
				}				
				break;
		}
	}
}
