/*
 * Enumerates the five states an MQTT connection can be in.
 */
package com.google.appinventor.components.runtime;

public enum MqttConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting,
    ConnectionAbortet;
}
