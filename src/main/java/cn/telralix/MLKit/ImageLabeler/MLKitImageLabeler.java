/*
 * Labels the contents of an image on the device with a bundled ML Kit model and reports results
 * through App Inventor events. Both entry points decode the image on a background thread, then
 * hand an InputImage to process. process lazily builds a labeler from the current threshold and
 * turns the returned labels into parallel English and Chinese lists plus a JSON string. A busy
 * flag allows only one job at a time, and ML Kit setup is attempted once per process through
 * static fields that every instance shares.
 */
package cn.telralix.MLKit.ImageLabeler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.OnDestroyListener;
import com.google.appinventor.components.runtime.PermissionResultHandler;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.MediaUtil;
import com.google.appinventor.components.runtime.util.TiramisuUtil;
import com.google.appinventor.components.runtime.util.YailList;
import com.google.firebase.components.ComponentRegistrar;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import com.google.mlkit.vision.label.defaults.internal.BundledLabelRegistrar;
import com.google.mlkit.vision.vkp.VkpRegistrar;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The libraries listed in UsesLibraries are packaged with the extension, which is why the labeler
 * and its registrars can be built without a separate download.
 */
@DesignerComponent(
		version = 1,
		versionName = "1.0",
		description = "图像标注：识别一张图片里有什么，返回 400 多种通用类别及置信度（如花、食物、天空、建筑、猫、狗……）。常用于「拍照识物」类应用。模型随拓展打包，完全离线，设备无需 Google Play 服务，断网也能用。标签同时给出英文原名和中文名。",
		category = ComponentCategory.EXTENSION,
		nonVisible = true,
		androidMinSdk = 21,
		iconName = "aiwebres/icon.png"
)
@SimpleObject(external = true)
@UsesLibraries(libraries =
		"image-labeling-17.0.9.aar,"
		+ "image-labeling-common-18.1.0.aar,"
		+ "image-labeling-default-common-17.0.0.aar,"
		+ "vision-internal-vkp-18.2.3-armonly.aar,"
		+ "transport-api-2.2.1.aar,"
		+ "transport-backend-cct-2.3.3.aar,"
		+ "transport-runtime-2.2.6.aar,"
		+ "javax.inject-1.jar,"
		+ "play-services-base-18.5.0.aar,"
		+ "play-services-basement-18.4.0.aar,"
		+ "play-services-tasks-18.2.0.aar,"
		+ "firebase-components-16.1.0.aar,"
		+ "firebase-encoders-16.1.0.jar,"
		+ "firebase-encoders-json-17.1.0.aar,"
		+ "common-18.11.0.aar,"
		+ "image-1.0.0-beta1.aar,"
		+ "vision-common-17.3.0.aar,"
		+ "vision-interfaces-16.3.0.aar,"
		+ "kotlin-stdlib-jdk7-1.7.20.jar,"
		+ "kotlin-stdlib-1.7.20.jar,"
		+ "annotations-13.0.jar")
