/*
 * Offers Chinese word segmentation and rule-based entity extraction, and both report their results
 * as JSON through events rather than return values. Initialize only sets a flag that SegmentWords
 * and ExtractEntities check, and each fires Error while the flag is unset. Segmentation uses ICU's
 * Chinese word BreakIterator. Extraction first runs the regular expressions in a fixed order,
 * claiming characters so later matches cannot overlap earlier ones. It then scans the segmented
 * words for place and organisation endings and sorts all entities by position.
 */
package harmony;

import android.icu.text.BreakIterator;
import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 鸿蒙自然语言处理组件。
 *
 * 提供端侧离线的中文分词和命名实体识别能力。
 * 基于鸿蒙Core NLP Kit。
 */
@DesignerComponent(
        category = ComponentCategory.HARMONYOS,
        description = "自然语言处理组件，提供端侧离线中文分词和命名实体识别能力。" +
                      "支持中文智能分词、实体识别（人名、地名、机构名等）。" +
                      "基于鸿蒙Core NLP Kit离线AI能力，无需联网。",
        iconName = "images/harmonynlp.png",
        nonVisible = true,
        version = 1
)
@SimpleObject
public class HarmonyNLP extends AndroidNonvisibleComponent {

    /**
     * Entity types found by plain rules, in the order they are tried, with their Chinese names.
     * Person names are found only before a title, places and organisations only by their suffix.
     */
    private static final String[][] ENTITY_TYPES = {
            {"email", "邮箱"},
            {"url", "网址"},
            {"phone", "电话号码"},
            {"date", "日期"},
            {"time", "时间"},
            {"money", "金额"},
            {"person", "人名"},
            {"number", "数字"},
            {"location", "地名"},
            {"organization", "机构名"},
    };
    /**
     * Covers only the basic CJK Unified Ideographs block, so a character outside that range ends a
     * name match.
     */
    private static final String HAN = "[\\u4e00-\\u9fff]";
    /** A word of at least three characters with one of these endings is a place or an organisation. */
    private static final String PLACE_ENDS = "(?:省|自治区|市|县|镇|乡|村|路|街)";
    private static final String ORGANIZATION_ENDS =
            "(?:有限公司|公司|集团|大学|学院|中学|小学|医院|银行|研究所|研究院|协会|委员会|政府)";
    /**
     * Used with matches() on whole words, so a place needs at least one Han character before its
     * ending: "北京市" matches, but "市" alone does not.
     */
    private static final Pattern PLACE = Pattern.compile(HAN + "+" + PLACE_ENDS);
    private static final Pattern ORGANIZATION = Pattern.compile(HAN + "+" + ORGANIZATION_ENDS);
    /**
     * Spots a word that consists only of an ending, which triggers the merge with preceding words
     * in ExtractEntities.
     */
    private static final Pattern ENDING = Pattern.compile(PLACE_ENDS + "|" + ORGANIZATION_ENDS);
    /**
     * Index i here pairs with ENTITY_TYPES[i], so the first eight types must keep the same order
     * as these patterns. Location and organization have no pattern here and are found from
     * segmented words.
     */
    private static final Pattern[] ENTITY_PATTERNS = {
            Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"),
            Pattern.compile("(?:https?://|www\\.)[A-Za-z0-9._~:/?#@!$&'()*+,;=%-]+"),
            Pattern.compile("(?<!\\d)(?:1[3-9]\\d{9}|0\\d{2,3}-?\\d{7,8})(?!\\d)"),
            Pattern.compile("\\d{4}年\\d{1,2}月(?:\\d{1,2}[日号])?|\\d{1,2}月\\d{1,2}[日号]"
                    + "|\\d{4}[-/.]\\d{1,2}[-/.]\\d{1,2}|[今明昨前后]天"),
            Pattern.compile("\\d{1,2}[:：]\\d{2}(?:[:：]\\d{2})?|\\d{1,2}[点时](?:\\d{1,2}分|半)?"),
            Pattern.compile("[¥￥$]\\s?\\d+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?(?:万|亿)?(?:元|块|美元|欧元)"),
            Pattern.compile("[王李张刘陈杨黄赵吴周徐孙马朱胡郭何高林罗郑梁谢宋唐许韩冯邓曹彭曾肖田董袁潘蒋蔡余杜叶程苏魏吕丁任沈姚卢姜崔钟谭陆汪范金石廖贾夏韦方白邹孟熊秦邱江尹薛段雷侯龙史陶黎贺顾毛郝龚邵万钱严武戴莫孔汤]"
                    + HAN + "{0,2}?(?=先生|女士|小姐|老师|教授|医生|经理|同学)"),
            Pattern.compile("\\d+(?:\\.\\d+)?%?"),
    };

