/*
 * Exercises JOIN, PIVOT and key slicing through the driver, then drives planner and join classes
 * directly. seed starts a CalendarStub, hands it to CalendarSelectTest's helpers and creates three
 * calendars that queries name as tables: Crew with four events, some with attachments, Quiet with
 * none, and Ops with five events under fixed ids. Query tests open a fresh connection per call
 * through EngineSelectTest.rows and its URL, while sliced reads the "__sliced_keys__" hint left in
 * the connection's settings. The later tests parse statements with QueryParser and feed the parts
 * to SortedSliceNode, TableStage, SelectPlanner, ValueMap and MergeJoinOperator over the small
 * tables t and u from tables().
 */
package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.CalendarStub;

/**
 * JOIN, PIVOT, key lists sliced from inner queries and stage cursors through the driver, against
 * the calendar stand-in, and the predicate and join rules they rest on.
 */
class EngineJoinPivotTest {
  static CalendarStub stub;
  /**
   * Ids of the Crew and Quiet calendars, used in WHERE and ON conditions.
   */
  static String crew;
  static String quiet;

  @BeforeAll
  static void seed() throws Exception {
    stub = CalendarStub.start(0, "tok");
    System.setProperty("ApiBaseUrl", stub.baseUrl());
    // CalendarSelectTest's post and event helpers get this stub through its static field before
    // they are called.
    CalendarSelectTest.stub = stub;
    crew = CalendarSelectTest.post("/calendars", "{\"summary\":\"Crew\"}").getString("id");
    quiet = CalendarSelectTest.post("/calendars", "{\"summary\":\"Quiet\"}").getString("id");
    // Each entry is summary, location and attachment title; Alpha's title splices in a second
    // object, so Alpha gets two attachments, Agenda and Notes. Beta and Gamma get none, Delta gets
    // Plan, and Gamma also has no location.
    String[][] events = {{"Alpha", "Room 1", "Agenda\",\"fileUrl\":\"https://f/1\"},{\"title\":\"Notes"}, {"Beta", "Room 1", null}, {"Gamma", null, null}, {"Delta", "Room 2", "Plan"}};
    for (String[] e : events) {
      CalendarSelectTest.event(crew, "{\"summary\":\"" + e[0] + "\"" + (e[1] == null ? "" : ",\"location\":\"" + e[1] + "\"")
          + (e[2] == null ? "" : ",\"attachments\":[{\"title\":\"" + e[2] + "\",\"fileUrl\":\"https://f/" + e[0] + "\"}]")
          + ",\"start\":{\"dateTime\":\"2024-01-10T09:00:00Z\"},\"end\":{\"dateTime\":\"2024-01-10T10:00:00Z\"}}");
    }
    // Ops: the ids follow the order of insertion, so Retro's sorts before Coffee's.
    String ops = CalendarSelectTest.post("/calendars", "{\"summary\":\"Ops\"}").getString("id");
    // Each string splices a location after the summary: Backup and Deploy at Server Room, Retro
    // and Coffee at Lab, Audit with none; the ids run ops0 to ops4.
    String[] opsEvents = {"Backup\",\"location\":\"Server Room", "Deploy\",\"location\":\"Server Room", "Retro\",\"location\":\"Lab", "Coffee\",\"location\":\"Lab", "Audit"};
    for (int i = 0; i < opsEvents.length; i++) {
      CalendarSelectTest.event(ops, "{\"id\":\"ops" + i + "\",\"summary\":\"" + opsEvents[i]
          + "\",\"start\":{\"dateTime\":\"2024-01-10T09:00:00Z\"},\"end\":{\"dateTime\":\"2024-01-10T10:00:00Z\"}}");
    }
  }

  @AfterAll
  static void stop() {
    System.clearProperty("ApiBaseUrl");
    stub.stop();
  }

  static List<List<Object>> rows(String sql) throws SQLException {
    // Each call opens and closes its own connection.
    return EngineSelectTest.rows(EngineSelectTest.URL, sql);
  }

  static List<Object> row(Object... values) {
    return Arrays.asList(values);
  }

