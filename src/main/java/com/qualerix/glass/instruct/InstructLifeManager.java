/*
 * Binds voice commands to a component's lifecycle. The constructor builds an InstructConfig,
 * registers a lifecycle observer and two broadcast receivers on the given context, and merges
 * copies of VoiceInstruction's global commands into the config. On resume the config's words are
 * broadcast through VoiceInstruction, and on pause they are withdrawn. A command broadcast is
 * handled only when the lifecycle is at least mAllowableState: the listener may intercept it, then
 * it is looked up in the current language and sent to the entity's callback, with an optional
 * toast and sound. Sound plays on a private HandlerThread, and onDestroy, run on ON_DESTROY,
 * releases everything.
 */
package com.qualerix.glass.instruct;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.qualerix.glass.instruct.entity.EntityKey;
import com.qualerix.glass.instruct.entity.InstructConfig;
import com.qualerix.glass.instruct.entity.InstructEntity;
import com.qualerix.glass.instruct.util.SoundPoolUtil;
import com.qualerix.glass.instruct.widget.WidgetManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class InstructLifeManager {
    /**
     * Intent extra keys the instruction receiver reads: the command text, and a control event that
     * is used only when the command text is empty.
     */
    public static final String PARAM_OFFLINE_ORDER = "offline_order";
    public static final String PARAM_CONTROL_EVENT = "control_event";
    /**
     * Control event value that makes the receiver re-send the command words instead of dispatching
     * a command.
     */
    public static final String EVENT_RESEND_WORD = "resend_word";

    private static final String TAG = "AudioAi " + InstructLifeManager.class.getSimpleName();

    /**
     * Set on the first ON_START so the tips UI is built once, and cleared again by onDestroy.
     */
    private boolean mUiInit;
    /**
     * Held weakly; both receivers are registered and unregistered through this reference.
     */
    private WeakReference<Context> mAct;
    private String mActionKey;
    private Lifecycle mLifeCycle;

    private WidgetManager mWidgetManager;
    private InstructConfig mInstructConfig;
    private HandlerThread mInstructThread;
    private Handler mInstructHandler;
    private SoundPoolUtil mSoundPool;
    /**
     * Lowest lifecycle state at which command and server-ready broadcasts are acted on. It starts
     * as RESUMED and can be lowered to STARTED or set to any non-null state.
     */
    private Lifecycle.State mAllowableState;

    private IInstructLifeListener mInstructLifeListener;

    private LifecycleObserver mLifeObserver = new LifecycleObserver() {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void start(){
            if(!mUiInit) {
                mUiInit = true;
                // Runs at ON_START, so widgets are attached once the component is started, before
                // it is resumed.
                createAttachUI();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        void resume(){
            // Adding the words on resume and removing them on pause means the voice service holds
            // this component's commands only while it is in the foreground.
            sendWtWords();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        void pause(){
            clearWtWords();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void stop(){

        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        void destroy(){
            // Teardown also removes this observer, so no further lifecycle callbacks reach the
            // manager.
            onDestroy();
        }
    };

    private BroadcastReceiver mInstructionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    // Only this context's own action carries commands; the second registered
                    // action is a service status broadcast.
                    if (mActionKey.equals(intent.getAction())) {
                        String commandStr = intent.getStringExtra(PARAM_OFFLINE_ORDER);
                        String event = intent.getStringExtra(PARAM_CONTROL_EVENT);

                        Log.d(TAG, "mInstructionReceiver onReceive cmd = " + commandStr + ", event = " + event);

                        // Below mAllowableState both commands and resend events are only logged.
                        // For example, with the default RESUMED, a command that arrives while the
                        // component is only STARTED is ignored.
                        if(mLifeCycle != null && (mLifeCycle.getCurrentState().isAtLeast(mAllowableState))) {
                            if (TextUtils.isEmpty(commandStr)) {
                                if (EVENT_RESEND_WORD.equals(event)) {
                                    sendWtWords();
                                }
                            } else {
                                boolean cancelEvent = false;
                                // The listener sees the raw command first. If it returns true, the
                                // toast, sound and callback are all skipped, but the lookup below
                                // still runs.
                                if(commandStr != null && mInstructLifeListener != null){
                                    cancelEvent = mInstructLifeListener.onInterceptCommand(commandStr);
                                }

                                // The same language selects both the matching entity and the text
                                // shown in the toast.
                                EntityKey.Language language = EntityKey.getNowLanguage();
                                InstructEntity instruct = getInstructByName(language, commandStr);
                                if(instruct != null && instruct.getCallback() != null && !cancelEvent){
                                    if(!instruct.isIgnoreToast()){
                                        showToast(instruct.getEntityKey(language).name);
                                    }
                                    if(!instruct.isIgnoreSoundEffect()) {
                                        playSound();
                                    }
                                    // The callback receives the Activity only when the context is
                                    // one; for any other context, or a cleared reference,
                                    // instanceof is false and null is passed.
                                    if(mAct.get() instanceof Activity) {
                                        instruct.getCallback().onInstructReceive((Activity) mAct.get(), commandStr, instruct);
                                    }else{
                                        instruct.getCallback().onInstructReceive(null, commandStr, instruct);
                                    }
                                }
                            }
                        }else{
                            Log.d(TAG, "mInstructionReceiver onReceive life cycle not allow, cmd = " + commandStr);
                        }
                    } else if ("com.qualerix.ai.audioai.server.command".equals(intent.getAction())) {
                        //服务状态改变指令
                        if(mLifeCycle != null && (mLifeCycle.getCurrentState().isAtLeast(mAllowableState)) && "server_ready".equals(intent.getStringExtra("server_cmd"))) {
                            // When the service reports ready, the current words are sent again,
                            // subject to the same state check as commands.
                            Log.d(TAG, "mInstructionReceiver onReceive server_cmd server_ready");
                            sendWtWords();
                        }
                    }
                }catch (Exception e){
                    // Any exception raised while handling is printed and swallowed, so onReceive
                    // never throws.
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
                    // Unlike commands, help-layer events use a fixed STARTED threshold, whatever
                    // mAllowableState is.
                    if(mLifeCycle != null && (mLifeCycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED))) {
                        // If the extra is missing, the layer is treated as hidden.
                        boolean isShow = intent.getBooleanExtra("show_state", false);
                        Log.d(TAG, "mHelpLayerReceiver onReceive isShow = " + isShow);

                        if(mInstructLifeListener != null){
                            mInstructLifeListener.onHelpLayerShow(isShow);
                        }
                    }else{
                        Log.d(TAG, "mHelpLayerReceiver onReceive life cycle not allow");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The context and lifecycle must be non-null, or a RuntimeException is thrown; the listener
     * may be null. The thread, sound player, widgets and receivers are all created here, so each
     * manager must be destroyed to release them.
     */
    public InstructLifeManager(Context act, Lifecycle lifeCycle, IInstructLifeListener listener) {
        if (null == act) {
            throw new RuntimeException("InstructLifeManager program act is null, error");
        }

        if(null == lifeCycle){
            throw new RuntimeException("InstructLifeManager program lifecycle is null, error");
        }

        mAct = new WeakReference<>(act);
        // For example, a context of class com.example.MainActivity gives the action
        // com.example.MainActivity.Instruction. The same key tags the config and is what
        // clearWtWords removes.
        mActionKey = mAct.get().getClass().getName() + ".Instruction";
        mInstructLifeListener = listener;

        mAllowableState = Lifecycle.State.RESUMED;
        mLifeCycle = lifeCycle;
        mLifeCycle.addObserver(mLifeObserver);
        mUiInit = false;

        mInstructConfig = new InstructConfig();
        mInstructConfig.setActionKey(mActionKey);

        // This thread only runs sound playback posted by playSound; onDestroy quits it.
        mInstructThread = new HandlerThread("Instruction_SDK");
        mInstructThread.start();
        mInstructHandler = new Handler(mInstructThread.getLooper());


        mSoundPool = new SoundPoolUtil(VoiceInstruction.getInstance().mAppContext);

        // Widgets exist only for Activity contexts. Every UI method checks for null, so other
        // contexts skip UI calls without error.
        if(act instanceof Activity) {
            mWidgetManager = new WidgetManager(act);
        }

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(mActionKey);
            filter.addAction("com.qualerix.ai.audioai.server.command");

            // A registration failure is printed and ignored, which leaves that receiver inactive.
            if (mAct != null && mAct.get() != null)
                mAct.get().registerReceiver(mInstructionReceiver, filter);
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.qualerix.ai.instruct.help.layer");
            filter.addCategory(Intent.CATEGORY_INFO);

            if (mAct != null && mAct.get() != null)
                mAct.get().registerReceiver(mHelpLayerReceiver, filter);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Global commands are merged only after the config and its action key exist.
        configGlobal();
    }

    /**
     * Removes the config's global entries, then adds a copy of each non-null entry in
     * VoiceInstruction's global list. Each copy is flagged global, gets a cloned key map and the
     * same flags, and shares the original callback. Nothing changes when the config is null or
     * ignores globals.
     */
    private void configGlobal() {
        if(mInstructConfig != null) {
            if(mInstructConfig.isIgnoreGlobal()){
                Log.d(TAG, "InstructConfig IgnoreGlobal = true, not config global words");
                return;
            }

            mInstructConfig.clearGlobalInstruct();
            List<InstructEntity> global = VoiceInstruction.getInstance().getGlobalInstruct();
            if (global != null && global.size() > 0) {
                for (InstructEntity instruct: global) {
                    if(instruct != null) {
                        mInstructConfig.addInstructEntity(new InstructEntity()
                                .setGlobal(true)
                                .setKeyMap(instruct.getCloneKeyMap())
                                .setType(instruct.getType())
                                .setShowTips(instruct.isShowTips())
                                .setIgnoreHelp(instruct.isIgnoreHelp())
                                .setIgnoreToast(instruct.isIgnoreToast())
                                .setIgnoreSoundEffect(instruct.isIgnoreSoundEffect())
                                .setCallback(instruct.getCallback()));
                    }
                }
            }
        }
    }

    /**
     * Joins tip text, in the current language, from entries that are not global and have showTips
     * set. Help content is used when present; otherwise the name is used. Entries with no key for
     * that language are skipped. For example, entries named Next and Back with no help content
     * give "Next/Back", and an empty config gives "".
     */
    public String getTipsString(){
        if(mInstructConfig != null && mInstructConfig.getInstructList() != null) {
            List<InstructEntity> instructList = mInstructConfig.getInstructList();

            if (instructList.size() > 0) {
                StringBuilder builder = new StringBuilder();
                ArrayList<String> nameList = new ArrayList<>();
                EntityKey.Language language = EntityKey.getNowLanguage();

                // Entries are read under the config's monitor, and the size is read again inside
                // the lock.
                synchronized (mInstructConfig) {
                    int len = instructList.size();
                    for (int i = 0; i < len; i++) {
                        if (!instructList.get(i).isGlobal() && instructList.get(i).isShowTips()) {
                            EntityKey key = instructList.get(i).getEntityKey(language);
                            if (key != null) {
                                if (TextUtils.isEmpty(key.helpContent)) {
                                    nameList.add(key.name);
                                } else {
                                    nameList.add(key.helpContent);
                                }
                            }
                        }
                    }
                }

                // A separator goes only between items (i < k - 1); Arabic uses a spaced separator
                // instead of a slash.
                for (int i = 0, k = nameList.size(); i < k; i++) {
                    builder.append(nameList.get(i));
                    if (i < k - 1) {
                        if (EntityKey.Language.ar == language) {
                            builder.append(" \u060c ");
                        } else {
                            builder.append("/");
                        }
                    }
                }

                return builder.toString();
            }
        }
        return "";
    }

    /**
     * The tips text is recomputed on each call, so it follows the entries and language current at
     * that moment. onTipsUiReady fires only when widgets exist, which means only for Activity
     * contexts.
     */
    private void createAttachUI(){
        //重置提示语,保证词条更新和语言更新
        setTipsContent(getTipsString());

        if(mWidgetManager != null) {
            mWidgetManager.addTipsUI();
            mWidgetManager.setInstructConfig(mInstructConfig);

            if(mInstructLifeListener != null){
                mInstructLifeListener.onTipsUiReady();
            }
        }
    }

    /**
     * Delegates to VoiceInstruction's static toast.
     */
    public void showToast(String content) {
        VoiceInstruction.showToast(content);
    }

    /**
     * Playback is posted to the instruct thread so the broadcast receiver does not block on it.
     * After onDestroy the handler is null and nothing is posted, and a task already queued finds
     * the player null.
     */
    public void playSound(){
        if(mInstructHandler != null) {
            mInstructHandler.post(new Runnable() {
                @Override
                public void run() {
                    // onDestroy releases the player under the same lock.
                    synchronized (InstructLifeManager.this) {
                        if (mSoundPool != null) {
                            mSoundPool.startPlay();
                            mSoundPool.clearPlayState();
                        }
                    }
                }
            });
        }
    }

    /**
     * This and the following UI methods do nothing when there are no widgets.
     */
    public void setTipsContent(String content){
        if(mWidgetManager != null){
            mWidgetManager.setTipsContent(content);
        }
    }

    public void showTipsLayer(){
        if(mWidgetManager != null){
            mWidgetManager.showTipsLayer();
        }
    }

    public void hideTipsLayer(){
        if(mWidgetManager != null){
            mWidgetManager.hideTipsLayer();
        }
    }

    public void setLeftBackShowing(boolean showing){
        if(mWidgetManager != null){
            mWidgetManager.setLeftBackShowing(showing);
        }
    }

    public Lifecycle.State getAllowableState() {
        return mAllowableState;
    }

    /**
     * A null state is ignored, and the previous state is kept.
     */
    public void setAllowableState(Lifecycle.State allowableState) {
        if(allowableState != null) {
            mAllowableState = allowableState;
        }
    }

    public void makeAllowStateStarted(){
        mAllowableState = Lifecycle.State.STARTED;
    }

    /**
     * Sends the whole config, including its global entries; does nothing once the config is null,
     * for example after onDestroy.
     */
    public void sendWtWords(){
        if(mInstructConfig != null){
            if(VoiceInstruction.getInstance() != null) {
                VoiceInstruction.getInstance().sendAddWtWordsCast(mInstructConfig);
            }else{
                Log.e(TAG, "instructSdk VoiceInstruction not init, you must init it");
            }
        }
    }

    /**
     * Removal goes by action key rather than by config, so it needs no config.
     */
    public void clearWtWords(){
        if(VoiceInstruction.getInstance() != null) {
            VoiceInstruction.getInstance().sendRemoveWtWordsCast(mActionKey);
        }else{
            Log.e(TAG, "instructSdk VoiceInstruction not init, you must init it");
        }
    }

    /**
     * Always returns false, so key events are never consumed here.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        return false;
    }

    public InstructConfig getInstructConfig() {
        return mInstructConfig;
    }

    /**
     * Adopts the caller's config and gives it this manager's action key if it has none. It then
     * merges the globals into it again and passes it to the widgets. If already resumed, the words
     * are sent now, because the resume callback will not fire again until the next resume. A null
     * config is accepted, after which config-based calls do nothing.
     */
    public void setInstructConfig(InstructConfig config) {
        mInstructConfig = config;
        if(mInstructConfig != null && TextUtils.isEmpty(mInstructConfig.getActionKey())) {
            mInstructConfig.setActionKey(mActionKey);
        }
        configGlobal();

        if(mWidgetManager != null){
            mWidgetManager.setInstructConfig(config);
        }

        if(isResumed()){
            sendWtWords();
        }
    }

    /**
     * Requires RESUMED exactly, whatever mAllowableState is set to.
     */
    public boolean isResumed(){
        return mLifeCycle != null && mLifeCycle.getCurrentState() == Lifecycle.State.RESUMED;
    }

    /**
     * Returns null when there is no config.
     */
    public InstructConfig addInstructList(List<InstructEntity> instruct){
        if(mInstructConfig != null) {
            return mInstructConfig.addInstructList(instruct);
        }
        return null;
    }

    public InstructConfig addInstructEntity(InstructEntity entity){
        if(mInstructConfig != null) {
            return mInstructConfig.addInstructEntity(entity);
        }
        return null;
    }

    public void clearUserInstruct(){
        if(mInstructConfig != null) {
            mInstructConfig.clearUserInstruct();
        }
    }

    public void clearAllInstruct(){
        if(mInstructConfig != null) {
            mInstructConfig.clearAllInstruct();
        }
    }

    public void clearGlobalInstruct(){
        if(mInstructConfig != null) {
            mInstructConfig.clearGlobalInstruct();
        }
    }

    //根据指令key获取对应key的语言
    public String getInstructNowName(String command){
        String result = null;
        try {
            if (!TextUtils.isEmpty(command)) {
                // A null anywhere in this chain (no config, no match, or no key) throws inside the
                // try; it is printed and null is returned.
                EntityKey entityKey = getInstructConfig().getInstructByName(EntityKey.getNowLanguage(), command).getEntityKey(EntityKey.getNowLanguage());
                result = entityKey.name;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public InstructEntity getInstructByName(EntityKey.Language language, String command){
        if(mInstructConfig != null) {
            return mInstructConfig.getInstructByName(language, command);
        }
        return null;
    }

    /**
     * Returns false when there is no config.
     */
    public boolean removeInstruct(EntityKey.Language language, String command){
        if(mInstructConfig != null) {
            return mInstructConfig.removeInstruct(language, command);
        }
        return false;
    }

    public void showHelpLayer() {
        if (VoiceInstruction.getInstance() != null) {
            // Sends a show request; the manager keeps no record of the layer's state.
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

    /**
     * Always returns false.
     */
    public boolean isHelpLayerShowing(){
        return false;
    }

    /**
     * The sound player is released under the monitor first, so a queued playback task sees null
     * instead of a released player. Pending tasks are then removed and the thread quits. Widgets,
     * the observer, the receivers and the config are released in turn. Unregister failures are
     * printed and ignored.
     */
    public void onDestroy(){
        synchronized (this) {
            if(mSoundPool != null){
                mSoundPool.onDestroy();
                mSoundPool = null;
            }
        }

        if(mInstructHandler != null){
            mInstructHandler.removeCallbacksAndMessages(null);
            mInstructHandler = null;
        }

        if(mInstructThread != null){
            mInstructThread.quit();
            mInstructThread = null;
        }

        if(mWidgetManager != null) {
            mWidgetManager.onDestroy();
            mWidgetManager = null;
        }

        if(mLifeCycle != null && mLifeObserver != null){
            mLifeCycle.removeObserver(mLifeObserver);
            mLifeCycle = null;
        }

        try {
            if (mAct != null && mAct.get() != null)
                mAct.get().unregisterReceiver(mInstructionReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (mAct != null && mAct.get() != null)
                mAct.get().unregisterReceiver(mHelpLayerReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(mInstructConfig != null){
            mInstructConfig.onDestroy();
            mInstructConfig = null;
        }

        // The fields are cleared so a later start would build the UI again, but the observer is
        // gone and the config is null, so the manager cannot be reused.
        mActionKey = null;
        mUiInit = false;
        mAct = null;
    }

    /**
     * Returning true from onInterceptCommand cancels dispatch of that command. onHelpLayerShow
     * runs for help broadcasts while the lifecycle is at least STARTED. onTipsUiReady runs after
     * the tips UI is attached, which happens only for Activity contexts.
     */
    public interface IInstructLifeListener{
        boolean onInterceptCommand(String command);
        void onHelpLayerShow(boolean isShow);
        void onTipsUiReady();
    }
}
