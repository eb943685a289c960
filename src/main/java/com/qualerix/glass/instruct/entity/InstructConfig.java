/*
 * Collects voice instructions and turns them into a JSON payload. Entities enter through
 * addInstructEntity or addInstructList, which fill Chinese pinyin, validate each entity and drop
 * any whose name already exists in the current language. They live in instructList, which Gson
 * skips. jsonString calls configLanguage, which copies each entity's current-language name,
 * margins, help text and pinyin onto the entity and lists it in atWords. The clear and remove
 * methods edit instructList only, so atWords reflects the last configLanguage call.
 */
package com.qualerix.glass.instruct.entity;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class InstructConfig {
    public static final String TAG = InstructConfig.class.getSimpleName();

    public static final String ACTION_SUFFIX = ".Instruction";

    private String actionKey;// 包含命令相关字符
    /**
     * Rebuilt by configLanguage; it holds the same entity objects as instructList, not copies.
     */
    private List<InstructEntity> atWords; // 单个包含在 ( )中 实际用到的指令集
    /**
     * Transient, so Gson leaves it out and only atWords reaches the JSON.
     */
    private transient List<InstructEntity> instructList = new ArrayList<>();// 总队列
    private boolean ignoreSystem; // 是否忽略音哥的提示
    /**
     * Also transient, so unlike ignoreSystem it is never serialized.
     */
    private transient boolean ignoreGlobal; // 是否忽略音哥全局的提示
    private String language;

    public InstructConfig() {
        atWords = new ArrayList<>();
    }

    /**
     * Each entity's keyMap and callback are released before both lists are set to null. After that
     * the getters return null, and the clear, get and remove methods treat the lists as empty.
     */
    public void onDestroy() {
        if (instructList != null) {
            for (InstructEntity e : instructList) {
                e.onDestroy();
            }
            instructList.clear();
            instructList = null;
        }
        if (atWords != null) {
            atWords.clear();
            atWords = null;
        }
    }


    public InstructConfig addInstructEntity(InstructEntity config) {
        // Locking on this stops two concurrent adds from both passing the duplicate check for the
        // same name.
        synchronized (this) {
            if (config != null) {
                // Pinyin must be filled before check runs, because check rejects a Chinese key
                // with empty pinyin.
                config.completPinYin();
                if (config.check()) {
                    // Duplicates are judged only by the name in the current language. An entity
                    // with no key in that language is not matched, so it is added.
                    if(!checkContainsWithLanguage(instructList, config, EntityKey.getNowLanguage())){
                        instructList.add(config);
                    }
                }
            }
        }
        return this;
    }


    public InstructConfig addInstructList(List<InstructEntity> list) {
        synchronized (this) {
            // Null items are skipped. Each item goes through the same pinyin, check and duplicate
            // steps as addInstructEntity; an earlier item is already in the list, so a repeated
            // name inside the same list is also dropped.
            if (list != null && list.size() > 0) {
                for (InstructEntity c : list) {
                    if (c != null) {
                        c.completPinYin();
                        if (c.check()){
                            if(!checkContainsWithLanguage(instructList,c,EntityKey.getNowLanguage())){
                                instructList.add(c);
                            }
                        }
                    }
                }
            }
        }
        return this;
    }

    /**
     * True when some entry has the same name as entity in the given language. Entries lacking that
     * language are skipped. Any exception, for example when entity lacks that language, is caught
     * and reported as false.
     */
    public boolean checkContainsWithLanguage(List<InstructEntity> list, InstructEntity entity, EntityKey.Language language){
        if(list!=null && entity!=null && language!=null){
            try{
                String name = entity.getEntityKey(language).name;
                for (InstructEntity c : list) {
                    EntityKey entityKey = c.getEntityKey(language);
                    if (entityKey != null && name.equals(entityKey.name)){
                        Log.d(TAG, "checkContainsWithLanguage has exist name : "+name);
                        return true;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 清空音哥子集指令
     */
    public void clearUserInstruct() {
        try {
            if (instructList != null && instructList.size() > 0) {
                // Matches are collected first and removed afterwards, because removing during the
                // for-each loop would throw ConcurrentModificationException. Null entries are
                // removed along with the non-global ones.
                List<InstructEntity> list = new ArrayList<>();
                for (InstructEntity instructEntity : instructList) {
                    if (instructEntity != null) {
                        if (!instructEntity.isGlobal()) {
                            list.add(instructEntity);
                        }
                    } else {
                        list.add(instructEntity);
                    }
                }
                if (list.size() > 0) {
                    for (InstructEntity instructEntity : list) {
                        instructList.remove(instructEntity);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清空音哥Global指令
     */
    public void clearGlobalInstruct() {
        try {
            if (instructList != null && instructList.size() > 0) {
                // Same collect-then-remove pass as clearUserInstruct, but it keeps the non-global
                // entries and drops the global ones and nulls.
                List<InstructEntity> list = new ArrayList<>();
                for (InstructEntity instructEntity : instructList) {
                    if (instructEntity != null) {
                        if (instructEntity.isGlobal()) {
                            list.add(instructEntity);
                        }
                    } else {
                        list.add(instructEntity);
                    }
                }
                if (list.size() > 0) {
                    for (InstructEntity instructEntity : list) {
                        instructList.remove(instructEntity);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清空所有
     */
    public void clearAllInstruct() {
        // Unlike onDestroy, this leaves the entities intact so they can be added again; atWords
        // keeps its contents until the next configLanguage.
        if (instructList != null) {
            instructList.clear();
        }
    }

    /**
     * 清空数字指令
     */
    public void clearNumberInstruct() {
        try {
            if (instructList != null && instructList.size() > 0) {
                List<InstructEntity> list = new ArrayList<>();
                for (InstructEntity instructEntity : instructList) {
                    if (instructEntity != null) {
                        // The constant comes first so that a null type does not throw; entries of
                        // type "number" and null entries are removed.
                        if (InstructEntity.TYPE_NUMBER.equals(instructEntity.getType())) {
                            list.add(instructEntity);
                        }
                    } else {
                        list.add(instructEntity);
                    }
                }
                if (list.size() > 0) {
                    for (InstructEntity instructEntity : list) {
                        instructList.remove(instructEntity);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 根据name在instructList中获取到对应的项，找不到返回null
     */
    public InstructEntity getInstructByName(EntityKey.Language language, String nameValue) {
        if (instructList != null && nameValue != null) {
            // Linear scan that returns the first entry whose name in the given language equals
            // nameValue; entries without that language are skipped.
            for (int i = 0; i < instructList.size(); i++) {
                EntityKey entityKey = instructList.get(i).getEntityKey(language);
                if (entityKey != null) {
                    if (nameValue.equals(entityKey.name)) {
                        return instructList.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 根据name在instructList中删除对应的项，找不到返回false
     */
    public boolean removeInstruct(EntityKey.Language language, String nameValue) {
        boolean ret = false;
        if (instructList != null && nameValue != null) {
            // Only the first match is removed; a second entity with the same name stays.
            int pos = -1;
            for (int i = 0; i < instructList.size(); i++) {
                EntityKey entityKey = instructList.get(i).getEntityKey(language);
                if (entityKey != null) {
                    if (nameValue.equals(entityKey.name)) {
                        pos = i;
                        break;
                    }
                }
            }

            if (pos >= 0) {
                if (instructList.remove(pos) != null) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public String jsonString() {
        if (instructList != null) {
            // Rebuilding atWords first makes the JSON follow the language that is current at the
            // moment of the call.
            configLanguage();
        }

        Gson gson = new Gson();
        // Gson skips transient fields, so the output holds actionKey, atWords, ignoreSystem and
        // language. Each atWords entry holds name, helpContent, type, margins, ignoreHelp, global
        // and pinYin.
        return gson.toJson(this);
    }

    public void configLanguage() {
        // Clearing first keeps entries from an earlier language out of the rebuilt list.
        if (atWords != null) atWords.clear();

        if (instructList != null) {
            // Example: with current language en, an entity whose keyMap has only zh is logged and
            // left out of atWords. An entity with an en key named "Next" gets the name "Next" and
            // is listed.
            EntityKey.Language l = EntityKey.getNowLanguage();
            for (InstructEntity instructEntity : instructList) {
                EntityKey entityKey = instructEntity.getEntityKey(l);

                if (entityKey != null) {
                    instructEntity.setName(entityKey.name);
                    instructEntity.setMargins(entityKey.margins);
                    instructEntity.setHelpContent(entityKey.helpContent);
                    // For Chinese, pinyin is filled before it is copied, so a zh key added after
                    // validation still sends a reading.
                    if (EntityKey.Language.zh.equals(l)) instructEntity.completPinYin();
                    instructEntity.setPinYin(entityKey.pinYin);
                    atWords.add(instructEntity);
                } else {
                    Log.d("AudioAi_" + TAG, "InstructConfig config error nowLanguage = " + l.name() + ", Instruct->" + instructEntity.getErrorInstructEntity());
                }

            }
        }
    }


    public String getActionKey() {
        return actionKey;
    }

    public InstructConfig setActionKey(String actionKey) {
        this.actionKey = actionKey;
        return this;
    }

    public List<InstructEntity> getInstructList() {
        return instructList;
    }


    public boolean isIgnoreGlobal() {
        return ignoreGlobal;
    }

    /**
     * Serialized exactly as given; nothing here derives it from getNowLanguage.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public InstructConfig setIgnoreGlobal(boolean ignoreGlobal) {
        this.ignoreGlobal = ignoreGlobal;
        return this;
    }

    public InstructConfig setIgnoreSystem(boolean ignoreSystem) {
        this.ignoreSystem = ignoreSystem;
        return this;
    }

    public boolean isIgnoreSystem() {
        return ignoreSystem;
    }
}
