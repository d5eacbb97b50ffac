/*
 * Shows the recorded files of three kinds ("video", "photo", "path") in a tabbed list, with one
 * row map per file. Each row holds the display name, an icon resource, and click listeners for the
 * row, the icon and the delete control. initData fills one row list per kind from FileManager,
 * initAdapter wraps each list in its own adapter, and showFileList shows the adapter picked by
 * mTabState. For videos and paths, the icon stored under KEY_LOCKINIT also records the name prefix
 * on disk ("l" for locked, "u" for uploaded), and renames, previews and deletes rebuild the real
 * name from it. Renames, deletes and uploads run on background threads.
 */
package com.pririria.app.DrivingLoggerCN;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.pririria.app.DrivingLogger.api.FileManager;
import com.pririria.app.DrivingLogger.api.GpsRecoder;
import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.MySimpleAdapter;
import com.pririria.app.DrivingLogger.api.MyViews;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileManagement extends ListActivity implements OnClickListener {
	private final static String KEY_LOCKCLK = "LockClk";
	private final static String KEY_LOCKINIT = "LockInit";
	private final static String KEY_FILE = "File";
	private final static String KEY_DELETECLK = "DeleteClk";
	private final static String KEY_FILE_ITEM = "FileItem";
	private final static String TYPE_IMAGE= "image/*";
	private final static String TYPE_VIDEO = "video/*";
	private final static String TYPE_TEXT ="text/*";
	private ImageButton mTabVideo;
	private ImageButton mTabPhoto;
	private ImageButton mTabCar;
	private Button mButtonClearNonLock;
	private Button mButtonDeleteAll;
	/**
	 * Row lists keyed by kind. Each adapter is built over the list object held here, so adding or
	 * removing rows and then calling notifyDataSetChanged updates the screen.
	 */
	private HashMap<String,List<HashMap<String, Object>>> mDatas = new HashMap<String, List<HashMap<String, Object>>>();
	private HashMap<String,MySimpleAdapter>  mAdapters = new HashMap<String, MySimpleAdapter>();
	/**
	 * Paired by position with mTo. KEY_LOCKCLK and KEY_LOCKINIT both map to the lock image view,
	 * one supplying its click listener and the other its image.
	 */
	private String[] mFrom = new String[] { KEY_FILE_ITEM, 
			KEY_LOCKCLK, KEY_LOCKINIT, KEY_FILE, KEY_DELETECLK };
	private int[] mTo = new int[] { R.id.View_FileItem, 
			R.id.ImageView_Lock,R.id.ImageView_Lock, R.id.TextView_FileName, R.id.ImageView_Delete};
	private Handler mHandler = new Handler();
	/**
	 * Picks which kind's adapter is shown and which kind the clear and delete-all buttons act on.
	 * It starts on "video".
	 */
	private String mTabState="video";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_manager);
		
		initView();
		// initData must run before initAdapter, because the adapters take their lists from mDatas.
		initData();
		initAdapter();
		
		showFileList();
	}
	
	private void initAdapter() {
		mAdapters.put("video", new MySimpleAdapter(this, mDatas.get("video"), R.layout.list_file_item, mFrom, mTo)); 
		mAdapters.put("photo", new MySimpleAdapter(this, mDatas.get("photo"), R.layout.list_file_item, mFrom, mTo)); 
		mAdapters.put("path", new MySimpleAdapter(this, mDatas.get("path"), R.layout.list_file_item, mFrom, mTo)); 
	}


	/**
	 * Puts a fresh empty list for each kind before refilling it, so a second call drops stale rows
	 * instead of duplicating them. Adapters built earlier still point at the old lists, so
	 * initAdapter has to follow.
	 */
	private void initData() {
		List<HashMap<String, Object>> dataVideo = new ArrayList<HashMap<String, Object>>();
		mDatas.put("video", dataVideo);
		List<HashMap<String, Object>> dataPhoto = new ArrayList<HashMap<String, Object>>();
		mDatas.put("photo", dataPhoto);
		List<HashMap<String, Object>> dataPath = new ArrayList<HashMap<String, Object>>();
		mDatas.put("path", dataPath);
        createData("video");
        createData("photo");
        createData("path");
	}
	
	/**
	 * Adds one row per name returned by FileManager.getFileList, in the order returned.
	 */
	private void createData(String type){
		String[] files = FileManager.getFileList(type);
		int size = files.length;
		for(int i=0;i<size;i++){
			addFile(files[i], type);
		}
	}
	
	private void initView() {
		getListView().setItemsCanFocus(true);
		mTabVideo = (ImageButton) findViewById(R.id.ImageTab_Video);
		mTabPhoto = (ImageButton) findViewById(R.id.ImageTab_Photo);
		mTabCar = (ImageButton) findViewById(R.id.ImageTab_Car);
		mButtonClearNonLock = (Button) findViewById(R.id.Button_CleearNonLock);
		mButtonDeleteAll = (Button) findViewById(R.id.Button_DeleteAll);
		
		mButtonClearNonLock.setOnClickListener(this);
		mButtonDeleteAll.setOnClickListener(this);
		mTabVideo.setOnClickListener(this);
		mTabPhoto.setOnClickListener(this);
		mTabCar.setOnClickListener(this);
		
		MyViews.setViewTouchListener(mButtonClearNonLock,	
				R.drawable.file_item_btn, R.drawable.file_item_btn_click);
		MyViews.setViewTouchListener(mButtonDeleteAll,
				R.drawable.file_item_btn, R.drawable.file_item_btn_click);
		
		setTabSwitchListener(mTabVideo, R.drawable.file_item_video_click);
		setTabSwitchListener(mTabPhoto, R.drawable.file_item_photo_click);
		setTabSwitchListener(mTabCar, R.drawable.file_item_car_click);
	}
	
	/**
	 * When the finger lifts, all three tabs get their normal image back and the touched tab gets
	 * its highlight. Returning false lets the click still reach onClick, which switches the list.
	 */
	private void setTabSwitchListener(final View view, final int click){
		view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					mTabVideo.setBackgroundResource(R.drawable.file_item_video);
					mTabPhoto.setBackgroundResource(R.drawable.file_item_photo);
					mTabCar.setBackgroundResource(R.drawable.file_item_car);
					view.setBackgroundResource(click);
					break;
				}
				return false;
			}
		});
	}

	private void showFileList() {
		setListAdapter(mAdapters.get(mTabState));
	}

	private void addFile(String fileName,final String type) {

		final HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put(KEY_FILE, fileName);
		// The branches match the kind strings passed in by createData. Photo rows get only a row
		// listener and a delete listener, and no KEY_LOCKINIT.
		if(type=="video"){
			// Locked videos carry an "l" before their file name
			if (fileName.startsWith("l")) {
				// Strips the prefix for display, e.g. "lclip.mp4" is shown as "clip.mp4" with the
				// lock icon.
				hm.put(KEY_FILE, fileName.substring(1));
				hm.put(KEY_LOCKINIT, R.drawable.file_item_lock);
			} else {
				hm.put(KEY_LOCKINIT, R.drawable.file_item_nolock);
			}
			hm.put(KEY_LOCKCLK, new OnClickListener() {
				public void onClick(View v) {

					// The icon is flipped at once and the file is renamed off the main thread.
					// Unlocking renames "l"+name to name, and locking renames name to "l"+name.
					if ((Integer) hm.get(KEY_LOCKINIT) == R.drawable.file_item_lock) {
						hm.put(KEY_LOCKINIT, R.drawable.file_item_nolock);
						Thread t = new Thread() {
							public void run() {
								String newName = (String) hm.get(KEY_FILE);
								String oldName = "l" + newName;
								FileManager.rename(type, oldName, newName);
							}
						};
						t.start();
					} else {
						hm.put(KEY_LOCKINIT, R.drawable.file_item_lock);
						Thread t = new Thread() {
							public void run() {
								String oldName = (String) hm.get(KEY_FILE);
								String newName = "l" + oldName;
								FileManager.rename(type,oldName, newName);
							}
						};

						t.start();
					}
					// Redraws the icon straight away, possibly before the rename thread has
					// finished.
					mAdapters.get(type).notifyDataSetChanged();
				}
			});
			hm.put(KEY_FILE_ITEM, new OnClickListener() {
				public void onClick(View v) {
					String fileName = (String) hm.get(KEY_FILE);
					// Rebuilds the on-disk name from the current icon, so a locked "clip.mp4"
					// opens "lclip.mp4".
					if ((Integer) hm.get(KEY_LOCKINIT) == R.drawable.file_item_lock) {
						fileName = "l" + fileName;
					}
					previewFile(TYPE_VIDEO, FileManager.getFile(type,fileName));
				}
			});
		}else if(type=="photo"){
			hm.put(KEY_FILE_ITEM, new OnClickListener() {
				public void onClick(View v) {
					String fileName = (String) hm.get(KEY_FILE);
					previewFile(TYPE_IMAGE, FileManager.getFile(type,fileName));
				}
			});
		}else if(type=="path"){
			// The listener reads KEY_LOCKINIT when clicked, so it can be registered before the
			// icon is set below.
			hm.put(KEY_FILE_ITEM, new OnClickListener() {
				public void onClick(View v) {
					String fileName = (String) hm.get(KEY_FILE);
					if ((Integer) hm.get(KEY_LOCKINIT) == R.drawable.file_item_upload) {
						fileName = "u" + fileName;
					}
					previewPath(fileName);
				}
			});
			// Uploaded paths carry a "u" before their file name
			if (fileName.startsWith("u")) {
				hm.put(KEY_FILE, fileName.substring(1));
				hm.put(KEY_LOCKINIT, R.drawable.file_item_upload);
			} else {
				hm.put(KEY_LOCKINIT, R.drawable.file_item_noupload);
			}
			
			hm.put(KEY_LOCKCLK, new OnClickListener() {
				public void onClick(View v) {
					MyViews.alertYesNoMessage(FileManagement.this,
							getString(R.string.upload_now),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String oldName = (String) hm.get(KEY_FILE);
									// Uploads only a path not yet marked uploaded. After tryLogin,
									// the upload proceeds only if a user is stored at that moment.
									if((Integer) hm.get(KEY_LOCKINIT) != R.drawable.file_item_upload){
										DialogLogin.tryLogin(FileManagement.this);
										if(MyPreference.hasUser(FileManagement.this)){
											uploadFile(oldName,type, hm);
										}
									}
								}
							}, null);
				}
			});
		}
		// Every kind gets a delete listener. Photo rows have no KEY_LOCKINIT, so the null check
		// leaves their name unchanged.
		hm.put(KEY_DELETECLK, new OnClickListener() {
			public void onClick(View v) {
				

				MyViews.alertYesNoMessage(FileManagement.this,
						getString(R.string.delete_now),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String fileName = (String) hm.get(KEY_FILE);
								if(hm.get(KEY_LOCKINIT)!=null){
									if ((Integer) hm.get(KEY_LOCKINIT) == R.drawable.file_item_lock) {
										fileName = "l" + fileName;
									} else if ((Integer) hm.get(KEY_LOCKINIT) == R.drawable.file_item_upload) {
										fileName = "u" + fileName;
									}
								}
								List<HashMap<String, Object>> currentData = mDatas.get(type);
								// The row leaves the list and the screen before the file itself is
								// deleted on the background thread.
								currentData.remove(hm);
								MySimpleAdapter currentAdapter = mAdapters.get(type);
								currentAdapter.notifyDataSetChanged();
								
								// A final copy is needed so the thread can capture the prefixed
								// name.
								final String name = fileName;
								Thread t = new Thread() {
									public void run() {

										FileManager.delete(type, name);
									}
								};
								t.start();
							}
						}, null);
			}
		});
		mDatas.get(type).add(hm);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ImageTab_Video:
			// The clear-non-locked button is visible only on the video tab.
			mButtonClearNonLock.setVisibility(View.VISIBLE);
			mTabState = "video";
			break;
		case R.id.ImageTab_Photo:
			mButtonClearNonLock.setVisibility(View.INVISIBLE);
			mTabState = "photo";
			break;
		case R.id.ImageTab_Car:
			mButtonClearNonLock.setVisibility(View.INVISIBLE);
			mTabState = "path";
			break;
		case R.id.Button_CleearNonLock:
			MyViews.alertYesNoMessage(this,
					getString(R.string.clear_all_nonlock),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Passes false here and true under Delete All, for the current tab's
							// kind. Afterwards all three lists and adapters are rebuilt from disk,
							// because the rows no longer match the files.
							FileManager.deleteAll(mTabState, false);
							initData();
							initAdapter();
							showFileList();
						}

					}, null);
			break;
		case R.id.Button_DeleteAll:
			MyViews.alertYesNoMessage(this,
					getString(R.string.delete_all),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							FileManager.deleteAll(mTabState, true);
							initData();
							initAdapter();
							showFileList();
						}

					}, null);

			break;

		default:
			break;

		}
		// Runs after every click, so tab switches take effect here. For the two dialog buttons
		// this reshows the current list, and the dialog callbacks reload it later.
		showFileList();
	}
	
	/**
	 * Shows a modal wait dialog and uploads on a background thread. A result of 255 is treated as
	 * success: the file is renamed with a "u" prefix, the icon is set, and the list is refreshed
	 * through mHandler on the main thread. Any other result is shown as a bare number in an alert.
	 * The dialog is dismissed in both cases.
	 */
	private void uploadFile(final String fileName,  final String type,final HashMap<String, Object> hm){

		final ProgressDialog dialog = ProgressDialog.show(FileManagement.this,
				getString(R.string.wait),
				getString(R.string.wait));
		Thread t = new Thread(){
		public void run() {
			final int state = GpsRecoder.uploadFile(
					FileManagement.this,
					FileManager.getFile(type,fileName));
			if (state != 255) {
				mHandler.post(new Runnable() {
					public void run() {
						MyViews.alertMessage(FileManagement.this,
								String.valueOf(state));
					}
				});
			} else {
				final String newName = "u" + fileName;
				FileManager.rename(type,fileName, newName);
				hm.put(KEY_LOCKINIT, R.drawable.file_item_upload);
				mHandler.post(new Runnable() {
					public void run() {
						mAdapters.get(type).notifyDataSetChanged();
					}
				});
			}
			dialog.dismiss();		
			}
		};
		t.start();

	}
	
	/**
	 * Sends an ACTION_VIEW intent with the file URI and a MIME pattern, so another app opens the
	 * file.
	 */
	private void previewFile(String type,File file){
		Intent myIntent = new Intent(Intent.ACTION_VIEW);   
		Uri uri = Uri.fromFile(file);
		myIntent.setDataAndType(uri, type);   
		startActivity(myIntent); 
	}
	
	private void previewPath(String fileName){
		// Looks the file up under FileManager.TYPE_PATH rather than the "path" string used
		// elsewhere.
		previewFile(TYPE_TEXT, FileManager.getFile(FileManager.TYPE_PATH, fileName));
	}

}
