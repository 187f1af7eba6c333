package harmony;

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

/**
 * Non-visible component that holds speech settings as plain fields. Results arrive through events
 * rather than return values.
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
public class HarmonyVoice extends AndroidNonvisibleComponent {

    /**
     * This default must stay equal to the designer defaultValue on the Language setter, or a fresh
     * component and one reset in the designer would disagree.
     */
    private String language = "zh-CN";
    /**
     * The designer editor only accepts non-negative integers, but a block can still pass a
     * negative value, which is stored as is.
     */
    private int person = 0;
    /**
     * This is an int flag rather than a boolean: 1 means online and 0 offline. Any other integer,
     * such as 2, is stored unchanged, so any code reading it must decide how to treat such values.
     */
    private int online = 1;
    /**
     * The documented range is 0.5 to 2.0, but the setter stores any value unclamped, for example
     * 3.0 or 0. The same holds for pitch.
     */
    private double speechRate = 1.0;
    private double pitch = 1.0;
    /**
     * The documented range is 0.0 to 1.0, yet the designer editor is non_negative_float, so a
     * value like 1.5 passes both the editor and the setter.
     */
    private double volume = 1.0;
    /**
     * Both state flags are exposed only through getters, so blocks can read them but never set
     * them.
     */
    private boolean isSpeaking = false;
    private boolean isListening = false;

    public HarmonyVoice(ComponentContainer container) {
        super(container.$form());
    }

    @DesignerProperty(
        editorType = "text",
        defaultValue = "zh-CN")
    @SimpleProperty(
        description = "语音合成和识别使用的语言（如zh-CN、en-US）。",
        category = PropertyCategory.BEHAVIOR)
    public void Language(String language) {
        // A null or empty language is stored without checks; format such as "zh-CN" is not
        // validated.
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
    public void Speak(String text) {
    }

    @SimpleFunction(
        description = "停止当前的语音朗读。")
    public void StopSpeaking() {
    }

    @SimpleFunction(
        description = "获取当前可用的语音合成发音人列表。")
    public void ListVoices() {
    }

    // Methods - Speech Recognition

    @SimpleFunction(
        description = "开始监听麦克风进行语音识别。")
    public void StartListening() {
    }

    @SimpleFunction(
        description = "停止语音识别监听并获取最终结果。")
    public void StopListening() {
    }

    @SimpleFunction(
        description = "取消当前的语音识别，不返回任何结果。")
    public void CancelListening() {
    }

    // Events - Text to Speech

    @SimpleEvent(description = "语音合成开始朗读时触发。")
    public void SpeakStarted() {
        // Event names passed to the dispatcher must match the method names exactly or handlers are
        // not invoked.
        EventDispatcher.dispatchEvent(this, "SpeakStarted");
    }

    @SimpleEvent(description = "语音合成朗读完成时触发。")
    public void SpeakCompleted() {
        EventDispatcher.dispatchEvent(this, "SpeakCompleted");
    }

    @SimpleEvent(description = "语音合成朗读被手动停止时触发。")
    public void SpeakStopped() {
        // This is kept separate from SpeakCompleted so blocks can tell a manual stop from reaching
        // the end of the text.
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
        // May fire several times before RecognitionComplete, each time with the text recognised so
        // far.
        EventDispatcher.dispatchEvent(this, "PartialResult", text);
    }

    @SimpleEvent(description = "语音识别完成时触发，返回最终识别结果。")
    public void RecognitionComplete(String resultText) {
        EventDispatcher.dispatchEvent(this, "RecognitionComplete", resultText);
    }

    @SimpleEvent(description = "发生错误时触发，返回错误信息。")
    public void Error(String errorMessage) {
        // One Error event serves both speech synthesis and recognition, so the message text is the
        // only distinguishing detail.
        EventDispatcher.dispatchEvent(this, "Error", errorMessage);
    }
}
