/*
 * Keeps the user name, password and login status in memory in one lazily created shared instance.
 * Status starts as NOT_LOGIN and changes only through setStatus. Nothing here is saved, so every
 * value resets when the process restarts.
 */
package com.brivitor.earthquakewarning.domain;

import android.content.Context;

public class LoginStore {

    public static final String NOT_LOGIN = "未登录";
    public static final String LOGGED_IN = "已登录";

    private static LoginStore mInstance;

    private String mUserName;
    private String mUserPwd;
    private String mStatus = NOT_LOGIN;

    public static LoginStore sharedInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LoginStore(context);
        }
        return mInstance;
    }

    private LoginStore(Context context) {}

    public void setUserInfo(String userName, String userPwd) {
        this.mUserName = userName;
        this.mUserPwd = userPwd;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getStatus(){
        return this.mStatus;
    }

    public String getUserName(){
        return this.mUserName;
    }
}
