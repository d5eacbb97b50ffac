/*
 * Controls the camera for a driving logger. It shows a live preview on the supplied surface,
 * records video in fixed-length segments, and takes still photos, which can carry GPS tags in
 * their EXIF data. Preview and recording never run together: starting one stops the other, because
 * stopping the preview releases the camera for the recorder. When a segment reaches its length
 * limit, the info listener closes that file and opens the next one. pause and takePicture save the
 * current state, and resume uses it to restart recording. Files come from FileManager, which also
 * deletes old videos to make room first.
 */
package com.pririria.app.DrivingLogger.api;

import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.ReentrantLock;

public class CameraRecoder implements SurfaceHolder.Callback {
	private Camera mCamera;
	private MediaRecorder mRecorder;
	
	/**
	 * Segment length in seconds. initRecoder passes it to setMaxDuration in milliseconds, so 90
	 * becomes 90000.
	 */
	private int mRecoderTime=90;
	private int mVideoWidth=320;
	private int mVideoHeight=240;
	private int mVideoFrameRate=20;
	private int mVideoEncoder=MediaRecorder.VideoEncoder.MPEG_4_SP;
	/**
	 * This bit rate reaches the recorder only through the reflective setParameters call in
	 * initRecoder.
	 */
	private int mBitRate=8000000;
	/**
	 * Size budget in megabytes for the video folder, handed to FileManager.filing.
	 * Integer.MAX_VALUE leaves free card space as the only limit.
	 */
	private int mMaxDirectorySize=Integer.MAX_VALUE;
		
	private boolean isRecoding=false,isPreviewing=false;
	private SurfaceHolder mSurfaceHolder;
	private int mState=0;// 0 stop 1 record 2 preview
	/**
	 * The file most recently opened by initRecoder, which stopRecord renames when a lock was
	 * requested. It is static, so every instance shares it.
	 */
	private static File mLastVideo=null;
	/**
	 * Works alongside the synchronized methods. Each start or stop step runs only if tryLock
	 * succeeds; otherwise the step is skipped, not queued. The lock is reentrant, so a thread that
	 * already holds it still proceeds.
	 */
	private final ReentrantLock lock=new ReentrantLock();
	Camera.PictureCallback mPictureCallback=null;
	Camera.ShutterCallback mShutterCallback=null;
	private CameraRecoderListener mListener=null;
	
	/**
	 * Registering the callback makes surfaceCreated open the preview and surfaceDestroyed stop
	 * everything. The directories are created here so that paths from getNewFile exist.
	 */
	public CameraRecoder(SurfaceHolder surfaceHolder){
		mSurfaceHolder=surfaceHolder;
		mSurfaceHolder.addCallback(this);
		
	    mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    FileManager.initRootDirectory();
	}
	
	public boolean isRecoding(){
		return isRecoding;
	}

	public boolean isPreviewing(){
		return isPreviewing;
	}

