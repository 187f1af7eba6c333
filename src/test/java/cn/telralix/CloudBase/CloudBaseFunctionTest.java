/*
 * Runs CloudBaseFunction against a local CloudBaseGateway that is started before each test and
 * stopped after it. The environment id and the token are set first, so requests get past the
 * component's own configuration checks. Successes arrive as FunctionSuccess with the HTTP status
 * and the reply body. Failures arrive as RequestFailed, where the second argument is either an
 * HTTP status or -1 for a check the component makes before any request. Each call() runs an action
 * and returns the named event it waits for.
 */
package cn.telralix.CloudBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.CloudBaseGateway;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class CloudBaseFunctionTest extends ScreenTest {
  private CloudBaseGateway gateway;
  private CloudBaseFunction functions;

  @Before
  public void startGateway() throws Exception {
    gateway = CloudBaseGateway.start();
    functions = new CloudBaseFunction(screen);
    functions.EnvironmentId("cb-test");
    functions.AccessToken("token-4");
    screen.listen(functions, "FunctionSuccess", "RequestFailed");
  }

  @After
  public void stopGateway() {
    gateway.stop();
  }

  @Test
  public void callsAFunctionOnEitherRegionsGateway() throws Exception {
    // The reply comes back as compact JSON, without the spaces given in the input.
    TestScreen.Event e = call(() -> functions.CallFunction("add", "{\"a\": 100, \"b\": 200}"), "FunctionSuccess");
    assertEquals(200, e.arg(0));
    assertEquals("{\"a\":100,\"b\":200}", e.arg(1)); // the stand-in function returns its event
    functions.Region("international");
    // Empty parameters are sent as an empty object, so the reply is {}.
    e = call(() -> functions.CallFunction("add", ""), "FunctionSuccess");
    assertEquals("{}", e.arg(1));
    // a component whose own Region is left alone follows its auth component's
    CloudBaseFunction linked = new CloudBaseFunction(screen);
    CloudBaseAuth auth = new CloudBaseAuth(screen);
    auth.Region("international");
    linked.CloudBaseAuth(auth);
    // linked never sets its own Region, so its base URL takes the international host from auth.
    assertTrue(linked.getBaseUrl().contains(".api.intl."));
  }

  @Test
  public void reportsBusinessErrorsBadParamsAndMissingSettings() {
    TestScreen.Event e = call(() -> functions.CallFunction("echo", "{\"code\":\"INVALID_PARAM\",\"message\":\"no b\"}"),
        "RequestFailed");
    // A business error keeps HTTP 200 but is still raised as RequestFailed, with code and message
    // joined as "code: message".
    assertEquals(200, e.arg(1));
    assertEquals("INVALID_PARAM: no b", e.arg(2));
    // "5" is valid JSON but not an object, so the component rejects it locally with -1.
    e = call(() -> functions.CallFunction("add", "5"), "RequestFailed");
    assertEquals(-1, e.arg(1));
    assertTrue(e.toString(), ((String) e.arg(2)).startsWith("参数必须是有效的JSON格式"));
    // A name of only whitespace counts as empty.
    e = call(() -> functions.CallFunction(" ", "{}"), "RequestFailed");
    assertEquals("函数名不能为空", e.arg(2));
    functions.EnvironmentId("");
    e = call(() -> functions.CallFunction("add", "{}"), "RequestFailed");
    assertEquals("环境ID未配置", e.arg(2));
  }
}
