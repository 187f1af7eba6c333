/*
 * A non-visible component that opens the system content picker for one or several images, copies
 * each returned content URI into a picker folder under external storage, prunes that folder to its
 * most recently modified files, and reports the copies' paths through events. Each of the two pick
 * methods sends the picker intent under its own request code registered at construction;
 * resultReturned uses that code to choose the single or multiple handler. MultiplePick leaves its
 * limit in lastMaxCount for the multiple handler to read later. Copy failures are thrown as
 * runtime exceptions and reported by resultReturned through ErrorOccurred.
 */
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.util.FileUtil;
import com.google.appinventor.components.runtime.util.MediaUtil;
import com.google.appinventor.components.runtime.util.QUtil;
import com.google.appinventor.components.runtime.util.YailList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@DesignerComponent(version = MultiImagePicker.VERSION,
    iconName = "images/multiImagePicker.png",
    category = ComponentCategory.MEDIA,
    nonVisible = true,
    description = "图片单选/多选组件。返回的都是复制到本地后的图片路径。",
    androidMinSdk = 19,
    helpUrl = "https://www.docs-site.example/reference/components/media.html#MultiImagePicker")
@SimpleObject
public class MultiImagePicker extends AndroidNonvisibleComponent implements ActivityResultListener, Deleteable {
  private static final String LOG_TAG = "MultiImagePicker";
  public static final int VERSION = 2;
  /**
   * Fewest files the picker folder keeps after pruning; a multiple pick raises this to its batch
   * size.
   */
  private static final int MAX_SAVED_FILES = 10;
  private static final String FILE_PREFIX = "picked_image";
  private static final String IMAGE_PICKER_DIRECTORY_NAME = "/Pictures/_app_inventor_image_picker";

  private final Activity activity;
  private final Form form;
  private final int requestSingle;
  private final int requestMulti;
  private String mimeFilter = "image/*";
  /**
   * Set by each pick call and read only by handleMultiResult when the result arrives; 0 means no
   * cap.
   */
  private int lastMaxCount = 0;

  public MultiImagePicker(ComponentContainer container) {
    super(container.$form());
    this.activity = container.$context();
    this.form = container.$form();
    // resultReturned compares incoming codes against these two values to decide which handler
    // runs.
    requestSingle = form.registerForActivityResult(this);
    requestMulti = form.registerForActivityResult(this);
  }

  @Override
  public void onDelete() {
    form.unregisterForActivityResult(this);
  }

