/*
 * Logs a GPS track on a Worker schedule. Each process call reads the current fix and appends
 * latitude, longitude, altitude and time to four parallel JSON arrays. After more than FLUSH_COUNT
 * fixes, or when the worker stops, the arrays are written as one JSON object to a new timestamped
 * file in the path folder. The file may then be uploaded, and the arrays are reset. The upload
 * context is static, so enabling upload on one instance enables it for all.
 */
package com.pririria.app.DrivingLogger.api;

import android.content.Context;
import android.util.Log;

import com.pririria.app.DrivingLogger.api.request.Request;
import com.pririria.location.HxLocationManager;
import com.pririria.location.IntLocation;
import com.pririria.util.worker.Worker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsRecoder extends Worker {
	/**
	 * Kept index-aligned, with one entry in each per fix. writeInfo stores them under the keys x,
	 * y, z and t.
	 */
	private JSONArray mLat,mLon,mAlt,mTs;
	private static Context mContext=null;//enable auto upload
	private HxLocationManager mLocationManager=null;
	/**
	 * Fixes since the last flush. writeInfo does nothing while this is 0.
	 */
	private int mCount=0;	
	
	public GpsRecoder(long _interval,HxLocationManager lm){
		mLocationManager=lm;
		setInterval(_interval);
		init();
	}

	public GpsRecoder(HxLocationManager lm){
		mLocationManager=lm;
		setInterval(1000);
		init();
	}
	
	private void init(){
		mLat=new JSONArray();
		mLon=new JSONArray();
		mAlt=new JSONArray();
		mTs=new JSONArray();
		mCount=0;
	}

	public void enableAutoUpload(Context context){
		mContext=context;
	}
	
	@Override
	public void process() {
		saveGpsInfo();
	}
	
	private void saveGpsInfo() {

		IntLocation gpsLocation = mLocationManager.getGpsLocation();
		// A null fix is skipped and leaves the counts unchanged.
		if (gpsLocation != null) {
			try {
				mLat.put(gpsLocation.getLatitude());
				mLon.put(gpsLocation.getLongitude());
				mAlt.put(gpsLocation.getAltitude());
				mTs.put(gpsLocation.getTimeSpan());
			} catch (JSONException e) {}
			mCount++;
			// The test is strictly greater, so the flush happens on fix 2561.
			if(mCount>FLUSH_COUNT)
				writeInfo();
		}
	}

	@Override
	public synchronized void start() {
		super.start();
	}

	@Override
	public void onStop() {
		// The final flush, including any upload, runs on its own thread rather than the caller's.
		Thread t=new Thread(){
			public void run() {
				super.run();
				writeInfo();
			}
		};
		t.start();
	}
	
	public void writeInfo() {
		try {
			if(mCount==0)
				return ;
			JSONObject obj=new JSONObject();
			try {
				obj.put("x",mLat );
				obj.put("y",mLon );
				obj.put("z",mAlt );
				obj.put("t",mTs );
			} catch (JSONException e) {}
			
			File file=FileManager.getNewFile(FileManager.TYPE_PATH);
			file.createNewFile();

			FileOutputStream out=new FileOutputStream(file);
			try {
				out.write(obj.toString().getBytes());
			} finally {
				out.close();
			}
			
			if(mContext!=null)
				uploadFile(mContext, file);

			// Reset only after a successful write, so after an IOException the collected fixes
			// stay and are written at the next flush.
			init();
		}
		catch (IOException e) {
			Log.d("error",e.toString());
		}
	}

	private static final int FLUSH_COUNT=2560;
	
	/**
	 * Files already marked with the "u" prefix return 0 without a request.
	 */
	public static int uploadFile(Context context,File file){
		String filename=file.getName();
		if(filename.startsWith("u"))
			return 0x00;
		
		// Turns a name such as "yyyy-MM-dd HH_mm_ss.xml" into "yyyy-MM-dd HH:mm:ss" for the
		// request.
		String time=file.getName().replace(".xml", "").replace("_", ":");
		int state=Request.uploadFile(MyPreference.getPid(context), MyPreference.getUserName(context), MyPreference.getUserPass(context), time, file);

		// uploaded files are marked with a "u" prefix
		if(state==255){
			FileManager.rename(FileManager.TYPE_PATH,filename,"u"+filename);
		}
		return state;
	}
}
