/*
 * Before each test, the cb_users table on the gateway's "rdb" database is dropped and recreated,
 * so every test starts with no rows. The gateway is then started and CloudBaseMySQL is configured
 * against it. Filters are column=op.value strings joined with &, such as gte, neq, in, like, lt,
 * eq and gt. Success events carry the status, the rows as a JSON array, and a count or
 * affected-row number. RequestFailed carries the operation name, the HTTP status or -1, and a
 * message.
 */
package cn.telralix.CloudBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.CloudBaseGateway;
import testsupport.ScreenTest;
import testsupport.TestScreen;

public class CloudBaseMySQLTest extends ScreenTest {
  private CloudBaseGateway gateway;
  private CloudBaseMySQL db;

  @Before
  public void startGateway() throws Exception {
    // The table is prepared through a direct SQL call before the gateway starts, so the gateway
    // serves a fresh, empty table.
    CloudBaseGateway.sql("rdb", "DROP TABLE IF EXISTS cb_users",
        "CREATE TABLE cb_users (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40), age INT)");
    gateway = CloudBaseGateway.start();
    db = new CloudBaseMySQL(screen);
    db.EnvironmentId("cb-test");
    db.AccessToken("token-1");
    screen.listen(db, "QuerySuccess", "InsertSuccess", "UpdateSuccess", "DeleteSuccess", "RequestFailed");
  }

  @After
  public void stopGateway() {
    gateway.stop();
  }

  /**
   * Joins the name field of each returned row with commas; for two rows "a" and "b" it gives
   * "a,b".
   */
  private static String names(TestScreen.Event e) throws Exception {
    JSONArray rows = new JSONArray((String) e.arg(1));
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < rows.length(); i++) {
      names.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getString("name"));
    }
    return names.toString();
  }

  @Test
  public void insertsAndQueriesRowsOnMariaDb() throws Exception {
    TestScreen.Event e = call(() -> db.Insert("cb_users", "{\"name\":\"张三\",\"age\":18}"), "InsertSuccess");
    // A single object inserts one row: status 201, and 1 in the third argument.
    assertEquals(201, e.arg(0));
    assertEquals(1, e.arg(2));
    e = call(() -> db.Insert("cb_users", "[{\"name\":\"李四\",\"age\":20},{\"name\":\"王 五\",\"age\":16}]"),
        "InsertSuccess");
    assertEquals(2, e.arg(2));

    // The rows are 张三 18, 李四 20 and 王 五 16. age ≥ 18 keeps 张三 and 李四, and neq drops 李四, so one row
    // is left.
    e = call(() -> db.QuerySimple("cb_users", "age=gte.18&name=neq.李四"), "QuerySuccess");
    assertEquals("张三", names(e));
    assertEquals(1, e.arg(2));
    // in.(16,20) matches 李四 and 王 五, and age.desc puts 李四 first. The last two arguments, 5 and 1,
    // are a limit and an offset, so the offset skips 李四. Selecting id,name leaves two keys per
    // row.
    e = call(() -> db.Query("cb_users", "age=in.(16,20)", "id,name", "age.desc", 5, 1), "QuerySuccess");
    assertEquals("王 五", names(e));
    assertEquals(2, new JSONArray((String) e.arg(1)).getJSONObject(0).length());
    // The * in like acts as a wildcard, so 王* finds 王 五, whose age is 16.
    e = call(() -> db.GetOne("cb_users", "name=like.王*", "", ""), "QuerySuccess");
    assertEquals(16, new JSONArray((String) e.arg(1)).getJSONObject(0).getInt("age"));
    // The limit of 2 returns the first two rows, here in the order they were inserted.
    e = call(() -> db.List("cb_users", 2), "QuerySuccess");
    assertEquals("张三,李四", names(e));
    // age < 20 matches 张三 18 and 王 五 16.
    e = call(() -> db.Count("cb_users", "age=lt.20"), "QuerySuccess");
    assertEquals(2, e.arg(2));
  }

  @Test
  public void updatesAndDeletesOnlyTheRowsTheFilterPicks() throws Exception {
    call(() -> db.Insert("cb_users", "[{\"name\":\"a\",\"age\":10},{\"name\":\"b\",\"age\":30}]"), "InsertSuccess");
    // Only a (age 10) is under 18, so one row is updated to 18 and b is left at 30.
    TestScreen.Event e = call(() -> db.Update("cb_users", "age=lt.18", "{\"age\":18}"), "UpdateSuccess");
    assertEquals(1, e.arg(2));
    e = call(() -> db.Delete("cb_users", "name=eq.b"), "DeleteSuccess");
    assertEquals(1, e.arg(1));
    e = call(() -> db.Query("cb_users", "", "name,age", "", 0, 0), "QuerySuccess");
    // b is gone and a now has age 18; 0 and 0 mean no limit and no offset.
    assertEquals("[{\"name\":\"a\",\"age\":18}]", e.arg(1));
    // No row matches, which still counts as UpdateSuccess with 0 rows.
    e = call(() -> db.Update("cb_users", "age=gt.99", "{\"age\":1}"), "UpdateSuccess");
    assertEquals(0, e.arg(2));
  }

  @Test
  public void reportsGatewayBadJsonAndConfigErrors() {
    // A missing table comes back as HTTP 400 with the table named in the message, reported under
    // the operation name Query.
    TestScreen.Event e = call(() -> db.Query("no_such_table", "", "", "", 0, 0), "RequestFailed");
    assertEquals("Query", e.arg(0));
    assertEquals(400, e.arg(1));
    assertTrue(e.toString(), ((String) e.arg(2)).contains("no_such_table"));
    // Truncated JSON is caught before any request is sent.
    e = call(() -> db.Insert("cb_users", "{\"name\":"), "RequestFailed");
    assertEquals(-1, e.arg(1));
    assertTrue(e.toString(), ((String) e.arg(2)).startsWith("JSON格式错误"));
    // A blank filter on Delete is refused locally.
    e = call(() -> db.Delete("cb_users", " "), "RequestFailed");
    assertEquals(-1, e.arg(1));
    // A missing token is reported under the operation name Config, not under the method's own
    // name.
    db.AccessToken("");
    e = call(() -> db.Count("cb_users", ""), "RequestFailed");
    assertEquals("Config", e.arg(0));
    assertEquals("访问令牌未配置", e.arg(2));
    db.EnvironmentId("");
    // Both settings are now empty, and the environment-id message is the one reported, so that
    // check comes first.
    e = call(() -> db.Count("cb_users", ""), "RequestFailed");
    assertEquals("环境ID未配置", e.arg(2));
  }
}
