// Stand-in for the JPush SDK's operation result (cn.jpush.android is not served by any registry).
package cn.jpush.android.api;

import java.io.Serializable;
import java.util.Set;

/** The result of an alias or tag operation: 0 for success, with what it was done on. */
public class JPushMessage implements Serializable {
  /**
   * Unlike JPush's class, this one carries no sequence of the call.
   */
  private final int errorCode;
  private final String alias;
  private final Set<String> tags;

  JPushMessage(int errorCode, String alias, Set<String> tags) {
    this.errorCode = errorCode;
    this.alias = alias;
    this.tags = tags;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getAlias() {
    return alias;
  }

  public Set<String> getTags() {
    return tags;
  }
}
