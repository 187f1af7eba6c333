/*
 * Speaks text through Android's TextToSpeech and recognises speech through its SpeechRecognizer,
 * raising block events for progress, results and errors. The speech engine starts on first use:
 * withTts queues each requested action until the engine reports its start, then Speak and
 * ListVoices run on it. A failed start drops the queue, and the next call tries again. Each Speak
 * gets a fresh utterance id, and progress callbacks are posted to the UI thread and acted on only
 * for the current id. StartListening asks for the microphone permission before listen creates or
 * reuses one recogniser, and onDestroy releases both engines.
 */
package harmony;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnDestroyListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Non-visible component that speaks through Android's TextToSpeech and listens through its
 * SpeechRecognizer. Results arrive through events rather than return values.
 */
@DesignerComponent(
    category = ComponentCategory.HARMONYOS,
    description = "语音组件，提供鸿蒙端侧的语音合成(TTS)和语音识别(ASR)能力。" +
                  "支持多语言多音色朗读、实时语音识别。" +
                  "基于鸿蒙HMS Core语音服务。",
    iconName = "images/harmonyvoice.png",
    nonVisible = true,
    version = 1)
@SimpleObject
public class HarmonyVoice extends AndroidNonvisibleComponent implements OnDestroyListener {

    /**
     * Read at each Speak and each listen, so a change applies from the next call. It is parsed as
     * a language tag such as zh-CN.
     */
    private String language = "zh-CN";
    /**
     * An index into the matching voices as chooseVoice sorts them, clamped to that list.
     */
    private int person = 0;
    /**
     * This is an int flag rather than a boolean: 1 means online and 0 offline. Any other integer,
     * such as 2, is stored unchanged and counts as online.
     */
    private int online = 1;
    /**
     * Rate, pitch and volume are handed to the engine as they stand at each Speak, not when they
     * are set.
     */
    private double speechRate = 1.0;
    private double pitch = 1.0;
    private double volume = 1.0;
    /**
     * isSpeaking is true from a successful speak call until onDone, onError or StopSpeaking.
     * isListening is true from onReadyForSpeech until a result, an error or CancelListening.
     */
    private boolean isSpeaking = false;
    private boolean isListening = false;

    /**
     * Created on the first withTts call. It is set back to null when its start fails, so the next
     * call builds a new engine.
     */
    private TextToSpeech tts;
    /** Whether the engine has answered its start; what was asked before that runs then. */
    private boolean ttsReady = false;
    /**
     * Actions asked for while the engine is starting, run in call order once it is ready.
     */
    private final List<Runnable> whenReady = new ArrayList<>();
    /**
     * The counter behind the utterance ids. For example, the third Speak uses HarmonyVoice3.
     */
    private int utterances = 0;
    /** The utterance now spoken; callbacks of one stopped or replaced are ignored. */
    private String utterance;
    /**
     * Created on the first listen and reused for every later one.
     */
    private SpeechRecognizer recognizer;

    public HarmonyVoice(ComponentContainer container) {
        super(container.$form());
        form.registerForOnDestroy(this);
    }

    @Override
    public void onDestroy() {
        // Either engine may still be null if it was never used.
        if (tts != null) {
            tts.shutdown();
        }
        if (recognizer != null) {
            recognizer.destroy();
        }
    }

