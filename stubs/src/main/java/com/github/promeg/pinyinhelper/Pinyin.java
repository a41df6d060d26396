// Stand-in for TinyPinyin (com.github.promeg.pinyinhelper), which is not served. Written from the
// app's callers (FriendListAdapter groups friends by initial): it tells Chinese characters apart and
// spells them in upper-case pinyin through android.icu.text.Transliterator.
package com.github.promeg.pinyinhelper;

import android.icu.text.Transliterator;

public final class Pinyin {

    private static Transliterator transliterator;

    private Pinyin() {
    }

    /**
     * True for a Han (Chinese) character.
     */
    public static boolean isChinese(char c) {
        // Wider than TinyPinyin, which accepts only U+4E00 to U+9FA5 and U+3007.
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }

    /**
     * The pinyin of a Chinese character in upper case without tones (e.g. 张 gives "ZHANG"); any
     * other character is given back as it is.
     */
    public static String toPinyin(char c) {
        if (!isChinese(c)) {
            return String.valueOf(c);
        }
        synchronized (Pinyin.class) {
            if (transliterator == null) {
                transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Upper");
            }
        }
        String pinyin = transliterator.transliterate(String.valueOf(c));
        return pinyin.isEmpty() ? String.valueOf(c) : pinyin;
    }
}
