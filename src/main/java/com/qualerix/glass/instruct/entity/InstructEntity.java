/*
 * Describes one voice instruction. A map from Language to EntityKey holds its wording per
 * language, and flags say whether it is global, shows tips, or skips help, sound effect or toast.
 * The name, help, margins and pinyin fields hold only one language's wording;
 * InstructConfig.configLanguage copies them from the current-language key before serialization.
 * When InstructConfig adds an entity it runs completPinYin and then check, so a Chinese key needs
 * only its name. Transient fields, including keyMap and the callback, never go through Gson.
 */
package com.qualerix.glass.instruct.entity;

import android.text.TextUtils;
import android.util.Log;

import com.github.promeg.pinyinhelper.Pinyin;
import com.google.gson.Gson;
import com.qualerix.glass.instruct.VoiceInstruction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InstructEntity {
    private static final String TAG = "AudioAi InstructEntity";
    public static final String TYPE_NUMBER = "number";
    /**
     * Only stored; the constructor turns it into a key straight away.
     */
    private transient int resStringId; //命令 添加时使用
    private String name; //命令 根据设置的语言 进行动态设置
    private String helpContent = null; // 帮助说明
    /**
     * Null until a key is added or setKeyMap is called; check treats null and empty alike as
     * invalid.
     */
    private transient Map<EntityKey.Language, EntityKey> keyMap;
    private transient boolean showTips; // 是否显示提示
    private String type;
    private float margins = 0f; // 偏移量
    private boolean ignoreHelp; // 是否忽略帮助
    private transient boolean ignoreSoundEffect; // 是否忽略音效
    private transient boolean ignoreToast; // 是否忽略Toast
    private boolean global; // 是否是全局指令
    private transient IInstructReceiver callback;
    private String pinYin; // 当前语言对应的拼音

    public InstructEntity() {
    }

    /**
     * The string is resolved for the current language only; other languages need
     * addEntityKey(EntityKey).
     */
    public InstructEntity(int resStringId) {
        this.resStringId = resStringId;
        addEntityKey(resStringId);
    }

    /**
     * 反序列化
     */
    public static InstructEntity objectFromData(String str) {
        // Transient fields come back at their defaults, so keyMap is null and check returns false
        // until keys are added.
        Gson gson = new Gson();
        return gson.fromJson(str, InstructEntity.class);
    }


    private String getName() {
        return name;
    }

    protected InstructEntity setName(String name) {
        this.name = name;
        return this;
    }

    public String getPinYin() {
        return pinYin;
    }

    protected InstructEntity setPinYin(String pinYin) {
        this.pinYin = pinYin;
        return this;
    }

    public float getMargins() {
        return margins;
    }

    protected InstructEntity setMargins(float margins) {
        this.margins = margins;
        return this;
    }


    /**
     * 添加Map对应关系
     */
    public InstructEntity addEntityKey(EntityKey entityKey) {
        // The map is created even when the key is rejected, so after any call getKeyMap returns an
        // empty map rather than null. Keys with a null language are dropped, and a second key for
        // the same language replaces the first.
        if (keyMap == null) keyMap = new HashMap<>();
        if (entityKey != null) {
            if (entityKey.language != null) {
                keyMap.put(entityKey.language, entityKey);
            }
        }
        return this;
    }

    /**
     * 按字符串资源为当前语言添加Map对应关系
     */
    public InstructEntity addEntityKey(int stringResId) {
        String str = VoiceInstruction.getInstance().getStringByResId(stringResId);
        // An empty or unresolved string adds nothing and leaves keyMap as it was.
        if (!TextUtils.isEmpty(str)) {
            if (keyMap == null) keyMap = new HashMap<>();
            EntityKey.Language l = EntityKey.getNowLanguage();
            // Example: with current language fr and a resource text s, the map gains fr mapped to
            // a new key named s with no pinyin.
            keyMap.put(l, new EntityKey(l, str));
        }
        return this;
    }

    public InstructEntity removeEntityKey(EntityKey.Language language) {
        if (keyMap != null && keyMap.size() > 0) {
            if (language != null) {
                keyMap.remove(language);
            }
        }
        return this;
    }

    public Map<EntityKey.Language, EntityKey> getKeyMap() {
        return keyMap;
    }

    /**
     * 获取Map对应关系的副本
     */
    public Map<EntityKey.Language, EntityKey> getCloneKeyMap() {
        if (keyMap != null) {
            Map<EntityKey.Language, EntityKey> temp = new HashMap<>();
            for (Map.Entry<EntityKey.Language, EntityKey> entry : keyMap.entrySet()) {
                // Each EntityKey is copied, so editing the result leaves this entity's keys
                // intact, although their other objects stay shared; null keys and null values are
                // dropped.
                if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                    temp.put(entry.getKey(), entry.getValue().copy());
                }
            }
            return temp;
        }
        return null;
    }

    /**
     * 设置Map对应关系
     */
    public InstructEntity setKeyMap(Map<EntityKey.Language, EntityKey> keyMap) {
        // The map is stored as passed, not copied, so later edits by the caller show up here, and
        // onDestroy clears the caller's map as well.
        this.keyMap = keyMap;
        return this;
    }


    public EntityKey getEntityKey() {
        if (keyMap != null && keyMap.size() > 0) {
            // getNowLanguage is read at call time, so the result follows changes to the server
            // language or the locale.
            EntityKey.Language l = EntityKey.getNowLanguage();
            return keyMap.get(l);
        }
        return null;
    }

    /**
     * 寻找语言对应的上层关系
     */
    public EntityKey getEntityKey(EntityKey.Language language) {
        if (keyMap != null && keyMap.size() > 0) {
            return keyMap.get(language);
        }
        return null;
    }


    /**
     * 获取错误的指令值
     */
    public EntityKey getErrorInstructEntity() {
        if (keyMap != null && keyMap.size() > 0) {
            // HashMap iteration order is unspecified, so which language's key comes back is
            // arbitrary; configLanguage uses it only in its error log.
            Iterator<Map.Entry<EntityKey.Language, EntityKey>> iterator = keyMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<EntityKey.Language, EntityKey> entry = iterator.next();

                if (entry.getValue() != null) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }


    public boolean isShowTips() {
        return showTips;
    }

    public InstructEntity setShowTips(boolean showTips) {
        this.showTips = showTips;
        return this;
    }

    public String getType() {
        return type;
    }

    public InstructEntity setType(String type) {
        this.type = type;
        return this;
    }


    public String getHelpContent() {
        return helpContent;
    }

    public InstructEntity setHelpContent(String helpContent) {
        this.helpContent = helpContent;
        return this;
    }

    public boolean isIgnoreHelp() {
        return ignoreHelp;
    }

    public InstructEntity setIgnoreHelp(boolean ignoreHelp) {
        this.ignoreHelp = ignoreHelp;
        return this;
    }


    public boolean isIgnoreSoundEffect() {
        return ignoreSoundEffect;
    }

    public InstructEntity setIgnoreSoundEffect(boolean ignoreSoundEffect) {
        this.ignoreSoundEffect = ignoreSoundEffect;
        return this;
    }

    public boolean isIgnoreToast() {
        return ignoreToast;
    }

    public InstructEntity setIgnoreToast(boolean ignoreToast) {
        this.ignoreToast = ignoreToast;
        return this;
    }


    public boolean isGlobal() {
        return global;
    }

    public InstructEntity setGlobal(boolean global) {
        this.global = global;
        return this;
    }

    public IInstructReceiver getCallback() {
        return callback;
    }

    public InstructEntity setCallback(IInstructReceiver callback) {
        this.callback = callback;
        return this;
    }


    /**
     * 添加命令时补全拼音
     */
    public void completPinYin() {
        EntityKey entityKey = getEntityKey(EntityKey.Language.zh);
        // Only the zh key is filled, and only when it has a name but no pinyin, so a pinyin set by
        // hand is kept.
        if (entityKey != null && !TextUtils.isEmpty(entityKey.name) && TextUtils.isEmpty(entityKey.pinYin)) {
            // Syllables are joined with spaces and lowercased: a name such as "拍照" becomes "pai
            // zhao".
            entityKey.pinYin = Pinyin.toPinyin(entityKey.name, " ").toLowerCase();
        }
    }


    /**
     * 命令是否合法验证
     */
    public boolean check() {
        boolean valid = false;
        // The result becomes true once the map is non-empty and turns false at the first key with
        // an empty name, or at a zh key with empty pinyin. Null values are skipped, so a map
        // holding only null values passes.
        if (keyMap != null && keyMap.size() != 0) {
            valid = true;
            Iterator<Map.Entry<EntityKey.Language, EntityKey>> iterator = keyMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<EntityKey.Language, EntityKey> entry = iterator.next();

                if (entry.getValue() != null) {
                    if (TextUtils.isEmpty(entry.getValue().name)) {
                        valid = false;
                        Log.d(TAG, "check false that " + "the keyMap " + entry.getKey().name() + " Language " + "name empty or null");
                        break;
                    } else {
                        // 只检查中文的拼音
                        if (entry.getKey() == EntityKey.Language.zh) {
                            if (TextUtils.isEmpty(entry.getValue().pinYin)) {
                                valid = false;
                                Log.d(TAG, "check false that " + "the keyMap " + entry.getKey().name() + " Language " + "pinYin empty or null");
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            Log.d(TAG, "check false that " + "the keyMap empty or null");
        }
        return valid;
    }

    public void onDestroy() {
        // After this, both getEntityKey methods return null and check returns false.
        if (keyMap != null) {
            keyMap.clear();
            keyMap = null;
        }
        callback = null;
    }



}
