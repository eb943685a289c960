/*
 * Unity service "RKVoice" that lets Unity add and remove voice commands and be called back when
 * one is heard. onCreate initializes VoiceInstruction and builds the InstructionManager, and the
 * start, resume and destroy callbacks are passed to it. Each Unity entry point posts its work to
 * the UI thread and returns at once; the posted code skips everything once the manager is null.
 * The add methods build an InstructEntity whose callback writes a parameter into the caller's
 * CallbackBean and notifies Unity. removeInstruct sends the word list itself, while the add
 * methods leave that to the Unity "commit" call.
 */
package com.qualerix.uxrvoice;

import android.app.Activity;
import android.os.Bundle;

import com.qualerix.glass.instruct.InstructionManager;
import com.qualerix.glass.instruct.Integrate.IInstruction;
import com.qualerix.glass.instruct.VoiceInstruction;
import com.qualerix.glass.instruct.entity.EntityKey;
import com.qualerix.glass.instruct.entity.IInstructReceiver;
import com.qualerix.glass.instruct.entity.InstructConfig;
import com.qualerix.glass.instruct.entity.InstructEntity;
import com.qualerix.glass.instruct.type.NumberKey;
import com.qualerix.glass.instruct.type.NumberTypeControler;
import com.qualerix.unitycallbridge.Command.CallbackBean;
import com.qualerix.unitycallbridge.UnityCallBridge;
import com.qualerix.unitycallbridge.annotation.UnityMethod;
import com.qualerix.unitycallbridge.annotation.UnityParam;
import com.qualerix.unitycallbridge.annotation.UnityService;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.UXRBaseFragment;
import com.unity3d.player.UnityPlayer;

import java.util.List;

@UnityService("RKVoice")
public class VoiceControlFragment extends UXRBaseFragment implements IInstruction {
    /**
     * Set in onCreate and nulled in onDestroy; the UI-thread tasks read it only on that thread.
     */
    protected InstructionManager mInstructionManager;

    /**
     * Recognized commands go to doReceiveCommand, and its result is returned to the manager;
     * help-layer changes are ignored.
     */
    protected InstructionManager.IInstructionListener mIInstructionListener = new InstructionManager.IInstructionListener() {
        @Override
        public boolean onReceiveCommand(String command) {
            return doReceiveCommand(command);
        }

        @Override
        public void onHelpLayerShow(boolean isShow) {

        }
    };

