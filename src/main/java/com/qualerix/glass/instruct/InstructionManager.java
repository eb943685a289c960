/*
 * Binds voice commands to one activity. It holds an instruction config, registers the config's
 * words with the shared VoiceInstruction service while the activity is resumed, and turns incoming
 * command broadcasts into a toast, a sound effect and an entity callback. The constructor either
 * enters ignore mode, which skips the thread, widgets and receivers, or starts a worker thread for
 * sound playback, merges the global instructions into the config and registers two receivers on
 * the activity. The host forwards onStart, onResume, onPause, onStop and onDestroy. Receivers run
 * on the main thread, playback on the worker thread, and both share the sound player under the
 * instance lock.
 */
package com.qualerix.glass.instruct;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.qualerix.glass.instruct.Integrate.IInstruction;
import com.qualerix.glass.instruct.entity.EntityKey;
import com.qualerix.glass.instruct.entity.InstructConfig;
import com.qualerix.glass.instruct.entity.InstructEntity;
import com.qualerix.glass.instruct.util.SoundPoolUtil;
import com.qualerix.glass.instruct.widget.WidgetManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements IInstruction only with inert defaults; the lifecycle methods called by the host
 * activity do the real work.
 */
public class InstructionManager implements IInstruction {

    private static final String TAG = "AudioAi " + InstructionManager.class.getSimpleName();
    private boolean mSwitchIgnore; // 忽略InstructionManager生命周期, true— 忽略  false— 不忽略
    /**
     * Set by the first onStart so the tips UI is attached once per manager; onDestroy clears it
     * again.
     */
    private boolean mUiInit;
    // deal instruct
    private InstructConfig mInstructConfig;
    /**
     * Held weakly so the manager does not keep a finished activity alive; the places that
     * dereference it check get() for null first.
     */
    private WeakReference<Activity> mAct;
    /**
     * Gate for the instruction receiver: it becomes true in onStart and false in onStop, and
     * broadcasts arriving while it is false are logged and dropped.
     */
    private boolean mCanDispatchInstruct;
    private HandlerThread mInstructThread;
    /**
     * Posts work to mInstructThread; it is null in ignore mode and after onDestroy, which turns
     * playSound into a no-op.
     */
    private Handler mInstructHandler;
    // instruct param action
    private String mActionKey;
    public static final String DEFALUT_ACTION_KEY = "com.qualerix.ai.glass.instruc.default.action";
    /**
     * Extra holding the recognized command word; when it is empty, the control-event extra is read
     * instead.
     */
    public static final String PARAM_OFFLINE_ORDER = "offline_order";
    public static final String PARAM_CONTROL_EVENT = "control_event";
    /**
     * Control-event value asking for the words to be registered again, handled as the fallback
     * event.
     */
    public static final String EVENT_RESEND_WORD = "resend_word";
    // ui
    private WidgetManager mWidgetManager;
    /**
     * Optional host hook that can veto entity handling and is told when the help layer is shown or
     * hidden.
     */
    private IInstructionListener mInstructionListener;
    // audio
    private SoundPoolUtil mSoundPool;

