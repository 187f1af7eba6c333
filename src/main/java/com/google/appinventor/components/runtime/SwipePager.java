/*
 * Shows added layout components as pages of one ViewPager that can be swiped sideways. Depending
 * on the tab style, the pages can have a scrolling top tab strip, a left category column, a dot
 * row below, or no chrome at all. AddPage moves each layout's own view into the pages list, and
 * the adapter reads that list directly. The list and the 1-based current index are the shared
 * state that every rebuild reads. A swipe, a tab click or the CurrentPage setter all end in the
 * pager's onPageSelected listener, which updates current, redraws the tabs and fires PageChanged.
 */
package com.google.appinventor.components.runtime;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.common.PropertyTypeConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * 滑动分页：把几个布局当作页面左右滑动切换，可带顶部标签栏、左侧分类栏或底部圆点。
 * 页面变化时触发 {@link #PageChanged(int, String)}。
 */
@DesignerComponent(
        version = 1,
        description = "滑动分页：把几个布局当作页面左右滑动切换，可带顶部标签栏（可加角标）、左侧分类栏或底部圆点。"
                + "适合首页标签页、新手引导页、分类页。"
                + "用「添加页面」放入布局，页面序号从 1 开始。",
        category = ComponentCategory.LAYOUT,
        nonVisible = false,
        iconName = "images/swipePager.png",
        helpUrl = "https://appdocs.example/reference/components/layout.html#SwipePager")
@SimpleObject
public class SwipePager extends AndroidViewComponent {

    /**
     * Accepted TabStyle values; the TabStyle setter turns any other text into STYLE_TOP.
     */
    static final String STYLE_TOP  = "top";
    static final String STYLE_LEFT = "left";
    static final String STYLE_DOTS = "dots";
    static final String STYLE_NONE = "none";

    private final Context context;
    private final LinearLayout root;
    private final Pager pager;
    private final Adapter adapter = new Adapter();
    /**
     * Pages in display order: list position i is page index i + 1, and the adapter reports this
     * list's size as its count.
     */
    private final List<Page> pages = new ArrayList<>();

    private String tabStyle = STYLE_TOP;
    private int selectedColor = 0xFF2196F3, unselectedColor = 0xFF757575;
    private int tabBackgroundColor = 0xFFFFFFFF;
    private float fontSize = 15f;
    private boolean swipeable = true;

    /**
     * Scroll container holding tabItems; it is set only for the top and left styles, otherwise
     * null.
     */
    private ViewGroup tabBar;
    private LinearLayout tabItems;
    /**
     * Dot row; it is non-null only in the dots style, and rebuildChrome resets it along with
     * tabBar and tabItems.
     */
    private LinearLayout dots;
    /**
     * 1-based index of the shown page; 0 means no page has been added yet.
     */
    private int current = 0;

    public SwipePager(ComponentContainer container) {
        super(container);
        this.context = container.$context();

        root = new LinearLayout(context);
        pager = new Pager(context);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int index = position + 1;
                // A selection of the page that is already current fires no event, for example when
                // AddPage re-selects the current page after resetting the adapter.
                if (index == current) return;
                current = index;
                refreshTabs();
                // The pager position is 0-based, so it indexes the pages list directly.
                PageChanged(current, pages.get(position).title);
            }
        });

        // Builds the default top-style chrome, so root already holds the pager when the component
        // is added to its container.
        rebuildChrome();
        container.$add(this);
        Width(ComponentConstants.LENGTH_FILL_PARENT);
        Height(180);
    }

    @Override
    public View getView() {
        return root;
    }

    /* ---------------- 事件 / 方法 ---------------- */

    @SimpleEvent(description = "切换到另一页时触发（滑动、点标签或设置「当前页」都会触发），index 从 1 开始，title 是页面标题。")
    public void PageChanged(int index, String title) {
        EventDispatcher.dispatchEvent(this, "PageChanged", index, title);
    }

    @SimpleFunction(description = "把一个布局加为新的一页，title 是标签上显示的标题。"
            + "布局会从屏幕上挪进分页里，不再占原来的位置；同一个布局不会重复添加。")
    public void AddPage(AndroidViewComponent layout, String title) {
        // A null layout, or a layout already added (compared by identity), is ignored silently.
        if (layout == null) return;
        for (Page existing : pages) {
            if (existing.layout == layout) return;
        }
        View view = layout.getView();
        // Saves the layout's own width and height before it is moved. Pager.onMeasure uses them
        // when it has no exact size; missing params count as wrap content.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int width = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.width;
        int height = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height;
        // An Android view can have only one parent, so it must leave its screen container before
        // the adapter adds it to the pager.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        // Makes sure a layout hidden on the screen does not become a blank page.
        layout.Visible(true);
        // The adapter is detached before the list grows and reattached after, so the pager
        // rebuilds against the new count instead of seeing the count change underneath it.
        pager.setAdapter(null);
        pages.add(new Page(layout, title == null ? "" : title, width, height));
        pager.setAdapter(adapter);
        // A limit equal to the page count keeps every page's view instantiated. For example, 3
        // pages give a limit of 3; the minimum stays 1.
        pager.setOffscreenPageLimit(Math.max(1, pages.size()));
        // Only the first added page becomes current; later additions keep the page that is
        // showing.
        if (current == 0) {
            current = 1;
        }
        // Shows the current page again without animation after the adapter reset.
        pager.setCurrentItem(current - 1, false);
        rebuildTabItems();
    }

    @SimpleFunction(description = "给第 index 页的标签设角标（如未读数「3」「99+」、或「新」）；传空文本清除角标。")
    public void SetBadge(int index, String text) {
        // Indexes are 1-based; out-of-range values are ignored. With 3 pages, 0 and 4 do nothing.
        if (index < 1 || index > pages.size()) return;
        // Null becomes the empty text, which tabItem treats as no badge.
        pages.get(index - 1).badge = text == null ? "" : text;
        rebuildTabItems();
    }

    @SimpleFunction(description = "修改第 index 页的标题。")
    public void SetPageTitle(int index, String title) {
        if (index < 1 || index > pages.size()) return;
        pages.get(index - 1).title = title == null ? "" : title;
        rebuildTabItems();
    }

    /* ---------------- 属性 ---------------- */

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "当前页序号，从 1 开始；还没有页面时为 0。设置它可以切换页面（带滑动动画）。")
    public int CurrentPage() {
        return current;
    }

    @SimpleProperty
    public void CurrentPage(int index) {
        // This does not set current itself. The pager's selection listener does that and fires
        // PageChanged, so a request for 2 while on 1 raises PageChanged(2, title) once the pager
        // selects it.
        if (index < 1 || index > pages.size() || index == current) return;
        pager.setCurrentItem(index - 1, true);
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "页面数量。")
    public int PageCount() {
        return pages.size();
    }

    @DesignerProperty(defaultValue = STYLE_TOP,
            editorType = "choices",
            editorArgs = {STYLE_TOP, STYLE_LEFT, STYLE_DOTS, STYLE_NONE})
    @SimpleProperty(category = PropertyCategory.APPEARANCE,
            description = "标签样式：top 顶部标签栏（默认）、left 左侧分类栏（点选切换，不左右滑）、"
                    + "dots 底部圆点（引导页）、none 不显示标签。")
    public void TabStyle(String style) {
        // Trims and lowercases the text, so " Left " selects the left style; anything unknown
        // falls back to top.
        style = style == null ? "" : style.trim().toLowerCase();
        tabStyle = STYLE_LEFT.equals(style) || STYLE_DOTS.equals(style)
                || STYLE_NONE.equals(style) ? style : STYLE_TOP;
        // The style changes the whole layout structure, so the chrome is rebuilt, not just the
        // items.
        rebuildChrome();
    }

    @SimpleProperty(category = PropertyCategory.APPEARANCE)
    public String TabStyle() {
        return tabStyle;
    }

    @DesignerProperty(defaultValue = "&HFF2196F3",
            editorType = PropertyTypeConstants.PROPERTY_TYPE_COLOR)
    @SimpleProperty(category = PropertyCategory.APPEARANCE,
            description = "选中标签（与指示条、圆点）的颜色。")
    public void SelectedColor(int argb) {
        selectedColor = argb;
        // Colors are baked into each tab view when it is built, so the items are recreated.
        rebuildTabItems();
    }

    @SimpleProperty(category = PropertyCategory.APPEARANCE)
    public int SelectedColor() {
        return selectedColor;
    }

    @DesignerProperty(defaultValue = "&HFF757575",
            editorType = PropertyTypeConstants.PROPERTY_TYPE_COLOR)
    @SimpleProperty(category = PropertyCategory.APPEARANCE, description = "未选中标签的文字颜色。")
    public void UnselectedColor(int argb) {
        unselectedColor = argb;
        rebuildTabItems();
    }

    @SimpleProperty(category = PropertyCategory.APPEARANCE)
    public int UnselectedColor() {
        return unselectedColor;
    }

    @DesignerProperty(defaultValue = "&HFFFFFFFF",
            editorType = PropertyTypeConstants.PROPERTY_TYPE_COLOR)
    @SimpleProperty(category = PropertyCategory.APPEARANCE, description = "标签栏的底色。")
    public void TabBackgroundColor(int argb) {
        tabBackgroundColor = argb;
        // In the dots and none styles there is no bar. The color stays in the field and is applied
        // by the next rebuildChrome that creates one.
        if (tabBar != null) {
            tabBar.setBackgroundColor(argb);
        }
    }

    @SimpleProperty(category = PropertyCategory.APPEARANCE)
    public int TabBackgroundColor() {
        return tabBackgroundColor;
    }

    @DesignerProperty(defaultValue = "15.0",
            editorType = PropertyTypeConstants.PROPERTY_TYPE_NON_NEGATIVE_FLOAT)
    @SimpleProperty(category = PropertyCategory.APPEARANCE, description = "标签文字的字号。")
    public void FontSize(float size) {
        fontSize = size;
        rebuildTabItems();
    }

    @SimpleProperty(category = PropertyCategory.APPEARANCE)
    public float FontSize() {
        return fontSize;
    }

    @DesignerProperty(defaultValue = "True",
            editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN)
    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "能否左右滑动切换页面；为假时只能点标签或设置「当前页」切换。"
                    + "左侧分类样式总是不能滑动。")
    public void Swipeable(boolean value) {
        // Read on every touch through canSwipe, so nothing needs rebuilding.
        swipeable = value;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR)
    public boolean Swipeable() {
        return swipeable;
    }

    /* ---------------- 内部 ---------------- */

    private boolean canSwipe() {
        // The left style never swipes, whatever Swipeable says.
        return swipeable && !STYLE_LEFT.equals(tabStyle);
    }

    /**
     * Converts dp to pixels and rounds; at density 2.0, dp(44) gives 88.
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    /** 按标签样式重建栏的结构；页面内容始终是唯一的 ViewPager。 */
    private void rebuildChrome() {
        // Clears all chrome references, so rebuildTabItems only fills the views this style
        // creates.
        root.removeAllViews();
        tabBar = null;
        tabItems = null;
        dots = null;
        // The pager must have no parent before root.addView re-adds it below.
        ViewGroup pagerParent = (ViewGroup) pager.getParent();
        if (pagerParent != null) {
            pagerParent.removeView(pager);
        }
        // In the left style, root is horizontal (column beside pager) while the tab items stack
        // vertically; otherwise it is the reverse.
        boolean vertical = STYLE_LEFT.equals(tabStyle);
        root.setOrientation(vertical ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        if (STYLE_TOP.equals(tabStyle) || vertical) {
            tabItems = new LinearLayout(context);
            tabItems.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            if (vertical) {
                ScrollView scroller = new ScrollView(context);
                scroller.addView(tabItems);
                tabBar = scroller;
                // The left column is 96dp wide, full height, and scrolls vertically when the tabs
                // overflow.
                root.addView(scroller, new LinearLayout.LayoutParams(dp(96), ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                HorizontalScrollView scroller = new HorizontalScrollView(context);
                scroller.setHorizontalScrollBarEnabled(false);
                scroller.addView(tabItems);
                tabBar = scroller;
                // The top strip is 44dp high and scrolls sideways when the tabs are wider than the
                // screen.
                root.addView(scroller, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
            }
            tabBar.setBackgroundColor(tabBackgroundColor);
        }
        // Zero size plus weight 1 along root's orientation lets the pager take all the space the
        // bar or dots leave.
        root.addView(pager, vertical
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (STYLE_DOTS.equals(tabStyle)) {
            dots = new LinearLayout(context);
            dots.setGravity(Gravity.CENTER);
            // The dot row is 24dp high and sits below the pager, because it is added after it.
            root.addView(dots, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(24)));
        }
        rebuildTabItems();
    }

    /**
     * Recreates every tab and dot from scratch on each call, from pages, current and the style
     * fields.
     */
    private void rebuildTabItems() {
        boolean vertical = STYLE_LEFT.equals(tabStyle);
        if (tabItems != null) {
            tabItems.removeAllViews();
            for (int i = 0; i < pages.size(); i++) {
                // Captures the 1-based index for this tab's click listener.
                final int index = i + 1;
                View item = tabItem(pages.get(i), index == current, vertical);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Goes through the CurrentPage setter, so clicking the current tab does
                        // nothing and any other tab animates the pager.
                        CurrentPage(index);
                    }
                });
                tabItems.addView(item);
            }
        }
        if (dots != null) {
            dots.removeAllViews();
            for (int i = 0; i < pages.size(); i++) {
                View dot = new View(context);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.OVAL);
                // The current dot uses selectedColor; the others use a fixed translucent black.
                drawable.setColor(i + 1 == current ? selectedColor : 0x33000000);
                dot.setBackgroundDrawable(drawable);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(7), dp(7));
                params.setMargins(dp(4), 0, dp(4), 0);
                dots.addView(dot, params);
            }
        }
    }

    private void refreshTabs() {
        rebuildTabItems();
    }

    /**
     * Builds one tab: a centered label with an optional badge, plus an indicator bar. In the left
     * style the bar is a 3dp strip on the left of a 48dp-high row. Otherwise it is a 3dp underline
     * below content that fills the remaining height.
     */
    private View tabItem(Page page, boolean selected, boolean vertical) {
        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER);
        TextView label = new TextView(context);
        label.setText(page.title);
        label.setTextSize(fontSize);
        label.setTextColor(selected ? selectedColor : unselectedColor);
        label.setSingleLine(true);
        content.addView(label);
        // The badge exists only for non-empty text, which is why SetBadge stores empty text
        // instead of null.
        if (!page.badge.isEmpty()) {
            TextView badge = new TextView(context);
            badge.setText(page.badge);
            badge.setTextSize(10);
            badge.setTextColor(0xFFFFFFFF);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(dp(16));
            badge.setPadding(dp(4), 0, dp(4), 0);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0xFFF44336);
            drawable.setCornerRadius(dp(8));
            badge.setBackgroundDrawable(drawable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(16));
            // The bottom margin pushes the badge upward beside the label.
            params.setMargins(dp(3), 0, 0, dp(8));
            content.addView(badge, params);
        }
        View indicator = new View(context);
        // Unselected tabs keep a transparent indicator, so every tab has the same size.
        indicator.setBackgroundColor(selected ? selectedColor : 0x00000000);
        LinearLayout item = new LinearLayout(context);
        if (vertical) {
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.addView(indicator, new LinearLayout.LayoutParams(dp(3),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            item.addView(content, new LinearLayout.LayoutParams(0, dp(48), 1));
            // The selected row in the left column gets a faint highlight.
            item.setBackgroundColor(selected ? 0x0F000000 : 0x00000000);
            item.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(dp(14), 0, dp(14), 0);
            item.addView(content, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1));
            item.addView(indicator, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
            item.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return item;
    }

    /**
     * Package-level access to internal views; tabItems and dots return null in styles that lack
     * them.
     */
    ViewPager pager() {
        return pager;
    }

    ViewGroup tabItems() {
        return tabItems;
    }

    ViewGroup dots() {
        return dots;
    }

    /** 每一页直接使用所加布局组件自身的 View。 */
    private final class Adapter extends PagerAdapter {
        /**
         * Reports the pages list directly, so the list must only change while the adapter is
         * detached, as AddPage does.
         */
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches by identity, because instantiateItem returns the page's view itself as its
            // key.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed, so a data change makes the pager drop and
            // recreate all of them.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pages.get(position).layout.getView();
            ViewGroup parent = (ViewGroup) view.getParent();
            // A view already inside this pager is reused as is instead of being removed and added
            // again.
            if (parent == container) return view;
            if (parent != null) {
                parent.removeView(view);
            }
            // Each page fills the pager, whatever size the layout had on screen.
            container.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the layout component still owns it, so instantiateItem can
            // add it again.
            container.removeView((View) object);
        }
    }

    private final class Pager extends ViewPager {
        Pager(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Used when the width is not exact. It starts at 200dp, takes the largest fixed page
            // width, sets the width to the available size for a fill-parent page, and measures the
            // other pages. For example, at density 2 with 1080 available and pages of 300px and a
            // measured 500px, it gives max(400, 300, 500) = 500, capped by AT_MOST to 500.
            if (android.view.View.MeasureSpec.getMode(widthMeasureSpec)
                    != android.view.View.MeasureSpec.EXACTLY) {
                int available = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
                // With no available size, the children are measured unbounded.
                int childMode = available > 0 ? android.view.View.MeasureSpec.AT_MOST
                        : android.view.View.MeasureSpec.UNSPECIFIED;
                int childWidthSpec = android.view.View.MeasureSpec.makeMeasureSpec(available, childMode);
                int childHeightSpec = android.view.View.MeasureSpec.makeMeasureSpec(
                        android.view.View.MeasureSpec.getSize(heightMeasureSpec),
                        android.view.View.MeasureSpec.getSize(heightMeasureSpec) > 0
                                ? android.view.View.MeasureSpec.AT_MOST
                                : android.view.View.MeasureSpec.UNSPECIFIED);
                int width = dp(200);
                for (Page page : pages) {
                    View child = page.layout.getView();
                    if (page.originalWidth > 0) {
                        width = Math.max(width, page.originalWidth);
                    } else if (page.originalWidth
                            == ViewGroup.LayoutParams.MATCH_PARENT && available > 0) {
                        width = available;
                    } else {
                        child.measure(childWidthSpec, childHeightSpec);
                        width = Math.max(width, child.getMeasuredWidth());
                    }
                }
                if (android.view.View.MeasureSpec.getMode(widthMeasureSpec)
                        == android.view.View.MeasureSpec.AT_MOST) {
                    width = Math.min(width, available);
                }
                widthMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(
                        width, android.view.View.MeasureSpec.EXACTLY);
            }
            // Used only for an unbounded height, such as inside a vertical scroller. It starts at
            // 136dp, takes the largest fixed height, and measures the other pages. At density 2,
            // pages of 300px and a measured 250px give max(272, 300, 250) = 300.
            if (android.view.View.MeasureSpec.getMode(heightMeasureSpec)
                    == android.view.View.MeasureSpec.UNSPECIFIED) {
                int height = dp(136);
                for (Page page : pages) {
                    if (page.originalHeight > 0) {
                        height = Math.max(height, page.originalHeight);
                        continue;
                    }
                    View child = page.layout.getView();
                    child.measure(widthMeasureSpec, android.view.View.MeasureSpec.makeMeasureSpec(
                            0, android.view.View.MeasureSpec.UNSPECIFIED));
                    height = Math.max(height, child.getMeasuredHeight());
                }
                heightMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(
                        height, android.view.View.MeasureSpec.EXACTLY);
            }
            // ViewPager then lays out its pages with the exact specs worked out above.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // When swiping is off, the pager neither intercepts nor handles drags, so touches
            // reach the page contents. setCurrentItem still changes pages.
            return canSwipe() && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return canSwipe() && super.onTouchEvent(event);
        }
    }

    /**
     * One page entry. The original sizes are the layout params captured in AddPage and may be the
     * MATCH_PARENT or WRAP_CONTENT constants; the setters never store null in title or badge.
     */
    private static final class Page {
        final AndroidViewComponent layout;
        String title;
        final int originalWidth;
        final int originalHeight;
        String badge = "";

        Page(AndroidViewComponent layout, String title, int originalWidth, int originalHeight) {
            this.layout = layout;
            this.title = title;
            this.originalWidth = originalWidth;
            this.originalHeight = originalHeight;
        }
    }
}