  @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "图片过滤类型，默认是 image/*。单选和多选都会使用这个过滤条件。")
  public String MimeFilter() {
    return mimeFilter;
  }

  @DesignerProperty(defaultValue = "image/*", editorType = "string")
  @SimpleProperty
  public void MimeFilter(String mime) {
    mimeFilter = sanitizeMime(mime);
  }

  @SimpleFunction(description = "打开系统选择器单选图片。")
  public void SinglePick() {
    lastMaxCount = 1;
    startPicker("SinglePick", requestSingle, false);
  }

  @SimpleFunction(description = "打开系统选择器多选图片。maxCount 小于等于 0 表示不额外限制数量。")
  public void MultiplePick(int maxCount) {
    // Negative limits collapse to 0, so MultiplePick(-3) picks without a cap.
    lastMaxCount = Math.max(0, maxCount);
    startPicker("MultiplePick", requestMulti, true);
  }

  @Override
  public void resultReturned(int requestCode, int resultCode, Intent data) {
    // Codes other than the two registered here are ignored.
    if (requestCode != requestSingle && requestCode != requestMulti) {
      return;
    }
    String operation = requestCode == requestSingle ? "SinglePick" : "MultiplePick";
    // Any result other than RESULT_OK, such as the user backing out, counts as a cancellation
    // rather than an error.
    if (resultCode != Activity.RESULT_OK) {
      PickerCancelled(operation);
      return;
    }
    if (data == null) {
      dispatchError(operation, "系统未返回选择结果。");
      return;
    }
    try {
      if (requestCode == requestSingle) {
        handleSingleResult(data);
      } else {
        handleMultiResult(data);
      }
    } catch (RuntimeException e) {
      dispatchError(operation, nonEmpty(e.getMessage(), "保存已选图片失败。"));
    }
  }

  private void startPicker(String operation, int requestCode, boolean requestMultiple) {
    try {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(mimeFilter);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (requestMultiple) {
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      }
      // The intent is wrapped in a chooser, and its result still arrives under the given request
      // code.
      form.startActivityForResult(Intent.createChooser(intent, "选择图片"), requestCode);
    } catch (ActivityNotFoundException e) {
      dispatchError(operation, "当前设备没有可用的图片选择器。");
    } catch (Throwable e) {
      dispatchError(operation, nonEmpty(e.getMessage(), "打开图片选择器失败。"));
    }
  }

  private void handleSingleResult(Intent data) {
    Uri uri = data.getData();
    if (uri == null) {
      dispatchError("SinglePick", "系统未返回图片。");
      return;
    }
    String path = copyPickedImage(uri);
    trimDirectory(MAX_SAVED_FILES, pickerDirectory());
    AfterSinglePick(path);
  }

  private void handleMultiResult(Intent data) {
    List<String> paths = new ArrayList<>();
    ClipData clip = data.getClipData();
    // Multiple selections arrive as ClipData; if there is none, or it is empty, the single data
    // URI is used instead.
    if (clip != null && clip.getItemCount() > 0) {
      int count = clip.getItemCount();
      for (int i = 0; i < count; i++) {
        // The cap is checked before copying, so a limit of 3 with 5 selected items copies items 0
        // to 2; items with null URIs are skipped and do not count.
        if (lastMaxCount > 0 && paths.size() >= lastMaxCount) {
          break;
        }
        Uri uri = clip.getItemAt(i).getUri();
        if (uri != null) {
          paths.add(copyPickedImage(uri));
        }
      }
    } else {
      Uri uri = data.getData();
      if (uri != null) {
        paths.add(copyPickedImage(uri));
      }
    }
    if (paths.isEmpty()) {
      dispatchError("MultiplePick", "系统未返回可用图片。");
      return;
    }
    // Keeping at least the batch size means a batch of 12 prunes the folder to 12 files instead of
    // 10.
    trimDirectory(Math.max(MAX_SAVED_FILES, paths.size()), pickerDirectory());
    AfterMultiplePick(YailList.makeList(paths));
  }

  private String copyPickedImage(Uri uri) {
    // The extension comes from the source URI's MIME type before the content is copied.
    String extension = resolveExtension(uri);
    java.io.File tempFile;
    try {
      // The content is first copied to a temporary file, which the finally block deletes whether
      // or not the second copy succeeds.
      tempFile = MediaUtil.copyMediaToTempFile(form, uri.toString());
    } catch (IOException e) {
      throw new IllegalStateException("复制已选图片失败：" + e.getMessage(), e);
    }
    java.io.File destFile = null;
    try {
      java.io.File destDirectory = pickerDirectory();
      if (!destDirectory.exists() && !destDirectory.mkdirs()) {
        throw new IOException("无法创建图片保存目录。");
      }
      // createTempFile builds a unique name from the prefix and extension, so repeated picks never
      // overwrite earlier copies.
      destFile = java.io.File.createTempFile(FILE_PREFIX, extension, destDirectory);
      FileUtil.copyFile(tempFile.getAbsolutePath(), destFile.getAbsolutePath());
      return destFile.getPath();
    } catch (IOException e) {
      // A partly written destination file is removed before the failure is rethrown.
      if (destFile != null) {
        destFile.delete();
      }
      throw new IllegalStateException("保存已选图片失败：" + e.getMessage(), e);
    } finally {
      tempFile.delete();
    }
  }

  private java.io.File pickerDirectory() {
    return new java.io.File(QUtil.getExternalStoragePath(form) + IMAGE_PICKER_DIRECTORY_NAME);
  }

  private String resolveExtension(Uri uri) {
    ContentResolver resolver = activity.getContentResolver();
    // A null MIME type, or one MimeTypeMap cannot map, falls back to ".jpg"; for example
    // "image/png" gives ".png".
    String mime = resolver.getType(uri);
    if (mime != null) {
      String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
      if (ext != null && !ext.trim().isEmpty()) {
        return "." + ext.toLowerCase(Locale.US);
      }
    }
    return ".jpg";
  }

  private void trimDirectory(int maxSavedFiles, java.io.File directory) {
    java.io.File[] files = directory.listFiles();
    // listFiles returns null when the folder is missing or cannot be listed, which leaves nothing
    // to prune.
    if (files == null || files.length <= maxSavedFiles) {
      return;
    }
    // Sorted oldest first by modification time, so the loop below removes the oldest files.
    Arrays.sort(files, new Comparator<java.io.File>() {
      @Override
      public int compare(java.io.File first, java.io.File second) {
        return Long.valueOf(first.lastModified()).compareTo(Long.valueOf(second.lastModified()));
      }
    });
    // For example, 13 files with a limit of 10 gives an excess of 3, and the three oldest are
    // deleted.
    int excess = files.length - maxSavedFiles;
    for (int i = 0; i < excess; i++) {
      files[i].delete();
    }
  }

  private String sanitizeMime(String mime) {
    if (mime == null) {
      return "image/*";
    }
    String normalized = mime.trim();
    return normalized.isEmpty() ? "image/*" : normalized;
  }

  private String nonEmpty(String preferred, String fallback) {
    // Blank messages, such as an exception with no text, are replaced by the fallback so every
    // error event carries readable text.
    return preferred == null || preferred.trim().isEmpty() ? fallback : preferred;
  }

  private void dispatchError(String operation, String message) {
    // Each failure is logged and then raised as ErrorOccurred with the name of the operation that
    // failed.
    Log.w(LOG_TAG, operation + ": " + message);
    ErrorOccurred(operation, message);
  }

  @SimpleEvent(description = "单选完成后触发，返回复制到本地后的图片路径。")
  public void AfterSinglePick(String path) {
    EventDispatcher.dispatchEvent(this, "AfterSinglePick", path);
  }

  @SimpleEvent(description = "多选完成后触发，返回复制到本地后的图片路径列表。")
  public void AfterMultiplePick(YailList paths) {
    EventDispatcher.dispatchEvent(this, "AfterMultiplePick", paths);
  }

  @SimpleEvent(description = "当用户取消图片选择器时触发。")
  public void PickerCancelled(String operation) {
    EventDispatcher.dispatchEvent(this, "PickerCancelled", operation);
  }

  @SimpleEvent(description = "当选择器打开失败或图片保存失败时触发。")
  public void ErrorOccurred(String operation, String message) {
    EventDispatcher.dispatchEvent(this, "ErrorOccurred", operation, message);
  }
}
