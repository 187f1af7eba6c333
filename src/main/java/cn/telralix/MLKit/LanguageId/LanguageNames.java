/*
 * Maps language tags to Chinese display names through a case-insensitive table that the static
 * block fills once. Keys are stored lowercased and lookups lowercase the trimmed input, so
 * "ZH-HANT" and "zh-Hant" find the same entry. When the whole tag misses, the part before the
 * first dash is tried, and failing that the trimmed tag itself is returned.
 */
package cn.telralix.MLKit.LanguageId;

import java.util.HashMap;
import java.util.Map;

final class LanguageNames {

  /**
   * Written only by put during the static block below and only read afterwards.
   */
  private static final Map<String, String> NAMES = new HashMap<>();

  /**
   * Lowercasing the key here is what lets chineseName match regardless of the caller's casing; a
   * later put whose tag lowercases to the same key would replace the earlier name.
   */
  private static void put(String tag, String name) {
    NAMES.put(tag.toLowerCase(), name);
  }

  static {
    put("zh",         "中文");
    put("zh-Hans",    "中文（简体）");
    put("zh-Hant",    "中文（繁体）");
    put("yue",        "粤语");
    put("ja",         "日语");
    put("ko",         "韩语");
    put("th",         "泰语");
    put("vi",         "越南语");
    put("id",         "印尼语");
    put("ms",         "马来语");
    put("tl",         "菲律宾语");
    put("my",         "缅甸语");
    put("km",         "高棉语");
    put("lo",         "老挝语");
    put("hi",         "印地语");
    put("bn",         "孟加拉语");
    put("ur",         "乌尔都语");
    put("ta",         "泰米尔语");
    put("te",         "泰卢固语");
    put("mr",         "马拉地语");
    put("gu",         "古吉拉特语");
    put("kn",         "卡纳达语");
    put("ml",         "马拉雅拉姆语");
    put("pa",         "旁遮普语");
    put("or",         "奥里亚语");
    put("si",         "僧伽罗语");
    put("ne",         "尼泊尔语");
    put("en",         "英语");
    put("fr",         "法语");
    put("de",         "德语");
    put("es",         "西班牙语");
    put("pt",         "葡萄牙语");
    put("it",         "意大利语");
    put("nl",         "荷兰语");
    put("ga",         "爱尔兰语");
    put("cy",         "威尔士语");
    put("ca",         "加泰罗尼亚语");
    put("gl",         "加利西亚语");
    put("eu",         "巴斯克语");
    put("sv",         "瑞典语");
    put("da",         "丹麦语");
    put("no",         "挪威语");
    put("nb",         "挪威语（书面）");
    put("fi",         "芬兰语");
    put("is",         "冰岛语");
    put("et",         "爱沙尼亚语");
    put("lv",         "拉脱维亚语");
    put("lt",         "立陶宛语");
    put("ru",         "俄语");
    put("uk",         "乌克兰语");
    put("be",         "白俄罗斯语");
    put("pl",         "波兰语");
    put("cs",         "捷克语");
    put("sk",         "斯洛伐克语");
    put("hu",         "匈牙利语");
    put("ro",         "罗马尼亚语");
    put("bg",         "保加利亚语");
    put("hr",         "克罗地亚语");
    put("sr",         "塞尔维亚语");
    put("sl",         "斯洛文尼亚语");
    put("mk",         "马其顿语");
    put("sq",         "阿尔巴尼亚语");
    put("el",         "希腊语");
    put("tr",         "土耳其语");
    put("fa",         "波斯语");
    put("ar",         "阿拉伯语");
    put("he",         "希伯来语");
    put("hy",         "亚美尼亚语");
    put("ka",         "格鲁吉亚语");
    put("az",         "阿塞拜疆语");
    put("kk",         "哈萨克语");
    put("uz",         "乌兹别克语");
    put("mn",         "蒙古语");
    put("sw",         "斯瓦希里语");
    put("af",         "南非荷兰语");
    put("am",         "阿姆哈拉语");
    put("ha",         "豪萨语");
    put("ig",         "伊博语");
    put("yo",         "约鲁巴语");
    put("zu",         "祖鲁语");
    put("st",         "塞索托语");
    put("so",         "索马里语");
    put("mg",         "马拉加斯语");
    put("ny",         "齐切瓦语");
    put("eo",         "世界语");
    put("la",         "拉丁语");
    put("ht",         "海地克里奥尔语");
    put("mt",         "马耳他语");
    put("hmn",        "苗语");
    put("und",        "未能确定");
  }

  /**
   * Null, empty or whitespace-only input gives "". Example: " zh-Hant-TW " trims to "zh-Hant-TW",
   * misses the full lookup, and then the prefix "zh" before the first dash gives the plain "zh"
   * entry, not the "zh-Hant" one.
   */
  static String chineseName(String languageTag) {
    if (languageTag == null || languageTag.trim().isEmpty()) {
      return "";
    }
    String tag = languageTag.trim();
    String hit = NAMES.get(tag.toLowerCase());
    if (hit != null) {
      return hit;
    }
    int dash = tag.indexOf('-');
    // Requiring dash > 0 skips a leading dash, so "-en" is returned unchanged instead of looking
    // up an empty prefix.
    if (dash > 0) {
      hit = NAMES.get(tag.substring(0, dash).toLowerCase());
      if (hit != null) {
        return hit;
      }
    }
    // Unknown tags come back trimmed but with their original casing, e.g. "xx-YY" stays "xx-YY".
    return tag;
  }

  private LanguageNames() {}
}
