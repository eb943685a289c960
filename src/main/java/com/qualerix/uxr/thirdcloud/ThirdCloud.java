/*
 * Exposes ThirdCloudManager operations to Unity. init stores the current Unity activity and
 * initializes the manager, the token and user-info methods forward their requests to it, and
 * uninit hands the same context to onDestroy. Results come back asynchronously: the CallbackBean's
 * param is set to "success-" or "error-" followed by the payload, and
 * UnityCallBridge.notifyUnityCall then delivers it. The token request passes the stored context,
 * so it depends on init having run first; before that the field is null.
 */
package com.qualerix.uxr.thirdcloud;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qualerix.mobile.thirdcloud.IThirdCloudCallback;
import com.qualerix.mobile.thirdcloud.IUserInfoCallback;
import com.qualerix.mobile.thirdcloud.ThirdCloudManager;
import com.qualerix.mobile.thirdcloud.bean.ThirdUserInfoData;
import com.qualerix.unitycallbridge.Command.CallbackBean;
import com.qualerix.unitycallbridge.UnityCallBridge;
import com.qualerix.unitycallbridge.annotation.UnityMethod;
import com.qualerix.unitycallbridge.annotation.UnityParam;
import com.qualerix.unitycallbridge.annotation.UnityService;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.UXRBaseFragment;
import com.unity3d.player.UnityPlayer;

@UnityService("ThirdCloud")
public class ThirdCloud extends UXRBaseFragment {

    private static final String TAG = "ThirdCloud";
    /**
     * serializeSpecialFloatingPointValues lets NaN or infinite values in the user info serialize
     * instead of making toJson throw.
     */
    private static final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    /**
     * Set only by init, and reused by the token request and by uninit.
     */
    private Context context;

    @UnityMethod
    public void init() {
        LogX.e("init");

        try {
            // The activity that is current at init time is kept; a later activity change is not
            // picked up.
            context = UnityPlayer.currentActivity;
            ThirdCloudManager.getInstance().init(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UnityMethod
    public void testEnv(@UnityParam("isTest") boolean isTest) {
        LogX.e("testEnv");
        // A static field, so the flag applies to the manager for every ThirdCloud instance, not
        // just this one.
        ThirdCloudManager.isTest = isTest;
    }

    @UnityMethod
    public void getThreeCloudToken(@UnityParam("key") String key,
                                   @UnityParam("security") String security,
                                   CallbackBean callbackBean) {
        LogX.e("getThreeCloudToken");

        // If the request throws here, callbackBean gets the exception's message as an error.
        try {
            ThirdCloudManager.getInstance().getThreeCloudToken(context, key, security, new IThirdCloudCallback() {
                @Override
                public void success(String token) {
                    LogX.e("success");
                    // For example, a token abc reaches Unity as the param success-abc.
                    callbackBean.setParam("success-" + token);
                    UnityCallBridge.notifyUnityCall(callbackBean);
                }

                @Override
                public void error(String errorMessage) {
                    LogX.e("error: " + errorMessage);
                    callbackBean.setParam("error-" + errorMessage);
                    UnityCallBridge.notifyUnityCall(callbackBean);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callbackBean.setParam("error-" + e.getMessage());
            UnityCallBridge.notifyUnityCall(callbackBean);
        }
    }

    @UnityMethod
    public void getUserInfo(@UnityParam("token") String token,
                            CallbackBean callbackBean) {
        try {
            ThirdCloudManager.getInstance().getUserInfo(token, new IUserInfoCallback() {
                @Override
                public void success(ThirdUserInfoData thirdUserInfoData) {
                    LogX.e("success: " + thirdUserInfoData.getUserName());

                    // The whole user info object becomes JSON, so Unity receives success- followed
                    // by that JSON text.
                    String userI = gson.toJson(thirdUserInfoData);
                    LogX.e("userI: " + userI);
                    callbackBean.setParam("success-" + userI);
                    UnityCallBridge.notifyUnityCall(callbackBean);
                }

                @Override
                public void error(String errorMessage) {
                    LogX.e("error: " + errorMessage);
                    callbackBean.setParam("error-" + errorMessage);
                    UnityCallBridge.notifyUnityCall(callbackBean);
                }
            });
        } catch (Exception e) {
            // Unlike getThreeCloudToken, an exception here is only printed and Unity gets no
            // callback.
            e.printStackTrace();
        }
    }

    @UnityMethod
    public void uninit() {
        LogX.e("uninit");

        try {
            // Uses the context stored by init; any exception from the manager is printed and
            // otherwise ignored.
            ThirdCloudManager.getInstance().onDestroy(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