	/**
	 * Builds a fresh recorder with a new timestamped file for each segment. MediaRecorder needs
	 * the sources set before the output format, and the format set before the file, frame rate,
	 * size and encoders, so this order must hold. prepare and start are left to startRecord.
	 */
	private void initRecoder(){
		mRecorder=new MediaRecorder();   
		mRecorder.setOnInfoListener(new OnInfoListener() {
			
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				// On reaching the length limit, the current file is closed and recording restarts
				// into a new file. As in resume, only one retry is made after a failed start.
				if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
					// roll over to a new file once the maximum duration is reached
					stopRecord();
					if(!startRecord()){
						stopRecord();
						startRecord();
					}
				}
			}
		});
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); 
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);   
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setMaxDuration(mRecoderTime*1000);
		mLastVideo=FileManager.getNewFile(FileManager.TYPE_VIDEO);
		mRecorder.setOutputFile(mLastVideo.getPath());
		mRecorder.setVideoFrameRate(mVideoFrameRate);   
		mRecorder.setVideoSize(mVideoWidth,mVideoHeight);
		mRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		try {
			// setParameters is looked up at run time. Where it does not exist, getMethod throws,
			// the catch ignores it, and the recorder keeps its own default bit rate.
			mSetParam=mRecorder.getClass().getMethod("setParameters",String.class);
			if(mSetParam!=null)
				mSetParam.invoke(mRecorder,String.format("video-param-encoding-bitrate=%d",mBitRate));
		} catch (Exception e) {
		}
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); 
		mRecorder.setVideoEncoder(mVideoEncoder); 
		
	}
	
	private Method mSetParam;
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Stopping first releases any camera bound to an old surface. Without this step, the
		// isPreviewing check would return early and the preview would stay on the old surface.
		stopCameraPreview();
		startCameraPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
		//nothing
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stop();
	}

	/**
	 * Recording is stopped first because the recorder is using the camera. The camera is opened
	 * only if it is not already held. If setPreviewDisplay throws IOException, the camera is
	 * released so that the next call reopens it.
	 */
	public synchronized void startCameraPreview(){
		if(isRecoding)
			stopRecord();
		if(isPreviewing){
			return;
		}
		if(lock.tryLock()){
			try {
				if(mCamera==null)
					mCamera=Camera.open();
			    mCamera.setPreviewDisplay(mSurfaceHolder);
			    mCamera.startPreview();
				isPreviewing=true;
			}catch (IOException e){
				mCamera.release();
				mCamera=null;
				isPreviewing=false;
			}
			finally{
				lock.unlock();
			}
		}
	}
	
	/**
	 * Releases the whole camera, not just the preview, and sets mCamera to null so the recorder
	 * started by startRecord can use it.
	 */
	public synchronized void stopCameraPreview(){
		
		if(!isPreviewing)
			return;

		if(lock.tryLock()){
			try{
				if(mCamera!=null){
					mCamera.stopPreview();
					mCamera.release();
					mCamera=null;
				}
				isPreviewing=false;
			}
			finally{
				lock.unlock();
			}
		}
	}
	
	/**
	 * Returns true when recording was already running or has started. It also returns true when
	 * filing cannot free space; nothing is started then, and FileManager reports the error to its
	 * own listener. Returns false when the lock was not taken, or when prepare or start threw,
	 * after releasing the half-built recorder. Callers retry once on false.
	 */
	public synchronized boolean startRecord(){
		
		if(isPreviewing)
			stopCameraPreview();
		
		if(isRecoding)
			return true;
		
		if(lock.tryLock()){
			try {
				if(!FileManager.filing(mMaxDirectorySize))
					return true;
				
				initRecoder();
				try {
					mRecorder.prepare();
					mRecorder.start();
					isRecoding=true;
				} catch (Exception e) {
					mRecorder.release();
					mRecorder=null;
					isRecoding=false;
					return false;
				}
			}
			finally{
				lock.unlock();
			}
		
			return true;
		}
		return false;
	}
	
	
	public void setListener(CameraRecoderListener _listener){
		mListener=_listener;
	}
	
	/**
	 * Stops and releases the recorder. If a lock was requested during this segment, it adds the
	 * "l" prefix to the file name so FileManager's filter never deletes the file automatically,
	 * then notifies the listener.
	 */
	public synchronized void stopRecord(){
		
		if(!isRecoding||mRecorder==null)
			return;
		
		if(lock.tryLock()){
			try {
				try {
					mRecorder.stop();
				} catch (RuntimeException e) {
					// stop throws when no frame was written yet; the recorder is released all the same
				}
				mRecorder.release();
				mRecorder=null;
				if(isLockLastRecordingFile){
					String tmp=mLastVideo.getName();
					FileManager.rename(FileManager.TYPE_VIDEO,tmp,"l"+tmp);
					if(mListener!=null)
						mListener.onLockedFile();
				}
				// The lock flag is cleared on every stop, so a lock covers only one segment.
				isLockLastRecordingFile=false;
				isRecoding=false;
			}
			finally{
				lock.unlock();
			}
		}
	}
	
	/**
	 * Remembers that recording was running so resume can restart it. Any other state is stored as
	 * getState returned it.
	 */
	public void pause(){
		mState=getState();
		if(mState==1){
			stopRecord();
			mState=1;
		}
	}
	
	/**
	 * Restarts recording only if pause or takePicture saw state 1. startCameraPreview opens the
	 * camera first, and startRecord then releases it before recording.
	 */
	public void resume(){
		if(mState==1){
			startCameraPreview();
			if(!startRecord()){
				stopRecord();
				startRecord();
			}
		}
	}
	
	public void takePicture(){
		// -1 marks "no position". photoCallback tests only mLat when choosing the task without
		// EXIF.
		mLat=-1;
		mLon=-1;
		// The state is captured before startCameraPreview stops any recording, so the callback's
		// resume can restart it. mCamera is null while recording because starting the recording
		// released it.
		mState=getState();
		if(mCamera==null)
			startCameraPreview();
		mCamera.takePicture(null, null, photoCallback);
	}
	
	public void takePicture(double lat,double lon){
		mLat=lat;
		mLon=lon;
		mState=getState();
		if(mCamera==null)
			startCameraPreview();
		mCamera.takePicture(null,null, photoCallback); 
	}
	
	public void stop(){
		mState=0;
		stopRecord();
		stopCameraPreview();
	}

	/**
	 * Set through setLockRecordingFile, then consumed and reset by the next stopRecord.
	 */
	private boolean isLockLastRecordingFile=false;
	public boolean getIsLockLastRecordingFile(){
		return isLockLastRecordingFile;
	}
	
	public void setLockRecordingFile(boolean isLock){
		isLockLastRecordingFile=isLock;
	}
	
	/**
	 * This and the setters below are read only in initRecoder, so they take effect from the next
	 * segment started.
	 */
	public void setRecordTime(int seconds){
		mRecoderTime=seconds;
	}
	
	public void setVideoSize(int width,int height){
		mVideoWidth=width;
		mVideoHeight=height;
	}
	
	public void setVideoFrameRate(int rate){
		mVideoFrameRate=rate;
	}
	
	public void setVideoEncoder(int encoder){
		mVideoEncoder=encoder;
	}
	
	public void setMaxDirectorySize(int size){
		mMaxDirectorySize=size;
	}
	
	/**
	 * Recording takes precedence: 1 means recording, 2 means preview only, 0 means neither.
	 */
	public int getState(){
		return (isRecoding)?1:(isPreviewing)?2:0;
	}
	
	/**
	 * The photo is saved in an AsyncTask off this callback. Preview is restarted here because
	 * taking a picture stops it. resume then brings back recording if it was running when the
	 * picture was taken.
	 */
	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			if(mLat==-1)
				new SavePhotoTask().execute(data);
			else
				new SavePhotoTaskWithExif().execute(data);
			camera.startPreview();
			resume();
		}
	};

	class SavePhotoTask extends AsyncTask<byte[], String, String> {
		@Override
		protected String doInBackground(byte[]... jpeg) {
			// Names are timestamps to the second, so a second photo taken in the same second
			// replaces the first.
			File photo=FileManager.getNewFile(FileManager.TYPE_PHOTO);
			
			if (photo.exists()) {
				photo.delete();
			}
			try {
				FileOutputStream fos=new FileOutputStream(photo.getPath());
				try {
					fos.write(jpeg[0]);
				} finally {
					fos.close();
				}
			}
			catch (java.io.IOException e) {
				Log.e("PictureDemo", "Exception in photoCallback", e);
			}
			return(null);
		}
	}
	
	private double mLat=-1;
	private double mLon=-1;
	/**
	 * Converts decimal degrees to an EXIF rational string "deg/1,min/1,sec/1". For example, 25.5
	 * gives "25/1,30/1,0.0/1", and seconds keep their fraction. The sign is left to the reference.
	 */
	private String lonConv(double loc){
		loc=Math.abs(loc);
		StringBuilder sb=new StringBuilder();
		int degree=(int)Math.floor(loc);
		double t=(loc-degree)*60;
		int minute=(int)Math.floor(t);
		sb.append(degree).append("/1,").append(minute).append("/1,").append((t-minute)*60).append("/1");
		return sb.toString();
	}

	/**
	 * Writes the JPEG just as SavePhotoTask does, then reopens the file with ExifInterface to add
	 * orientation and GPS tags.
	 */
	class SavePhotoTaskWithExif extends AsyncTask<byte[], String, String> {
		@Override
		protected String doInBackground(byte[]... jpeg) {
			File photo=FileManager.getNewFile(FileManager.TYPE_PHOTO);
			
			if (photo.exists()) {
				photo.delete();
			}
			try {
				FileOutputStream fos=new FileOutputStream(photo.getPath());
				try {
					fos.write(jpeg[0]);
				} finally {
					fos.close();
				}
			}
			catch (java.io.IOException e) {
				Log.e("PictureDemo", "Exception in photoCallback", e);
			}
			try {
				// The reference letter comes from the sign, because lonConv drops the sign. Zero
				// maps to S and W. For example, a latitude of -33.25 gives "S" and
				// "33/1,15/1,0.0/1".
				String latRef=(mLat>0)?"N":"S";
				String lonRef=(mLon>0)?"E":"W";
				
				ExifInterface exif=new ExifInterface(photo.getPath());
				exif.setAttribute(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL+"");
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,latRef);
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,lonConv(mLat));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,lonRef);
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,lonConv(mLon));
				exif.saveAttributes();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return(null);
		}
	}
}
