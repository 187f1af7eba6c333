package com.google.appinventor.components.runtime;

import java.util.UUID;

/**
 * An interface that BLE-connected components implement.
 */
public interface BLEDevice extends Component {

  /**
   * UUID this device uses for broadcasts.
   */
  UUID GetBroadcastUUID();

  /**
   * Callback through which this device receives results.
   */
  DeviceCallback getDeviceCallback();

}
