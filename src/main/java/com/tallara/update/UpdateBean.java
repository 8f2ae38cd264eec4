/*
 * A Serializable holder for update settings: an update flag, version code, APK URL and local file
 * path, MD5, dialog title and button text, the close-button delay and a daily show count, and
 * update notes in seven languages. Fields are accessed through plain getters and setters, and the
 * two counters default to 3 when nothing sets them. getUpdateLog selects one note for display, and
 * UpdateAct turns a null result into empty text. toString builds a one-line summary that UpdateAct
 * writes to its log.
 */
package com.tallara.update;

import java.io.Serializable;

public class UpdateBean implements Serializable {
	

    /**
     * A fixed value lets Java serialization match serialized instances to this class; changing it
     * makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 285039607640178004L;
    private int update;
    private int vercode;
    private String apk_url;
    private String zh_log;
    private String en_log;
    private String fr_log;
    private String it_log;
    private String de_log;
    private String ko_log;
    private String ja_log;
    private String file_md5 ;
    private String title ;
    private String confirm_content;
    /**
     * UpdateAct passes this path to the system installer when the user confirms.
     */
    private String file_path ;
    /**
     * Measured in seconds; UpdateAct multiplies it by 1000, so 0 makes the close button appear
     * almost at once.
     */
    private int delay_show_close_button = 3 ;
    private int show_count = 3 ;

    public int getUpdate() {
        return update;
    }

    public void setUpdate(int update) {
        this.update = update;
    }

    /**
     * @return 内部版本号
     */
    public int getVercode() {
        return vercode;
    }

    public void setVercode(int vercode) {
        this.vercode = vercode;
    }

    /**
     * @return 安装包地址
     */
    public String getApk_url() {
        return apk_url;
    }

    public void setApk_url(String apk_url) {
        this.apk_url = apk_url;
    }

    /**
     * @return 升级日志 中文
     */
    public String getZh_log() {
        return zh_log;
    }

    public void setZh_log(String zh_log) {
        this.zh_log = zh_log;
    }

    /**
     * @return 升级日志 英文
     */
    public String getEn_log() {
        return en_log;
    }

    public void setEn_log(String en_log) {
        this.en_log = en_log;
    }

    /**
     * @return 升级日志 法语
     */
    public String getFr_log() {
        return fr_log;
    }

    public void setFr_log(String fr_log) {
        this.fr_log = fr_log;

    }

    /**
     * @return 升级日志 意大利
     */
    public String getIt_log() {
        return it_log;
    }

    public void setIt_log(String it_log) {
        this.it_log = it_log;
    }

    /**
     * @return 升级日志 德语
     */
    public String getDe_log() {
        return de_log;
    }

    public void setDe_log(String de_log) {
        this.de_log = de_log;
    }

    /**
     * @return 升级日志 韩语
     */
    public String getKo_log() {
        return ko_log;
    }

    public void setKo_log(String ko_log) {
        this.ko_log = ko_log;
    }

    /**
     * @return 升级日志 日语
     */
    public String getJa_log() {
        return ja_log;
    }

    public void setJa_log(String ja_log) {
        this.ja_log = ja_log;
    }

    /**
     * @return 文件MD5
     */
    public String getFile_md5() {
        return file_md5;
    }
    public void setFile_md5(String file_md5) {
        this.file_md5 = file_md5;
    }
    /**
     * @return 升级对话框标题
     */
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return 升级对话框确认按钮文本
     */
    public String getConfirm_content() {
        return confirm_content;
    }
    public void setConfirm_content(String confirm_content) {
        this.confirm_content = confirm_content;
    }
    /**
     * @return APK下载的路径
     */
    public String getFile_path() {
        return file_path;
    }
    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    /**
     * @return 延迟显示关闭按钮的秒数
     */
    public int getDelay_show_close_button() {
        return delay_show_close_button;
    }
    public void setDelay_show_close_button(int delay_show_close_button) {
        this.delay_show_close_button = delay_show_close_button;
    }

    /**
     * 每日弹出次数
     * @return 每日弹出次数
     */
    public int getShow_count() {
        return show_count;
    }
    public void setShow_count(int show_count) {
        this.show_count = show_count;
    }

    /**
     * 按中、英、法、意、德、韩、日的顺序取第一个非空的更新日志
     * @return 更新日志，全部为空时返回null
     */
    public String getUpdateLog(){
        String text = null ;
        // An empty string counts as missing, so zh_log "" with en_log "Fixes" returns "Fixes".
        if(zh_log!=null && zh_log.length()>0){
            text = zh_log;
        }else if(en_log!=null && en_log.length()>0){
            text = en_log;
        }else if(fr_log!=null && fr_log.length()>0){
            text = fr_log;
        }else if(it_log!=null && it_log.length()>0){
            text = it_log;
        }else if(de_log!=null && de_log.length()>0){
            text = de_log;
        }else if(ko_log!=null && ko_log.length()>0){
            text = ko_log;
        }else if(ja_log!=null && ja_log.length()>0){
            text = ja_log;
        }
        return text ;
    }
    @Override
    public String toString() {
        // The content slot uses getUpdateLog, so it shows whichever note was chosen, and a null
        // title or note prints as "null".
        return String.format("%d秒后展示关闭按钮,每天弹出%d次, 升级标题:%s, 升级内容："+
                             "%s， 确定按钮文本:%s",
                delay_show_close_button, show_count , title, getUpdateLog(), confirm_content   );
    }
}
