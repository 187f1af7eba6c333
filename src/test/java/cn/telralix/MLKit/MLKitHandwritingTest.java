/*
 * Tests the handwriting component against a Canvas. Touch events dispatched to the canvas view
 * become strokes, Recognize sends them with the chosen language tag, and models can be checked,
 * downloaded and deleted. No trained ink model is available, so recognition ends in
 * RecognizeFailed. The tests therefore check the event flow, download first and then the failure,
 * rather than any recognised text.
 */
package cn.telralix.MLKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import cn.telralix.MLKit.Handwriting.MLKitHandwriting;
import com.google.appinventor.components.runtime.Canvas;
import org.junit.Test;
import testsupport.ScreenTest;

public class MLKitHandwritingTest extends ScreenTest {

  private MLKitHandwriting handwriting() {
    MLKitHandwriting h = new MLKitHandwriting(screen);
    screen.listen(h, "GotText", "RecognizeFailed", "ModelDownloaded", "ModelDownloadFailed",
        "GotModelState", "GotDeleteResult");
    return h;
  }

  private void stroke(Canvas canvas, int action, float x, float y) {
    long t = SystemClock.uptimeMillis();
    // Down time and event time are the same instant, and the meta state is 0.
    MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
    // The touch goes through the canvas's own view, as a finger's would.
    canvas.getView().dispatchTouchEvent(e);
    e.recycle();
  }

  @Test
  public void recognisesStrokesOnTheCanvas() {
    MLKitHandwriting h = handwriting();
    Canvas canvas = new Canvas(screen);
    h.DrawingCanvas(canvas);
    h.LanguageTag("en-US");
    stroke(canvas, MotionEvent.ACTION_DOWN, 10, 10);
    stroke(canvas, MotionEvent.ACTION_MOVE, 20, 30);
    stroke(canvas, MotionEvent.ACTION_UP, 30, 50);
    stroke(canvas, MotionEvent.ACTION_DOWN, 40, 10);
    // This second stroke ends with ACTION_CANCEL and is not kept; only the first, closed by
    // ACTION_UP, counts, so StrokeCount is 1.
    stroke(canvas, MotionEvent.ACTION_CANCEL, 40, 20);
    assertEquals(1, h.StrokeCount());
    h.Recognize();
    assertTrue(h.Busy());
    // no trained ink model here: the recogniser finds no candidate
    String failed = (String) await("RecognizeFailed").arg(0);
    assertEquals("没能识别出内容，请把字写得大一些、清楚一些。", failed);
    // The first Recognize downloads the model, and that is recorded before the failure.
    assertEquals("ModelDownloaded", screen.events.get(0).name);
    // once downloaded, the model is used as it is
    screen.events.clear();
    h.Recognize();
    await("RecognizeFailed");
    // The second Recognize raises only the failure: there is no second ModelDownloaded.
    assertEquals(1, screen.events.size());
    h.Clear();
    assertEquals(0, h.StrokeCount());
  }

  @Test
  public void modelsAreCheckedDownloadedAndDeleted() {
    MLKitHandwriting h = handwriting();
    // This tag is not refused: CheckModel answers it with a model state rather than a failure.
    h.LanguageTag("表情");
    h.CheckModel();
    assertEquals(false, await("GotModelState").arg(0));
    h.DownloadModel();
    await("ModelDownloaded");
    screen.events.clear();
    h.CheckModel();
    assertEquals(true, await("GotModelState").arg(0));
    h.DeleteModel();
    // GotDeleteResult carries a success flag and an empty message.
    assertEquals("[true, ]", java.util.Arrays.toString(await("GotDeleteResult").args));
    screen.events.clear();
    h.CheckModel();
    assertEquals(false, await("GotModelState").arg(0));
  }

  @Test
  public void refusals() {
    MLKitHandwriting h = handwriting();
    // With no canvas set, Recognize fails first; once a canvas is set but has no strokes, it fails
    // with the next message.
    h.Recognize();
    Canvas canvas = new Canvas(screen);
    h.DrawingCanvas(canvas);
    h.Recognize();
    stroke(canvas, MotionEvent.ACTION_DOWN, 10, 10);
    stroke(canvas, MotionEvent.ACTION_UP, 30, 50);
    // tlh is refused as a language, and the message lists the accepted forms.
    h.LanguageTag("tlh");
    h.Recognize();
    h.LanguageTag("ja");
    h.Recognize();
    // This call comes while the ja Recognize is downloading, so it and the DownloadModel after it
    // are refused as busy.
    h.Recognize();
    h.DownloadModel();
    assertEquals("[RecognizeFailed[请先在设计器里给「书写画布」属性选一个画布组件。], "
        + "RecognizeFailed[还没有笔迹可以识别，请先在画布上书写。], "
        + "RecognizeFailed[识别不了的语言：tlh。请填标准语言标签（如 zh-Hani、en-US、ja），或简称 emoji / shapes / autodraw。], "
        + "RecognizeFailed[正在处理上一次请求，请稍后再试。], "
        + "ModelDownloadFailed[正在处理上一次请求，请稍后再试。]]", screen.events.toString());
    // The download started by the accepted Recognize still finishes.
    await("ModelDownloaded");
  }
}