    /**
     * A null config forces ignore mode, and a config with an empty action key throws before
     * anything is created. In ignore mode the constructor returns before the thread, sound pool,
     * widgets and receivers exist, so later calls that test those fields do nothing.
     */
    public InstructionManager(Activity act, boolean ignore, InstructConfig config, IInstructionListener listener) {
        mAct = new WeakReference<>(act);
        mSwitchIgnore = ignore;
        mInstructConfig = config;
        mInstructionListener = listener;
        mUiInit = false;
        if (mInstructConfig != null) {
            mActionKey = mInstructConfig.getActionKey();
            if (TextUtils.isEmpty(mActionKey)) {
                throw new RuntimeException("the InstructConfig ActionKey is empty or null, mast not empty or null");
            }
        } else {
            mSwitchIgnore = true;
        }
        if (mSwitchIgnore) {
            return;
        }
        mInstructThread = new HandlerThread("Instruction_SDK");
        mInstructThread.start();
        // The handler is bound to the new thread's looper, so the playback that playSound queues
        // runs off the main thread.
        mInstructHandler = new Handler(mInstructThread.getLooper());
        mSoundPool = new SoundPoolUtil(VoiceInstruction.getInstance().mAppContext);
        // Mutates the passed config in place; it runs before any tips or word registration so that
        // the global words are included in both.
        configGlobal();
        mWidgetManager = new WidgetManager(act);
        // receive instruct
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(mActionKey);
            // This second action carries service state; a server_ready value makes the receiver
            // re-send the words.
            filter.addAction("com.qualerix.ai.audioai.server.command");
            if (mAct != null && mAct.get() != null) {
                mAct.get().registerReceiver(mInstructionReceiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // receive help layer show broadcast
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.qualerix.ai.instruct.help.layer");
            // The filter also requires CATEGORY_INFO, so only help-layer intents carrying that
            // category reach the receiver.
            filter.addCategory(Intent.CATEGORY_INFO);
            if (mAct != null && mAct.get() != null) {
                mAct.get().registerReceiver(mHelpLayerReceiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a copy of each non-null global instruction to the config, flagged global so that
     * getTipsString leaves it out of the tips. The key map is cloned, but the callback object is
     * shared with the global entry. Nothing happens when the config has no list or opts out
     * through isIgnoreGlobal.
     */
    private void configGlobal() {
        if (mInstructConfig == null || mInstructConfig.getInstructList() == null) {
            return;
        }
        if (mInstructConfig.isIgnoreGlobal()) {
            Log.d(TAG, "InstructConfig IgnoreGlobal = true, not config global words");
            return;
        }
        List<InstructEntity> globalList = VoiceInstruction.getInstance().getGlobalInstruct();
        if (globalList != null && globalList.size() > 0) {
            for (InstructEntity entity : globalList) {
                if (entity != null) {
                    mInstructConfig.addInstructEntity(new InstructEntity()
                            .setGlobal(true)
                            .setKeyMap(entity.getCloneKeyMap())
                            .setType(entity.getType())
                            .setShowTips(entity.isShowTips())
                            .setIgnoreHelp(entity.isIgnoreHelp())
                            .setIgnoreToast(entity.isIgnoreToast())
                            .setIgnoreSoundEffect(entity.isIgnoreSoundEffect())
                            .setCallback(entity.getCallback()));
                }
            }
        }
    }

    public void showToast(String word) {
        VoiceInstruction.showToast(word);
    }

    /**
     * Queues one playback on the worker thread; in ignore mode or after onDestroy the handler is
     * null and the call does nothing.
     */
    public void playSound() {
        if (mInstructHandler != null) {
            mInstructHandler.post(new Runnable() {
                @Override
                public void run() {
                    // onDestroy releases the player under the same lock.
                    synchronized (InstructionManager.this) {
                        if (mSoundPool != null) {
                            mSoundPool.startPlay();
                            mSoundPool.clearPlayState();
                        }
                    }
                }
            });
        }
    }

    private BroadcastReceiver mInstructionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    // Example: the command "next" arrives while dispatch is on. It matches an
                    // entity that has a callback, and the listener returns false. The entity's
                    // current-language name is toasted unless toasts are ignored, a sound is
                    // queued unless sound effects are ignored, and then the callback runs. If the
                    // listener returns true, none of those steps happen.
                    if (mActionKey.equals(intent.getAction())) { // instruct
                        String cmd = intent.getStringExtra(PARAM_OFFLINE_ORDER);
                        String controlEvent = intent.getStringExtra(PARAM_CONTROL_EVENT);
                        Log.d(TAG, "InstructionManager onReceive cmd = " + cmd +
                                ", event = " + controlEvent +
                                ", DispatchInstruct = " + mCanDispatchInstruct);
                        if (mCanDispatchInstruct) {
                            if (TextUtils.isEmpty(cmd)) {
                                if (EVENT_RESEND_WORD.equals(controlEvent)) {// 兜底事件
                                    sendWtWords();
                                }
                            } else {
                                boolean intercept = false;
                                if (cmd != null && mInstructionListener != null) {
                                    if (mInstructionListener.onReceiveCommand(cmd)) {
                                        intercept = true;
                                    }
                                }
                                EntityKey.Language lang = EntityKey.getNowLanguage();
                                // Returns null in ignore mode or when no entry matches, and then
                                // the command is silently dropped.
                                final InstructEntity entity = getInstructByName(lang, cmd);
                                if (entity != null && entity.getCallback() != null && !intercept) {
                                    if (!entity.isIgnoreToast()) {
                                        showToast(entity.getEntityKey(lang).name);
                                    }
                                    if (!entity.isIgnoreSoundEffect()) {
                                        playSound();
                                    }
                                    // Runs on the main thread; if the activity has already been
                                    // collected, the callback receives null for it.
                                    entity.getCallback().onInstructReceive(mAct.get(), cmd, entity);
                                }
                            }
                        }
                    } else if ("com.qualerix.ai.audioai.server.command".equals(intent.getAction())) {
                        if (mCanDispatchInstruct) {
                            final String cmd = intent.getStringExtra("server_cmd");
                            if ("server_ready".equals(cmd)) {// server prepare, send voice
                                Log.d(TAG, "mInstructionReceiver onReceive server_cmd server_ready");
                                sendWtWords();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from lookups and entity callbacks are printed and swallowed here,
                    // so a failing callback does not propagate out of onReceive.
                    e.printStackTrace();
                }
            }
        }
    };

    private BroadcastReceiver mHelpLayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    // A missing extra counts as hidden.
                    boolean isShow = intent.getBooleanExtra("show_state", false);
                    Log.d(TAG, "mHelpLayerReceiver onReceive isShow = " + isShow);
                    if (mInstructionListener != null) {
                        mInstructionListener.onHelpLayerShow(isShow);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Builds the tips line from the config's non-global entries that want tips, in list order,
     * using each entry's help text when present and its name otherwise. Entries are joined by "/",
     * so "next" and "back" give "next/back"; for Arabic, an Arabic comma with spaces around it is
     * used. Returns an empty string for a missing config, a missing or empty list, or when no
     * entry qualifies.
     */
    public String getTipsString() {
        if (mInstructConfig == null || mInstructConfig.getInstructList() == null) {
            return "";
        }
        boolean isValid;
        List<InstructEntity> actList = mInstructConfig.getInstructList();
        isValid = actList.size() > 0;
        if (!isValid) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        List<String> nameList = new ArrayList<>();
        EntityKey.Language lang = EntityKey.getNowLanguage();
        // Iterates under the config's monitor, and the size is reread inside it, so writers that
        // lock the same object cannot change the list mid-walk.
        synchronized (mInstructConfig) {
            int len = actList.size();
            for (int i = 0; i < len; i++) {
                if (!actList.get(i).isGlobal() && actList.get(i).isShowTips()) {
                    EntityKey entityKey = actList.get(i).getEntityKey(lang);
                    // Entries without a key for the current language are skipped.
                    if (entityKey != null) {
                        if (TextUtils.isEmpty(entityKey.helpContent)) {
                            nameList.add(entityKey.name);
                        } else {
                            nameList.add(entityKey.helpContent);
                        }
                    }
                }
            }
        }
        int nSize = nameList.size();
        for (int i = 0; i < nSize; i++) {
            builder.append(nameList.get(i));
            if (i < nSize - 1) {
                if (EntityKey.Language.ar == lang) {
                    builder.append(" ").append("\u060C").append(" ");
                } else {
                    builder.append("/");
                }
            }
        }
        return builder.toString();
    }

    /**
     * The tips text is pushed before the tips UI is added, and then the config is handed to the
     * widget manager. An activity that implements IInstruction is told the UI is ready. onStart
     * calls this only on its first run.
     */
    public void createAttachUI() {
        if (mSwitchIgnore) {
            return;
        }
        setTipsContent(getTipsString());
        if (mWidgetManager != null) {
            mWidgetManager.addTipsUI();
            mWidgetManager.setInstructConfig(mInstructConfig);
            if (mAct != null && mAct.get() != null && mAct.get() instanceof IInstruction) {
                ((IInstruction) mAct.get()).onInstrucUiReady();
            }
        }
    }

    public void setTipsContent(String tips) {
        if (mSwitchIgnore) {
            return;
        }
        if (mWidgetManager != null) {
            mWidgetManager.setTipsContent(tips);
        }
    }

    public void showTipsLayer() {
        if (mSwitchIgnore) {
            return;
        }
        if (mWidgetManager != null) {
            mWidgetManager.showTipsLayer();
        }
    }

    public void hideTipsLayer() {
        if (mSwitchIgnore) {
            return;
        }
        if (mWidgetManager != null) {
            mWidgetManager.hideTipsLayer();
        }
    }

    public void setLeftBackShowing(boolean show) {
        if (mSwitchIgnore) {
            return;
        }
        if (mWidgetManager != null) {
            mWidgetManager.setLeftBackShowing(show);
        }
    }

    /**
     * Registers the whole config with the shared service. It is reached from onResume, from a
     * resend_word event and from a server_ready broadcast.
     */
    public void sendWtWords() {
        if (mSwitchIgnore) {
            return;
        }
        if (mInstructConfig != null) {
            if (VoiceInstruction.getInstance() != null) {
                VoiceInstruction.getInstance().sendAddWtWordsCast(mInstructConfig);
            } else {
                Log.e(TAG, "instructSdk VoiceInstruction not init, you must init it");
            }
        }
    }

    /**
     * Removal is keyed only by the action key, so the config is not needed here.
     */
    public void clearWtWords() {
        if (mSwitchIgnore) {
            return;
        }
        if (VoiceInstruction.getInstance() != null) {
            VoiceInstruction.getInstance().sendRemoveWtWordsCast(mActionKey);
        } else {
            Log.e(TAG, "instructSdk VoiceInstruction not init, you must init it");
        }
    }

    public InstructConfig getInstructConfig() {
        return mInstructConfig;
    }

    /**
     * Only swaps the reference and passes it to the widget manager. Global words are not merged
     * into the new config, the tips text is not rebuilt, and nothing is re-sent to the service
     * until sendWtWords runs again.
     */
    public void setInstructConfig(InstructConfig config) {
        if (mSwitchIgnore) {
            return;
        }
        mInstructConfig = config;
        if (mWidgetManager != null) {
            mWidgetManager.setInstructConfig(mInstructConfig);
        }
    }

    /**
     * Changes the config in place; this method itself neither re-sends words nor rebuilds the tips
     * text.
     */
    public void addInstructList(List<InstructEntity> list) {
        if (mSwitchIgnore) {
            return;
        }
        if (mInstructConfig != null) {
            mInstructConfig.addInstructList(list);
        }
    }

    public void addInstructEntity(InstructEntity entity) {
        if (mSwitchIgnore) {
            return;
        }
        if (mInstructConfig != null) {
            mInstructConfig.addInstructEntity(entity);
        }
    }

    public void clearUserInstruct() {
        if (mSwitchIgnore) {
            return;
        }
        if (mInstructConfig != null) {
            mInstructConfig.clearUserInstruct();
        }
    }

    public void clearAllInstruct() {
        if (mSwitchIgnore) {
            return;
        }
        if (mInstructConfig != null) {
            mInstructConfig.clearAllInstruct();
        }
    }

    public void clearGlobalInstruct() {
        if (mSwitchIgnore) {
            return;
        }
        if (mInstructConfig != null) {
            mInstructConfig.clearGlobalInstruct();
        }
    }

    /**
     * A missing config, no matching entry or no key for the language throws along the chain; the
     * exception is caught, so the result is null. An empty command also yields null. Unlike the
     * lookup below, it does not check ignore mode.
     */
    public String getInstructNowName(String cmd) {
        try {
            if (!TextUtils.isEmpty(cmd)) {
                return getInstructConfig().getInstructByName(EntityKey.getNowLanguage(), cmd)
                        .getEntityKey(EntityKey.getNowLanguage()).name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public InstructEntity getInstructByName(EntityKey.Language lang, String cmd) {
        if (mSwitchIgnore) {
            return null;
        }
        if (mInstructConfig != null) {
            return mInstructConfig.getInstructByName(lang, cmd);
        }
        return null;
    }

    /**
     * Does not check ignore mode, unlike the add and clear methods above.
     */
    public boolean removeInstruct(EntityKey.Language lang, String cmd) {
        if (mInstructConfig != null) {
            return mInstructConfig.removeInstruct(lang, cmd);
        }
        return false;
    }

    /**
     * Works in ignore mode too, since it only goes through the shared service.
     */
    public void showHelpLayer() {
        if (VoiceInstruction.getInstance() != null) {
            VoiceInstruction.getInstance().sendControlHelpLayerCast(true);
        } else {
            Log.e(TAG, "instructSdk VoiceInstruction not init, you must init it");
        }
    }

    public void hideHelpLayer() {
        if (VoiceInstruction.getInstance() != null) {
            VoiceInstruction.getInstance().sendControlHelpLayerCast(false);
        } else {
            Log.e(TAG, "instructSdk VoiceInstruction not init, you must init it");
        }
    }

    // override
    @Override
    public boolean doReceiveCommand(String cmd) {
        // The IInstruction methods are inert on the manager itself: no interception, no UI hook,
        // no config and no request to close.
        return false;
    }

    @Override
    public void onInstrucUiReady() {

    }

    @Override
    public InstructConfig configInstruct() {
        return null;
    }

    @Override
    public boolean closeInstruction() {
        return false;
    }

    /**
     * Only the first call after construction or onDestroy builds the UI; later starts just
     * re-enable dispatch.
     */
    public void onStart() {
        if (mSwitchIgnore) {
            return;
        }
        Log.d("AudioAi", "onStart call! act = "
                + (mAct != null && mAct.get() != null ? mAct.get().getLocalClassName() : "null"));
        if (!mUiInit) {
            mUiInit = true;
            createAttachUI();
        }
        mCanDispatchInstruct = true;
    }

    /**
     * In ignore mode no receiver was registered, yet dispatch is switched on, and the words are
     * still added when the config sets isIgnoreSystem. Otherwise the config's words are re-sent
     * each time the activity resumes.
     */
    public void onResume() {
        if (mSwitchIgnore) {
            mCanDispatchInstruct = true;
            if (mInstructConfig != null && mInstructConfig.isIgnoreSystem()) {
                VoiceInstruction.getInstance().sendAddWtWordsCast(mInstructConfig);
            }
            return;
        }
        Log.d("AudioAi", "onResume call! act = "
                + (mAct != null && mAct.get() != null ? mAct.get().getLocalClassName() : "null"));
        sendWtWords();
    }

    /**
     * Mirrors onResume: the words under the action key are removed when the activity pauses, so
     * each resume and pause pair adds and removes the same key.
     */
    public void onPause() {
        if (mSwitchIgnore) {
            mCanDispatchInstruct = true;
            if (mInstructConfig != null && mInstructConfig.isIgnoreSystem()) {
                VoiceInstruction.getInstance().sendRemoveWtWordsCast(mActionKey);
            }
            return;
        }
        Log.d("AudioAi", "onPause call! act = "
                + (mAct != null && mAct.get() != null ? mAct.get().getLocalClassName() : "null"));
        clearWtWords();
    }

    /**
     * Stops dispatch but keeps the receivers registered; commands that arrive before the next
     * onStart are dropped.
     */
    public void onStop() {
        if (mSwitchIgnore) {
            return;
        }
        mCanDispatchInstruct = false;
    }

    /**
     * Releases in order: the sound player (under the lock shared with queued playback), pending
     * handler work, the thread, the widgets, both receivers and the config. Errors from
     * unregistering are printed and ignored. Afterwards the fields are cleared and mSwitchIgnore
     * is set back to false.
     */
    public void onDestroy() {
        synchronized (this) {
            if (mSoundPool != null) {
                mSoundPool.onDestroy();
                mSoundPool = null;
            }
        }
        // Removing callbacks drops any playback still queued, and then quit stops the looper.
        if (mInstructHandler != null) {
            mInstructHandler.removeCallbacksAndMessages(null);
            mInstructHandler = null;
        }
        if (mInstructThread != null) {
            mInstructThread.quit();
            mInstructThread = null;
        }
        if (mWidgetManager != null) {
            mWidgetManager.onDestroy();
            mWidgetManager = null;
        }
        try {
            // Only a manager outside ignore mode registered this receiver.
            if (!mSwitchIgnore) {
                if (mAct != null && mAct.get() != null) {
                    mAct.get().unregisterReceiver(mInstructionReceiver);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mAct != null && mAct.get() != null) {
                mAct.get().unregisterReceiver(mHelpLayerReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mInstructConfig != null) {
            mInstructConfig.onDestroy();
            mInstructConfig = null;
        }
        mActionKey = null;
        mUiInit = false;
        mSwitchIgnore = false;
        mAct = null;
    }


    /**
     * Host hook: returning true from onReceiveCommand suppresses the matched entity's toast, sound
     * and callback, and onHelpLayerShow receives the show_state extra of help-layer broadcasts.
     */
    public interface IInstructionListener {
        boolean onReceiveCommand(String cmd);

        void onHelpLayerShow(boolean isShow);
    }
}