  /**
   * The rows of a query and the key list it sliced.
   */
  static String sliced(String sql, int count) throws SQLException {
    // The connection stays open until the hint is read, since the hint comes from this
    // connection's settings.
    try (Connection connection = DriverManager.getConnection(EngineSelectTest.URL)) {
      ResultSet rs = connection.createStatement().executeQuery(sql);
      int n = 0;
      while (rs.next()) {
        n++;
      }
      assertEquals(count, n, sql);
      // Gives null when the query sliced nothing, as the last case of
      // keyListsSlicedFromInnerQueries shows.
      return connection.unwrap(GoogleCalendarConnection.class).getSettings().getHints().get("__sliced_keys__");
    }
  }

  @Test
  void innerAndLeftJoins() throws SQLException {
    // The attachments need a calendar: the WHERE's value is carried to a.CalendarId.
    assertEquals(Arrays.asList(row("Alpha", "Agenda"), row("Alpha", "Notes"), row("Delta", "Plan")),
        rows("SELECT e.Summary, a.Title FROM Crew e JOIN EventsAttachments a ON a.EventId = e.Id AND a.CalendarId = e.CalendarId WHERE e.CalendarId = '" + crew + "' ORDER BY a.Title"));
    // The LEFT JOIN keeps Beta and Gamma, which have no attachments, and COUNT of their null
    // titles is 0, while Alpha counts 2.
    assertEquals(Arrays.asList(row("Alpha", 2), row("Beta", 0), row("Delta", 1), row("Gamma", 0)),
        rows("SELECT e.Summary, COUNT(a.Title) FROM Crew e LEFT JOIN EventsAttachments a ON a.EventId = e.Id AND a.CalendarId = '" + crew + "' GROUP BY e.Summary ORDER BY e.Summary"));
    // Quiet has no events, so its one row carries nulls for every event column.
    assertEquals(Arrays.asList(row("Quiet", null, null)),
        rows("SELECT c.Summary, e.Summary, e.Id FROM Calendars c LEFT JOIN AllCalendars e ON e.CalendarId = c.Id WHERE c.Id = '" + quiet + "'"));
    // The WHERE term on e.Summary leaves only Beta of Crew's events.
    assertEquals(Arrays.asList(row("Crew", "Beta")),
        rows("SELECT c.Summary, e.Summary FROM Calendars c JOIN AllCalendars e ON e.CalendarId = c.Id WHERE c.Id = '" + crew + "' AND e.Summary LIKE 'B%'"));
    // A LEFT JOIN whose ON holds only a LIKE between two columns is rejected.
    assertThrows(SQLException.class, () -> rows("SELECT * FROM Crew e LEFT JOIN Calendars c ON c.Summary LIKE e.Summary"));
  }

