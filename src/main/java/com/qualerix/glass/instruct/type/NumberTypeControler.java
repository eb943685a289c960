/*
 * Builds voice instructions for a range of integers, one InstructEntity per number. Each entity
 * holds one EntityKey per requested language, and the number's wording comes from numberToLang.
 * The setNumberAndRunning variants replace the number instructions in an InstructionManager's
 * config and then call sendWtWords. clearNumberAndRunning only removes them. A recognised
 * instruction reaches the caller through NumberCb, which pulls the integer back out of the
 * EntityKey for the current language.
 */
package com.qualerix.glass.instruct.type;

import android.app.Activity;
import android.util.Log;

import com.qualerix.glass.instruct.InstructionManager;
import com.qualerix.glass.instruct.entity.EntityKey;
import com.qualerix.glass.instruct.entity.IInstructReceiver;
import com.qualerix.glass.instruct.entity.InstructConfig;
import com.qualerix.glass.instruct.entity.InstructEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NumberTypeControler {
    public static final String TAG = NumberTypeControler.class.getSimpleName();
    public static final int StartNumberLimit = 1;
    public static final int EndNumberLimit = 5000;

    /**
     * A single NumberCb is shared by every entity in a generated list and forwards to the caller's
     * NumberTypeCallBack.
     */
    public static class NumberCb implements IInstructReceiver {
        private NumberTypeCallBack callBack;

        public NumberCb(NumberTypeCallBack callBack) {
            this.callBack = callBack;
        }

        @Override
        public void onInstructReceive(Activity activity, String text, InstructEntity instructEntity) {
            try {
                if (callBack != null && instructEntity != null) {
                    // The number is read from the key for the current language. It falls back to 0
                    // when that key is missing or its other field is not an Integer. Because the
                    // range starts at 1 or higher, 0 stands for "not found".
                    EntityKey data = instructEntity.getEntityKey(EntityKey.getNowLanguage());
                    int rtNum = 0;
                    if (data != null && data.other instanceof Integer) {
                        rtNum = (int) data.other;
                    }
                    callBack.onInstructReceive(activity, text, rtNum, instructEntity);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /** 返回数字指令列表 */
    public static List<InstructEntity> doTypeControl(int startNumber, int endNumber, NumberTypeCallBack callBack, NumberKey... keys) {
        // The requested range is clamped into 1..5000. For example, -3..9000 becomes 1..5000.
        if (startNumber < StartNumberLimit) {
            startNumber = StartNumberLimit;
        }
        if (endNumber > EndNumberLimit) {
            endNumber = EndNumberLimit;
        }

        // After clamping, an empty range returns null rather than an empty list; the same applies
        // when no keys are given.
        if (startNumber > endNumber) {
            Log.d("AudioAi", TAG + "-> doTypeControl startNumber:" + startNumber + " > endNumber:" + endNumber);
            return null;
        }

        if (keys == null || keys.length == 0) {
            Log.d("AudioAi", TAG + "-> doTypeControl keyList is empty");
            return null;
        }

        int i = startNumber;
        NumberCb cb = new NumberCb(callBack);
        List<InstructEntity> list = new ArrayList<>();
        int helpContentCnt = 0;
        // The loop is inclusive at both ends, so 1..3 yields three entities.
        while (i <= endNumber) {
            Map<EntityKey.Language, EntityKey> wordMap = new HashMap<>();
            for (NumberKey k : keys) {
                // Chinese wording is joined with no spaces, and other languages use single spaces.
                // The later trim removes the padding left by an empty prefix or suffix, so an
                // English key with no prefix and suffix "item" gives "one item".
                String split = (k.language == EntityKey.Language.zh) ? "" : " ";
                String prefix = (k.prefix == null) ? "" : k.prefix;
                String subfix = (k.subfix == null) ? "" : k.subfix;
                String numberStr = prefix + split + numberToLang(k.language, i) + split + subfix;
                numberStr = numberStr.trim();
                // setOther(i) stores the integer in the key, which NumberCb reads back when the
                // instruction fires.
                EntityKey key = new EntityKey(k.language, numberStr).setOther(i);
                //设置长话指令描述
                if (helpContentCnt < 2) {
                    key.setHelpContent(k.helpContent);
                    helpContentCnt++;
                }
                // Two NumberKeys with the same language overwrite each other here, and the last
                // one wins.
                wordMap.put(k.language, key);
            }
            InstructEntity entity = new InstructEntity().setKeyMap(wordMap).setType("number").setCallback(cb);
            list.add(entity);
            i++;
        }
        return list;
    }

    /** 返回数字指令列表 ; boolean ignoreToast, boolean ignoreSoundEffect, boolean ignoreHelp 用以设置是否忽略toast,提示音,长话指令*/
    public static List<InstructEntity> doTypeControl(boolean ignoreToast, boolean ignoreSoundEffect, boolean ignoreHelp
            , int startNumber, int endNumber, NumberTypeCallBack callBack, NumberKey... keys) {
        // The flags are applied only when the base method returned a list, so a null result passes
        // through untouched.
        List<InstructEntity> instructEntityList = doTypeControl(startNumber, endNumber, callBack, keys);
        if (instructEntityList != null) {
            for (InstructEntity ins : instructEntityList) {
                ins.setIgnoreToast(ignoreToast);
                ins.setIgnoreSoundEffect(ignoreSoundEffect);
                ins.setIgnoreHelp(ignoreHelp);
            }
        }
        return instructEntityList;
    }


    /** 设置可生成指令的区间并刷新指令 */
    public static void setNumberAndRunning(InstructionManager controller
            , int startNumber, int endNumber, NumberTypeCallBack callBack, NumberKey... keys) {
        if (controller == null) {
            Log.d("AudioAi", TAG + "-> setNumberAndRunning InstructionManager is null");
            return;
        }

        InstructConfig instructCfg = controller.getInstructConfig();
        if (instructCfg != null) {
            // Existing number instructions are cleared before adding, so calling this again
            // replaces the range instead of adding to it.
            instructCfg.clearNumberInstruct();
            instructCfg.addInstructList(doTypeControl(startNumber, endNumber, callBack, keys));
        } else {
            Log.d("AudioAi", TAG + "-> setNumberAndRunning InstructConfig is null");
        }
        // sendWtWords runs even when the config is null, as long as the controller exists.
        controller.sendWtWords();
    }

    /** 设置可生成指令的区间并刷新指令  ; boolean ignoreToast, boolean ignoreSoundEffect, boolean ignoreHelp 用以设置是否忽略toast,提示音,长话指令*/
    public static void setNumberAndRunning(InstructionManager controller, boolean ignoreToast, boolean ignoreSoundEffect, boolean ignoreHelp
            , int startNumber, int endNumber, NumberTypeCallBack callBack, NumberKey... keys) {
        if (controller == null) {
            Log.d("AudioAi", TAG + "-> setNumberAndRunning InstructionManager is null");
            return;
        }

        InstructConfig instructCfg = controller.getInstructConfig();
        if (instructCfg != null) {
            instructCfg.clearNumberInstruct();
            instructCfg.addInstructList(doTypeControl(ignoreToast, ignoreSoundEffect, ignoreHelp, startNumber, endNumber, callBack, keys));
        } else {
            Log.d("AudioAi", TAG + "-> setNumberAndRunning InstructConfig is null");
        }
        controller.sendWtWords();
    }

    /** 清除数字指令并刷新指令 */
    public static void clearNumberAndRunning(InstructionManager controller) {
        if (controller == null) {
            Log.d("AudioAi", TAG + "-> clearNumberAndRunning InstructionManager is null");
            return;
        }

        InstructConfig instructCfg = controller.getInstructConfig();
        if (instructCfg != null) {
            instructCfg.clearNumberInstruct();
        } else {
            Log.d("AudioAi", TAG + "-> clearNumberAndRunning InstructConfig is null");
        }
        controller.sendWtWords();
    }

    /** 数字转语言 */
    public static String numberToLang(EntityKey.Language lang, int number) {
        String value = "";
        // Negative numbers and a null language give an empty string. Languages other than zh and
        // en fall back to plain digits.
        if (lang == null || number < 0) {
            return value;
        }
        switch (lang) {
            case zh:
                value = NumberToZh.numberToZh(number, true);
                break;
            case en:
                value = NumberToEn.numberToEn(number);
                break;
            default:
                value = String.valueOf(number);
                break;
        }
        return value;
    }


    public interface NumberTypeCallBack {
        /** 数字指令回调 */
        void onInstructReceive(Activity activity, String text, int number, InstructEntity instructEntity);
    }


}
