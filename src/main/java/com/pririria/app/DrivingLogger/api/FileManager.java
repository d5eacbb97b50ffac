/*
 * Static helpers for the logger's storage tree on external storage, with one subfolder per type
 * (video, photo, path) and files named by creation time. filing keeps room for a new video segment
 * by deleting the oldest unlocked video until both the folder budget and the free card space leave
 * at least MIN_VIDEO_SIZE. All sizes are whole megabytes from integer division. Videos whose names
 * start with "l" are locked and pass neither filefilter, deleteEarliestFile nor
 * deleteAll(type,false).
 */
package com.pririria.app.DrivingLogger.api;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.util.EncodingUtils;

public class FileManager {
	/**
	 * In megabytes, compared against the values from getDirectorySize and getSDCardFreeSize.
	 */
	public static final int MIN_VIDEO_SIZE=50;
	
	public static final String TYPE_VIDEO="video";
	public static final String TYPE_PHOTO="photo";
	public static final String TYPE_PATH="path";
	
	/**
	 * Ends with a slash, so a type name is appended directly, and the empty type "" names the root
	 * itself.
	 */
	public static String file_path=Environment.getExternalStorageDirectory().toString()+"/DrivingLogger/";
	
	private static FileManagerListener mListener=null;
	
	/**
	 * File.list returns null when the folder does not exist.
	 */
	public static String[] getFileList(String type){
		File path=new File(file_path+type);
		return path.list();
	}
	
	public static void rename(String type,String oldName,String newName){
		new File(file_path+type+"/"+oldName).renameTo(new File(file_path+type+"/"+newName));	
	}

	public static boolean delete(String type,String name){
		return new File(file_path+type+"/"+name).delete();
	}
	
	/**
	 * With all false, only unlocked .3gp files are removed.
	 */
	public static void deleteAll(String type,boolean all){
		File file=new File(file_path+type);
		File file_list[]=(all)?file.listFiles():file.listFiles(filefilter);
		
		if(file_list.length==0)
			return ;
		for(int i=0,size=file_list.length;i<size;i++){
			file_list[i].delete();
		}
	}
	
	public static void initRootDirectory(){
		FileManager.initTypeDirectory("");
		FileManager.initTypeDirectory(TYPE_VIDEO);
		FileManager.initTypeDirectory(TYPE_PHOTO);
		FileManager.initTypeDirectory(TYPE_PATH);
	}

	/**
	 * mkdir creates only the last level, which is why initRootDirectory creates the root ("")
	 * before the type folders.
	 */
	public static void initTypeDirectory(String type){
		File file=new File(file_path+type);
		if(!file.exists())
			file.mkdir();
	}
	
	// unlocked videos only; locked ones are prefixed with "l"
	static FilenameFilter filefilter=new FilenameFilter() {
		
		@Override
		public boolean accept(File dir, String filename) {
			if (filename.startsWith("l")) {
				return false;
			}
			return filename.endsWith(".3gp");
		}
	};
	
	/**
	 * Finds the oldest unlocked video by stripping every non-digit from its name. A name in
	 * getNewFile's pattern "yyyy-MM-dd HH_mm_ss" yields 14 digits that sort numerically in time
	 * order, and a double holds 14 digits exactly. Returns false when there is nothing to delete.
	 */
	public static boolean deleteEarliestFile(){
		File file=new File(file_path+TYPE_VIDEO);
		File file_list[]=file.listFiles(filefilter);
		
		if(file_list==null||file_list.length==0)
			return false;
		
		int size=file_list.length,index=-1;
		double time=Double.MAX_VALUE;
		
		for(int i=0;i<size;i++){
			double tmp=Double.parseDouble(file_list[i].getName().replace(".3gp","").replaceAll("[\\D]", ""));
			if(tmp<time){
				time=tmp;
				index=i;
			}
		}
		
		if(index==-1)
			return false;
		
		file_list[index].delete();
		return true;
		
	}
	
	public static File getFile(String type,String name){
		return new File(file_path+type+"/",name);
	}
		
