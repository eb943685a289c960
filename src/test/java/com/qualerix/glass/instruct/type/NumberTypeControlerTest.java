/*
 * Checks the number helpers. NumberToEn words the edge values. doTypeControl builds one entity per
 * number, worded for each NumberKey, clamped to 1..5000 and null for an empty range or when no key
 * is given; it also wraps a callback that receives the number.
 */
package com.qualerix.glass.instruct.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.qualerix.glass.instruct.entity.EntityKey;
import com.qualerix.glass.instruct.entity.InstructEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NumberTypeControlerTest {
    private static final NumberKey EN = new NumberKey(EntityKey.Language.en, "page", null, null);
    /**
     * The second argument goes before the number and the third after it: "第" + "一" + "页" gives
     * "第一页", while "page" gives "page one" with a space.
     */
    private static final NumberKey ZH = new NumberKey(EntityKey.Language.zh, "第", "页", null);

    @Test
    public void englishWordsAtTheEdges() {
        // Each value sits at a boundary: teens, the first tens, hundreds with and without tens,
        // and thousands, with no "and" between parts.
        int[] numbers = {1, 13, 19, 20, 21, 99, 100, 105, 110, 999, 1000, 1001, 2019, 4999, 5000};
        String[] words = {"one", "thirteen", "nineteen", "twenty", "twenty one", "ninety nine",
                "one hundred", "one hundred five", "one hundred ten", "nine hundred ninety nine",
                "one thousand", "one thousand one", "two thousand nineteen",
                "four thousand nine hundred ninety nine", "five thousand"};
        for (int i = 0; i < numbers.length; i++) {
            assertEquals(words[i], NumberToEn.numberToEn(numbers[i]));
        }
    }

    @Test
    public void rangeIsClampedAndWordedPerLanguage() {
        // -3 and 9000 clamp to 1 and 5000, so index i holds number i + 1. Index 1004 is 1005,
        // worded with 零 for the missing hundreds and tens.
        List<InstructEntity> list = NumberTypeControler.doTypeControl(-3, 9000, null, EN, ZH);
        assertEquals(5000, list.size());
        assertEquals("page one", list.get(0).getEntityKey(EntityKey.Language.en).name);
        assertEquals("第一页", list.get(0).getEntityKey(EntityKey.Language.zh).name);
        assertEquals("第十五页", list.get(14).getEntityKey(EntityKey.Language.zh).name);
        assertEquals("第一千零五页", list.get(1004).getEntityKey(EntityKey.Language.zh).name);
        assertEquals("page five thousand", list.get(4999).getEntityKey(EntityKey.Language.en).name);
        assertEquals(InstructEntity.TYPE_NUMBER, list.get(0).getType());

        // A range starting above 5000, a start after its end, and no NumberKey at all each give
        // null.
        assertNull(NumberTypeControler.doTypeControl(6000, 7000, null, EN));
        assertNull(NumberTypeControler.doTypeControl(5, 4, null, EN));
        assertNull(NumberTypeControler.doTypeControl(1, 4, null));
    }

    @Test
    public void callbackGetsTheNumberOfTheHeardEntity() {
        final int[] heard = new int[1];
        List<InstructEntity> list = NumberTypeControler.doTypeControl(1, 20, new NumberTypeControler.NumberTypeCallBack() {
            @Override
            public void onInstructReceive(Activity activity, String text, int number, InstructEntity run) {
                heard[0] = number;
            }
        }, EN);
        // Index 16 holds number 17, and the wrapped callback reports it when the entity's own
        // callback fires.
        InstructEntity entity = list.get(16);
        entity.getCallback().onInstructReceive(null, "page seventeen", entity);
        assertEquals(17, heard[0]);
    }
}