  @Test
  void pivotAndItsCountForm() throws SQLException {
    // Transparency is the one column neither counted nor pivoted, so it forms the groups; the
    // first row has a null Transparency and counts Room 1 as 2, Room 2 as 1 and Room 3 as 0, while
    // Gamma, with no location, falls in no column.
    try (Connection connection = DriverManager.getConnection(EngineSelectTest.URL); ResultSet rs = connection.createStatement()
        .executeQuery("SELECT * FROM (SELECT Location, Summary, Transparency FROM Crew) PIVOT (COUNT(Summary) FOR Location IN ('Room 1', 'Room 2', 'Room 3'))")) {
      // The COUNT columns are typed INTEGER.
      assertEquals(java.sql.Types.INTEGER, rs.getMetaData().getColumnType(2));
      rs.next();
      assertEquals(row(null, 2, 1, 0), row(rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4)));
    }
    // With MAX, a location with no rows gives null where COUNT gave 0, and the selected order of
    // the pivot columns need not follow the IN list.
    assertEquals(Arrays.asList(row("Delta", "Beta", null)),
        rows("SELECT [Room 2], [Room 1], [Room 3] FROM (SELECT Location, Summary FROM Crew) PIVOT (MAX(Summary) FOR Location IN ([Room 1], [Room 2], [Room 3]))"));
  }

  @Test
  void pivotCountsZeroForGroupsBeforeTheFirstMatch() throws SQLException {
    // Summary alone groups the rows; Audit and Backup, which sort before Coffee, the first Lab
    // event, still count 0 rather than null.
    assertEquals(Arrays.asList(row("Audit", 0), row("Backup", 0), row("Coffee", 1), row("Deploy", 0), row("Retro", 1)),
        rows("SELECT * FROM (SELECT Summary, Location, Id FROM Ops) PIVOT (COUNT(Id) FOR Location IN ('Lab'))"));
  }

  @Test
  void keyListsSlicedFromInnerQueries() throws SQLException {
    // The inner query matches Alpha and Beta, the two Room 1 events.
    String keys = "SELECT Id FROM Crew WHERE Id IN (SELECT Id FROM Crew WHERE Location = 'Room 1')";
    // With GROUP BY Id the LIMIT reaches the key list, which keeps one key; without it, on the
    // next line, both keys stay.
    assertEquals(1, sliced(keys + " GROUP BY Id LIMIT 1", 1).split(",").length);
    assertEquals(2, sliced(keys + " LIMIT 1", 1).split(",").length);
    String inner = "(SELECT Location FROM Crew WHERE Summary IN ('Gamma', 'Delta')) ORDER BY Summary";
    // The inner query yields Delta's Room 2 and Gamma's null; IS NOT DISTINCT FROM matches a null
    // to a null, so both events come back.
    assertEquals(Arrays.asList(row("Delta"), row("Gamma")), rows("SELECT Summary FROM Crew WHERE Location IS NOT DISTINCT FROM " + inner));
    // The DISTINCT form keeps Alpha and Beta, and the hint spells the sliced values with the null
    // first.
    assertEquals("IS DISTINCT FROM (NULL,'Room 2')", sliced("SELECT Summary FROM Crew WHERE Location IS DISTINCT FROM " + inner, 2));
    // The inner query gives the '-Infinity' cast for Delta and '0' for the rest, yet the hint
    // lists only '0.0'; all four events match.
    assertEquals("IN ('0.0')", sliced("SELECT Id FROM Crew WHERE CAST(Sequence AS FLOAT) IN (SELECT CAST(IIF(Location = 'Room 2', '-Infinity', '0') AS FLOAT) FROM Crew)", 4));
    // An empty inner result leaves no hint and no rows.
    assertNull(sliced("SELECT Id FROM Crew WHERE Id IN (SELECT Id FROM Crew WHERE Summary = 'None')", 0));
  }

  @Test
  void limitIsNotPushedPastTheOuterWhere() throws SQLException {
    // The inner keys are ops2 (Retro) and ops3 (Coffee); if LIMIT 1 were applied to them first,
    // only ops2 would remain and the outer WHERE would then drop it, giving no row instead of
    // ops3.
    assertEquals(Arrays.asList(row("ops3")),
        rows("SELECT Id FROM Ops WHERE Summary <> 'Retro' AND Id IN (SELECT Id FROM Ops WHERE Location = 'Lab') GROUP BY Id LIMIT 1"));
  }

  @Test
  void keyCheckerLooksUpTheTableOfEachColumn() throws Exception {
    try (Connection connection = DriverManager.getConnection(EngineSelectTest.URL)) {
      ConnectionSettings settings = connection.unwrap(GoogleCalendarConnection.class).getSettings();
      SelectStatement outer = (SelectStatement) QueryParser.parse("SELECT Id FROM Crew WHERE Id IN (SELECT EventsAttachments.EventId FROM Crew) GROUP BY Id LIMIT 2 OFFSET 1", null).getStatement();
      // getIdQuery gives the WHERE's IN comparison, whose right side holds the inner query.
      ComparisonExpression in = (ComparisonExpression) outer.getIdQuery();
      ColumnProperties inner = ((ColumnDefinition) in.getRight()).getSubquery();
      OperatorNode node = new OperatorNode(in, outer, null, null);
      new SortedSliceNode.SlicingKeyChecker(new PlanResult(node, new IndexLookup(settings)), Arrays.asList(inner.getFromTable()))
          .apply(new PlanResult(new QueryNode(inner, null), null));
      // Applying the checker sets the inner query's limit to the outer LIMIT 2 plus OFFSET 1, that
      // is 3.
      assertEquals(3, inner.getLimit());
    }
  }

  @Test
  void resetResultClosesThePendingCursor() throws Exception {
    try (Connection connection = DriverManager.getConnection(EngineSelectTest.URL)) {
      ConnectionSettings settings = connection.unwrap(GoogleCalendarConnection.class).getSettings();
      SelectStatement outer = (SelectStatement) QueryParser.parse("SELECT Id FROM Crew WHERE Id IN (SELECT Id FROM Crew) LIMIT 1", null).getStatement();
      OperatorNode node = new OperatorNode((ComparisonExpression) outer.getIdQuery(), outer, null, null);
      SortedSliceNode slice = new SortedSliceNode(new QueryNode(outer, null), "Crew", node, false, new PlanContext(settings, outer), new TableDescriptor(), null);
      slice.disable();
      boolean[] closed = {false};
      // The proxy answers true to every boolean method, 3 to every int method and "k" to the rest,
      // and records whether close was called.
      slice.materialize((RowCursor) java.lang.reflect.Proxy.newProxyInstance(RowCursor.class.getClassLoader(), new Class<?>[] {RowCursor.class}, (p, m, a) -> {
        closed[0] |= m.getName().equals("close");
        return m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 3 : "k";
      }));
      // The materialized cursor stays pending until resetResult(true), which must close it.
      assertTrue(slice.hasPendingResult());
      slice.resetResult(true);
      assertTrue(closed[0]);
    }
  }

  @Test
  void stageCursorsBothWays() throws Exception {
    try (Connection connection = DriverManager.getConnection(EngineSelectTest.URL)) {
      ConnectionSettings settings = connection.unwrap(GoogleCalendarConnection.class).getSettings();
      // The stage wraps SELECT Summary FROM Crew ORDER BY Summary and gets an empty
      // TableDescriptor as config.
      TableStage stage = new TableStage(ColumnDefinition.named("Crew").withQuery((ColumnProperties) QueryParser.parse("SELECT Summary FROM Crew ORDER BY Summary", null)
          .getStatement()).build(), "Crew", null);
      stage.setConfig(new TableDescriptor());
      EvalContext context = new EvalContext(settings, settings.getFunctions());
      List<String> seen = new ArrayList<String>();
      // The forward cursor and then the reverse one are read to the end; each numbers its rows
      // from 1 and reports 4 rows.
      for (RowCursor cursor : Arrays.asList(stage.openStage(context), stage.openStageReverse(context))) {
        while (cursor.hasNext()) {
          seen.add(cursor.getRowNumber() + "" + cursor.getValue(0));
        }
        assertEquals(4, cursor.getCount());
      }
      assertEquals(Arrays.asList("1Alpha", "2Beta", "3Delta", "4Gamma", "1Gamma", "2Delta", "3Beta", "4Alpha"), seen);
    }
  }

  /**
   * Two tables for the unit tests; tables() gives T the columns A and B and U the columns K and Y,
   * in that order.
   */
  static final ColumnDefinition T = new ColumnDefinition("t", null, "T", java.sql.Types.NULL, null);
  static final ColumnDefinition U = new ColumnDefinition("u", null, "U", java.sql.Types.NULL, null);

  static TableDescriptor tables() {
    TableDescriptor descriptor = new TableDescriptor();
    descriptor.add(T, new String[] {"A", "B"});
    descriptor.add(U, new String[] {"K", "Y"});
    return descriptor;
  }

  /**
   * Maps the WHERE of a t JOIN u query by column; a contradiction gives null.
   */
  static PredicateMap where(TableDescriptor descriptor, String condition) throws Exception {
    Operand where = QueryParser.parse("SELECT * FROM t JOIN u ON u.K = t.A WHERE " + condition, null).getStatement().getIdQuery();
    return SelectPlanner.mapOf(where, descriptor, null);
  }

  /**
   * The row holds the value under the lower-case key "t.a", which the evaluated condition reads.
   */
  static Object holds(Operand condition, Object a) throws SqlException {
    HashMap<String, Object> row = new HashMap<String, Object>();
    row.put("t.a", a);
    return ScriptRunner.evaluate(condition, row, null, null);
  }

  @Test
  void predicateRulesPerColumn() throws Exception {
    TableDescriptor d = tables();
    // Two different equalities, or an equality and its negation, on one column hold for no row, so
    // no map is built.
    assertNull(where(d, "t.A = 1 AND t.A = 2"));
    assertNull(where(d, "t.A = 1 AND t.A <> 1"));
    // The repeated t.A = 1 is kept only once.
    PredicateMap and = where(d, "t.A = 1 AND t.B = 2 AND t.A = 1");
    assertEquals(PredicateMap.Mode.AND, and.combinedMode());
    assertEquals(1, and.get(d.find(new ColumnReference("A", (String) null))).get(0).size());
    // An OR over a single column stays with that column, so the mode remains AND, and it resolves
    // to one test that is true for 1 and 2 only.
    PredicateMap or = where(d, "t.A = 1 OR t.A IN (2, 1)");
    assertEquals(PredicateMap.Mode.AND, or.combinedMode());
    Operand in = or.get(d.find(new ColumnReference("A", (String) null))).resolve(TransformMode.ValuePropagation);
    assertEquals(Arrays.asList(true, true, false), Arrays.asList(holds(in, 1), holds(in, 2), holds(in, 3)));
    // An OR across two columns gives MIXED, as it does when nested under an AND or merged by
    // union.
    assertEquals(PredicateMap.Mode.MIXED, where(d, "t.A = 1 OR t.B = 2").combinedMode());
    assertEquals(PredicateMap.Mode.MIXED, where(d, "t.A = 1 OR t.B LIKE t.A").combinedMode());
    assertEquals(PredicateMap.Mode.MIXED, where(d, "(t.A = 1 OR t.B = 2) AND t.A = 3").combinedMode());
    assertEquals(PredicateMap.Mode.MIXED, where(d, "t.A = 1 OR t.B = 2").simplify(TransformMode.Optimized, null).union(where(d, "t.A = 5"), TransformMode.Optimized, null).combinedMode());
    // Carried values: a column term carries none, a literal one does.
    ValueMap values = new ValueMap();
    values.propagate(U, where(d, "u.K = t.A"), null);
    assertNull(values.evaluate(U, -1, TransformMode.ValuePropagation, null));
    values.propagate(U, where(d, "u.K = 'x'"), null);
    assertEquals(1, values.evaluate(U, -1, TransformMode.ValuePropagation, null).size());
  }

  static Row row(TableDescriptor d, ColumnDefinition table, Object... values) {
    Row row = new Row();
    for (int i = 0; i < values.length; i++) {
      row.add(new ColumnValue(d.getColumns(table).get(i), values[i]));
    }
    return row;
  }

  @Test
  void mergeJoinOfMatchedAndUnmatchedRows() throws Exception {
    TableDescriptor d = tables();
    ColumnKey a = d.find(new ColumnReference("A", (String) null));
    // The inner rows of u, as (K, Y): two with K = 1 and one with a null K.
    List<Row> inner = Arrays.asList(row(d, U, 1, "one"), row(d, U, null, "none"), row(d, U, 1, "uno"));
    for (JoinType type : JoinType.values()) {
      // Every JoinType is tried with the same inner rows and the outer keys 1, 2 and null.
      MergeJoinOperator join = new MergeJoinOperator(Arrays.asList(a), new OperatorContext(type, inner, 2, 2));
      join.buildMasterConditions(where(d, "u.K = t.A"), 2);
      List<String> joined = new ArrayList<String>();
      for (Object key : Arrays.asList(1, 2, null)) {
        List<Row> rows = new ArrayList<Row>();
        join.collectRows(row(d, T, key, "b"), rows);
        for (Row r : rows) {
          // Index 0 is the outer t.A and index 3 the inner u.Y of the joined row.
          joined.add(r.get(0).getValue() + ":" + r.get(3).getValue());
        }
      }
      // INNER keeps only key 1, matched by both "one" and "uno"; every other type also keeps keys
      // 2 and null with a null inner value, and the null key matches no inner row, not even the
      // one with a null K.
      assertEquals(type == JoinType.INNER ? Arrays.asList("1:one", "1:uno") : Arrays.asList("1:one", "1:uno", "2:null", "null:null"), joined);
    }
    // Two join columns while the condition equates only t.A, so building the conditions fails, as
    // it does with no condition at all.
    MergeJoinOperator unmatched = new MergeJoinOperator(Arrays.asList(a, d.find(new ColumnReference("B", (String) null))), new OperatorContext(JoinType.INNER, inner, 2, 2));
    assertThrows(Exception.class, () -> unmatched.buildMasterConditions(where(d, "u.K = t.A"), 2));
    assertThrows(Exception.class, () -> unmatched.buildMasterConditions(null, 2));
  }
}
