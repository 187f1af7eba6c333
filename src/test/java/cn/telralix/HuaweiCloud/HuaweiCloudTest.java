/*
 * Starts one FunctionTriggerServer for the whole class on a free port, serving the function
 * "clouddb" under /fn. The first test wires HuaweiCloudAuth, HuaweiCloudDB and HuaweiCloudFunction
 * together and expects each gated call to fail with code 999, in the order the calls were made. It
 * then checks the -1 failures that happen before that refusal, and GetJsonValue's path reading.
 * The second test checks the request that CallDbAction sends to the trigger and its error paths.
 * failure(n) waits for the n-th RequestFailed and returns its operation and code as one string.
 */
package cn.telralix.HuaweiCloud;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.FunctionTriggerServer;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class HuaweiCloudTest extends ScreenTest {
  private static FunctionTriggerServer triggers;

  @BeforeClass
  public static void startTriggers() throws Exception {
    // Port 0 lets the system pick a free port, which port() then reports.
    triggers = new FunctionTriggerServer(0, "clouddb");
  }

  @AfterClass
  public static void stopTriggers() {
    triggers.stop();
  }

  private String base() {
    return "http://127.0.0.1:" + triggers.port() + "/fn";
  }

  /** Waits for the n-th RequestFailed and returns its (operation, code). */
  private String failure(int n) {
    // Polls for up to 20 s. If fewer than n failures arrive, get(n - 1) throws, which fails the
    // test.
    long end = System.currentTimeMillis() + 20000;
    while (events("RequestFailed").size() < n && System.currentTimeMillis() < end) {
      idle();
    }
    TestScreen.Event e = events("RequestFailed").get(n - 1);
    return e.arg(0) + " " + e.arg(1);
  }

  @Test
  public void gatedJobsReportTheRefusal() {
    HuaweiCloudAuth auth = new HuaweiCloudAuth(screen);
    HuaweiCloudDB db = new HuaweiCloudDB(screen);
    HuaweiCloudFunction fn = new HuaweiCloudFunction(screen);
    screen.listen(auth, "RequestFailed");
    screen.listen(db, "RequestFailed");
    screen.listen(fn, "RequestFailed");
    auth.TriggerBaseUrl(base());
    // db and fn take the trigger URL and other settings from auth.
    db.HuaweiCloudAuth(auth);
    fn.HuaweiCloudAuth(auth);
    db.DefaultObjectType("users");
    fn.DefaultFunctionName("clouddb");

    auth.SignUp("u", "p", "");
    auth.SignIn("u", "p");
    auth.SignInAnonymously();
    auth.RefreshAccessToken(); // the refusal comes before the missing refresh token
    auth.GetCurrentUser();
    auth.SignOut();
    auth.CallAuthAction("x", "{}");
    db.InsertDoc("{\"a\":1}");
    db.QueryDocs("");
    db.UpdateDocs("", "{\"a\":2}");
    db.DeleteDocs("{}");
    db.CountDocs("");
    fn.Call("{}");
    fn.CallFunction("clouddb", "{bad"); // the refusal comes before the JSON check
    fn.CallUrl(base() + "/clouddb", "");
    String[] ops = {"SignUp", "SignIn", "SignInAnonymously", "RefreshToken", "GetCurrentUser",
        "SignOut", "CallAuthAction", "InsertDocuments", "QueryDocuments", "UpdateDocuments",
        "DeleteDocuments", "CountDocuments", "Call", "CallFunction", "CallUrl"};
    for (int i = 0; i < ops.length; i++) {
      // Expected order matches the calls above. RefreshAccessToken reports as RefreshToken, and
      // the DB methods report as InsertDocuments and so on.
      assertEquals(ops[i] + " 999", failure(i + 1));
    }

    // checks that run before the refusal, and GetJsonValue
    auth.CallAuthAction(" ", "");
    auth.CallAuthAction("x", "{bad");
    fn.DefaultFunctionName(" ");
    // The default function name is blank, so Call fails its own check.
    fn.Call("");
    fn.CallFunction(" ", "");
    fn.CallUrl("", "");
    String[] early = {"CallAuthAction -1", "CallAuthAction -1", "Call -1", "CallFunction -1", "CallUrl -1"};
    for (int i = 0; i < early.length; i++) {
      assertEquals(early[i], failure(ops.length + i + 1));
    }
    String json = "{\"data\":{\"list\":[{\"name\":\"a\"},{\"name\":null}]}}";
    // Dotted paths step through objects, and numeric segments index arrays.
    assertEquals("a", fn.GetJsonValue(json, "data.list.0.name"));
    // A null value, an index past the end and unparsable input all give "".
    assertEquals("", fn.GetJsonValue(json, "data.list.1.name"));
    assertEquals("", fn.GetJsonValue(json, "data.list.5.name"));
    // A path ending at an object returns its JSON text.
    assertEquals("{\"name\":\"a\"}", fn.GetJsonValue(json, "data.list.0"));
    assertEquals("", fn.GetJsonValue("not json", "a"));
  }

  @Test
  public void callDbActionPostsToTheFunctionTrigger() throws Exception {
    HuaweiCloudAuth auth = new HuaweiCloudAuth(screen);
    HuaweiCloudDB db = new HuaweiCloudDB(screen);
    screen.listen(db, "QuerySuccess", "RequestFailed");
    // The trailing slash still reaches the "clouddb" function, as the reply shows.
    auth.TriggerBaseUrl(base() + "/");
    auth.ApiKey("app-key");
    db.HuaweiCloudAuth(auth); // TriggerBaseUrl and ApiKey from the Auth, the token its own
    db.AccessToken("tok");
    db.DefaultObjectType("users");

    db.CallDbAction("stats", "{\"group\":\"age\"}");
    // The trigger echoes the function name, the posted body, the API key and the token, so each
    // can be checked.
    TestScreen.Event ok = await("QuerySuccess");
    assertEquals(200, ok.arg(0));
    JSONObject reply = new JSONObject((String) ok.arg(1));
    assertEquals("clouddb", reply.getString("function"));
    // The body wraps the action, the objectType taken from DefaultObjectType, and params parsed
    // from the JSON text.
    assertEquals("{\"action\":\"stats\",\"objectType\":\"users\",\"params\":{\"group\":\"age\"}}",
        reply.getJSONObject("body").toString());
    assertEquals("app-key", reply.getString("apiKey"));
    assertEquals("tok", reply.getString("token"));

    // error paths: blank action, bad params, a function the trigger doesn't serve, no base URL
    db.CallDbAction(" ", "");
    db.CallDbAction("stats", "[1,");
    db.DefaultDbFunction("nosuch");
    db.CallDbAction("stats", "");
    // The first two failures are local checks, a blank action and truncated JSON, so their code is
    // -1.
    assertEquals("CallDbAction -1", failure(1));
    assertEquals("CallDbAction -1", failure(2));
    assertEquals("CallDbAction 404", failure(3));
    List<TestScreen.Event> failed = events("RequestFailed");
    // The trigger's 404 body becomes the error message.
    assertEquals("{\"message\":\"function not found: nosuch\"}", failed.get(2).arg(2));
    db.HuaweiCloudAuth(null);
    db.DefaultDbFunction("clouddb");
    db.CallDbAction("stats", "");
    // Without an auth component there is no trigger base URL, so the call fails locally.
    assertEquals("CallDbAction -1", failure(4));
  }
}
