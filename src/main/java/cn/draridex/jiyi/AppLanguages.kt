/*
 * Holds the fixed catalogue of display languages and the lookups over it. The ordered entries list
 * is the single source: the supported tags, native-name lookup, text search and tag normalization
 * all read it, and none of them changes it. Search runs both the query and each entry's names
 * through fold, so accents and case do not matter, then moves exact name or tag matches to the
 * front. normalize turns any locale-style tag into one of the supported tags and falls back to
 * FALLBACK when nothing fits.
 */
package cn.draridex.jiyi

import java.text.Normalizer
import java.util.Locale

object AppLanguages {
    /**
     * normalize returns this for blank input and for tags whose primary subtag matches no entry,
     * so "xx-YY" gives "zh-CN".
     */
    const val FALLBACK = "zh-CN"
    const val SYSTEM = ""

    /**
     * Each entry is built as tag, native name, English name, Chinese name and a numeric value, in
     * that order. The list is sorted by that last value, largest first. The order matters because
     * search keeps it among equally ranked results, and normalize's prefix fallback takes the
     * first match.
     */
    val entries: List<DisplayLanguage> = listOf(
        DisplayLanguage("en", "English", "English", "英语", 1_728_473_504L),
        DisplayLanguage("zh-CN", "简体中文", "Simplified Chinese", "简体中文", 1_286_444_446L),
        DisplayLanguage("hi", "हिन्दी", "Hindi", "印地语", 581_727_613L),
        DisplayLanguage("es", "español", "Spanish", "西班牙语", 507_599_381L),
        DisplayLanguage("ar", "العربية", "Arabic", "阿拉伯语", 378_792_526L),
        DisplayLanguage("fr", "français", "French", "法语", 332_956_351L),
        DisplayLanguage("ur", "اردو", "Urdu", "乌尔都语", 313_093_257L),
        DisplayLanguage("bn", "বাংলা", "Bangla", "孟加拉语", 279_893_704L),
        DisplayLanguage("pt", "português", "Portuguese", "葡萄牙语", 249_463_919L),
        DisplayLanguage("pa", "ਪੰਜਾਬੀ", "Punjabi", "旁遮普语", 219_603_180L),
        DisplayLanguage("ru", "русский", "Russian", "俄语", 201_151_469L),
        DisplayLanguage("sw", "Kiswahili", "Swahili", "斯瓦希里语", 194_102_079L),
        DisplayLanguage("id", "Bahasa Indonesia", "Indonesian", "印度尼西亚语", 180_519_583L),
        DisplayLanguage("de", "Deutsch", "German", "德语", 141_873_197L),
        DisplayLanguage("ja", "日本語", "Japanese", "日语", 117_608_755L),
        DisplayLanguage("te", "తెలుగు", "Telugu", "泰卢固语", 101_457_360L),
        DisplayLanguage("mr", "मराठी", "Marathi", "马拉地语", 98_639_100L),
        DisplayLanguage("jv", "Jawa", "Javanese", "爪哇语", 96_145_858L),
        DisplayLanguage("vi", "Tiếng Việt", "Vietnamese", "越南语", 92_370_781L),
        DisplayLanguage("ta", "தமிழ்", "Tamil", "泰米尔语", 90_608_137L),
        DisplayLanguage("fa", "فارسی", "Persian", "波斯语", 89_208_446L),
        DisplayLanguage("tr", "Türkçe", "Turkish", "土耳其语", 82_419_542L),
        DisplayLanguage("ko", "한국어", "Korean", "韩语", 79_278_717L),
        DisplayLanguage("fil", "Filipino", "Filipino", "菲律宾语", 73_198_318L),
        DisplayLanguage("it", "italiano", "Italian", "意大利语", 70_475_319L),
        DisplayLanguage("gu", "ગુજરાતી", "Gujarati", "古吉拉特语", 65_626_183L),
        DisplayLanguage("ps", "پښتو", "Pashto", "普什图语", 58_062_881L),
        DisplayLanguage("th", "ไทย", "Thai", "泰语", 55_936_800L),
        DisplayLanguage("kn", "ಕನ್ನಡ", "Kannada", "卡纳达语", 52_137_810L),
        DisplayLanguage("ml", "മലയാളം", "Malayalam", "马拉雅拉姆语", 45_922_589L),
        DisplayLanguage("ha", "Hausa", "Hausa", "豪萨语", 45_194_358L),
        DisplayLanguage("or", "\u0b13\u0b21\u0b3c\u0b3f\u0b06", "Odia", "奥里亚语", 45_092_160L),
        DisplayLanguage("sd", "سنڌي", "Sindhi", "信德语", 43_491_120L),
        DisplayLanguage("pl", "polski", "Polish", "波兰语", 41_500_501L),
        DisplayLanguage("am", "አማርኛ", "Amharic", "阿姆哈拉语", 39_176_975L),
        DisplayLanguage("zh-TW", "繁體中文", "Traditional Chinese", "繁体中文", 39_078_482L),
        DisplayLanguage("uz", "o\u2018zbek", "Uzbek", "乌兹别克语", 38_930_972L),
        DisplayLanguage("om", "Oromoo", "Oromo", "奥罗莫语", 38_264_431L),
        DisplayLanguage("my", "မြန်မာ", "Burmese", "缅甸语", 37_171_608L),
        DisplayLanguage("ms", "Bahasa Melayu", "Malay", "马来语", 36_798_159L),
        DisplayLanguage("bho", "भोजपुरी", "Bhojpuri", "博杰普尔语", 34_639_016L),
        DisplayLanguage("az", "azərbaycan", "Azerbaijani", "阿塞拜疆语", 33_803_630L),
        DisplayLanguage("su", "Basa Sunda", "Sundanese", "巽他语", 33_787_440L),
        DisplayLanguage("nl", "Nederlands", "Dutch", "荷兰语", 32_854_898L),
        DisplayLanguage("yo", "Èdè Yorùbá", "Yoruba", "约鲁巴语", 31_761_816L),
        DisplayLanguage("ig", "Igbo", "Igbo", "伊博语", 30_777_110L),
        DisplayLanguage("ceb", "Cebuano", "Cebuano", "宿务语", 28_386_480L),
        DisplayLanguage("mg", "Malagasy", "Malagasy", "马拉加斯语", 26_507_430L),
        DisplayLanguage("uk", "українська", "Ukrainian", "乌克兰语", 24_080_585L),
        DisplayLanguage("ne", "नेपाली", "Nepali", "尼泊尔语", 21_735_357L),
        DisplayLanguage("ro", "română", "Romanian", "罗马尼亚语", 20_043_507L),
        DisplayLanguage("ny", "Chichewa", "Nyanja", "齐切瓦语", 18_855_692L),
        DisplayLanguage("so", "Soomaali", "Somali", "索马里语", 18_630_626L),
        DisplayLanguage("as", "\u0985\u09b8\u09ae\u09c0\u09af\u09bc\u09be", "Assamese", "阿萨姆语", 18_318_690L),
        DisplayLanguage("km", "ខ្មែរ", "Khmer", "高棉语", 15_186_693L),
        DisplayLanguage("zu", "isiZulu", "Zulu", "祖鲁语", 14_969_091L),
        DisplayLanguage("si", "සිංහල", "Sinhala", "僧伽罗语", 14_948_168L),
        DisplayLanguage("sr", "српски", "Serbian", "塞尔维亚语", 14_898_993L),
        DisplayLanguage("kk", "қазақ тілі", "Kazakh", "哈萨克语", 14_411_915L),
        DisplayLanguage("sn", "chiShona", "Shona", "绍纳语", 13_891_824L),
        DisplayLanguage("ak", "Akan", "Akan", "阿肯语", 13_489_749L),
        DisplayLanguage("sv", "svenska", "Swedish", "瑞典语", 13_338_377L),
        DisplayLanguage("cs", "čeština", "Czech", "捷克语", 13_236_058L),
        DisplayLanguage("wo", "Wolof", "Wolof", "沃洛夫语", 13_203_204L),
        DisplayLanguage("hu", "magyar", "Hungarian", "匈牙利语", 12_313_192L),
        DisplayLanguage("el", "Ελληνικά", "Greek", "希腊语", 12_249_402L),
        DisplayLanguage("ku", "kurdî (kurmancî)", "Kurdish", "库尔德语", 12_199_676L),
        DisplayLanguage("rw", "Ikinyarwanda", "Kinyarwanda", "卢旺达语", 11_963_415L),
        DisplayLanguage("tg", "тоҷикӣ", "Tajik", "塔吉克语", 11_226_901L),
        DisplayLanguage("ti", "ትግርኛ", "Tigrinya", "提格利尼亚语", 10_929_719L),
        DisplayLanguage("xh", "IsiXhosa", "Xhosa", "科萨语", 10_901_721L),
        DisplayLanguage("ht", "Kreyòl ayisyen", "Haitian Creole", "海地克里奥尔语", 9_520_659L),
        DisplayLanguage("he", "עברית", "Hebrew", "希伯来语", 9_402_620L),
        DisplayLanguage("ca", "català", "Catalan", "加泰罗尼亚语", 8_218_781L),
        DisplayLanguage("ug", "ئۇيغۇرچە", "Uyghur", "维吾尔语", 8_197_414L),
        DisplayLanguage("bg", "български", "Bulgarian", "保加利亚语", 7_684_020L),
        DisplayLanguage("bs", "bosanski", "Bosnian", "波斯尼亚语", 7_521_367L),
        DisplayLanguage("da", "dansk", "Danish", "丹麦语", 7_247_744L),
        DisplayLanguage("tk", "türkmen dili", "Turkmen", "土库曼语", 7_177_805L),
        DisplayLanguage("st", "Sesotho", "Southern Sotho", "南索托语", 6_957_964L),
        DisplayLanguage("sk", "slovenčina", "Slovak", "斯洛伐克语", 6_809_720L),
        DisplayLanguage("sq", "shqip", "Albanian", "阿尔巴尼亚语", 6_798_944L),
        DisplayLanguage("hr", "hrvatski", "Croatian", "克罗地亚语", 6_790_797L),
        DisplayLanguage("mn", "монгол", "Mongolian", "蒙古语", 6_735_779L),
        DisplayLanguage("tn", "Setswana", "Tswana", "茨瓦纳语", 6_529_140L),
        DisplayLanguage("lg", "Luganda", "Ganda", "卢干达语", 6_406_790L),
        DisplayLanguage("fi", "suomi", "Finnish", "芬兰语", 5_789_395L),
        DisplayLanguage("ckb", "کوردیی ناوەندی", "Central Kurdish", "中库尔德语", 5_606_845L),
        DisplayLanguage("lo", "ລາວ", "Lao", "老挝语", 5_487_956L),
        DisplayLanguage("hy", "հայերեն", "Armenian", "亚美尼亚语", 5_443_505L),
        DisplayLanguage("ka", "ქართული", "Georgian", "格鲁吉亚语", 4_324_687L),
        DisplayLanguage("ky", "кыргызча", "Kyrgyz", "柯尔克孜语", 3_445_239L),
        DisplayLanguage("gl", "galego", "Galician", "加利西亚语", 3_323_918L),
        DisplayLanguage("be", "беларуская", "Belarusian", "白俄罗斯语", 2_991_098L),
        DisplayLanguage("lt", "lietuvių", "Lithuanian", "立陶宛语", 2_405_298L),
        DisplayLanguage("sl", "slovenščina", "Slovenian", "斯洛文尼亚语", 1_967_013L),
        DisplayLanguage("mk", "македонски", "Macedonian", "马其顿语", 1_612_846L),
        DisplayLanguage("ga", "Gaeilge", "Irish", "爱尔兰语", 1_254_050L),
        DisplayLanguage("lv", "latviešu", "Latvian", "拉脱维亚语", 1_098_762L),
        DisplayLanguage("eu", "euskara", "Basque", "巴斯克语", 1_034_495L),
        DisplayLanguage("cy", "Cymraeg", "Welsh", "威尔士语", 920_985L),
        DisplayLanguage("et", "eesti", "Estonian", "爱沙尼亚语", 853_780L),
        DisplayLanguage("mt", "Malti", "Maltese", "马耳他语", 469_730L),
        DisplayLanguage("lb", "Lëtzebuergesch", "Luxembourgish", "卢森堡语", 449_740L),
        DisplayLanguage("is", "Íslenska", "Icelandic", "冰岛语", 364_036L)
    )

