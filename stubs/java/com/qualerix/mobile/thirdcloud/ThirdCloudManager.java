/*
 * Stand-in for the cloud account (sign-in) service SDK: no network. After init it issues a token
 * for a non-empty key and secret, gives the user (the key) behind a token it issued, and answers
 * an error for anything else and before init.
 */
package com.qualerix.mobile.thirdcloud;

import android.content.Context;
import android.text.TextUtils;

import com.qualerix.mobile.thirdcloud.bean.ThirdUserInfoData;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ThirdCloudManager {
    /** Test or production service; the stand-in serves both alike. */
    public static boolean isTest;
    private static final ThirdCloudManager INSTANCE = new ThirdCloudManager();

    private boolean initialized;
    private final Map<String, ThirdUserInfoData> users = new HashMap<>();

    public static ThirdCloudManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        initialized = true;
    }

    public void getThreeCloudToken(Context context, String key, String security, IThirdCloudCallback callback) {
        if (!initialized) {
            callback.error("not initialized");
        } else if (TextUtils.isEmpty(key) || TextUtils.isEmpty(security)) {
            callback.error("empty key or secret");
        } else {
            String token = UUID.nameUUIDFromBytes((key + "\n" + security).getBytes(StandardCharsets.UTF_8)).toString();
            users.put(token, new ThirdUserInfoData(key));
            callback.success(token);
        }
    }

    public void getUserInfo(String token, IUserInfoCallback callback) {
        if (!initialized) {
            callback.error("not initialized");
        } else if (!users.containsKey(token)) {
            callback.error("invalid token");
        } else {
            callback.success(users.get(token));
        }
    }

    public void onDestroy(Context context) {
        initialized = false;
        users.clear();
    }
}
