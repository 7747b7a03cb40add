// Stand-in for the platform's Chinese pinyin converter.
package kd.bos.lang;

public class HZPinyin {

    public static String getFirstSpell(String text) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static String getFullSpell(String text) {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
