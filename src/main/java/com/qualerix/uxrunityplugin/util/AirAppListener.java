/*
 * Relays one broadcast action to a single AirStatusListener. registerListener stores the listener
 * and then registers the receiver on the given context; uniregisterListener unregisters it and
 * drops the listener. Only intents whose action equals ACTION_QUALERIX_AIR_START reach onAirStart.
 */
package com.qualerix.uxrunityplugin.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qualerix.unitycallbridge.log.LogX;

public class AirAppListener {
    public static final String ACTION_QUALERIX_AIR_START = "com.qualerix.AIR_RECREATE";
    private Context mContext;
    private AirStatusListener airStatusListener;
    AirAppBroadcastReceiver receiver;

    public AirAppListener(Context context) {
        mContext = context;
        receiver = new AirAppBroadcastReceiver();
    }

    public void registerListener(AirStatusListener air){
        airStatusListener = air;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_QUALERIX_AIR_START);
        mContext.registerReceiver(receiver, filter);
    }

    public void uniregisterListener(){
        // Android throws IllegalArgumentException if this receiver is not registered, so calls
        // must pair with registerListener.
        mContext.unregisterReceiver(receiver);
        airStatusListener = null;
    }

    private class AirAppBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogX.i("onReceive = " + action);
            // The filter allows only this action, but the check also rejects intents with a null
            // action.
            if (ACTION_QUALERIX_AIR_START.equals(action)) {
                airStatusListener.onAirStart();
            }
        }
    }

    public interface AirStatusListener{
        void onAirStart();
    }
}
