/*
 * Exercises CloudBaseNoSQL on a "pets" collection through the local gateway. The first test
 * inserts documents, keeps Tom's generated id for GetDoc and DeleteDoc, queries with operator
 * filters such as $gte, applies $set and $inc updates, and counts what is left after a delete. The
 * second test checks the RequestFailed path for a missing document, bad JSON, a blank collection
 * name and a missing token. Replies are JSON objects: queries list documents under data, inserts
 * list insertedIds, and updates report an updated count.
 */
package cn.telralix.CloudBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.CloudBaseGateway;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class CloudBaseNoSQLTest extends ScreenTest {
  private CloudBaseGateway gateway;
  private CloudBaseNoSQL docs;

  @Before
  public void startGateway() throws Exception {
    gateway = CloudBaseGateway.start();
    docs = new CloudBaseNoSQL(screen);
    docs.EnvironmentId("cb-test");
    docs.AccessToken("token-3");
    screen.listen(docs, "QuerySuccess", "InsertSuccess", "UpdateSuccess", "DeleteSuccess", "RequestFailed");
  }

  @After
  public void stopGateway() {
    gateway.stop();
  }

  @Test
  public void keepsQueriesCountsUpdatesAndDeletesDocuments() throws Exception {
    TestScreen.Event e = call(() -> docs.InsertDocs("pets", "{\"name\":\"Tom\",\"age\":3}"), "InsertSuccess");
    // The first insertedIds entry is Tom's generated id, which the later get and delete use.
    final String tom = new JSONObject((String) e.arg(1)).getJSONArray("insertedIds").getString(0);
    call(() -> docs.InsertDocs("pets", "[{\"name\":\"Rex\",\"age\":5},{\"name\":\"Kit\",\"age\":1}]"),
        "InsertSuccess");

    // Tom (3) and Rex (5) match age ≥ 3; Kit (1) does not.
    e = call(() -> docs.QueryDocs("pets", "{\"age\":{\"$gte\":3}}"), "QuerySuccess");
    assertEquals(2, e.arg(2));
    // An empty filter counts every document, here 3.
    e = call(() -> docs.CountDocs("pets", ""), "QuerySuccess");
    assertEquals(3, e.arg(2));
    e = call(() -> docs.GetDoc("pets", tom), "QuerySuccess");
    assertEquals("Tom", new JSONObject((String) e.arg(1)).getJSONObject("data").getString("name"));

    // One update applies both operators: $set changes age to 2, and $inc creates visits, which Kit
    // lacked, at 1.
    e = call(() -> docs.UpdateDocs("pets", "{\"name\":\"Kit\"}", "{\"$set\":{\"age\":2},\"$inc\":{\"visits\":1}}"),
        "UpdateSuccess");
    assertEquals(1, new JSONObject((String) e.arg(1)).getInt("updated"));
    e = call(() -> docs.QueryDocs("pets", "{\"name\":\"Kit\"}"), "QuerySuccess");
    JSONObject kit = new JSONObject((String) e.arg(1)).getJSONArray("data").getJSONObject(0);
    assertEquals(2, kit.getInt("age"));
    assertEquals(1, kit.getInt("visits"));

    e = call(() -> docs.DeleteDoc("pets", tom), "DeleteSuccess");
    assertEquals(200, e.arg(0));
    // Tom was deleted, so Rex and Kit are left.
    e = call(() -> docs.QueryDocs("pets", ""), "QuerySuccess");
    JSONArray left = new JSONObject((String) e.arg(1)).getJSONArray("data");
    assertEquals(2, left.length());
  }

  @Test
  public void reportsMissingDocumentsAndBadArguments() {
    // An unknown id gives HTTP 404, with DOCUMENT_NOT_FOUND in the message and the operation name
    // Get.
    TestScreen.Event e = call(() -> docs.GetDoc("pets", "nobody"), "RequestFailed");
    assertEquals("Get", e.arg(0));
    assertEquals(404, e.arg(1));
    assertTrue(e.toString(), ((String) e.arg(2)).contains("DOCUMENT_NOT_FOUND"));
    e = call(() -> docs.UpdateDocs("pets", "{}", "not json"), "RequestFailed");
    assertTrue(e.toString(), ((String) e.arg(2)).startsWith("更新数据JSON格式错误"));
    // "7" parses as JSON but is neither an object nor an array, so it is refused.
    e = call(() -> docs.InsertDocs("pets", "7"), "RequestFailed");
    assertEquals("数据必须是有效的JSON格式", e.arg(2));
    // A collection name of only whitespace counts as empty.
    e = call(() -> docs.DeleteDoc(" ", "x"), "RequestFailed");
    assertEquals("集合名不能为空", e.arg(2));
    docs.AccessToken("");
    e = call(() -> docs.QueryDocs("pets", ""), "RequestFailed");
    assertEquals("访问令牌未配置", e.arg(2));
  }
}