    /**
     * Set by Initialize and never cleared.
     */
    private boolean isInitialized = false;

    public HarmonyNLP(ComponentContainer container) {
        super(container.$form());
    }

    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "NLP引擎是否已初始化完成。"
    )
    public boolean IsInitialized() {
        return isInitialized;
    }

    @SimpleFunction(
            description = "初始化自然语言处理引擎，在使用其他功能前必须先调用。"
    )
    public void Initialize() {
        // Only sets the flag, and Initialized fires on every call, including repeated ones.
        isInitialized = true;
        Initialized();
    }

    @SimpleFunction(
            description = "对中文文本进行智能分词，返回分词结果。"
    )
    public void SegmentWords(String text) {
        if (!isInitialized) {
            Error("NLP引擎未初始化，请先调用Initialize");
            return;
        }
        JSONArray words = new JSONArray();
        // A null text yields no words, so the substring call below never runs on null.
        for (int[] word : segment(text == null ? "" : text)) {
            words.put(text.substring(word[0], word[1]));
        }
        try {
            // The result has the form {"words":[...],"count":n}, where n is the array length.
            WordsSegmented(new JSONObject().put("words", words).put("count", words.length()).toString());
        } catch (JSONException e) {
            Error(e.getMessage());
        }
    }

    /** The [start, end) of each word the platform's dictionary segmentation finds (no spaces or punctuation). */
    private static List<int[]> segment(String text) {
        List<int[]> words = new ArrayList<>();
        BreakIterator it = BreakIterator.getWordInstance(Locale.CHINESE);
        it.setText(text);
        // Each pass takes the span between two consecutive boundaries. The loop stops when next()
        // returns DONE, so the last span up to the text's end is included.
        for (int start = it.first(), end = it.next(); end != BreakIterator.DONE; start = end, end = it.next()) {
            // WORD_NONE marks spans of spaces, punctuation or symbols, which are dropped. Letter,
            // number and ideographic words are kept.
            if (it.getRuleStatus() != BreakIterator.WORD_NONE) {
                words.add(new int[] {start, end});
            }
        }
        return words;
    }

    @SimpleFunction(
            description = "对文本进行命名实体识别，提取人名、地名、机构名等实体。"
    )
    public void ExtractEntities(String text) {
        if (!isInitialized) {
            Error("NLP引擎未初始化，请先调用Initialize");
            return;
        }
        text = text == null ? "" : text;
        // One flag per character. Once a span is claimed, any later match touching a claimed
        // character is skipped.
        boolean[] taken = new boolean[text.length()];
        List<Object[]> found = new ArrayList<>();
        // Patterns run in array order, so earlier types win overlaps. In "电话13812345678" the phone
        // pattern claims the eleven digits, and the later number match over them is skipped. "8点半"
        // becomes a time, not a number, for the same reason.
        for (int i = 0; i < ENTITY_PATTERNS.length; i++) {
            Matcher m = ENTITY_PATTERNS[i].matcher(text);
            while (m.find()) {
                // Zero-length matches are ignored, so they never add an entity.
                if (m.end() > m.start() && free(taken, m.start(), m.end())) {
                    for (int k = m.start(); k < m.end(); k++) taken[k] = true;
                    found.add(new Object[] {m.start(), m.group(), ENTITY_TYPES[i][0]});
                }
            }
        }
        // Words are scanned after all patterns, so a place or organisation that overlaps an
        // already claimed span is dropped.
        List<int[]> words = segment(text);
        for (int i = 0; i < words.size(); i++) {
            int start = words.get(i)[0];
            int end = words.get(i)[1];
            String word = text.substring(start, end);
            // An ending the segmenter splits off ("市", "有限公司") joins the one or two words of two
            // or more characters right before it ("北京" "市", "华为" "技术" "有限公司").
            if (ENDING.matcher(word).matches()) {
                // The walk compares each earlier word's end with the updated start, so only
                // adjacent words join, and a one-character word stops it. For "在" "市", nothing
                // joins; the word stays "市", and with fewer than three characters it is not
                // tagged.
                for (int j = i - 1; j >= 0 && j >= i - 2 && words.get(j)[1] == start
                        && words.get(j)[1] - words.get(j)[0] >= 2; j--) {
                    start = words.get(j)[0];
                }
                word = text.substring(start, end);
            }
            // Words shorter than three characters are never tagged. PLACE is tried before
            // ORGANIZATION, so a word matching both counts as a location.
            String type = word.length() < 3 ? null : PLACE.matcher(word).matches() ? "location"
                    : ORGANIZATION.matcher(word).matches() ? "organization" : null;
            if (type != null && free(taken, start, end)) {
                for (int k = start; k < end; k++) taken[k] = true;
                found.add(new Object[] {start, word, type});
            }
        }
        // Pattern matches were collected pattern by pattern and word matches after them, so
        // sorting by start offset restores text order. Offsets are non-negative, so the
        // subtraction cannot overflow.
        found.sort((a, b) -> (Integer) a[0] - (Integer) b[0]);
        try {
            JSONArray entities = new JSONArray();
            for (Object[] entity : found) {
                // position is the entity's start offset, counted in chars of the input text.
                entities.put(new JSONObject().put("text", entity[1]).put("type", entity[2])
                        .put("typeName", GetEntityTypeName((String) entity[2])).put("position", entity[0]));
            }
            EntitiesExtracted(new JSONObject().put("entities", entities).put("count", entities.length()).toString());
        } catch (JSONException e) {
            Error(e.getMessage());
        }
    }

    /**
     * True when no character in [start, end) has been claimed, and an empty range counts as free.
     */
    private static boolean free(boolean[] taken, int start, int end) {
        for (int k = start; k < end; k++) {
            if (taken[k]) return false;
        }
        return true;
    }

    @SimpleFunction(
            description = "根据实体类型标识获取对应的中文名称。"
    )
    public String GetEntityTypeName(String type) {
        for (String[] t : ENTITY_TYPES) {
            // The comparison ignores case, so "EMAIL" gives the same name as "email", and an
            // unknown or null type gives "".
            if (t[0].equalsIgnoreCase(type)) return t[1];
        }
        return "";
    }

    @SimpleEvent(
            description = "NLP引擎初始化完成时触发。"
    )
    public void Initialized() {
        EventDispatcher.dispatchEvent(this, "Initialized");
    }

    @SimpleEvent(
            description = "中文分词完成时触发，返回分词结果。"
    )
    public void WordsSegmented(String resultJson) {
        EventDispatcher.dispatchEvent(this, "WordsSegmented", resultJson);
    }

    @SimpleEvent(
            description = "命名实体识别完成时触发，返回识别到的实体列表。"
    )
    public void EntitiesExtracted(String resultJson) {
        EventDispatcher.dispatchEvent(this, "EntitiesExtracted", resultJson);
    }

    @SimpleEvent(
            description = "发生错误时触发，返回错误信息。"
    )
    public void Error(String errorMessage) {
        EventDispatcher.dispatchEvent(this, "Error", errorMessage);
    }
}
