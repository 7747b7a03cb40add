// Stand-in for the platform's Chinese pinyin converter, backed by pinyin4j.
package kd.bos.lang;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class HZPinyin {

    // Initials of each character's pinyin ("zs" for 张三); other characters stay as they are.
    public static String getFirstSpell(String text) {
        return spell(text, true);
    }

    // Whole pinyin without tones ("zhangsan" for 张三); other characters stay as they are.
    public static String getFullSpell(String text) {
        return spell(text, false);
    }

    private static String spell(String text, boolean firstOnly) {
        if (text == null) {
            return null;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        try {
            for (char c : text.toCharArray()) {
                String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
                if (readings == null || readings.length == 0) {
                    sb.append(c);
                } else {
                    sb.append(firstOnly ? readings[0].substring(0, 1) : readings[0]);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