    /**
     * init VoiceInstruction
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses UnityPlayer.currentActivity rather than the fragment's host as context.
        VoiceInstruction.init(UnityPlayer.currentActivity);
        // closeInstruction() and configInstruct() are called here once, so overrides take effect
        // only when the fragment is created.
        mInstructionManager = new InstructionManager(UnityPlayer.currentActivity, closeInstruction(), configInstruct(), mIInstructionListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null != mInstructionManager)
            mInstructionManager.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mInstructionManager) {
            mInstructionManager.onResume();
            // The tips layer is hidden on every resume as well as in onInstrucUiReady.
            mInstructionManager.hideTipsLayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing is passed to the manager on pause; this only logs.
        if (null != mInstructionManager) {
            LogX.i("-uxr- VoiceControlFragment onPause");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mInstructionManager) {
            mInstructionManager.onDestroy();
            // Nulled so that the lifecycle callbacks above and the Unity calls below skip the
            // manager after destroy.
            mInstructionManager = null;
        }
    }

    @Override
    public InstructConfig configInstruct() {
        LogX.i("-uxr- voice configInstruct");
        InstructConfig instructConfig = new InstructConfig();
        // The key uses the calling thread's id, e.g. thread 1234 gives "1234.Instruction".
        instructConfig.setActionKey(android.os.Process.myTid() + ".Instruction");
        return instructConfig;
    }

    @Override
    public boolean closeInstruction() {
        // This false is what the manager receives as its close flag.
        return false;
    }

    @Override
    public boolean doReceiveCommand(String command) {
        LogX.d("-uxr- doReceiveCommand command = " + command);
        // Every command is only logged and reported as not handled; a subclass can override this.
        return false;
    }

    @Override
    public void onInstrucUiReady() {
        LogX.i("onInstrucUiReady");
        if (null != mInstructionManager) {
            LogX.i("hideTipsLayer");
            mInstructionManager.hideTipsLayer();
        }
    }

    /**
     * Removes only the Chinese entry and, unlike removeInstruct, does not send the word list.
     */
    @UnityMethod("removeInstructZH")
    public void removeInstructZH(@UnityParam("name") final String name) {
        LogX.d("---java removeInstruct---" + name);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == mInstructionManager) return;
                mInstructionManager.removeInstruct(EntityKey.Language.zh, name);
            }
        });
    }
    @UnityMethod("addInstructZH")
    public void addInstructZH(@UnityParam("name") final String name, @UnityParam("pinyin") final String pinyin,  final CallbackBean callbackBean, @UnityParam("ignoreSoundEffect") final boolean ignoreSoundEffect) {
        LogX.i("addInstructZH---" + name + "， pinyin = "+ pinyin);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == mInstructionManager) return;
                // Shows tips and ignores help and toast; the null check above matters because the
                // overload reads the manager without one.
                addInstructZH(name, pinyin, true, true, true,ignoreSoundEffect, callbackBean);
            }
        });
    }

    /**
     * Affects only the entries present now; entries added later keep the flag they were added
     * with.
     */
    @UnityMethod("setIgnoreSoundEffect")
    public void setIgnoreSoundEffect(@UnityParam("isIgnore") final boolean isIgnore) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == mInstructionManager) return;
                for (InstructEntity e : mInstructionManager.getInstructConfig().getInstructList()){
                    e.setIgnoreSoundEffect(isIgnore);
                }

            }
        });
    }

    /**
     * Unity's "commit" maps here and sends the current word list to the recognizer.
     */
    @UnityMethod("commit")
    public void sendWtWords(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == mInstructionManager) return;
                LogX.i("sendWtWords");
                mInstructionManager.sendWtWords();
            }
        });
    }

    /**
     * Needs a non-null manager. The key carries both the name and its pinyin.
     */
    public void addInstructZH(String name, String pinyin, boolean isShowTips, boolean ignoreHelp, boolean ignoreToast,boolean ignoreSoundEffect,final CallbackBean callbackBean) {
        LogX.d("---java addInstructZH---" +name);
        InstructConfig instructConfig = mInstructionManager.getInstructConfig();
        InstructEntity instructEntity = new InstructEntity().addEntityKey(new EntityKey(name, pinyin)).setShowTips(isShowTips).setIgnoreHelp(ignoreHelp).setIgnoreToast(ignoreToast).setCallback(new IInstructReceiver() {
            @Override
            public void onInstructReceive(Activity activity, String command, InstructEntity instructEntity) {
                // 这里是指令的回调
                LogX.d("---java onInstructReceive---" +instructEntity);
                // Unity receives the registered name, not the recognized command. The same
                // CallbackBean is reused on every trigger.
                callbackBean.setParam(name);
                UnityCallBridge.notifyUnityCall(callbackBean);
            }
        });
        instructEntity.setIgnoreSoundEffect(ignoreSoundEffect);
        instructConfig.addInstructEntity(instructEntity);
    }
    @UnityMethod("removeInstruct")
    public void removeInstruct(@UnityParam("languageEnum") final int languageEnum, @UnityParam("name") final String name) {
        LogX.d("---java removeInstruct---" + languageEnum +name);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == mInstructionManager) return;
                // 0 selects Chinese and 1 English; any other value removes nothing but still sends
                // the word list.
                if (languageEnum == 0) {
                    mInstructionManager.removeInstruct(EntityKey.Language.zh, name);
                } else if (languageEnum == 1) {
                    mInstructionManager.removeInstruct(EntityKey.Language.en, name);
                }
                mInstructionManager.sendWtWords();
            }
        });
    }

    @UnityMethod("addNormalInstruct")
    public void addInstruct( @UnityParam("languageEnum") final int languageEnum, @UnityParam("name") final String name, final CallbackBean callbackBean, @UnityParam("ignoreSoundEffect") final boolean ignoreSoundEffect) {
        LogX.i("addInstruct: " + languageEnum + "name: " + name);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == mInstructionManager) return;
                addInstruct(languageEnum, name, true, true, true,ignoreSoundEffect, callbackBean);
            }
        });
    }

    /**
     * Needs a non-null manager. languageEnum 0 builds a Chinese key with no pinyin and 1 an
     * English key; any other value adds nothing.
     */
    public void addInstruct(int languageEnum, String name, boolean isShowTips, boolean ignoreHelp, boolean ignoreToast, boolean ignoreSoundEffect, final CallbackBean callbackBean) {
        InstructConfig instructConfig = mInstructionManager.getInstructConfig();
        InstructEntity instructEntity = null;
        if (languageEnum == 0) {
            instructEntity = new InstructEntity().addEntityKey(new EntityKey(name, null)).setShowTips(isShowTips).setIgnoreHelp(ignoreHelp).setIgnoreToast(ignoreToast).setCallback(new IInstructReceiver() {
                @Override
                public void onInstructReceive(Activity activity, String command, InstructEntity instructEntity) {
                    LogX.d("---java onInstructReceive---" + instructEntity);
                    // 这里是指令的回调
                    callbackBean.setParam(name);
                    UnityCallBridge.notifyUnityCall(callbackBean);
                }
            });
        } else if (languageEnum == 1) {
            instructEntity = new InstructEntity().addEntityKey(new EntityKey(EntityKey.Language.en, name)).setShowTips(isShowTips).setIgnoreHelp(ignoreHelp).setIgnoreToast(ignoreToast).setCallback(new IInstructReceiver() {
                @Override
                public void onInstructReceive(Activity activity, String command, InstructEntity instructEntity) {
                    // 这里是指令的回调
                    callbackBean.setParam(name);
                    UnityCallBridge.notifyUnityCall(callbackBean);
                }
            });
        }
        if (instructEntity == null) {
            return;
        }
        instructEntity.setIgnoreSoundEffect(ignoreSoundEffect);
        instructConfig.addInstructEntity(instructEntity);
    }

    /**
     * Unlike addInstruct, any languageEnum other than 1 is treated as Chinese. NumberTypeControler
     * builds the entries for the number range.
     */
    @UnityMethod
    public void addNumberInstruct(@UnityParam("languageEnum") int languageEnum, @UnityParam("prefix") String prefix, @UnityParam("subfix") String subfix, @UnityParam("helpContent") String helpContent, @UnityParam("startNumber") int startNumber, @UnityParam("endNumber") int endNumber, final CallbackBean callbackBean) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == mInstructionManager) return;
                LogX.d("---java addInstructList---" + prefix + subfix);
                InstructConfig instructConfig = mInstructionManager.getInstructConfig();
                NumberKey numberKey;
                if (languageEnum == 1)
                    numberKey = new NumberKey(EntityKey.Language.en, prefix, subfix, helpContent);
                else
                    numberKey = new NumberKey(EntityKey.Language.zh, prefix, subfix, helpContent);
                List<InstructEntity> instructEntityList = NumberTypeControler.doTypeControl(startNumber, endNumber, new NumberTypeControler.NumberTypeCallBack() {
                    @Override
                    public void onInstructReceive(Activity activity, String command, int number, InstructEntity instructEntity) {
                        LogX.i("-- java AudioAi Number onInstructReceive command = " + command + ", number = " + number);
                        // 这里是指令的回调
                        callbackBean.setParam(command + "-" + number);
                        UnityCallBridge.notifyUnityCall(callbackBean);
                    }

                }, numberKey);
                for (InstructEntity instructEntity : instructEntityList) {
                    // Toasts are turned off for every generated number entry, whatever the caller
                    // passes.
                    instructEntity.setIgnoreToast(true);
                }
                instructConfig.addInstructList(instructEntityList);
            }
        });
    }

    @UnityMethod
    public void clearNumberInstruct() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == mInstructionManager) return;
                // Clears only number entries, through the config; clearAllInstruct below goes
                // through the manager instead.
                mInstructionManager.getInstructConfig().clearNumberInstruct();
            }
        });

    }

    @UnityMethod
    public void clearAllInstruct() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == mInstructionManager) return;
                LogX.d("---java clearUserInstruct---");
                mInstructionManager.clearAllInstruct();
            }
        });
    }
}
