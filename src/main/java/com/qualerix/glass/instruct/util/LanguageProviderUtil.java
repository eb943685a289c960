/*
 * Reads the server language string from a content provider row whose name column matches
 * "server_language". The result is cached in serverLanguage. getServerLanguage refreshes only when
 * forced or when the cache is empty. getServerLanguageDefault refreshes at most about once per
 * DUR_CHECK milliseconds, based on wall-clock time. All three read paths are synchronized on the
 * instance, so the cache and the timestamp change together.
 */
package com.qualerix.glass.instruct.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class LanguageProviderUtil {
    public static final String TAG = "AudioAi LanguageUtil";

    public static final String NAME_SERVER_LANGUAGE = "server_language";
    public static final String COLUMN_NAME = "contentName";
    public static final String COLUMN_VALUE = "contentValue";
    public static final String AUTHORITIES = "com.qualerix.ai.glass.instruct.server.status";
    public static final String COURSE_PATH = "ServerStatus";
    public static final Uri BASE_URI = Uri.parse("content://" + LanguageProviderUtil.AUTHORITIES);
    public static final Uri COURSE_URI = Uri.withAppendedPath(LanguageProviderUtil.BASE_URI, LanguageProviderUtil.COURSE_PATH);
    /**
     * Refresh window in milliseconds for getServerLanguageDefault.
     */
    public static final int DUR_CHECK = 1000;

    private Context mContext;
    private String serverLanguage;
    private long lastRequestTime;

    public LanguageProviderUtil(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * @param force 是否强制刷新
     * @return 获取服务端语言
     */
    public synchronized String getServerLanguage(boolean force) {
        // A failed query leaves serverLanguage null, so the next non-forced call queries again.
        if (force || TextUtils.isEmpty(serverLanguage)) {
            serverLanguage = requestServerLanguage();
        }
        return serverLanguage;
    }

    public synchronized String getServerLanguageDefault() {
        long now = System.currentTimeMillis();
        // 时间回拨的问题
        if (now > lastRequestTime + DUR_CHECK || now < lastRequestTime - DUR_CHECK) {
            serverLanguage = requestServerLanguage();
            Log.d(TAG, "getServerLanguageDefault server Language : " + serverLanguage);
            // The timestamp is taken after the query, so a slow provider does not eat into the
            // next window. A null result is still cached for the window.
            lastRequestTime = System.currentTimeMillis();
        }
        return serverLanguage;
    }

    public synchronized String requestServerLanguage() {
        String serverLanguage = null;
        try {
            // Only the first matching row is read. Any exception, including a call made after
            // onDestroy, is logged and yields null.
            Cursor cursor = mContext.getContentResolver().query(
                    COURSE_URI, null, COLUMN_NAME + " = ?",
                    new String[] {LanguageProviderUtil.NAME_SERVER_LANGUAGE}, null);
            if (cursor != null ) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int index = cursor.getColumnIndex(COLUMN_VALUE);
                    // A provider without the contentValue column gives index -1, so the result
                    // stays null.
                    if (index >= 0) {
                        serverLanguage = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "requestServerLanguage error" + " time : " + System.currentTimeMillis());
        }

        return serverLanguage;
    }

    public void onDestroy() {
        this.mContext = null;
    }
}
