/*
 * Holds fixed profanity lists and a text normaliser. The static initialiser builds two hash sets
 * of whole words, one of Latin-script entries and one of entries in the U+0900 range, plus an
 * array of prefixes. normalize reduces input to the same form those entries are stored in, so
 * every stored entry passes through normalize unchanged and normalized text can be compared with
 * them directly.
 */
package app.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public abstract class ProfanityFilter
{
    public static final HashSet englishBadWords;
    public static final HashSet hindiBadWords;
    public static final String[] badWordPrefixes;

    /**
     * Lowercases with Locale.ROOT, then keeps only letters, digits and characters in U+0900 to
     * U+097F other than U+0964 and U+0965, so signs in that range survive even when
     * isLetterOrDigit rejects them. Spaces and punctuation are dropped, so "Hello, World!" becomes
     * "helloworld"; empty input gives an empty string, and null throws NullPointerException.
     */
    public static String normalize(String text)
    {
        StringBuilder sb = new StringBuilder();
        String lower = text.toLowerCase(Locale.ROOT);
        int length = lower.length();
        for (int i = 0; i < length; i++)
        {
            char c = lower.charAt(i);
            if (Character.isLetterOrDigit(c) || (c >= '\u0900' && c <= '\u097f' && c != '\u0964' && c != '\u0965'))
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static
    {
        String[] englishWords = {"fuck", "fucks", "fucked", "fucker", "fuckers", "fucking", "fuckin", "motherfucker", "motherfuckers", "motherfucking", "shit", "shits", "shitty", "bullshit", "horseshit", "bitch", "bitches", "bastard", "bastards", "asshole", "assholes", "dickhead", "pussy", "cunt", "cunts", "slut", "whore", "wtf", "stfu", "chutiya", "chutiye", "chutia", "chutiyapa", "chutiyap", "chutiyon", "chootiya", "choot", "madarchod", "maderchod", "madarchot", "madharchod", "behenchod", "bhenchod", "behnchod", "bhanchod", "benchod", "behenchodd", "bhosdi", "bhosdike", "bhosdiwale", "bhosdiwala", "bhosda", "bhosadi", "bhosadike", "bsdk", "gandu", "gaandu", "gaand", "lund", "lauda", "laude", "lavde", "lawda", "lode", "lodu", "loda", "randi", "randwa", "harami", "haramzada", "haramzadi", "haramkhor", "jhaant", "jhaatu", "jhant", "tatte", "chodu", "chudai", "chodna", "mkc", "bkl"};
        ArrayList englishList = new ArrayList(englishWords.length);
        for (String word : englishWords)
        {
            englishList.add(word);
        }
        // Repeated entries collapse to one in each set, and contains matches only exact strings,
        // so text has to be normalized before a lookup can hit.
        englishBadWords = new HashSet(englishList);

        String[] hindiWords = {"\u091a\u0942\u0924\u093f\u092f\u093e", "\u091a\u0941\u0924\u093f\u092f\u093e", "\u091a\u0942\u0924\u093f\u092f\u0947", "\u091a\u0941\u0924\u093f\u092f\u0947", "\u091a\u0942\u0924", "\u092e\u093e\u0926\u0930\u091a\u094b\u0926", "\u092c\u0939\u0928\u091a\u094b\u0926", "\u092d\u0947\u0928\u091a\u094b\u0926", "\u092c\u0939\u0928\u091a\u094b\u0926", "\u092d\u094b\u0938\u0921\u093c\u0940", "\u092d\u094b\u0938\u0921\u0940", "\u092d\u094b\u0938\u0921\u093c\u0940\u0915\u0947", "\u092d\u094b\u0938\u0921\u0940\u0915\u0947", "\u092d\u094b\u0938\u0921\u093c\u093e", "\u0917\u093e\u0902\u0921\u0942", "\u0917\u093e\u0902\u0921\u0941", "\u0917\u093e\u0902\u0921", "\u0917\u093e\u0928\u094d\u0921\u0942", "\u0932\u094c\u0921\u093c\u093e", "\u0932\u094c\u0921\u093e", "\u0932\u094c\u0921\u093c\u0947", "\u0932\u0935\u0921\u093c\u093e", "\u0932\u094b\u0921\u093c\u0942", "\u0932\u0902\u0921", "\u0930\u0902\u0921\u0940", "\u0939\u0930\u093e\u092e\u0940", "\u0939\u0930\u093e\u092e\u091c\u093c\u093e\u0926\u093e", "\u0939\u0930\u093e\u092e\u091c\u093e\u0926\u093e", "\u091d\u093e\u091f", "\u091d\u093e\u091f\u0942", "\u091a\u0941\u0926\u093e\u0908"};
        ArrayList hindiList = new ArrayList(hindiWords.length);
        for (String word : hindiWords)
        {
            hindiList.add(word);
        }
        hindiBadWords = new HashSet(hindiList);

        // Eight Latin-script stems and two in the U+0900 range, each already in normalized form.
        badWordPrefixes = new String[]{"fuck", "motherf", "chutiy", "madarch", "behench", "bhench", "bhosd", "bhosad", "\u092e\u093e\u0926\u0930\u091a", "\u092d\u094b\u0938\u0921"};
    }
}
