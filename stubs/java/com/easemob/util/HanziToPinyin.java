// Stand-in for the Easemob chat SDK (com.easemob.*), written for this project from the app's calls.
// No server: it keeps the chat bookkeeping in memory.
package com.easemob.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/** One token per character: a Chinese character gives its pinyin, others themselves; all in capitals. */
public class HanziToPinyin {
    private static final HanziToPinyin INSTANCE = new HanziToPinyin();

    private Transliterator transliterator;

    public static HanziToPinyin getInstance() {
        return INSTANCE;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null) {
            return tokens;
        }
        for (int i = 0; i < input.length(); ) {
            int cp = input.codePointAt(i);
            String source = new String(Character.toChars(cp));
            i += source.length();
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            int type = script == Character.UnicodeScript.HAN ? Token.PINYIN
                    : script == Character.UnicodeScript.LATIN ? Token.LATIN : Token.UNKNOWN;
            String target = transliterate(source);
            tokens.add(new Token(type, source, target.isEmpty() ? source : target));
        }
        return tokens;
    }

    private synchronized String transliterate(String s) {
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII; Any-Upper");
        }
        return transliterator.transliterate(s).trim();
    }

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        public String target;

        public Token() {
        }

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }
}
