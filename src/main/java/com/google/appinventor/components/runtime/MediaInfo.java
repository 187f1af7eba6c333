/*
 * Reads metadata from an audio or video source without blocking the UI thread and exposes it as
 * read-only properties. Load numbers each request, runs read on a background thread, then posts
 * back to the UI thread, where apply copies the Result into the fields and Loaded fires. Results
 * from superseded requests are dropped. read fills a Result from MediaMetadataRetriever and saves
 * any cover art as a cached PNG through saveCover. A failed read returns null, which apply turns
 * into empty defaults.
 */
package com.google.appinventor.components.runtime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.MediaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 媒体信息组件：读取音频/视频文件的元数据——歌名、歌手（艺术家）、专辑、
 * 年份、流派、文件类型、时长、视频尺寸，以及能存成图片文件的专辑封面。
 *
 * <p>来源可以是：素材文件名、手机里的文件路径、网址。读取在后台线程做，
 * 完成后把结果填进对应属性，并触发 <em>信息已读取</em>（success 为假表示读不出来）。
 *
 * <p>原理：用 {@link MediaMetadataRetriever} 读取元数据；网址来源需要 INTERNET 权限。
 */
@DesignerComponent(version = 1,
    description = "媒体信息：读取音频、视频文件的歌名、歌手、专辑、时长、视频尺寸和专辑封面（存成图片文件）。"
        + "来源可以是素材、手机里的文件或网址；读取完成触发「信息已读取」。",
    category = ComponentCategory.MEDIA,
    nonVisible = true,
    iconName = "images/mediaInfo.png",
    helpUrl = "https://help.example/reference/components/media.html#MediaInfo")
