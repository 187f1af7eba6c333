/*
 * Runs CloudBasePgSQL against the gateway's "pgdb" database. Before each test, cb_items is
 * recreated with a SERIAL id and a nullable note. The same filter grammar is tested with ilike,
 * is.null, gt and lte, and Query takes a limit and an offset as its last two arguments. column()
 * reads any one field from the returned rows.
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

public class CloudBasePgSQLTest extends ScreenTest {
  private CloudBaseGateway gateway;
  private CloudBasePgSQL db;

  @Before
  public void startGateway() throws Exception {
    CloudBaseGateway.sql("pgdb", "DROP TABLE IF EXISTS cb_items",
        "CREATE TABLE cb_items (id SERIAL PRIMARY KEY, title VARCHAR(40), qty INT, note TEXT)");
    gateway = CloudBaseGateway.start();
    db = new CloudBasePgSQL(screen);
    db.EnvironmentId("cb-test");
    db.AccessToken("token-2");
    screen.listen(db, "QuerySuccess", "InsertSuccess", "UpdateSuccess", "DeleteSuccess", "RequestFailed");
  }

  @After
  public void stopGateway() {
    gateway.stop();
  }

  /**
   * Uses get, so numeric values come out as text, for example 7 becomes "7".
   */
  private static String column(TestScreen.Event e, String name) throws Exception {
    JSONArray rows = new JSONArray((String) e.arg(1));
    StringBuilder values = new StringBuilder();
    for (int i = 0; i < rows.length(); i++) {
      values.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).get(name));
    }
    return values.toString();
  }

  @Test
  public void queriesRowsOnPostgreSql() throws Exception {
    TestScreen.Event e = call(() -> db.Insert("cb_items", "[{\"title\":\"Pen\",\"qty\":3},"
        + "{\"title\":\"pencil\",\"qty\":7,\"note\":\"soft\"},{\"title\":\"Book\",\"qty\":1}]"), "InsertSuccess");
    assertEquals(3, e.arg(2));
    // ilike ignores case: pen* matches Pen and pencil but not Book.
    e = call(() -> db.QuerySimple("cb_items", "title=ilike.pen*"), "QuerySuccess");
    assertEquals("Pen,pencil", column(e, "title"));
    // note is null for Pen (3) and Book (1). qty.asc gives Book then Pen; a limit of 0 means none,
    // and an offset of 1 skips Book.
    e = call(() -> db.Query("cb_items", "note=is.null", "title", "qty.asc", 0, 1), "QuerySuccess");
    assertEquals("Pen", column(e, "title"));
    // qty > 2 matches Pen (3) and pencil (7); qty.desc puts 7 first, and GetOne returns that one
    // row.
    e = call(() -> db.GetOne("cb_items", "qty=gt.2", "qty", "qty.desc"), "QuerySuccess");
    assertEquals("7", column(e, "qty"));
    // A limit of 0 returns all three rows.
    e = call(() -> db.List("cb_items", 0), "QuerySuccess");
    assertEquals(3, e.arg(2));
    // qty ≤ 3 matches Pen (3) and Book (1).
    e = call(() -> db.Count("cb_items", "qty=lte.3"), "QuerySuccess");
    assertEquals(2, e.arg(2));
  }

  @Test
  public void updatesDeletesAndReportsDatabaseErrors() throws Exception {
    call(() -> db.Insert("cb_items", "{\"title\":\"Cup\",\"qty\":2}"), "InsertSuccess");
    TestScreen.Event e = call(() -> db.Update("cb_items", "title=eq.Cup", "{\"qty\":5,\"note\":\"new\"}"),
        "UpdateSuccess");
    assertEquals(1, e.arg(2));
    e = call(() -> db.Query("cb_items", "qty=eq.5", "note", "", 0, 0), "QuerySuccess");
    assertEquals("new", column(e, "note"));
    e = call(() -> db.Delete("cb_items", "qty=gte.5"), "DeleteSuccess");
    assertEquals(1, e.arg(1));

    // The database rejects text in an INT column with HTTP 400 and quotes the bad value.
    e = call(() -> db.Insert("cb_items", "{\"qty\":\"many\"}"), "RequestFailed");
    assertEquals(400, e.arg(1));
    assertTrue(e.toString(), ((String) e.arg(2)).contains("many"));
    // Update data must be a JSON object; an array is refused locally with -1.
    e = call(() -> db.Update("cb_items", "id=eq.1", "[1]"), "RequestFailed");
    assertEquals(-1, e.arg(1));
    // An environment id of only whitespace is treated as unset.
    db.EnvironmentId(" ");
    e = call(() -> db.List("cb_items", 0), "RequestFailed");
    assertEquals("环境ID未配置", e.arg(2));
  }
}
