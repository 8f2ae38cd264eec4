/*
 * Keeps the latest accepted update description as a serialized object in app-private storage and
 * decides whether to show an update prompt. The constructor loads that object. updateServerConfig
 * asks the server through Volley for the package, channel and version; on a complete reply it
 * starts DownloadService for the APK, saves the reply with its local path, and only then replaces
 * the shared field. showUpdateInfo prompts only when the stored version is newer than the
 * installed one, the downloaded file's MD5 matches, and today's prompt count in shared preferences
 * is below the server's limit.
 */
package com.tallara.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pdragon.common.BaseActivityHelper;
import com.pdragon.common.UserApp;
import com.pdragon.common.utils.EncryptUtil;
import com.pdragon.common.utils.TypeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;

public class UpdateConfig {
	public static String TAG = UpdateManager.TAG;
	
	public static final String SHOW_UPDATE_DIALOG_COUNT = "SHOW_UPDATE_DIALOG_COUNT";
	public static final String LAST_SHOW_UPDATE_DIALOG_TIME = "LAST_SHOW_UPDATE_DIALOG_TIME";
	
	/**
	 * Stays null until a local file loads or a server reply starts a download; both the prompt
	 * check and URL building read it.
	 */
	private UpdateBean bean ;
	private Context ctx;
	public UpdateConfig(Context ctx) {
		super();
		this.ctx = ctx;
		//载入本地配置
		bean = loadLocalUpdateBean(ctx);
		
	}
	
	/**
	 * 检查条件是否满足弹出弹框的条件
	 */
	private boolean canShowUpdateInfo(){
		if(bean == null || ctx == null){
			return false;
		}
		// ctx must be an Activity here, and a finishing one cannot host the dialog.
		if (((Activity) ctx).isFinishing()) {
			return false;
		}
		// An installed version that cannot be parsed counts as 100.
		int curVer = TypeUtil.ObjectToIntDef(UserApp.getVersionCode(ctx), 100);
		int uptVer = bean.getVercode();
		// For example, installed 5 and server 6 goes on to the file check, while 6 and 6 shows
		// nothing.
		if(curVer < uptVer){
			//如果升级文件正确，返回true
			if(checkUpdateFileExists(bean)){
				return  true;
			}
		}
		return false;
	}
	
	
	
	public void showUpdateInfo(){
		if(canShowUpdateInfo()){
			//条件满足
			int count = getTodayShowCount(); 
			UserApp.LogD(TAG, String.format("今天弹框%d次，最多弹%d次。",count,bean.getShow_count()));
			if(count < bean.getShow_count()){
				UserApp.LogD(TAG, "开始弹出升级框" );
				((Activity) ctx).runOnUiThread(new Runnable(){
					public void run() {
						UpdateAct act = new UpdateAct(new WeakReference<Context>(ctx), bean, false);
						act.show();
					}        		
				});
				 // The count and time are written as soon as the dialog is posted, so a limit of 3
				 // allows prompts at counts 0, 1 and 2.
				 count+=1;
				//修改升级对话框次数
				UserApp.curApp().setSharePrefParamValue(SHOW_UPDATE_DIALOG_COUNT,String.valueOf(count));
				//设置当前时间
				UserApp.curApp().setSharePrefParamValue(LAST_SHOW_UPDATE_DIALOG_TIME,String.valueOf(System.currentTimeMillis()));
				
			}			
		}else {
			UserApp.LogD(TAG, "不需要升级或者没有升级文件。");
		}
	}
	
