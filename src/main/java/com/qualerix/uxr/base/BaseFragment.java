/*
 * Fragment base that attaches itself to Unity's current activity as soon as it is constructed, so
 * subclasses get fragment lifecycle callbacks without separate setup.
 */
package com.qualerix.uxr.base;

import android.app.Fragment;

import com.qualerix.unitycallbridge.log.LogX;
import com.unity3d.player.UnityPlayer;

public class BaseFragment extends Fragment {

    public BaseFragment(){
        try {
            if (UnityPlayer.currentActivity != null){
                // Tagged with the runtime subclass name; commit is asynchronous, so lifecycle
                // callbacks come later, and any exception is printed and swallowed.
                UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(BaseFragment.this,BaseFragment.this.getClass().getSimpleName()).commit();
            }else {
                LogX.e("UnityPlayer.currentActivity == null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
