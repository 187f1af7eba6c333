package cn.telralix.Table;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * 这个类用于在Android WebView和JavaScript之间“桥接”，从而使JavaScript函数能够调用Android代码。
 * 
 * 主要用途：
 * - 在可视化表格中，处理用户的点击和滚动事件。
 * - 使JavaScript能够通过特定的接口函数名与Android代码进行交互。
 */
public class JsObject {

	private final Activity activity;
	private final TableView parent;
	
	/**
	 * 构造函数。
	 * 
	 * @param table        TableView 对象（可视化表格）。
	 */
	public JsObject(TableView table) {
		this.parent = table;
		this.activity = table.activity;
	}

	/**
	 * JavaScript接口：处理点击事件。
	 * @param row 行索引
	 * @param col 列索引
	 * @param value 单元格的值
	 */
	@JavascriptInterface
	public void onClick(final String row, final String col, final String value) {
		// Bridge methods are called on a WebView background thread, so the table events are posted
		// to the UI thread before they run.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				parent.Click(row, col, value);
			}
		});
	}

	/**
	 * JavaScript接口：处理滚动事件。
	 * @param row 行索引
	 * @param col 列索引
	 */
	@JavascriptInterface
	public void onScroll(final String row, final String col) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				parent.OnScroll(row, col);
			}
		});
	}

	/**
	 * JavaScript接口：保存JavaScript传回的HTML源码。
	 * @param html HTML代码
	 */
	@JavascriptInterface
	public void onSetClass(final String html) {
		// This write is not posted to the UI thread, so readers of sourcecode may run on another
		// thread at the same time.
		parent.sourcecode = html;
	}
}