	/**
	 * Names come from the current time to the second, so two calls in the same second give the
	 * same file. Unknown types use the type itself as the extension. A null type returns null.
	 */
	public static File getNewFile(String type){
		
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		StringBuffer fileName=new StringBuffer();
		fileName.append(sdf.format(Calendar.getInstance().getTime()));
		
		if(type==null)
			return null;

		if(type.equals(TYPE_PATH))
			fileName.append(".xml");
		else if(type.equals(TYPE_PHOTO))
			fileName.append(".jpeg");
		else if(type.equals(TYPE_VIDEO))
			fileName.append(".3gp");
		else
			fileName.append(".").append(type);
		
		return new File(file_path+type+"/",fileName.toString());
	}
	
	/**
	 * Example: a budget of 1000 MB with the folder at 980 MB leaves 20, which is below 50, so the
	 * oldest unlocked video is deleted and the folder is measured again. Locked files count toward
	 * the size but are never deleted, so if they alone fill the budget the call returns false.
	 * When the card is not mounted, the free size is -1, so the loop goes on until
	 * deleteEarliestFile has nothing to delete.
	 */
	public static boolean filing(int maxDirectorySize){
		
		long directorySize=getDirectorySize(TYPE_VIDEO);
		while((maxDirectorySize-directorySize)<MIN_VIDEO_SIZE || getSDCardFreeSize()<MIN_VIDEO_SIZE){
			if(!deleteEarliestFile()){
				if(mListener!=null)
					mListener.onFilingError();
				return false;
			}
			directorySize=getDirectorySize(TYPE_VIDEO);
		}
		return true;
	}
	
	public static void setListener(FileManagerListener listener){
		mListener=listener;
	}
	
	/**
	 * Sums only the direct children, then divides down to whole megabytes, so a folder under 1 MB
	 * reports 0. A missing folder also reports 0.
	 */
	public static long getDirectorySize(String type){
		
		File file=new File(file_path+type);
		File[] file_list=file.listFiles();
		if(file_list!=null){
			long filesize=0;
			for(int i=0,size=file_list.length;i<size;i++){
				filesize+=file_list[i].length();
			}
			return filesize/1024/1024;
		}
		return 0;
	}

	/**
	 * Multiplies in long before dividing, so large cards do not overflow int. Returns -1 when
	 * storage is not mounted.
	 */
	public static long getSDCardFreeSize() {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File pathFile=Environment.getExternalStorageDirectory();
			StatFs statfs=new StatFs(pathFile.getPath());
			long nBlockSize=statfs.getBlockSize();
			long nAvailableBlocks=statfs.getAvailableBlocks();
			return nAvailableBlocks*nBlockSize/1024/1024;
		}
		return -1;
	}
	
	public static long getSDCardSize(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File pathFile=Environment.getExternalStorageDirectory();
			StatFs statfs=new StatFs(pathFile.getPath());
			long nBlockSize=statfs.getBlockSize();
			long nBlockCount=statfs.getBlockCount();
			return nBlockCount*nBlockSize/1024/1024;
		}
		return -1;
	}
	
	/**
	 * createNewFile returns true only when the file did not exist. In that case the new empty file
	 * is kept and "" is returned. Otherwise the whole file is decoded as UTF-8, and any I/O error
	 * also yields "".
	 */
	public static String readFile(Context context,File file){
		String result = "";

		try {
			boolean createSuccess = file.createNewFile();

			 if (!createSuccess)
			 {
				FileInputStream fin =new FileInputStream(file);
				try {
					int length = (int)file.length();
					byte[] buffer = new byte[length];
					fin.read(buffer, 0, length);
					result=EncodingUtils.getString(buffer, "UTF-8");
				} finally {
					fin.close();
				}
			}
		} 
		catch (FileNotFoundException e){}
		catch (IOException e){}
		return result;
	}
	
	/**
	 * Deletes every zero-byte file in the video folder, locked or not.
	 */
	public static void cleanupEmptyFile(){
		File path=new File(file_path+TYPE_VIDEO);
		File[] file_list=path.listFiles();
		
		if(file_list==null)
			return ;

		for(int i=0,size=file_list.length;i<size;i++){
			if(file_list[i].length()==0){
				file_list[i].delete();
			}
		}
	}
}
