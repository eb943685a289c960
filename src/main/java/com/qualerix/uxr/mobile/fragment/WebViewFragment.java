/*
 * Portrait panel that hosts a web page with back and reset controls for a Unity player. Back opens
 * a confirmation dialog whose exit choice sends the back key code to Unity as a down then up
 * notification, and reset sends the head-reset code the same way. The web view runs with
 * JavaScript and DOM storage, loads pages passed to loadWebViewUrl, and hands URLs with two listed
 * app schemes to outside apps instead of loading them. onDestroyView detaches and destroys the web
 * view and clears the field, after which loadWebViewUrl does nothing.
 */
package com.qualerix.uxr.mobile.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.qualerix.unitycallbridge.UnityCallBridge;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.input.RKKeyEvent;
import com.qualerix.uxrunityplugin.R;
import com.unity3d.player.UnityPlayer;

public class WebViewFragment extends BaseVirtualCtlFragment {

    public static final String TAG = "WebViewFragment";
    private View rootView;
    private RelativeLayout rootLay;
    private FrameLayout backButton;
    private WebView webView;
    private Configuration configuration;
    private FrameLayout resetButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogX.i("onCreateView");
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        initView();
        return rootView;
    }

    private void initView() {
        LogX.i("initView");
        rootLay = rootView.findViewById(R.id.root_lay);
        backButton = rootView.findViewById(R.id.btn_back);
        backButton.setId(RKKeyEvent.KEY_BACK.getInt());
        // A click listener is used here instead of the inherited onKeyListener, so pressing back
        // only asks for confirmation; nothing reaches Unity unless exit is chosen.
        backButton.setOnClickListener(v -> {
            LogX.i("backButton click");
            final AlertDialog dialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
            // The dialog is shown before its window content is replaced, because AlertDialog
            // builds its own content on first show and would otherwise overwrite the custom
            // layout.
            dialog.show();
            Window window = dialog.getWindow();
            View view = LayoutInflater.from(UnityPlayer.currentActivity).inflate(R.layout.dialog_custom, null, false);
            window.setContentView(view);
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogX.i("退出");
                    // Dismisses first, then sends the back code as a down and up pair; a null
                    // callback is skipped.
                    dialog.dismiss();
                    if (mOnKeyDownCallback!=null){
                        mOnKeyDownCallback.setParam(RKKeyEvent.KEY_BACK.getInt() + "");
                        UnityCallBridge.notifyUnityCall(mOnKeyDownCallback);
                    }
                    if (mOnKeyUpCallback!=null){
                        mOnKeyUpCallback.setParam(RKKeyEvent.KEY_BACK.getInt() + "");
                        UnityCallBridge.notifyUnityCall(mOnKeyUpCallback);
                    }
                }
            });
            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogX.i("取消");
                    dialog.dismiss();
                }
            });
        });
        resetButton = rootView.findViewById(R.id.btn_reset);
        // The view's id becomes the head-reset code; the listener below sends that same code
        // directly rather than reading it from the id.
        resetButton.setId(RKKeyEvent.KEY_RESET_HEAD.getInt());
        resetButton.setOnClickListener((v) -> {
            LogX.i("resetButton click");
            if (mOnKeyDownCallback != null) {
                mOnKeyDownCallback.setParam(RKKeyEvent.KEY_RESET_HEAD.getInt() + "");
                UnityCallBridge.notifyUnityCall(mOnKeyDownCallback);
            }
            if (mOnKeyUpCallback != null) {
                mOnKeyUpCallback.setParam(RKKeyEvent.KEY_RESET_HEAD.getInt() + "");
                UnityCallBridge.notifyUnityCall(mOnKeyUpCallback);
            }
        });

        webView = rootView.findViewById(R.id.web_view);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//开启JavaScript支持
        // DOM storage
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                LogX.i("shouldOverrideUrlLoading");
                String url = request.getUrl().toString();
                LogX.i("url: " + url);
                // Only URLs starting with one of the two listed prefixes go out as an ACTION_VIEW
                // intent; anything else, such as an https page, returns false so the WebView loads
                // it itself.
                if (url.startsWith("weixin://wap/pay?")||url.startsWith("alipays://platformapi/startApp?")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                } else {
                    return false;
                }
            }
        });

    }

    @Override
    public int getOrientation() {
        LogX.i("getOrientation");
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public void onDestroyView() {
        LogX.i("onDestroyView");
        super.onDestroyView();
        // The null check makes a repeated teardown harmless; the view is detached from rootLay
        // before destroy, and clearing the field turns later loadWebViewUrl calls into no-ops.
        if (webView!=null){
            rootLay.removeView(webView);
            webView.destroy();
            webView = null;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configuration = newConfig;
    }



    public void loadWebViewUrl(String url){
        LogX.i("loadWebViewUrl: " + url);
        // Null or empty URLs are ignored, as are calls before onCreateView has set webView or
        // after onDestroyView has cleared it.
        if (webView!=null && !TextUtils.isEmpty(url))
        webView.loadUrl(url);
    }
}