@UsesPermissions(permissionNames = "android.permission.READ_EXTERNAL_STORAGE")
public class MLKitImageLabeler extends AndroidNonvisibleComponent
		implements Component, OnDestroyListener {

	/**
	 * Static, so one successful initialization serves every instance; it stays false after a
	 * failure, and each later constructor tries again.
	 */
	private static volatile boolean mlKitReady = false;
	/**
	 * Holds the root cause of the latest failed initialization, and withInitCause appends it to
	 * error messages.
	 */
	private static volatile String mlKitInitError = "";

	// 沿 cause 链最多向下找 8 层，返回根异常的类名和消息。
	private static String describeThrowable(Throwable t) {
		// Example: for a chain Runtime -> Illegal -> NoClassDefFound, the result is the class name
		// and message of the last exception.
		Throwable current = t;
		int guard = 0;
		// The self-cause check and the counter together stop the walk on cyclic chains; guard++
		// runs last, so at most eight steps are taken.
		while (current.getCause() != null && current.getCause() != current && guard++ < 8) {
			current = current.getCause();
		}
		String message = current.getMessage();
		return current.getClass().getName() + (message == null || message.length() == 0 ? "" : ": " + message);
	}

	/**
	 * Built lazily by ensureLabeler and set to null by closeLabeler, so a null value means it must
	 * be rebuilt with the current threshold.
	 */
	private ImageLabeler labeler;

	private float confidenceThreshold = 0.5f;
	/**
	 * Set on the UI thread before a background job starts, and cleared only in the success
	 * listener or in fail.
	 */
	private boolean busy = false;

	private final Form form;

	/**
	 * Registering for destroy lets onDestroy close the labeler.
	 */
	public MLKitImageLabeler(ComponentContainer container) {
		super(container.$form());
		form = container.$form();
		form.registerForOnDestroy(this);
		ensureMlKitInitialized();
	}

	private String withInitCause(String message) {
		String m = message == null ? "" : message;
		// After a later successful retry, mlKitReady becomes true and the stale init error is no
		// longer appended.
		if (!mlKitReady && mlKitInitError.length() != 0) {
			return m + "【ML Kit 初始化失败：" + mlKitInitError +
					"。打包 APK 请确认该拓展已导入并重新打包；AI 伴侣联机需用最新版伴侣】";
		}
		return m;
	}

	private void ensureMlKitInitialized() {
		if (mlKitReady) return;
		try {
			// The registrars are passed explicitly, so ML Kit can start in this app without Google
			// Play services setting it up.
			MlKitContext.initializeIfNeeded(
					form.getApplicationContext(),
					Arrays.asList(new ComponentRegistrar[]{
							new CommonComponentRegistrar(),
							new VisionCommonRegistrar(),
							new BundledLabelRegistrar(),
							new VkpRegistrar()
					}));
			mlKitReady = true;
		} catch (Throwable t) {
			mlKitInitError = describeThrowable(t);
			Log.w("MLKitImageLabeler", "MlKit 初始化失败", t);
		}
	}

	// ==================================================
	// 主要属性
	// ==================================================

	@DesignerProperty(defaultValue = "0.5", editorType = "float")
	@SimpleProperty(description = "置信度阈值，0～1。低于这个值的标签不返回。默认 0.5。调低会返回更多但更不确定的标签。改了会重建识别器，立即生效。")
	public void ConfidenceThreshold(float value) {
		// Clamps out-of-range input, so 1.3 is stored as 1 and -0.2 as 0.
		if (value < 0) value = 0;
		if (value > 1) value = 1;
		this.confidenceThreshold = value;
		// The threshold is fixed when the labeler is built, so it is closed here and the next job
		// rebuilds it with the new value.
		closeLabeler();
	}

	@SimpleProperty(category = PropertyCategory.BEHAVIOR)
	public float ConfidenceThreshold() { return confidenceThreshold; }

	@SimpleProperty(category = PropertyCategory.BEHAVIOR,
			description = "是否正在识别。")
	public boolean Busy() { return busy; }

	// ==================================================
	// 核心方法
	// ==================================================

	@SimpleFunction(description = "识别图片文件里有什么。参数可以是素材文件名、本地路径、file:// 或 content:// 地址。")
	public void LabelFromFile(final String path) {
		if (path == null || path.trim().isEmpty()) {
			fail("LabelFromFile", "图片路径不能为空。");
			return;
		}
		// This rejection reports LabelFailed directly and leaves busy set, because the running job
		// still owns it and will clear it.
		if (busy) {
			LabelFailed("LabelFromFile", "正在识别，请稍后再试。");
			return;
		}
		// A true return means a permission request is pending; when it is granted the handler
		// calls LabelFromFile again with the same path, so every check runs again.
		if (TiramisuUtil.requestImagePermissions(form, path, new PermissionResultHandler() {
			@Override
			public void HandlePermissionResponse(String permission, boolean granted) {
				if (granted) {
					LabelFromFile(path);
				} else {
					fail("LabelFromFile", "没有读取图片的权限。");
				}
			}
		})) {
			return;
		}
		// Set only after the permission branch, so a pending request does not hold the busy flag.
		busy = true;
		AsynchUtil.runAsynchronously(new Runnable() {
			@Override
			public void run() {
				try {
					// Loading runs off the UI thread because the path may point to a file or
					// content URI. A null drawable raises an exception here, which is reported
					// through fail.
					BitmapDrawable drawable = MediaUtil.getBitmapDrawable(form, path);
					Bitmap bitmap = drawable.getBitmap();
					// Rotation 0 tells ML Kit that the bitmap is already upright.
					InputImage image = InputImage.fromBitmap(bitmap, 0);
					process(image, "LabelFromFile");
				} catch (Exception e) {
					fail("LabelFromFile", e.getMessage());
				}
			}
		});
	}

	@SimpleFunction(description = "识别 Base64 图片里有什么。支持纯 Base64，也支持带 data:image/...;base64, 前缀的写法。")
	public void LabelFromBase64(final String base64) {
		if (base64 == null || base64.trim().isEmpty()) {
			fail("LabelFromBase64", "Base64 图片不能为空。");
			return;
		}
		if (busy) {
			LabelFailed("LabelFromBase64", "正在识别，请稍后再试。");
			return;
		}
		busy = true;
		AsynchUtil.runAsynchronously(new Runnable() {
			@Override
			public void run() {
				try {
					String data = base64.trim();
					int comma = data.indexOf(',');
					// Strips a data URI header: "data:image/png;base64,AAAA" becomes "AAAA". Text
					// without the "data:" prefix is decoded unchanged, even if it contains a
					// comma.
					if (data.startsWith("data:") && comma >= 0) {
						data = data.substring(comma + 1);
					}
					// Malformed Base64 throws IllegalArgumentException, which the catch below
					// turns into LabelFailed.
					byte[] bytes = Base64.decode(data, Base64.DEFAULT);
					InputStream in = new ByteArrayInputStream(bytes);
					// decodeStream returns null for bytes that are not a supported image, so that
					// case is turned into an exception.
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					if (bitmap == null) {
						throw new IllegalArgumentException("Base64 不是有效图片。");
					}
					InputImage image = InputImage.fromBitmap(bitmap, 0);
					process(image, "LabelFromBase64");
				} catch (Exception e) {
					fail("LabelFromBase64", e.getMessage());
				}
			}
		});
	}

	@SimpleFunction(description = "把英文标签转成中文名。认不出的原样返回。")
	public String LabelName(String englishLabel) {
		// Uses the same lookup that fills the names list and the JSON name field.
		return LabelNames.chineseName(englishLabel);
	}

	// ==================================================
	// 内部
	// ==================================================

	private void process(InputImage image, final String op) {
		try {
			ensureLabeler().process(image)
					.addOnSuccessListener(new OnSuccessListener<List<ImageLabel>>() {
						@Override
						public void onSuccess(List<ImageLabel> labels) {
							// Cleared before any event fires, so a handler can start the next job
							// right away.
							busy = false;
							if (labels == null || labels.isEmpty()) {
								// An empty result counts as a normal outcome and is reported
								// through a separate event, not as a failure.
								NoLabelFound(op);
								return;
							}
							// Two parallel lists: entry i of nameOrder is the Chinese name of
							// entry i of labelOrder, and index 0 feeds topLabel and topName.
							final List<String> labelOrder = new ArrayList<String>();
							final List<String> nameOrder = new ArrayList<String>();
							for (ImageLabel l : labels) {
								String en = l.getText() == null ? "" : l.getText();
								labelOrder.add(en);
								nameOrder.add(LabelNames.chineseName(en));
							}
							// Built before the UI post, so the event receives finished strings and
							// lists.
							final String json = toJson(labels);
							final String top = labelOrder.get(0);
							final String topCn = nameOrder.get(0);
							form.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									GotLabels(top, topCn,
											YailList.makeList(labelOrder),
											YailList.makeList(nameOrder),
											json);
								}
							});
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							fail(op, e.getMessage());
						}
					});
		} catch (Exception e) {
			// Catches synchronous errors, for example when building the client fails because ML
			// Kit was never initialized.
			fail(op, e.getMessage());
		}
	}

	/**
	 * Not synchronized; the busy flag keeps two jobs from building the labeler at the same moment.
	 */
	private ImageLabeler ensureLabeler() {
		if (labeler == null) {
			labeler = ImageLabeling.getClient(
					new ImageLabelerOptions.Builder()
							.setConfidenceThreshold(confidenceThreshold)
							.build());
		}
		return labeler;
	}

	private void closeLabeler() {
		if (labeler != null) {
			// Close errors are ignored so that the reference is still cleared and a fresh labeler
			// can be built.
			try { labeler.close(); } catch (Exception ignored) {}
			labeler = null;
		}
	}

	// 把「识别到的标签」整理成一个 JSON 数组传给事件用。
	// 每项含四个字段：label（英文名）、name（中文名）、confidence（置信度）、index（模型内部编号）。
	private String toJson(List<ImageLabel> labels) {
		try {
			JSONArray arr = new JSONArray();
			for (ImageLabel l : labels) {
				String en = l.getText() == null ? "" : l.getText();
				JSONObject o = new JSONObject();
				o.put("label", en);
				o.put("name", LabelNames.chineseName(en));
				// If any put throws, the whole result falls back to "[]" and no label list is
				// kept.
				o.put("confidence", l.getConfidence());
				o.put("index", l.getIndex());
				arr.put(o);
			}
			return arr.toString();
		} catch (Exception e) {
			return "[]";
		}
	}

	private void fail(final String op, final String message) {
		// Cleared on the calling thread before the event is posted, so even failures from
		// background threads free the component.
		busy = false;
		form.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null message, as from an exception without text, becomes an empty string, and
				// LabelFailed may then append the init cause.
				LabelFailed(op, message == null ? "" : message);
			}
		});
	}

	@Override
	public void onDestroy() {
		// Releases the model when the form is destroyed; a job still running may hold its own
		// reference.
		closeLabeler();
	}

	// ==================================================
	// 事件
	// ==================================================

	@SimpleEvent(description =
			"识别出标签。topLabel/topName 是置信度最高的那个（英文/中文），"
					+ "labels/names 是全部标签列表（按置信度从高到低），"
					+ "resultJson 是 JSON 数组，每一项含 label、name、confidence、index 四个字段。")
	public void GotLabels(String topLabel, String topName, YailList labels, YailList names, String resultJson) {
		// Called on the UI thread through runOnUiThread in process.
		EventDispatcher.dispatchEvent(this, "GotLabels",
				topLabel, topName, labels, names, resultJson);
	}

	@SimpleEvent(description = "没识别出任何标签（图片内容不在 400 类里，或都低于置信度阈值）。这不是错误 —— 可以试着调低「置信度阈值」属性。")
	public void NoLabelFound(String operation) {
		EventDispatcher.dispatchEvent(this, "NoLabelFound", operation);
	}

	@SimpleEvent(description = "识别失败。operation 是出错的方法名。")
	public void LabelFailed(String operation, String errorMessage) {
		// Every failure path funnels here, so the init error is attached in one place.
		EventDispatcher.dispatchEvent(this, "LabelFailed",
				operation, withInitCause(errorMessage));
	}
}
