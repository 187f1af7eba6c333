/*
 * Maps English image-label text to Chinese display names using a fixed table built once when the
 * class loads. The static initializer fills a shared map through a helper that lower-cases each
 * key. The single lookup method trims and lower-cases its input the same way, so a label matches
 * regardless of letter case or surrounding spaces. The map is written only during class
 * initialization and only read afterwards. Every input yields a non-null string: a Chinese name,
 * the trimmed label, or an empty string.
 */
package cn.telralix.MLKit.ImageLabeler;

import java.util.HashMap;
import java.util.Map;

/**
 * Small ML Kit label vocabulary with Chinese names.
 *
 * <p>This table only fills localized names when it knows a label.
 */
final class LabelNames {

  /**
   * Entries are added only inside the static initializer, before any caller can reach chineseName.
   * After that the plain HashMap is only read, and the class-initialization ordering makes the
   * filled entries visible to later readers.
   */
  private static final Map<String, String> NAMES = new HashMap<>();

  static {
    // Keys are the English ML Kit label names, stored lower-case for
    // case-insensitive lookup; values are the Chinese names.
    // People / body / social groups
    put("Person", "人");
    // Person and People are separate keys because lookup matches the whole string exactly; no
    // singular or plural form is derived from another entry.
    put("People", "人群");
    put("Selfie", "自拍");
    put("Face", "人脸");
    put("Smile", "笑容");
    put("Hair", "头发");
    put("Hand", "手");
    put("Arm", "手臂");
    put("Leg", "腿");
    put("Foot", "脚");
    put("Beard", "胡子");

    // Animals
    put("Cat", "猫");
    put("Dog", "狗");
    put("Bird", "鸟");
    put("Horse", "马");
    put("Fish", "鱼");
    put("Butterfly", "蝴蝶");
    put("Insect", "昆虫");
    put("Spider", "蜘蛛");
    put("Rabbit", "兔子");
    put("Sheep", "羊");
    put("Cattle", "牛");
    put("Pig", "猪");
    put("Chicken", "鸡");
    put("Duck", "鸭");
    put("Monkey", "猴子");
    put("Bear", "熊");
    put("Tiger", "老虎");
    put("Lion", "狮子");
    put("Elephant", "大象");
    put("Deer", "鹿");
    put("Turtle", "乌龟");
    put("Snake", "蛇");
    put("Frog", "青蛙");

    // Plants / environment
    put("Flower", "花");
    put("Plant", "植物");
    put("Tree", "树");
    put("Leaf", "叶子");
    put("Grass", "草");
    put("Forest", "森林");
    put("Garden", "花园");
    put("Bamboo", "竹子");
    put("Cactus", "仙人掌");
    put("Mushroom", "蘑菇");
    put("Moss", "苔藓");

    // Sky / weather / landscape
    put("Sky", "天空");
    put("Cloud", "云");
    put("Sunset", "日落");
    put("Sunrise", "日出");
    put("Sun", "太阳");
    put("Moon", "月亮");
    put("Star", "星星");
    put("Night", "夜晚");
    put("Rain", "雨");
    put("Snow", "雪");
    put("Fog", "雾");
    put("Rainbow", "彩虹");
    put("Lightning", "闪电");
    put("Mountain", "山");
    put("Hill", "丘陵");
    put("Beach", "海滩");
    put("Sea", "海");
    // Sea and Ocean stay as distinct entries with different names, because near-synonyms are not
    // merged and each key resolves only to its own value.
    put("Ocean", "海洋");
    put("Lake", "湖");
    put("River", "河");
    put("Waterfall", "瀑布");
    put("Desert", "沙漠");
    put("Island", "岛");
    put("Cave", "洞穴");
    put("Glacier", "冰川");
    put("Volcano", "火山");
    put("Sand", "沙");
    put("Rock", "岩石");
    put("Water", "水");

    // Food / drinks
    put("Food", "食物");
    put("Fruit", "水果");
    put("Vegetable", "蔬菜");
    put("Bread", "面包");
    put("Cake", "蛋糕");
    put("Dessert", "甜点");
    put("Cookie", "饼干");
    put("Chocolate", "巧克力");
    // Multi-word labels keep their inner space in the key, and lookup trims only the ends. So "ICE
    // CREAM" finds 冰淇淋, but "Ice  cream" with a doubled space misses and comes back unchanged.
    put("Ice cream", "冰淇淋");
    put("Coffee", "咖啡");
    put("Tea", "茶");
    put("Juice", "果汁");
    put("Beer", "啤酒");
    put("Wine", "葡萄酒");
    put("Cocktail", "鸡尾酒");
    put("Pizza", "披萨");
    put("Hamburger", "汉堡");
    put("Noodle", "面条");
    put("Rice", "米饭");
    put("Soup", "汤");
    put("Salad", "沙拉");
    put("Meat", "肉");
    put("Seafood", "海鲜");
    put("Egg", "蛋");
    put("Cheese", "奶酪");
    put("Apple", "苹果");
    put("Banana", "香蕉");
    // Each English key holds exactly one Chinese name, so this entry answers every label spelled
    // Orange, whatever that label refers to.
    put("Orange", "橙子");
    put("Strawberry", "草莓");
    put("Grape", "葡萄");
    put("Watermelon", "西瓜");
    put("Lemon", "柠檬");
    put("Tomato", "西红柿");
    put("Potato", "土豆");
    put("Corn", "玉米");
    put("Sushi", "寿司");

    // Architecture / places
    put("Building", "建筑");
    put("House", "房子");
    put("Room", "房间");
    put("Kitchen", "厨房");
    put("Bathroom", "浴室");
    put("Bedroom", "卧室");
    put("Office", "办公室");
    put("Restaurant", "餐厅");
    put("Bar", "酒吧");
    put("Shop", "商店");
    put("Market", "市场");
    put("School", "学校");
    put("Church", "教堂");
    put("Temple", "寺庙");
    put("Castle", "城堡");
    put("Bridge", "桥");
    put("Tower", "塔");
    put("Stadium", "体育场");
    put("Museum", "博物馆");
    put("Airport", "机场");
    put("Station", "车站");
    put("Street", "街道");
    put("Road", "道路");
    put("City", "城市");
    put("Skyscraper", "摩天楼");
    put("Window", "窗户");
    put("Door", "门");
    put("Stairs", "楼梯");
    put("Wall", "墙");
    put("Roof", "屋顶");
    put("Fence", "栅栏");
    put("Swimming pool", "游泳池");

    // Vehicles / transport
    put("Car", "汽车");
    put("Bus", "公交车");
    put("Truck", "卡车");
    put("Motorcycle", "摩托车");
    put("Bicycle", "自行车");
    put("Train", "火车");
    put("Airplane", "飞机");
    put("Boat", "船");
    put("Ship", "轮船");
    put("Helicopter", "直升机");
    put("Traffic light", "红绿灯");
    put("Wheel", "车轮");

    // Objects / everyday items
    put("Book", "书");
    put("Newspaper", "报纸");
    put("Paper", "纸");
    put("Pen", "笔");
    put("Bag", "包");
    put("Backpack", "背包");
    put("Box", "盒子");
    put("Bottle", "瓶子");
    put("Cup", "杯子");
    put("Plate", "盘子");
    put("Bowl", "碗");
    put("Spoon", "勺子");
    put("Fork", "叉子");
    put("Knife", "刀");
    put("Chair", "椅子");
    put("Table", "桌子");
    put("Sofa", "沙发");
    put("Bed", "床");
    put("Lamp", "台灯");
    put("Clock", "时钟");
    put("Watch", "手表");
    put("Phone", "手机");
    put("Computer", "电脑");
    put("Laptop", "笔记本电脑");
    put("Keyboard", "键盘");
    put("Mouse", "鼠标");
    put("Screen", "屏幕");
    put("Television", "电视");
    put("Camera", "相机");
    put("Headphones", "耳机");
    put("Speaker", "音箱");
    put("Guitar", "吉他");
    put("Piano", "钢琴");
    put("Drum", "鼓");
    put("Violin", "小提琴");
    put("Ball", "球");
    put("Toy", "玩具");
    put("Doll", "玩偶");
    put("Umbrella", "雨伞");
    put("Candle", "蜡烛");
    put("Balloon", "气球");
    put("Gift", "礼物");
    put("Money", "钱");
    put("Key", "钥匙");
    put("Basket", "篮子");
    put("Mirror", "镜子");
    put("Towel", "毛巾");
    put("Pillow", "枕头");
    put("Blanket", "毯子");
    put("Curtain", "窗帘");
    put("Carpet", "地毯");
    put("Vase", "花瓶");
    put("Picture frame", "相框");
    put("Bicycle helmet", "自行车头盔");

    // Clothing / accessories
    put("Clothing", "衣服");
    put("Shirt", "衬衫");
    put("Jacket", "夹克");
    put("Coat", "外套");
    put("Dress", "连衣裙");
    put("Skirt", "裙子");
    put("Jeans", "牛仔裤");
    put("Trousers", "裤子");
    put("Shoe", "鞋");
    put("Boot", "靴子");
    put("Hat", "帽子");
    put("Cap", "鸭舌帽");
    put("Glasses", "眼镜");
    put("Sunglasses", "太阳镜");
    put("Scarf", "围巾");
    put("Glove", "手套");
    put("Tie", "领带");
    put("Suit", "西装");
    put("Swimwear", "泳装");
    put("Jewelry", "首饰");
    put("Ring", "戒指");
    put("Necklace", "项链");
    put("Bracelet", "手链");

    // Sports / activities
    put("Sport", "运动");
    put("Football", "足球");
    put("Basketball", "篮球");
    put("Baseball", "棒球");
    put("Tennis", "网球");
    put("Golf", "高尔夫");
    put("Skiing", "滑雪");
    put("Skateboard", "滑板");
    put("Surfing", "冲浪");
    put("Swimming", "游泳");
    put("Running", "跑步");
    put("Dance", "舞蹈");
    put("Yoga", "瑜伽");
    put("Concert", "音乐会");
    put("Wedding", "婚礼");
    put("Birthday", "生日");
    put("Party", "派对");
    put("Christmas", "圣诞节");
    put("Fireworks", "烟花");
    put("Performance", "表演");
    put("Meeting", "会议");

    // Art / media / symbols
    put("Text", "文字");
    put("Poster", "海报");
    put("Screenshot", "截图");
    put("Drawing", "绘画");
    put("Painting", "画作");
    put("Cartoon", "卡通");
    put("Sketch", "素描");
    put("Sculpture", "雕塑");
    put("Pattern", "图案");
    put("Flag", "旗帜");
    put("Logo", "标志");
    put("Map", "地图");

    // Misc visual concepts
    put("Fire", "火");
    put("Smoke", "烟");
    put("Light", "光");
    put("Shadow", "阴影");
    put("Reflection", "倒影");
    put("Macro", "微距");
    // The hyphen is part of the key, so "Close up" without it finds no entry and is returned as
    // given.
    put("Close-up", "特写");
    put("Landscape", "风景");
    put("Portrait", "肖像");
    // Lookup never splits words or matches prefixes, so "Night sky" resolves to 夜空 rather than to
    // the Night entry. An unlisted phrase such as "Night city" comes back unchanged.
    put("Night sky", "夜空");
  }

  /**
   * Keys are lower-cased before insertion, so two entries differing only in case would collide,
   * and the later HashMap.put would replace the earlier Chinese name.
   */
  private static void put(String label, String name) {
    // chineseName applies the same no-argument toLowerCase, so stored keys and lookup keys are
    // normalized identically.
    NAMES.put(label.toLowerCase(), name);
  }

  /** Returns the Chinese name, the trimmed label if unknown, or "" for a null or blank label. */
  static String chineseName(String label) {
    // The blank check trims first, so a label of only spaces returns "" instead of reaching the
    // map and being echoed back as whitespace.
    if (label == null || label.trim().isEmpty()) {
      return "";
    }
    // Trimming happens before lower-casing: " Cat " becomes "cat" and finds 猫.
    String hit = NAMES.get(label.trim().toLowerCase());
    // On a miss, the trimmed label keeps its original case, so " Giraffe " yields "Giraffe", not
    // "giraffe".
    return hit != null ? hit : label.trim();
  }

  /**
   * The private constructor keeps this a holder of static members only, with no instances.
   */
  private LabelNames() {}
}