    /** Runs the action once the speech engine is started, starting it on first use. */
    private void withTts(Runnable action) {
        if (ttsReady) {
            action.run();
            return;
        }
        // Actions are queued even while the engine is starting, so several calls made before
        // readiness all run once it answers.
        whenReady.add(action);
        // An engine that is already starting will drain the queue, so a second engine is not
        // created.
        if (tts != null) {
            return;
        }
        // The start callback is posted to the main looper, so the fields and the queue are only
        // touched on the main thread.
        tts = new TextToSpeech(form, status -> new Handler(Looper.getMainLooper()).post(() -> {
            if (status != TextToSpeech.SUCCESS) {
                // The queued actions are dropped rather than run on an engine that failed, and tts
                // is cleared so withTts starts afresh next time.
                tts = null;
                whenReady.clear();
                Error("语音合成引擎初始化失败");
                return;
            }
            // Set before the queue is drained, so any withTts call made by a queued action runs at
            // once instead of being queued.
            ttsReady = true;
            // Progress callbacks arrive on an engine thread. Each is posted to the UI thread and
            // compared against utterance, which is null or a newer id once its utterance is
            // stopped or replaced.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    form.runOnUiThread(() -> {
                        if (utteranceId.equals(utterance)) {
                            SpeakStarted();
                        }
                    });
                }

                @Override
                public void onDone(String utteranceId) {
                    form.runOnUiThread(() -> {
                        if (utteranceId.equals(utterance)) {
                            utterance = null;
                            isSpeaking = false;
                            SpeakCompleted();
                        }
                    });
                }

                @Override
                public void onError(String utteranceId) {
                    form.runOnUiThread(() -> {
                        if (utteranceId.equals(utterance)) {
                            utterance = null;
                            isSpeaking = false;
                            Error("语音合成失败");
                        }
                    });
                }
            });
            for (Runnable r : new ArrayList<>(whenReady)) {
                r.run();
            }
            whenReady.clear();
        }));
    }

    /** The Person-th voice of the Language, network voices first when Online, else local ones first. */
    private Voice chooseVoice(Locale locale) {
        List<Voice> voices = new ArrayList<>();
        if (tts.getVoices() != null) {
            for (Voice v : tts.getVoices()) {
                // The language must match, and the country must match only when the locale names
                // one. For example, zh matches both zh-CN and zh-TW voices, but zh-CN matches only
                // zh-CN.
                if (v.getLocale().getLanguage().equals(locale.getLanguage())
                        && (locale.getCountry().isEmpty() || v.getLocale().getCountry().equals(locale.getCountry()))) {
                    voices.add(v);
                }
            }
        }
        final boolean network = online != 0;
        // Booleans sort false first, so voices whose network need matches Online come first. The
        // name then gives the same order on every call.
        voices.sort(Comparator.comparing((Voice v) -> v.isNetworkConnectionRequired() != network)
                .thenComparing(Voice::getName));
        // For example, with 3 voices, Person 5 picks index 2 and a negative Person picks index 0.
        // A null result leaves the voice that setLanguage chose.
        return voices.isEmpty() ? null : voices.get(Math.max(0, Math.min(person, voices.size() - 1)));
    }

    @DesignerProperty(
        editorType = "text",
        defaultValue = "zh-CN")
    @SimpleProperty(
        description = "语音合成和识别使用的语言（如zh-CN、en-US）。",
        category = PropertyCategory.BEHAVIOR)
    public void Language(String language) {
        this.language = language;
    }

    @SimpleProperty
    public String Language() {
        return language;
    }

    @DesignerProperty(
        editorType = "non_negative_integer",
        defaultValue = "0")
    @SimpleProperty(
        description = "语音合成的发音人编号，不同编号对应不同音色。",
        category = PropertyCategory.BEHAVIOR)
    public void Person(int person) {
        this.person = person;
    }

    @SimpleProperty
    public int Person() {
        return person;
    }

    @DesignerProperty(
        editorType = "non_negative_integer",
        defaultValue = "1")
    @SimpleProperty(
        description = "是否使用在线语音服务（1=在线，0=离线）。",
        category = PropertyCategory.BEHAVIOR)
    public void Online(int online) {
        this.online = online;
    }

    @SimpleProperty
    public int Online() {
        return online;
    }

    @DesignerProperty(
        editorType = "non_negative_float",
        defaultValue = "1.0")
    @SimpleProperty(
        description = "语音合成的语速（0.5~2.0，默认1.0）。",
        category = PropertyCategory.BEHAVIOR)
    public void SpeechRate(double rate) {
        this.speechRate = rate;
    }

    @SimpleProperty
    public double SpeechRate() {
        return speechRate;
    }

    @DesignerProperty(
        editorType = "non_negative_float",
        defaultValue = "1.0")
    @SimpleProperty(
        description = "语音合成的音调（0.5~2.0，默认1.0）。",
        category = PropertyCategory.BEHAVIOR)
    public void Pitch(double pitch) {
        this.pitch = pitch;
    }

    @SimpleProperty
    public double Pitch() {
        return pitch;
    }

    @DesignerProperty(
        editorType = "non_negative_float",
        defaultValue = "1.0")
    @SimpleProperty(
        description = "语音合成的音量（0.0~1.0，默认1.0）。",
        category = PropertyCategory.BEHAVIOR)
    public void Volume(double volume) {
        this.volume = volume;
    }

    @SimpleProperty
    public double Volume() {
        return volume;
    }

    @SimpleProperty(
        description = "当前是否正在朗读文本。",
        category = PropertyCategory.BEHAVIOR)
    public boolean IsSpeaking() {
        return isSpeaking;
    }

    @SimpleProperty(
        description = "当前是否正在进行语音识别监听。",
        category = PropertyCategory.BEHAVIOR)
    public boolean IsListening() {
        return isListening;
    }

    // Methods - Text to Speech

    @SimpleFunction(
        description = "使用语音合成朗读指定的文本内容。")
    public void Speak(final String text) {
        withTts(() -> {
            Locale locale = Locale.forLanguageTag(language == null ? "" : language);
            // setLanguage reports missing data or an unsupported language with values below
            // LANG_AVAILABLE. The language, country and variant levels are all accepted.
            if (tts.setLanguage(locale) < TextToSpeech.LANG_AVAILABLE) {
                Error("不支持的语言：" + language);
                return;
            }
            Voice voice = chooseVoice(locale);
            if (voice != null) {
                tts.setVoice(voice);
            }
            // Voice, rate and pitch are engine-wide settings, set afresh at each Speak. Volume
            // travels with this utterance in params.
            tts.setSpeechRate((float) speechRate);
            tts.setPitch((float) pitch);
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, (float) volume);
            utterance = "HarmonyVoice" + (++utterances);
            // QUEUE_FLUSH drops whatever is playing or queued. The dropped utterance's callbacks
            // no longer match utterance, so they raise nothing.
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, utterance) == TextToSpeech.SUCCESS) {
                isSpeaking = true;
            } else {
                // If speak fails, no callbacks will come, so the id is cleared and Error is raised
                // here.
                utterance = null;
                Error("语音合成失败");
            }
        });
    }

    @SimpleFunction(
        description = "停止当前的语音朗读。")
    public void StopSpeaking() {
        // Acts only while speaking, so SpeakStopped is never raised when nothing was playing.
        if (tts != null && isSpeaking) {
            tts.stop();
            // With the id cleared, any onDone or onError the engine still sends for this utterance
            // is ignored, so SpeakCompleted does not follow SpeakStopped.
            utterance = null;
            isSpeaking = false;
            SpeakStopped();
        }
    }

    @SimpleFunction(
        description = "获取当前可用的语音合成发音人列表。")
    public void ListVoices() {
        withTts(() -> {
            JSONArray list = new JSONArray();
            try {
                if (tts.getVoices() != null) {
                    // The voice set is copied into a list so it can be sorted by name. An engine
                    // that returns no voice set yields an empty JSON array.
                    List<Voice> voices = new ArrayList<>(tts.getVoices());
                    voices.sort(Comparator.comparing(Voice::getName));
                    for (Voice v : voices) {
                        list.put(new JSONObject().put("name", v.getName())
                                .put("language", v.getLocale().toLanguageTag())
                                .put("online", v.isNetworkConnectionRequired())
                                .put("quality", v.getQuality()));
                    }
                }
            } catch (JSONException e) {
                Error(e.getMessage());
                return;
            }
            VoiceListReceived(list.toString());
        });
    }

    // Methods - Speech Recognition

    @SimpleFunction(
        description = "开始监听麦克风进行语音识别。")
    public void StartListening() {
        // Ignored while a session is active, which counts from onReadyForSpeech onward.
        if (isListening) {
            return;
        }
        // The callback decides between starting to listen and raising an Error that says why not.
        form.askPermission(Manifest.permission.RECORD_AUDIO, (permission, granted) -> {
            if (!granted) {
                Error("没有录音权限，无法进行语音识别");
            } else if (!SpeechRecognizer.isRecognitionAvailable(form)) {
                Error("设备上没有可用的语音识别服务");
            } else {
                listen();
            }
        });
    }

    private void listen() {
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(form);
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                    isListening = true;
                    ListeningStarted();
                }

                @Override
                public void onBeginningOfSpeech() {
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                }

                @Override
                public void onEndOfSpeech() {
                }

                @Override
                public void onError(int error) {
                    // error is the recogniser's numeric error code, passed through as it stands.
                    isListening = false;
                    Error("语音识别失败（错误码 " + error + "）");
                }

                @Override
                public void onResults(Bundle results) {
                    isListening = false;
                    RecognitionComplete(best(results));
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                    // Partial results arrive only because listen asks for them with
                    // EXTRA_PARTIAL_RESULTS.
                    PartialResult(best(partialResults));
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                }
            });
        }
        // Free-form model in Language, with partial results on. Offline recognition is preferred,
        // not required, and only when Online is 0.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, online == 0);
        recognizer.startListening(intent);
    }

    private static String best(Bundle results) {
        // The first entry is the recogniser's top result. A missing bundle or an empty list gives
        // "".
        ArrayList<String> texts = results == null ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return texts == null || texts.isEmpty() ? "" : texts.get(0);
    }

    @SimpleFunction(
        description = "停止语音识别监听并获取最终结果。")
    public void StopListening() {
        // The recogniser then finishes and calls onResults, which raises RecognitionComplete and
        // clears isListening. Before the first listen this does nothing.
        if (recognizer != null) {
            recognizer.stopListening();
        }
    }

    @SimpleFunction(
        description = "取消当前的语音识别，不返回任何结果。")
    public void CancelListening() {
        if (recognizer != null) {
            // cancel delivers no results, so the flag is cleared here instead of in a callback.
            recognizer.cancel();
        }
        isListening = false;
    }

    // Events - Text to Speech

    @SimpleEvent(description = "语音合成开始朗读时触发。")
    public void SpeakStarted() {
        EventDispatcher.dispatchEvent(this, "SpeakStarted");
    }

    @SimpleEvent(description = "语音合成朗读完成时触发。")
    public void SpeakCompleted() {
        EventDispatcher.dispatchEvent(this, "SpeakCompleted");
    }

    @SimpleEvent(description = "语音合成朗读被手动停止时触发。")
    public void SpeakStopped() {
        EventDispatcher.dispatchEvent(this, "SpeakStopped");
    }

    @SimpleEvent(description = "可用语音列表获取完成时触发，返回JSON格式的语音列表。")
    public void VoiceListReceived(String voicesJson) {
        EventDispatcher.dispatchEvent(this, "VoiceListReceived", voicesJson);
    }

    // Events - Speech Recognition

    @SimpleEvent(description = "语音识别监听开始时触发。")
    public void ListeningStarted() {
        EventDispatcher.dispatchEvent(this, "ListeningStarted");
    }

    @SimpleEvent(description = "语音识别过程中收到部分识别结果时触发。")
    public void PartialResult(String text) {
        EventDispatcher.dispatchEvent(this, "PartialResult", text);
    }

    @SimpleEvent(description = "语音识别完成时触发，返回最终识别结果。")
    public void RecognitionComplete(String resultText) {
        EventDispatcher.dispatchEvent(this, "RecognitionComplete", resultText);
    }

    @SimpleEvent(description = "发生错误时触发，返回错误信息。")
    public void Error(String errorMessage) {
        EventDispatcher.dispatchEvent(this, "Error", errorMessage);
    }
}