	/**
	 * 获取更新信息
	 * @param baseUrl  更新URL
	 */
	public void updateServerConfig(final String baseUrl) {		
		//只有wifi下才进行升级
		if(!"wifi".endsWith(BaseActivityHelper.getNetworkTypeStatic())){
			UserApp.LogD(TAG, "升级功能只在wifi下处理。");
			return;
		}
		VolleySingleton singleton = VolleySingleton.getInstance(ctx.getApplicationContext());
		String url  = getUpdateUrl(ctx, baseUrl);
		UserApp.LogD(TAG, "开始请求升级配置文件:"+url);
		Response.Listener<String> serverConfigSuccessListener = new Response.Listener<String>(){
			@Override
			public void onResponse(String result) {
				UserApp.LogD(TAG, "配置文件返回值:" + result);
				Gson gson = new Gson();
				UpdateBean  bean;
				try {
					bean = gson.fromJson(result, UpdateBean.class);
				} catch (JsonParseException e) {
					bean = null;
				}
				// An unparsable reply or update 0 leaves the stored bean and file untouched.
				if(bean == null || bean.getUpdate() == 0){
					//取消升级
				}
				else {
					// A missing MD5, APK URL or log stops here, before any download or save.
					if(bean.getFile_md5() == null||bean.getFile_md5().length() == 0){
						UserApp.LogD(TAG, "更新缺少md5");
						return;
					}
					
					if(bean.getApk_url() == null || bean.getApk_url().length() == 0){
						UserApp.LogD(TAG, "更新更新文件的URL");
						return;
					}
					if(bean.getUpdateLog() == null){
						UserApp.LogD(TAG, "更新缺少日志文件");
						return;
					}
					//构造本地下载文件路径
					String filePath = getExternalCacheDirPath(ctx) + File.separator + UserApp.getAppPkgName(ctx)+"_"+bean.getVercode() + ".apk";
					UserApp.LogD(TAG, String.format("开始下载%s,下载后存放%s",bean.getApk_url(),filePath) );
					Bundle bundle = new Bundle();
					bundle.putString("url",bean.getApk_url());
					bundle.putString("localPath", filePath);					
					Intent it = new Intent().setClass(ctx, DownloadService.class).putExtras(bundle);
					ctx.startService(it);	
					// The path is stored so checkUpdateFileExists can hash that file later. It
					// fails until the download completes and the MD5 matches.
					bean.setFile_path(filePath);
					saveLocalUpdateBean(ctx, bean);					
					//升级下载开始后才设置
					UpdateConfig.this.bean = bean;
				}
			}
		};
		Response.ErrorListener serverConfigErrorListener = new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				UserApp.LogD(TAG, "更新配置文件失败:" + error.getMessage() );
			}
		};
		
		StringRequest request = new StringRequest(url, serverConfigSuccessListener, serverConfigErrorListener);		
		singleton.addToRequestQueue(request);
	}
	

	/**
	 * 构造请求Url。
	 * 如果没有更新文件，以当前版本号为条件请求更新信息。
	 * 如果有更新信息以当前更新的版本号请求更新信息。
	 */
	private String getUpdateUrl(Context ctx,String  baseUrl){
		int vercode;

		//如果存在更新文件而且校验成功，才以更新文件的版本号传入服务器。
		if (bean == null || !checkUpdateFileExists(bean)) {
			vercode = UserApp.getVersionCode(ctx);
		} else {
			vercode = bean.getVercode();
		}


		StringBuffer buffer  = new StringBuffer(baseUrl+"?");
		buffer.append("pkg="+UserApp.getAppPkgName(ctx)+"&");
		buffer.append("chnl="+UserApp.getAppChannelStatic()+"&");
		buffer.append("vercode="+vercode);
		return buffer.toString();
	}
	
	/**
	 * 检查配置文件指定的升级文件是否存在
	 */
	public static boolean checkUpdateFileExists(UpdateBean bean){
		//检查文件是否存在
		boolean result = false;
		// The result stays false if any step fails: no path, no file, empty expected MD5, a
		// hashing exception, or a mismatch.
		String appFullPath = bean.getFile_path();		
		if(appFullPath != null){
			File file =new File(appFullPath);
			if(file.exists()){
				//检查MD5值是否正确
				String uptMD5 = bean.getFile_md5();
				if(!TextUtils.isEmpty(uptMD5))
				{
					
					String fileMD5;
					try {
						fileMD5 = EncryptUtil.getFileMD5String(appFullPath);					
					} catch (Exception e) {						
						return result;
					}
					if(!TextUtils.isEmpty(fileMD5)){
						UserApp.LogD(TAG, "服务器MD5:"+uptMD5+"，本地MD5:"+fileMD5);
						 // This is an exact, case-sensitive string comparison with the server's
						 // value.
						 if(uptMD5.equals(fileMD5)){
							 result = true;
						 }					
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 获取本地配置文件路径
	 */
	private String getUpdateConfigFilePath(Context ctx){
		return ctx.getFilesDir().getAbsolutePath()+"/dobest_update_bean.config";
	}

	/**
	 * 加载本地配置文件
	 */
	private UpdateBean loadLocalUpdateBean(Context ctx ){
		UpdateBean bean = null;
		String filePath = getUpdateConfigFilePath(ctx);
		// Any read failure gives null, which callers treat as no pending update.
		try (FileInputStream in = new FileInputStream(filePath); ObjectInputStream objIn = new ObjectInputStream(in)) {
			bean = (UpdateBean) objIn.readObject();
		} catch (IOException e) {
			UserApp.LogD(TAG, filePath+"文件不存在");
		} catch (ClassNotFoundException e) {
			UserApp.LogD(TAG, "本地更新的配置文件不存在");
		}
		return bean;
	}
	
	/**
	 * 保存本地配置文件
	 */
	private void saveLocalUpdateBean(Context ctx,UpdateBean bean ){
		String filePath = getUpdateConfigFilePath(ctx);
		try (FileOutputStream out = new FileOutputStream(filePath); ObjectOutputStream objOut = new ObjectOutputStream(out)) {
			objOut.writeObject(bean);
		} catch (IOException e) {			
			// A failed write is only printed, and the caller still adopts the bean in memory.
			e.printStackTrace();						
		}		
	}
	
    private  String getExternalCacheDirPath(Context ctx){
    	String cachePath = "";
    	//SDCard是否存在或者是不可以移除
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())||!Environment.isExternalStorageRemovable()){
    		try {
    			// Any exception here, including one from a null external cache dir, falls back to
    			// the internal cache dir.
    			cachePath = ctx.getExternalCacheDir().getPath();
    		} catch (Exception e) {
    			cachePath = ctx.getCacheDir().getPath();
    		}
    	}  	  
    	// The result is an empty string when neither storage condition holds.
    	return cachePath;
    }
    
    /**
     * 获取当天的对话框弹出次数
     */
    private int getTodayShowCount(){
    	int count = 0;
    	long now = System.currentTimeMillis();
    	// A missing key reads as "0", so the gap is huge and a reset follows. An unparsable value
    	// falls back to now, giving a gap of 0.
    	long lastTime = TypeUtil.ObjectToLongDef(UserApp.curApp().getSharePrefParamValue(LAST_SHOW_UPDATE_DIALOG_TIME, "0"),now);
    	// Integer division by one day: a gap of 23 hours gives 0 and keeps the count, while 30
    	// hours gives 1 and resets it.
    	long days = (now - lastTime) / DateUtils.DAY_IN_MILLIS;
    	if( days >= 1 ){
    		count = 0;
    		//修改升级对话框次数
    		UserApp.curApp().setSharePrefParamValue(SHOW_UPDATE_DIALOG_COUNT,String.valueOf(count));
    		//设置当前时间
    		UserApp.curApp().setSharePrefParamValue(LAST_SHOW_UPDATE_DIALOG_TIME,String.valueOf(now));
    	}else {
			count = TypeUtil.ObjectToIntDef(UserApp.curApp().getSharePrefParamValue(SHOW_UPDATE_DIALOG_COUNT, "0"),0);
		}
    	return count;
    }
}
