/*
 * Callback with a single method that receives a device's name and address and returns a boolean.
 */
package com.google.appinventor.components.runtime;

public interface DeviceCallback {
    boolean foundDevice(String name, String address);
}
