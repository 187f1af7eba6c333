// Stand-in for the JPush SDK's API (cn.jpush.android is not served): settings handed to init.
package cn.jpush.android.api;

public class JPushConfig {
  String appKey;

  public void setjAppKey(String appKey) {
    this.appKey = appKey;
  }
}