    /**
     * Tags in entries order, with their exact casing such as "zh-CN". normalize returns these
     * strings, so callers get this casing back.
     */
    val supported: List<String> = entries.map { it.tag }

    /**
     * Matches the tag exactly and is case-sensitive. An unknown tag such as "zh-cn" comes back
     * unchanged instead of failing, so normalized tags give the expected names.
     */
    fun nativeName(tag: String): String = entries.firstOrNull { it.tag == tag }?.native ?: tag

    // Trims, strips combining marks and lowercases, so matching ignores accents and case.
    internal fun fold(text: String): String = Normalizer.normalize(text.trim(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)

    /**
     * Every whitespace-separated term of the folded query must appear somewhere in an entry's
     * folded native, English and Chinese names or its tag. For example, "bahasa m" keeps only
     * Malay, because Indonesian's text has no "m".
     */
    fun search(query: String): List<DisplayLanguage> {
        // A blank query leaves no terms, and all() over nothing is true, so every entry is
        // returned in list order.
        val terms = fold(query).split(Regex("\\s+")).filter { it.isNotEmpty() }
        // sortedByDescending on a Boolean puts true first and is stable. Entries whose tag, native
        // or English name equals the whole query lead, and the rest keep list order. For "malay",
        // Malay rises above Malayalam, which comes earlier in entries and also contains the term.
        // The Chinese name takes no part in this exact check.
        return entries
            .filter { language ->
                val haystack = fold("${language.native} ${language.english} ${language.chinese} ${language.tag}")
                // This is a substring test, not a word match, so "ur" also hits Turkish ("turkce"
                // after folding) and Kurdish.
                terms.all(haystack::contains)
            }
            .sortedByDescending { language ->
                fold(language.tag) == fold(query) ||
                    fold(language.native) == fold(query) ||
                    fold(language.english) == fold(query)
            }
    }

    /**
     * Maps a locale-style tag to a supported tag through ordered steps: blank input, an exact
     * case-insensitive match, special primary subtags, and then the first entry with the same
     * primary subtag.
     */
    fun normalize(tag: String): String {
        // An underscore form such as "zh_TW" becomes "zh-TW" before any comparison.
        val value = tag.trim().replace('_', '-')
        if (value.isEmpty()) return FALLBACK
        val normal = value.lowercase(Locale.ROOT)
        // Returns the supported spelling, so "ZH-tw" yields "zh-TW" and "EN" yields "en".
        supported.firstOrNull { it.lowercase(Locale.ROOT) == normal }?.let { return it }
        // Keeps only the primary subtag, so "pt-br" gives "pt". A value without a hyphen is kept
        // whole.
        val parts = normal.substringBefore('-')
        // The final branch compares against each supported tag's primary subtag, so "sr-Latn"
        // gives "sr" and "fil-PH" gives "fil". Anything unmatched, such as "xx", gives FALLBACK.
        return when {
            // Chinese variants split on plain substring checks of the lowercased value.
            // "zh-Hant-HK" and "zh-MO" give "zh-TW", while "zh-Hans-SG" and bare "zh" give
            // "zh-CN".
            parts == "zh" -> if ("hant" in normal || "-tw" in normal || "-hk" in normal || "-mo" in normal) "zh-TW" else "zh-CN"
            // Older codes map to the ones entries use: "in" to "id", "iw" to "he" and "tl" to
            // "fil". A regional form such as "in-ID" follows the same rule.
            parts == "in" -> "id"
            parts == "iw" -> "he"
            parts == "tl" -> "fil"
            else -> supported.firstOrNull { it.substringBefore('-') == parts } ?: FALLBACK
        }
    }
}
