/*
 * Holds one language's spoken wording for generated number instructions: an optional prefix and
 * suffix placed around the number, plus help text. The number range is kept in its own fields.
 */
package com.qualerix.glass.instruct.type;

import com.qualerix.glass.instruct.entity.EntityKey;

/**
 * Describe: 指令数字模式输入key值，用于生成number指令以及语音前缀或后缀提示key值
 */

public class NumberKey {
    public EntityKey.Language language;
    public String prefix;
    public String subfix;
    public String helpContent;
    /**
     * startNumber and endNumber stay 0 until setNumber assigns them.
     */
    public int startNumber;
    public int endNumber;

    public NumberKey(EntityKey.Language language, String prefix, String subfix, String helpConetnt) {
        this.language = language;
        this.prefix = prefix;
        this.subfix = subfix;
        this.helpContent = helpConetnt;
    }

    /** 设置可生成指令范围 */
    public void setNumber(int start, int end) {
        this.startNumber = start;
        this.endNumber = end;
    }

}
