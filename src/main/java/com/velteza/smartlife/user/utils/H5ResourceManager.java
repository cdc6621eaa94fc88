/*
 * Keeps the app's HTML pages in a "htmls" folder under the app's files directory and updates them
 * from a server. On the first run, init copies the bundled "htmls" asset tree there and writes a
 * tag.dat marker file. Later runs, or the first run when a network is connected, ask the server
 * for a theme update. If the returned timestamp differs from the stored one, a JSON manifest is
 * fetched and each listed file is downloaded when it is missing or its MD5 differs from the listed
 * hash. handleUpdateInfo stores themesPath and timeStamp, downloadFile sets downloadFailed, and
 * downloadFiles reads all three, so one update pass must finish before the next one starts.
 */
package com.velteza.smartlife.user.utils;

import android.content.pm.PackageManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.SmartApplication;
import com.velteza.smartlife.user.bean.H5Bus;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.xbus.Bus;
import com.netease.nim.uikit.common.util.string.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class H5ResourceManager {
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static H5ResourceManager instance;
	/**
	 * Absolute path with a trailing slash, so "tag.dat" and manifest filenames can be appended
	 * directly.
	 */
	private static String htmlDir = SmartApplication.application.getFilesDir().getAbsolutePath()+"/htmls/";
	public static String HTML_ROOT_DIR = "file://"+SmartApplication.application.getFilesDir().getAbsolutePath()+"/htmls/";
	/**
	 * Set to true when the tag file is found and after each download pass.
	 */
	public static boolean isUpdata = false;
	
	public static H5ResourceManager getInstance(){
		if(instance == null){
			instance = new H5ResourceManager();
		}
		return instance;
	}
	
	/**
	 * The tag file marks that assets were already copied, so its absence means a first run.
	 */
	public void init(){
		if(isTagFileExists()){
			checkThemeUpdate();
		}else{
			initFromAssets();
		}
	}
	
	private void checkThemeUpdate(){
		String versionName = "";
		try {
			versionName = SmartApplication.application.getPackageManager().getPackageInfo(SmartApplication.application.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// versionName only decides whether the request is made; the request itself sends the fixed
		// softVersion "1.2".
		if(!TextUtils.isEmpty(versionName)){
			ArrayMap<String, String> par = new ArrayMap<>();
			par.put("methodName", "/themesRest/getThemesUpdate");
			par.put("softVersion", "1.2");
			par.put("type","app");
			HttpClient.http(par, new Action1<JSONObject>() {
				@Override
				public void call(JSONObject o) {
					ApiResponse entry = JSON.parseObject(o.toJSONString(), ApiResponse.class);
					// A timestamp equal to the stored one means this update was already applied,
					// so nothing is downloaded.
					if(entry != null && entry.isResult()
							&& entry.getContent() != null
								&& !TextUtils.equals(UserPrefs.getInstance().getLastUpdateH5Time(),
										entry.getContent().getTimeStamp())){
						handleUpdateInfo(entry);
					}
				}
			});
		}
	}
	
	/**
	 * These three fields hold the state of the current update pass and are read by downloadFiles
	 * on another thread.
	 */
	private String themesPath = "";
	private String timeStamp = "";
	private boolean downloadFailed = false;
	private void handleUpdateInfo(ApiResponse entry){
		Log.w("test_bug", "getNewVersionFile");
		String updateUrl = entry.getContent().getUpdateJsonPath();
		themesPath = entry.getContent().getThemesPath();
		timeStamp = entry.getContent().getTimeStamp();
		// Bytes are collected in full before decoding as UTF-8, so a multi-byte character split
		// across two reads stays intact. Any exception leaves the builder empty, and onNext then
		// skips the update.
		Observable.just(updateUrl).observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
		.map(i -> {
		    StringBuilder builder = new StringBuilder();
		    try {
		        URL downloadUrl = new URL(i);
		        InputStream inputStream = downloadUrl.openStream();
		        try {
		        if (inputStream != null) {
		            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		            byte[] buffer = new byte[10240];
		            for (int n; (n = inputStream.read(buffer)) != -1 ; ) {
		                bytes.write(buffer, 0, n);
		            }
		            builder.append(bytes.toString("UTF-8"));
		        }
		        } finally {
		        try {
		            inputStream.close();
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		        }
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		    return builder.toString();
		}).subscribe(new Subscriber<String>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
			}

			@Override
			public void onNext(String o) {
		        if(!TextUtils.isEmpty(o)) {
		            // The manifest is a JSON array of entries, each with a filename and a hash.
		            List<FileInfo> beans = JSONObject.parseArray(o, FileInfo.class);
		            scheduleDownload(beans);
		        }
			}
		});
	}

	private void scheduleDownload(List<FileInfo> beans){
		Observable.just(beans).subscribeOn(Schedulers.newThread()).subscribe(new Subscriber<List<FileInfo>>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {

			}

			@Override
			public void onNext(List<FileInfo> beans) {
				downloadFiles(beans);
			}
		});
	}
	private void downloadFiles(List<FileInfo> entrys){
		// Reset at the start of each pass, so one failed file stops the timestamp from being saved
		// and the update is retried next time.
		downloadFailed = false;
		for(int i = 0; i < entrys.size(); ++i){
			FileInfo bean = entrys.get(i);
			File file = new File(htmlDir, bean.getFilename());
			// Entries that resolve outside htmlDir are skipped, for example a filename of "../x".
			if(!isInsideHtmlDir(file)){
				continue;
			}
			if(file.exists()){
				// The hash is compared in upper case, so an unchanged file is not downloaded
				// again.
				String md5 = StringUtil.getMD5Checksum(file.getAbsolutePath()).toUpperCase();
				if(!TextUtils.equals(bean.getHash(), md5)){
					downloadFile(themesPath+bean.getFilename(), file);
				}
			}else{
				try{
					// This fails when the parent folder is missing, for example "js/app.js" with
					// no "js" folder yet. The parent folders are then created and the file is
					// created again.
					file.createNewFile();
				}catch(Exception e){
					String path  = file.getAbsolutePath();
					File dir = new File(path.substring(0, path.lastIndexOf("/")));
					dir.mkdirs();
					try{
						file.createNewFile();
					}catch(IOException ioe){
						ioe.printStackTrace();
					}
				}
				downloadFile(themesPath+bean.getFilename(), file);
			}
		}
		Log.w("test_bug", "download finish");
		isUpdata = true;
		Bus.getDefault().post(new H5Bus());
		// The H5Bus event is posted even after a failure, but the timestamp is only stored when
		// every download succeeded.
		if(!downloadFailed){
			UserPrefs.putLastUpdateH5Time(timeStamp);
		}
	}

	private boolean isInsideHtmlDir(File file){
		try {
			// Adding the separator stops a sibling folder such as "htmls2/a.html" from passing the
			// prefix check.
			String base = new File(htmlDir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void initFromAssets(){
		String[] fileNames = listAssets("htmls");
		if(fileNames != null){
			for(int i = 0; i < fileNames.length; ++i){
				// mkdirs does nothing when the folder exists, so calling it inside the loop is
				// harmless.
				makeDir("htmls");
				copyAssetEntry(fileNames[i], "htmls");
			}
			// The marker is written only after all copies are attempted, so init copies again if
			// the app stops before this point.
			writeTagFile();
			if(CommonUtils.isConnected()){
				checkThemeUpdate();
			}
		}
	}
	
	private void writeTagFile(){
		File file = new File(htmlDir+"tag.dat");
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private boolean isTagFileExists(){
		File file = new File(htmlDir+"tag.dat");
		// Also sets isUpdata as a side effect, so init updates that flag.
		isUpdata = file.exists();
		return file.exists();
	}
	
	private void copyAssetEntry(String fileName, String dirName){
		// Recurses into asset folders and mirrors each relative path under the files directory.
		if(isDirectoryName(fileName)){
			String dirName2 = dirName + "/"+fileName;
			makeDir(dirName2);
			String[] fileNames = listAssets(dirName2);
			if(fileNames != null){
				for(int i = 0; i < fileNames.length; ++i){
					copyAssetEntry(fileNames[i], dirName2);
				}
			}
		}else{
			Log.w("test_bug","start copy file = "+dirName+"/"+fileName);
			copyAssetFile(fileName, dirName);
		}
	}
	
	/**
	 * Overwrites outFile with the response body; an exception sets downloadFailed for the current
	 * pass.
	 */
	private void downloadFile(String inFilePath, File outFile){
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new URL(inFilePath).openStream();
			out = new FileOutputStream(outFile);
			byte[] bytesIn = new byte[1024 * 20];
			int read = 0;
			while ((read = in.read(bytesIn)) != -1) {
				out.write(bytesIn, 0, read);
			}
			out.flush();
			Log.w("test_bug","download ok file = "+outFile.getName()+" path = "+outFile.getAbsolutePath());
		} catch (Exception e) {
			Log.w("test_bug","download faild file = "+outFile.getName()+" path = "+outFile.getAbsolutePath());
			downloadFailed = true;
			e.printStackTrace();
		} finally {
			try {
				if(out != null){
					out.close();
				}
				if(in != null){
					in.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
	private void copyAssetFile(String fileName, String dir){
		InputStream in = null;
		OutputStream out = null;
		try {
			in = SmartApplication.application.getAssets().open(dir+"/"+fileName);
			// The asset path "dir/fileName" maps to the same relative path under the files
			// directory.
			File file =  new File(SmartApplication.application.getFilesDir().getAbsolutePath()+"/"+dir+"/"+fileName);
			file.getParentFile().mkdirs();
			file.createNewFile();
			out = new FileOutputStream(file);
			byte[] bytesIn = new byte[1024 * 20];
			int read = 0;
			while ((read = in.read(bytesIn)) != -1) {
				out.write(bytesIn, 0, read);
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(out != null){
					out.close();
				}
				if(in != null){
					in.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
	private void makeDir(String dirName){
		File file = new File(SmartApplication.application.getFilesDir().getAbsolutePath()+"/"+dirName);
		file.mkdirs();
	}
	
	/**
	 * Returns null when listing fails, and every caller checks for null before looping.
	 */
	private String[] listAssets(String dirName){
		String[] fileNames = null;
		try {
			fileNames = SmartApplication.application.getAssets().list(dirName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileNames;
	}
	
	// Asset entries without a dot are treated as directories
	private boolean isDirectoryName(String fileName){
		return !fileName.contains(".");
	}
}
