package com.qualerix.uxr.screenprojection.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uvc.utils.AssetsHelper;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Projection state shared by the service, the image generator and the HTTP server: the Wi-Fi
 * state, the server's address, the index page and the queue of JPEG frames.
 */
public class AppData {
    private static final String INDEX_PAGE = "index.html";
    /** Frames kept while no client drains the queue; older ones are dropped. */
    private static final int QUEUE_CAPACITY = 8;

    private final Context mContext;
    private String mIndexHtmlPage = "";

    /** Filled on the generator's thread, cleared on the binder's thread, drained by the server. */
    private final LinkedBlockingQueue<byte[]> mImageQueue = new LinkedBlockingQueue<byte[]>(QUEUE_CAPACITY) {
        @Override
        public boolean add(byte[] jpeg) {
            while (!offer(jpeg)) {
                poll();
            }
            return true;
        }
    };

    public AppData(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean isWiFiConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    /** "ip:port" of the HTTP server on the phone's Wi-Fi address. */
    public String getServerIPPort() {
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        return ip + ":" + HttpServer.PORT;
    }

    public LinkedBlockingQueue<byte[]> getImageQueue() {
        return mImageQueue;
    }

    public void initIndexHtmlPage(Context context) {
        try {
            mIndexHtmlPage = AssetsHelper.loadString(context.getAssets(), INDEX_PAGE);
        } catch (Exception e) {
            LogX.e("initIndexHtmlPage: " + e);
        }
    }

    public String getIndexHtmlPage() {
        return mIndexHtmlPage;
    }
}
