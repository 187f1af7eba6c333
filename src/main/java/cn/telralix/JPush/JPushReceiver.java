/*
 * Receives callbacks from the JPush SDK and forwards each one to a static dispatch method of
 * JPushExtension, which raises the matching blocks event. Every handler replaces a null string
 * with the empty string. The message and notification handlers also flatten the intent's extras
 * Bundle into a JSON object of string values. The receiver keeps no state; whether an event
 * reaches any blocks depends on JPushExtension having been initialized.
 */
package cn.telralix.JPush;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 极光推送消息接收器
 * 接收推送消息并转发给 JPushExtension
 */
public class JPushReceiver extends JPushMessageReceiver {
    
    private static final String TAG = "JPushReceiver";
    
    @Override
    public void onMessage(Context context, Intent intent) {
        Log.i(TAG, "onMessage");
        // A null intent ends the callback without raising an event.
        if (intent == null) return;
        
        String message = intent.getStringExtra("message");
        // The JSON holds every extra in the intent, including the message string read just above.
        String extras = getExtrasAsString(intent.getExtras());
        
        JPushExtension.dispatchMessageReceived(message != null ? message : "", extras);
    }
    
    @Override
    public void onNotifyMessageArrived(Context context, Intent intent) {
        Log.i(TAG, "onNotifyMessageArrived");
        if (intent == null) return;
        
        String title = intent.getStringExtra("n_title");
        String content = intent.getStringExtra("alert");
        // Built from all intent extras, so title and content appear in it again alongside any
        // custom keys.
        String extras = getExtrasAsString(intent.getExtras());
        
        JPushExtension.dispatchNotificationReceived(
            title != null ? title : "",
            content != null ? content : "",
            extras
        );
    }
    
    @Override
    public void onNotifyMessageOpened(Context context, Intent intent) {
        Log.i(TAG, "onNotifyMessageOpened");
        if (intent == null) return;
        
        String title = intent.getStringExtra("n_title");
        String content = intent.getStringExtra("alert");
        String extras = getExtrasAsString(intent.getExtras());
        
        JPushExtension.dispatchNotificationOpened(
            title != null ? title : "",
            content != null ? content : "",
            extras
        );
    }
    
    @Override
    public void onConnected(Context context, boolean isConnected) {
        Log.i(TAG, "onConnected: " + isConnected);
        // A disconnect raises no event. On connect, the registration id is read from the SDK here,
        // because the callback itself carries only the boolean.
        if (isConnected) {
            String regId = JPushInterface.getRegistrationID(context);
            JPushExtension.dispatchConnected(regId != null ? regId : "");
        }
    }
    
    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.i(TAG, "onAliasOperatorResult: code=" + jPushMessage.getErrorCode() + 
              " alias=" + jPushMessage.getAlias());
        JPushExtension.dispatchAliasSet(
            jPushMessage.getErrorCode(),
            jPushMessage.getAlias() != null ? jPushMessage.getAlias() : ""
        );
    }
    
    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.i(TAG, "onTagOperatorResult: code=" + jPushMessage.getErrorCode());
        JPushExtension.dispatchTagSet(
            jPushMessage.getErrorCode(),
            jPushMessage.getTags() != null ? jPushMessage.getTags().toString() : ""
        );
    }
    
    /**
     * 将 Bundle 中的 extras 转换为 JSON 字符串
     */
    private String getExtrasAsString(Bundle bundle) {
        if (bundle == null) return "";
        
        // Each value goes through String.valueOf, so numbers, nested bundles and nulls all become
        // strings. For example, a bundle with count = 3 becomes {"count":"3"}. A key whose put
        // throws JSONException is skipped and the loop continues.
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                json.put(key, String.valueOf(bundle.get(key)));
            } catch (JSONException e) {
                // ignore
            }
        }
        // An empty bundle yields "{}", while a null bundle yields "", so handlers can receive
        // either form when there are no extras.
        return json.toString();
    }
}