@SimpleObject
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class MediaInfo extends AndroidNonvisibleComponent {

  // 当前各属性值（读完成前保持上一次的值，失败时清空）
  private String title = "";
  private String artist = "";
  private String album = "";
  private String year = "";
  private String genre = "";
  private String mimeType = "";
  private long duration = 0;
  private int videoWidth = 0;
  private int videoHeight = 0;
  private String cover = "";

  // 防止快速连续读取时旧的结果覆盖新的：只认最后一次
  private int loadSeq = 0;

  public MediaInfo(ComponentContainer container) {
    super(container.$form());
  }

  @SimpleFunction(description = "读取媒体文件信息（素材文件名、手机里的文件路径或网址），完成后触发「信息已读取」。"
      + "读取期间各属性保持上一次的值；再次调用会以最后一次为准。")
  public void Load(final String source) {
    // The request number is captured before going asynchronous so the callback can tell whether it
    // is still the latest. Example: Load("a") gets 1 and Load("b") gets 2; if "a" finishes last,
    // its callback sees loadSeq 2 and returns, so "b" keeps its values.
    final int seq = ++loadSeq;
    AsynchUtil.runAsynchronously(new Runnable() {
      public void run() {
        // read blocks on file or network I/O, which is why it runs here and not on the UI thread.
        final Result r = read(source);
        form.runOnUiThread(new Runnable() {
          public void run() {
            if (seq != loadSeq) {
              return;     // 又触发了新的读取，丢弃这次结果
            }
            // Properties are updated before the event fires, so Loaded handlers already read the
            // new values; success is false exactly when read returned null.
            apply(r);
            Loaded(r != null);
          }
        });
      }
    });
  }

  @SimpleEvent(description = "读取完成。success 为假表示读不出来（文件不存在、格式不支持或网络错误），"
      + "此时各属性清空。")
  public void Loaded(boolean success) {
    EventDispatcher.dispatchEvent(this, "Loaded", success);
  }

  // ---- 属性 ----

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "标题（歌名），文件里没写时为空文本。")
  public String Title() {
    return title;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "艺术家（歌手）。")
  public String Artist() {
    return artist;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "专辑名。")
  public String Album() {
    return album;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "年份。")
  public String Year() {
    return year;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "流派。")
  public String Genre() {
    return genre;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "文件类型，如 audio/mpeg、video/mp4。")
  public String MimeType() {
    return mimeType;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "时长（毫秒）。")
  public long Length() {
    return duration;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "时长文字，如 3:45，超过一小时为 1:02:03。")
  public String LengthText() {
    return formatDuration(duration);
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "视频宽度（像素），音频为 0。")
  public int VideoWidth() {
    return videoWidth;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "视频高度（像素），音频为 0。")
  public int VideoHeight() {
    return videoHeight;
  }

  @SimpleProperty(category = PropertyCategory.BEHAVIOR,
      description = "专辑封面图片文件路径（读取时自动存到应用缓存目录），可直接赋给图像的「图片」或"
          + "媒体通知的封面；没有封面时为空文本。视频取第一帧附近的画面。")
  public String CoverImage() {
    return cover;
  }

  // ---- 内部 ----

  /** 把毫秒时长格式化成 m:ss 或 h:mm:ss。 */
  static String formatDuration(long ms) {
    // Negative input is clamped to zero, and integer division drops partial seconds. Example:
    // 3,723,500 ms gives 3723 s, which is h=1, m=2, s=3, so "1:02:03". 225,000 ms gives "3:45",
    // and minutes are not zero-padded when there are no hours.
    long totalSec = Math.max(0, ms) / 1000L;
    long h = totalSec / 3600L;
    long m = (totalSec % 3600L) / 60L;
    long s = totalSec % 60L;
    return h > 0 ? String.format("%d:%02d:%02d", h, m, s)
        : String.format("%d:%02d", m, s);
  }

  /** 读元数据（阻塞调用，在后台线程执行）。失败返回 null。 */
  Result read(String source) {
    MediaMetadataRetriever r = new MediaMetadataRetriever();
    try {
      // 解析来源并设置数据源
      MediaUtil.loadMetadataRetriever(r, form, source);
      Result out = new Result();
      out.title = meta(r, MediaMetadataRetriever.METADATA_KEY_TITLE);
      out.artist = meta(r, MediaMetadataRetriever.METADATA_KEY_ARTIST);
      out.album = meta(r, MediaMetadataRetriever.METADATA_KEY_ALBUM);
      out.year = meta(r, MediaMetadataRetriever.METADATA_KEY_YEAR);
      out.genre = meta(r, MediaMetadataRetriever.METADATA_KEY_GENRE);
      out.mimeType = meta(r, MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
      // A missing key comes back from meta as "", which parseLong turns into 0, so absent duration
      // or size read as 0.
      out.duration = parseLong(meta(r, MediaMetadataRetriever.METADATA_KEY_DURATION));
      out.videoWidth = (int) parseLong(meta(r, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      out.videoHeight = (int) parseLong(meta(r, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      Bitmap art = null;
      // Embedded art takes precedence. A video frame is tried only when no embedded art exists and
      // a width was found, so audio without art has no cover.
      byte[] embedded = r.getEmbeddedPicture();   // 音频内嵌的专辑封面字节
      if (embedded != null) {
        // decodeByteArray returns null for undecodable bytes; the cover then stays "" while the
        // other fields still succeed.
        art = BitmapFactory.decodeByteArray(embedded, 0, embedded.length);
      } else if (out.videoWidth > 0) {
        // 视频：取第一秒附近的一帧当封面
        art = r.getFrameAtTime(1000000L);
      }
      if (art != null) {
        // An IOException while saving propagates to the catch, so a cover write failure discards
        // every field, not just the cover.
        out.cover = saveCover(art);
      }
      return out;
    } catch (Exception e) {
      // 格式不支持、文件损坏、网络错误等都算读不出来
      return null;
    } finally {
      // Release runs on both the success and failure paths, and its own exception is swallowed so
      // it cannot replace the value already being returned.
      try {
        r.release();
      } catch (Exception e) {
        // 释放失败无碍
      }
    }
  }

  /** 把封面 Bitmap 存成缓存目录下的 PNG 文件，返回绝对路径。 */
  private String saveCover(Bitmap art) throws IOException {
    File dir = new File(form.getCacheDir(), "ai2_media_info");
    if (!dir.exists() && !dir.mkdirs()) {
      // If the cache folder cannot be created, the cover is left empty but the read still counts
      // as successful.
      return "";
    }
    File f = new File(dir, "cover_" + System.currentTimeMillis() + ".png");
    // The stream is closed in finally so a failing compress does not leak the file handle; the
    // exception still propagates.
    OutputStream os = new FileOutputStream(f);
    try {
      art.compress(Bitmap.CompressFormat.PNG, 100, os);
    } finally {
      os.close();
    }
    // 缓存别越积越多：删掉比刚存的这个早一分钟以上的旧封面
    File[] old = dir.listFiles();
    if (old != null) {
      for (File o : old) {
        // The new file and anything modified within the minute before it are kept. Example: with
        // the new file at time t, a cover from t−90 s is deleted and one from t−30 s stays, so a
        // recently returned path remains usable.
        if (!o.equals(f) && o.lastModified() < f.lastModified() - 60_000L) {
          o.delete();
        }
      }
    }
    return f.getAbsolutePath();
  }

  /** 把读到的结果填进各属性（主线程执行）。 */
  void apply(Result r) {
    // A null result is swapped for a fresh Result, so a failure resets every property to "" or 0
    // instead of leaving stale values.
    Result v = (r == null) ? new Result() : r;
    title = v.title;
    artist = v.artist;
    album = v.album;
    year = v.year;
    genre = v.genre;
    mimeType = v.mimeType;
    duration = v.duration;
    videoWidth = v.videoWidth;
    videoHeight = v.videoHeight;
    cover = v.cover;
  }

  private static String meta(MediaMetadataRetriever r, int key) {
    String s = r.extractMetadata(key);     // 文件里没有这项时返回 null
    // Missing entries become "" rather than null, so property getters and parseLong never see
    // null.
    return (s == null) ? "" : s.trim();
  }

  private static long parseLong(String s) {
    try {
      // Empty, non-numeric or out-of-range text all land in the catch and yield 0.
      return Long.parseLong(s.trim());
    } catch (Exception e) {
      return 0;
    }
  }

  /** 一次读取的结果数据包（后台线程填好，主线程落地到属性）。 */
  static final class Result {
    /**
     * These defaults double as the cleared state that apply uses on failure.
     */
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String genre = "";
    String mimeType = "";
    long duration = 0;
    int videoWidth = 0;
    int videoHeight = 0;
    String cover = "";
  }
}
