/*
 * Process-wide singleton that holds the app context and a list of instruct entities, and talks to
 * the voice service only through broadcasts. init stores the context, creates a
 * LanguageProviderUtil and, by default, broadcasts the package name so that returned commands can
 * be filtered by package. The instance send methods read that stored context, so init must run
 * before them. The static helpers take their own context and send restart, recovery and
 * state-query broadcasts. restartVoiceServer can register a one-shot receiver that resumes an
 * InstructionManager when the restart reply arrives.
 */
package com.qualerix.glass.instruct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.qualerix.glass.instruct.entity.InstructConfig;
import com.qualerix.glass.instruct.entity.InstructEntity;
import com.qualerix.glass.instruct.util.LanguageProviderUtil;
import com.qualerix.glass.ui.toast.GlassToastUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class VoiceInstruction {
    private static final String TAG = VoiceInstruction.class.getSimpleName();

    public static final String SERVER_READY_ACTION = "com.qualerix.ai.audioai.server.command";
    public static final String PARAM_COMMAND_SERVER_READY = "server_ready";

    public static final String SERVER_COMMAND = "server_cmd";

    public static final String INTENT_STATE_ACTION = "com.qualerix.ai.audioai.server.state";
    public static final String PARAM_STATE = "state";
    public static final String STATE_START = "state_start";// 连接 语音与视觉服务成功
    public static final String STATE_PAUSE = "state_pause";// 已暂停
    public static final String STATE_RESTART = "state_restart";// 已恢复
    public static final String STATE_RUNNING = "state_running";// 已开始语音指令识别
    public static final String STATE_SERVER_READY = "state_server_ready";
    public static final String STATE_NONE = "state_none";// 无状态 或者 语音与视觉服务未连接

    public static final String INTENT_CALL_ACTION = "com.qualerix.ai.audioai.call.state";
    public static final String PARAM_BACK_ACTION = "back_action";

    /**
     * 视觉 离线语音服务相关参数
     */
    public static final String COMMAND_ACTION = "com.qualerix.ai.audioai.offline.command";

    /**
     * ITENT_COMMAND is the extra key that carries one of the three COMMAND_ values below. All
     * three are sent with COMMAND_ACTION by the matching send...Cast method.
     */
    public static final String ITENT_COMMAND = "ITENT_COMMAND";
    public static final String COMMAND_SET_WT_WORDS = "set_wt_words";
    public static final String COMMAND_CLEAR_VT_WORDS = "clear_vt_words";
    public static final String COMMAND_CONTROL_HELP_LAYER = "control_help_layer";

    /**
     * Extra keys used by those methods: the caller's package name, the JSON instruct list, the id
     * to remove, and the show flag.
     */
    public static final String PARAM_SKILL_PACKAGE = "SkillPackage";
    public static final String PARAM_WORDS_CONTENT = "WordsContent";
    public static final String PARAM_REMOVE_ID = "RemoveId";
    public static final String PARAM_COMMAND_SHOW = "CommandShow";

    /**
     * 唯一实例
     */
    private static volatile VoiceInstruction mInstance = null;

    /**
     * 全局指令列表
     */
    private List<InstructEntity> mGlobalInstruct = new ArrayList<>();

    /**
     * Set only by init. sendAddWtWordsCast and sendRemoveWtWordsCast call methods on it without a
     * null check, so they need init to have run with a non-null context.
     */
    public Context mAppContext;
    public LanguageProviderUtil providerUtil;

    /**
     * 初始化
     *
     * @param context 上下文
     */
    public static void init(Context context) {
        init(context, true);
    }

    /**
     * 初始化
     *
     * @param context     上下文
     * @param needPackage 是否需要注册应用包名
     */
    public static void init(Context context, boolean needPackage) {
        // A null context is stored as null, and the provider and package broadcast are skipped. A
        // later call to init replaces both the context and the provider.
        getInstance().mAppContext = context;
        if (getInstance().mAppContext != null) {
            getInstance().providerUtil = new LanguageProviderUtil(context);
            if (needPackage) {
                sendAppPackage(getInstance().mAppContext);
            }
        }
    }

    /**
     * 获取服务端默认语种
     *
     * @return 默认语种，未初始化时为 null
     */
    public String getServerLanguageDefault() {
        // Reads through getInstance(), which returns this same object because the constructor is
        // private. Returns null until init has run with a non-null context.
        String language = null;
        if (getInstance().providerUtil != null) {
            language = getInstance().providerUtil.getServerLanguageDefault();
        }
        return language;
    }

    private VoiceInstruction() {
    }

    public static VoiceInstruction getInstance() {
        // Double-checked locking. The field is volatile, so a thread that skips the lock sees a
        // fully built instance.
        if (mInstance == null) {
            synchronized (VoiceInstruction.class) {
                if (mInstance == null) {
                    mInstance = new VoiceInstruction();
                }
            }
        }
        return mInstance;
    }

    /**
     * 获取 页面内全部指令
     *
     * @return 全部指令
     */
    public List<InstructEntity> getGlobalInstruct() {
        // Returns the live list, not a copy. Changes made through it take effect directly and
        // bypass the synchronized blocks of the add, remove and clear methods.
        return mGlobalInstruct;
    }

    /**
     * 添加指令实体类
     *
     * @param instructEntity 指令 实体类
     */
    public VoiceInstruction addGlobalInstruct(InstructEntity instructEntity) {
        // Add, remove and clear all lock on the singleton, so they do not interleave. A null
        // entity, or one whose check() fails after the pinyin step, is silently dropped.
        // contains() relies on InstructEntity equality, so adding an equal entity twice keeps one
        // copy. Returns this so calls can be chained.
        synchronized (this) {
            if (instructEntity != null) {
                instructEntity.completPinYin();// 完成指令拼音
                if (instructEntity.check()) {// 指令实体类 是否正确
                    if (mGlobalInstruct != null && !mGlobalInstruct.contains(instructEntity)) {// 列表是否包含这个实体类
                        mGlobalInstruct.add(instructEntity);
                    }
                }
            }
            return this;
        }
    }

    /**
     * 移除指令实体类
     *
     * @param instructEntity 指令 实体类
     */
    public VoiceInstruction removeGlobalInstruct(InstructEntity instructEntity) {
        synchronized (this) {
            if (instructEntity != null && mGlobalInstruct != null) {// 移除指令
                // Removes one element equal to the argument. If no element is equal, the list is
                // left as it is.
                mGlobalInstruct.remove(instructEntity);
            }
            return this;
        }
    }

    /**
     * 清空 页面内全部指令
     */
    public VoiceInstruction clearGlobalInstruct() {
        synchronized (this) {
            if (mGlobalInstruct != null) {
                mGlobalInstruct.clear();
            }
            return this;
        }
    }

    /**
     * 发送 注册 全部指令 广播
     *
     * @param config 渲染页面配置
     */
    public void sendAddWtWordsCast(InstructConfig config) {
        // A null config sends nothing. The JSON from config.jsonString() travels with the package
        // name, so the receiver can tell which app registered the words.
        if (config != null) {
            Intent intent = new Intent();
            intent.setAction(COMMAND_ACTION);
            intent.putExtra(ITENT_COMMAND, COMMAND_SET_WT_WORDS);// 指令参数
            intent.putExtra(PARAM_SKILL_PACKAGE, mAppContext.getPackageName());// 应用包名
            String jsonStr = config.jsonString();
            intent.putExtra(PARAM_WORDS_CONTENT, jsonStr);// json 指令列表
            Log.d("AudioAi", TAG + "-> sendAddWtWordsCast content = " + jsonStr);
            mAppContext.sendBroadcast(intent);
        }
    }

    /**
     * 发送 移除 全部指令 广播
     *
     * @param id 指令ID
     */
    public void sendRemoveWtWordsCast(String id) {
        // Only a null id is skipped. An empty id string is still broadcast.
        if (id != null) {// 指令ID
            Intent intent = new Intent();
            intent.setAction(COMMAND_ACTION);
            intent.putExtra(ITENT_COMMAND, COMMAND_CLEAR_VT_WORDS);// 指令参数
            intent.putExtra(PARAM_SKILL_PACKAGE, mAppContext.getPackageName());// 应用包名
            intent.putExtra(PARAM_REMOVE_ID, id);// 指令ID
            Log.d("AudioAi", TAG + "-> sendRemoveWtWordsCast id = " + id);
            mAppContext.sendBroadcast(intent);
        }
    }

    /**
     * 发送 显示和隐藏指令帮助界面广播
     *
     * @param show 是否显示
     */
    public void sendControlHelpLayerCast(boolean show) {
        // Unlike the two methods above, this one checks mAppContext, so before init it does
        // nothing. It also sends no package name, only the show flag.
        if (mAppContext != null) {
            Intent intent = new Intent();
            intent.setAction(COMMAND_ACTION);
            intent.putExtra(ITENT_COMMAND, COMMAND_CONTROL_HELP_LAYER);// 指令参数
            intent.putExtra(PARAM_COMMAND_SHOW, show);// 是否显示
            Log.d("AudioAi", TAG + "-> sendControlHelpLayerCast show = " + show);
            mAppContext.sendBroadcast(intent);
        }
    }

    /**
     * 根据资源ID 或者取指定文本
     */
    public String getStringByResId(int resId) {
        String str = null;
        // A resId of zero or below returns null without a lookup. Any exception from getString,
        // such as Resources.NotFoundException for an unknown id, is caught and also gives null.
        if (mAppContext != null && resId > 0) {
            try {
                str = mAppContext.getString(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    /**
     * 重启离线语音
     */
    public static void restartVoiceServer(Context context, String pkgName, boolean isRestart, boolean useAllConfig, boolean isNotifyReal, InstructionManager instructionManager) {
        // A null context sends nothing. pkgName, isRestart and useAllConfig go out as extras. The
        // other parameters only matter for the reply receiver below.
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("com.qualerix.glass.audio.layer.command");
            intent.putExtra("LAYER_ITENT_COMMAND", "RESTART_AUDIO_SERVER");
            intent.putExtra("PACKAGE_NAME", pkgName);
            intent.putExtra("MUST_RESTART", isRestart);
            intent.putExtra("USE_ALL_CONFIG", useAllConfig);
            intent.addCategory(Intent.CATEGORY_INFO);
            // The receiver is registered before the command is broadcast, so a fast reply cannot
            // arrive before anyone is listening.
            if (instructionManager != null && instructionManager.getInstructConfig() != null && instructionManager.getInstructConfig().getInstructList() != null && instructionManager.getInstructConfig().getInstructList().size() > 0) {// 只有指令数量大于0，才 注册第一条完成语音服务重启回调广播
                BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null) {
                            try {
                                // Unregistering on the first reply means each call to
                                // restartVoiceServer handles at most one restart broadcast.
                                context.unregisterReceiver(this);
                                if (instructionManager != null) {
                                    boolean realRestart = intent.getBooleanExtra("REAL_RESTART", false);
                                    Log.d("AudioAi", TAG + "-> restartVoiceServer onReceive notifyRealRestart = " + isNotifyReal + ", realRestart = " + realRestart);
                                    // With isNotifyReal true, the manager resumes only when
                                    // REAL_RESTART is true. A reply without that extra reads as
                                    // false, so nothing resumes. With isNotifyReal false, any
                                    // reply resumes the manager.
                                    if (isNotifyReal) {
                                        if (realRestart) {
                                            instructionManager.onResume();
                                        }
                                    } else {
                                        instructionManager.onResume();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.qualerix.glass.audio.restart.cast");
                context.registerReceiver(broadcastReceiver, intentFilter);
            }
            context.sendBroadcast(intent);
        }
    }

    /**
     * 恢复 离线语音
     */
    public static void recoveryVoiceServer(Context context) {
        if (context != null) {
            // Sends the same layer command as restartVoiceServer, but without the MUST_RESTART and
            // USE_ALL_CONFIG extras and without registering a reply receiver.
            Intent intent = new Intent();
            intent.setAction("com.qualerix.glass.audio.layer.command");
            intent.putExtra("LAYER_ITENT_COMMAND", "RESTART_AUDIO_SERVER");
            intent.putExtra("PACKAGE_NAME", "");// 空 时是 语音整体恢复
            intent.addCategory(Intent.CATEGORY_INFO);
            context.sendBroadcast(intent);
        }
    }

    /**
     * @param context 上下文信息
     *                Console返回指令时 过滤包名注册接口
     */
    public static void sendAppPackage(Context context) {
        // init calls this by default. The literal "ITENT_COMMAND" key has the same value as the
        // ITENT_COMMAND constant, but this goes to a different action.
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("com.qualerix.ai.accessibility.instruct.command");
            intent.putExtra("ITENT_COMMAND", "set_white_package");
            intent.putExtra("white_package", context.getPackageName());
            intent.addCategory(Intent.CATEGORY_INFO);
            context.sendBroadcast(intent);
        }
    }

    /**
     * @param context    上下文信息
     * @param backAction 广播索求内容
     *                   QualerixGlass指令 回调广播
     */
    public static void callVoiceServerState(Context context, String backAction) {
        // A null context or a null or empty backAction sends nothing. backAction is passed on to
        // the receiver under PARAM_BACK_ACTION.
        if (context != null && !TextUtils.isEmpty(backAction)) {
            Intent intent = new Intent();
            intent.setAction(INTENT_CALL_ACTION);
            intent.putExtra(PARAM_BACK_ACTION, backAction);
            intent.addCategory(Intent.CATEGORY_INFO);
            context.sendBroadcast(intent);
        }
    }

    /**
     *         弹Toast - 已走指令
     * @param content Toast 文本
     */
    public static void showToast(final String content) {
        // Does nothing for null or empty content, or before init has stored a context.
        if (!TextUtils.isEmpty(content) && getInstance().mAppContext != null) {
            try {
                // 反射 先寻找 包含传递指令的 Toast 弹出构造方法
                Method method = GlassToastUtil.class.getMethod("showInstructToast", new Class[]{Context.class, String.class});
                if (method != null) {
                    // 找到方法 直接调用
                    method.invoke(null, getInstance().mAppContext, content);
                } else {
                    // 未找到 直接调用普通的
                    GlassToastUtil.showToast(getInstance().mAppContext, content);
                }
            } catch (Exception e) {
                // 异常时 直接调用普通的
                GlassToastUtil.showToast(getInstance().mAppContext, content);
            }
        }
    }

}
