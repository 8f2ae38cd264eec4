/*
 * A full-screen dialog that shows an update prompt built from an UpdateBean and, on confirm, opens
 * the system installer for the APK at the bean's file_path. onCreate fills in the title, body and
 * button text, using string resources when the bean's values are null or empty. It also increments
 * a persisted show counter and records a show event. A Handler makes the close button visible
 * after the bean's delay, and dismiss drops any pending message. Confirming records an event named
 * from the counter, resets the counter to zero, and starts the install activity. The back key
 * closes the dialog only when it was built as cancelable.
 */
package com.tallara.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pdragon.common.BaseActivityHelper;
import com.pdragon.common.R;
import com.pdragon.common.UserApp;
import com.pdragon.common.utils.TypeUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class UpdateAct extends Dialog implements View.OnClickListener{
    private static final int HANDLE_MSG_SHOW_CLOSE_BUTTON = 10;
    public static String TAG = "Dobest Update";
    private static final String KEY_UPDATE_DIALOG_COUNT = "update_dialog_count";
    private static final String dbt_EVENT = "update_info";
    private UpdateBean bean ;
    private Handler handler ;
    /**
     * Held weakly; onCreate casts the referent to Activity for the cutout setting, so the context
     * passed in must be an Activity.
     */
    private WeakReference<Context> ctx = null;
    private boolean mCancelable;
    /**
     * Number of times the dialog has been shown since the last confirm, as read and incremented in
     * onCreate; onClick uses it to build the event name.
     */
    private int count = 0 ;

    /**
     * 构造对象
     */
    public UpdateAct(WeakReference<Context> context, UpdateBean bean, boolean cancelable) {
        super(context.get(), R.style.Dialog_Fullscreen);
        this.ctx = context;
        this.mCancelable = cancelable ;
        this.bean = bean ;
    }

    /**
     * 第一次会被调用
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dbt_update_dialog);
        //适配刘海屏
        BaseActivityHelper.setDisplayCutoutMode((Activity) ctx.get(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        UserApp.LogD(TAG,bean.toString()) ;

        TextView dbt_update_title = findViewById(R.id.dbt_update_title);
        TextView dbt_update_content = findViewById(R.id.dbt_update_content);
        final Button dbt_update_id_ok = findViewById(R.id.dbt_update_id_ok);
        final Button dbt_update_id_close = findViewById(R.id.dbt_update_id_close);
        String title =  bean.getTitle();
        if(title==null || title.length()==0){
            title= ctx.get().getResources().getString(R.string.UMUpdateTitle);
        }
        String confirm =  bean.getConfirm_content();
        if(confirm==null || confirm.length()==0){
            confirm= ctx.get().getResources().getString(R.string.UMUpdateNow);
        }

        String log = bean.getUpdateLog();
        // Turns literal backslash-n sequences from the bean into real line breaks; a null log
        // becomes an empty body.
        log = log == null ? "" : log.replace("\\n", "\n");
        dbt_update_title.setText(title);
        dbt_update_content.setText(log);
        dbt_update_id_ok.setText(confirm);
        dbt_update_id_ok.setOnClickListener(this);
        dbt_update_id_close.setOnClickListener(this);

        // The counter is stored as a string: a stored "2" becomes 3 and is written back as "3".
        count = TypeUtil.ObjectToInt(UserApp.getSharePrefParamValue(ctx.get(), KEY_UPDATE_DIALOG_COUNT, "0")) ;
        count++;
        UserApp.setSharePrefParamValue(ctx.get(), KEY_UPDATE_DIALOG_COUNT, String.valueOf(count));

        BaseActivityHelper.onEvent(ctx.get(), dbt_EVENT,"ShowDailog");

        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==HANDLE_MSG_SHOW_CLOSE_BUTTON){
                    dbt_update_id_close.setVisibility(View.VISIBLE);
                }
                super.handleMessage(msg);
            }
        };
        // The delay is converted from seconds to milliseconds, so the default of 3 gives 3000 ms;
        // until the message arrives, the close button keeps the visibility set by the layout.
        handler.sendEmptyMessageDelayed(HANDLE_MSG_SHOW_CLOSE_BUTTON, bean.getDelay_show_close_button() * DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.dbt_update_id_ok == id) {
            String eventId;
            //统计确认次数并上传
            if(count<=5){
                eventId = String.format(Locale.getDefault(),"confirm_%d",count);
            }else{
                eventId = "confirm_morethen5";
            }
            BaseActivityHelper.onEvent(ctx.get(), dbt_EVENT, eventId);
            //清零
            UserApp.setSharePrefParamValue(ctx.get(), KEY_UPDATE_DIALOG_COUNT, "0");
            //调用系统安装页面
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // This MIME type makes the system open its package installer for the file URI.
            intent.setDataAndType(Uri.fromFile(new File(bean.getFile_path())), "application/vnd.android.package-archive");
            ctx.get().startActivity(intent);
            dismiss();
        } else if (R.id.dbt_update_id_close == id) {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void dismiss() {
        super.dismiss();
        if(handler!=null){
            // Removing pending messages stops the close-button message from running after
            // dismissal, and nulling the handler makes a repeated dismiss skip this step.
            handler.removeCallbacksAndMessages(null);
            handler = null ;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        do{
            // When the dialog is not cancelable, the back key returns false directly, so the
            // dialog's own back handling never runs; other keys go to super.
            if(KeyEvent.KEYCODE_BACK == keyCode){
                if(this.mCancelable){
                    dismiss();
                    bRet = true;
                    break;
                }
                return false;
            }
        }while(false);
        return bRet? true:super.onKeyDown(keyCode, event);
    }
}
