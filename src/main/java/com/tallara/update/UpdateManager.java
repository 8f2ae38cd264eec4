/*
 * Single process-wide holder of one UpdateConfig. Both the server check and the prompt are gated
 * behind the AppUpdate flag, which is read once when the instance is built.
 */
package com.tallara.update;

import android.content.Context;

import com.pdragon.common.ContantReader;
import com.pdragon.common.UserApp;

public class UpdateManager {
	 private static volatile UpdateManager instance = null;
	 public static final String TAG = "Dobest Update";
	 private UpdateConfig config = null;
	 private boolean updateSwitch = false; //升级开关
	 private static final String UPDATE_URL = "https://update.example/UpdateServer/getUpdateInfo.do";
	 	
	 public UpdateManager(Context ctx){
		 config = new UpdateConfig(ctx);
		 updateSwitch = ContantReader.getAdsContantValueBool("AppUpdate", false);
		 UserApp.LogD(TAG, "升级功能开关:"+updateSwitch);
	 }	     
	    
 	/**
 	 * Double-checked locking on the volatile field. Only the first caller's Context builds the
 	 * instance, and later Contexts are ignored.
 	 */
 	public static UpdateManager getInstance(Context ctx) {
		if (instance == null) {
			synchronized (UpdateManager.class) {
				if (instance == null) {
					instance = new UpdateManager(ctx);
				}
			}
		}
		return instance;
	}
	    
   /**
    * 检查升级
    */
	public void checkUpdate(){
	   	if( updateSwitch && config != null ){
	   		config.updateServerConfig(UPDATE_URL);
	   	}
	}
	
	public int checkAppUpdate(){
		return 0;
	}
	
	 /**
	  * 显示升级框
	  */
	 public void showUpdateDialog(){
	  	if( updateSwitch && config != null ){
	  		config.showUpdateInfo();
	  	}
	 }
	
}
