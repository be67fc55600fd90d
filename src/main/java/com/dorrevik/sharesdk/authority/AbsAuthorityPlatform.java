/*
 * Base class for per-platform OAuth code flows. A caller builds the start URL with getAuthorityUrl
 * and passes redirect URLs to saveAccessCodeParam until one carries a code. It then calls
 * startAuthTask, which runs the subclass's getAccessToken on an AsyncTask worker thread. The
 * result goes to the listener's onSuccess or onFailure on the main thread. Subclasses send the
 * code held in mCodeParam in their token exchange.
 */
package com.dorrevik.sharesdk.authority;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.utils.LogUtil;

/**
 * 授权抽象类
 */
public abstract class AbsAuthorityPlatform {
    protected Context context;
    protected AuthorityResultListener listener;
    protected String errorMsg; //授权出现异常错误时的反馈
    protected String mCodeParam; //授权成功后返回的code
    private boolean mHasRequested; //是否已发起授权请求

    protected AbsAuthorityPlatform(Context context) {
        this.context = context;
        // Default failure text. errorMsg is read only when the task ends, so a subclass can
        // replace it during getAccessToken.
        this.errorMsg = context.getString(R.string.dorrevik_sharesdk_authority_failure);
    }

    /**
     * 获取此平台的认证url
     */
    public abstract String getAuthorityUrl();

    public void setAuthResultListener(AuthorityResultListener listener) {
        this.listener = listener;
    }

    /**
     * 保存授权返回的code
     *
     * @param url 包含code的url
     * @return true 已有code, false 没有code
     */
    public synchronized boolean saveAccessCodeParam(String url) {
        // A URL without a code, or one that makes parseTheCodeParam throw, leaves any earlier code
        // in place, so the result stays true once a code has been seen.
        String code = null;
        try {
            code = parseTheCodeParam(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(code)) {
            mCodeParam = code;
        }
        return !TextUtils.isEmpty(mCodeParam);
    }

    /**
     * 开始授权的异步任务
     */
    public void startAuthTask() {
        // The task starts at most once per instance; any later call, even after a failure, does
        // nothing, so a retry needs a new platform object.
        if (!mHasRequested) {
            LogUtil.error("yjt","开始认证！ 平台："+this.getClass().getName());
            new LoadTask().execute();
            mHasRequested = true;
        }
    }

    /**
     * 获取当前平台的accessToken,并进行保存
     */
    protected abstract boolean getAccessToken();
    protected abstract String parseTheCodeParam(String url) throws Exception;

    private class LoadTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs on the worker thread, so the network exchange inside getAccessToken stays off
            // the main thread.
            return getAccessToken();
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            // listener is read when the task ends, so a listener set after startAuthTask still
            // gets the result; with none set, the result is dropped.
            if (listener != null) {
                if (!isSuccess) {
                    listener.onFailure(errorMsg);
                } else {
                    listener.onSuccess();
                }
            }
        }
    }

    public interface AuthorityResultListener {
        public void onSuccess();
        public void onFailure(String errormsg);
    }
}
