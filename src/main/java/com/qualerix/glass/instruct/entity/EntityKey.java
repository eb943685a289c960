/*
 * Holds one language's wording for a voice instruction: a display name, an optional pinyin
 * reading, help text, a margin value and an arbitrary attached object. InstructEntity keys these
 * by Language. getNowLanguage picks the active language from the server's default language, or
 * else from the device locale.
 */
package com.qualerix.glass.instruct.entity;

import android.text.TextUtils;

import com.qualerix.glass.instruct.VoiceInstruction;

import java.util.Locale;

public class EntityKey {
    public String name;     // 名称
    public Language language;       // 语言
    public String pinYin;    // 拼音 如果name为英文则为null
    public String helpContent = null; // 帮助说明文字
    public Object other;      // 存放其他内容
    public float margins = 0f; // 偏移量

    /**
     * Used only by copy, which sets every field itself.
     */
    private EntityKey() {
    }

    public EntityKey(Language language, String name) {
        this.language = language;
        // A null language falls back to en, so a key built here never puts a null key into an
        // InstructEntity map.
        if (language == null) this.language = Language.en;
        this.name = name;
    }

    /**
     * Always a Chinese key; passing a null pinYin lets InstructEntity.completPinYin fill it in
     * later.
     */
    public EntityKey(String name, String pinYin) {
        this.language = Language.zh;
        this.name = name;
        this.pinYin = pinYin;
    }

    /**
     * 克隆副本数据
     */
    public EntityKey copy() {
        // Field-by-field copy; other is shared by reference, so the copy and the original see the
        // same attached object.
        EntityKey entityKey = new EntityKey();
        entityKey.name = this.name;
        entityKey.language = this.language;
        entityKey.pinYin = this.pinYin;
        entityKey.margins = this.margins;
        entityKey.helpContent = this.helpContent;
        entityKey.other = this.other;
        return entityKey;
    }

    public EntityKey setOther(Object other) {
        this.other = other;
        return this;
    }


    public EntityKey setName(String name) {
        this.name = name;
        return this;
    }

    public EntityKey setPinYin(String pinYin) {
        this.pinYin = pinYin;
        return this;
    }

    public EntityKey setHelpContent(String helpContent) {
        this.helpContent = helpContent;
        return this;
    }


    public EntityKey setMargins(float margins) {
        this.margins = margins;
        return this;
    }

    public static Language getNowLanguage() {
        Language l = Language.en;
        // The server setting wins; an empty or null value falls back to the locale's language
        // code.
        String lanStr = VoiceInstruction.getInstance().getServerLanguageDefault();
        if (TextUtils.isEmpty(lanStr)) {
            lanStr = Locale.getDefault().getLanguage();
        }

        // Exact, case-sensitive match against the enum names: "de" gives de, while "DE" or an
        // unlisted code such as "sv" keeps the default en.
        for (int i = 0; i < Language.values().length; i++) {
            if (Language.values()[i].name().equals(lanStr)) {
                l = Language.values()[i];
                break;
            }
        }
        return l;
    }


    @Override
    public String toString() {
        // margins is left out of this text.
        return "EntityKey [ name:" + name + "，language：" + language + "，pinYin：" + pinYin + "，helpContent：" + helpContent + "，other：" + other + "]";
    }

    public enum Language {
        zh,//中国
        en,//英国 新加坡 加拿大 印度
        de, //德国
        es, //西班牙
        ar, //阿曼 黎巴嫩 以色利
        fr,  //法国
        ru,  // 俄罗斯
        pt, // 巴西
        it, //意大利
        ja,// 日本
        ko, // 韩国
        ms, // 马来西亚
        nl, // 荷兰
        in, // 印度尼西亚
        th, // 泰国
        pl  // 波兰
    }

}
