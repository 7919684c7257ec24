/*
 * Runs SELECT features through the driver against a CalendarStub holding the Engine calendar, then
 * checks engine classes directly: request states, function lookup, aggregate functions and ORDER
 * BY pushdown. seed points the driver at the stub through ApiBaseUrl and adds four events on
 * separate days, which every query reads. URL and rows are also used by EngineJoinPivotTest. Tests
 * that need settings unwrap a GoogleCalendarConnection and work on its ConnectionSettings, which
 * also carry the hints some assertions read.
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
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.CalendarStub;

/**
 * Functions, aggregates, ORDER BY, LIMIT and row numbers of a SELECT through the driver, against
 * the calendar stand-in, and the engine's rules they rest on.
 */
class EngineSelectTest {
  static CalendarStub stub;
  /**
   * The token matches the one the stub is started with in seed.
   */
  static final String URL = "jdbc:googlecalendar:OAuthAccessToken=tok";

  @BeforeAll
  static void seed() throws Exception {
    stub = CalendarStub.start(0, "tok");
    System.setProperty("ApiBaseUrl", stub.baseUrl());
    CalendarSelectTest.stub = stub;
    String id = CalendarSelectTest.post("/calendars", "{\"summary\":\"Engine\"}").getString("id");
    // Each entry is summary, location and day of the month: Delta's 09 starts first, then Alpha
    // 10, Beta 11 and Gamma 12, and Gamma has no location.
    String[][] events = {{"Alpha", "Room 1", "10"}, {"Beta", "Room 1", "11"}, {"Gamma", null, "12"}, {"Delta", "Room 2", "09"}};
    for (String[] e : events) {
      CalendarSelectTest.event(id, "{\"summary\":\"" + e[0] + "\"" + (e[1] == null ? "" : ",\"location\":\"" + e[1] + "\"")
          + ",\"start\":{\"dateTime\":\"2024-01-" + e[2] + "T09:00:00Z\"},\"end\":{\"dateTime\":\"2024-01-" + e[2] + "T10:00:00Z\"}}");
    }
  }

  @AfterAll
  static void stop() {
    System.clearProperty("ApiBaseUrl");
    stub.stop();
  }

  static List<List<Object>> rows(String url, String sql) throws SQLException {
    List<List<Object>> rows = new ArrayList<List<Object>>();
    try (Connection connection = DriverManager.getConnection(url); ResultSet rs = connection.createStatement().executeQuery(sql)) {
      while (rs.next()) {
        List<Object> row = new ArrayList<Object>();
        // Every value comes through getObject, so the Java types in the assertions, such as int
        // against long, are those the driver returns.
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          row.add(rs.getObject(i));
        }
        rows.add(row);
      }
    }
    return rows;
  }

  static List<List<Object>> rows(String sql) throws SQLException {
    return rows(URL, sql);
  }

  static List<Object> row(Object... values) {
    return Arrays.asList(values);
  }

  @Test
  void aggregatesWithAndWithoutGroupBy() throws SQLException {
    // COUNT(Location) skips Gamma's null, and STRING_AGG follows insertion order. The CASE gives 2
    // for Alpha and Beta and 1 for the others, so SUM is 2+2+1+1 = 6 and AVG is 6/4 = 1.5;
    // COUNT_BIG and SUM come back as long.
    assertEquals(Arrays.asList(row(4, 4L, 3, "Gamma", "Alpha", "Alpha;Beta;Gamma;Delta", 6L, 1.5)),
        rows("SELECT COUNT(*), COUNT_BIG(*), COUNT(Location), MAX(Summary), MIN(Summary), STRING_AGG(Summary, ';'),"
            + " SUM(CASE WHEN Location = 'Room 1' THEN 2 ELSE 1 END), AVG(CASE WHEN Location = 'Room 1' THEN 2 ELSE 1 END) FROM Engine"));
    // The null group shows as 'none' and sorts after 'Room 2' on the Place tie-break, both having
    // one row.
    assertEquals(Arrays.asList(row("Room 1", 2, "Alpha,Beta"), row("Room 2", 1, "Delta"), row("none", 1, "Gamma")),
        rows("SELECT ISNULL(Location, 'none') AS Place, COUNT(*) AS N, STRING_AGG(Summary, ',') FROM Engine GROUP BY Location ORDER BY N DESC, Place"));
    // HAVING drops the single-row groups, leaving Room 1.
    assertEquals(Arrays.asList(row("Room 1", 2)), rows("SELECT Location, COUNT(Summary) FROM Engine GROUP BY Location HAVING COUNT(*) > 1 LIMIT 1"));
    // With no matching rows the aggregate query still yields one row: COUNT 0 and MAX null.
    assertEquals(Arrays.asList(row(0, null)), rows("SELECT COUNT(*), MAX(Summary) FROM Engine WHERE Summary = 'Nobody'"));
  }

  @Test
  void caseCastIsNullAndIif() throws SQLException {
    // Gamma's null Location makes the IIF take its else branch, and the CASE without ELSE gives
    // null.
    assertEquals(Arrays.asList(row("Alpha", "one", "Room 1", 42, "A"), row("Gamma", "other", "none", 42, null)),
        rows("SELECT Summary, IIF(Location = 'Room 1', 'one', 'other') AS Kind, ISNULL(Location, 'none'), CAST('42' AS INT),"
            + " CASE Summary WHEN 'Alpha' THEN 'A' END FROM Engine WHERE Summary IN ('Alpha', 'Gamma') ORDER BY Summary"));
  }

  @Test
  void functionsPassedToTheSource() throws SQLException {
    // With this URL the unknown MYFUNC is accepted and yields null, while COUNT, listed in
    // ServerSideFunctions, still gives 4.
    String url = "jdbc:googlecalendar:novalidation:OAuthAccessToken=tok;SourceResolvesFunctions=UnregisteredFunction;ServerSideFunctions=COUNT";
    assertEquals(Arrays.asList(row(null, 4)), rows(url, "SELECT MYFUNC(MAX(Summary)), COUNT(*) FROM Engine"));
    // With the plain URL the same function is rejected, and the message names it.
    SQLException unknown = assertThrows(SQLException.class, () -> rows("SELECT MYFUNC(Summary) FROM Engine"));
    assertTrue(unknown.getMessage().contains("MYFUNC"), unknown.getMessage());
  }

  @Test
  void orderByAnyColumnWithLimitAndOffset() throws SQLException {
    // By StartDateTime descending the order is Gamma, Beta, Alpha, Delta; OFFSET 1 skips Gamma and
    // LIMIT 2 keeps Beta and Alpha.
    assertEquals(Arrays.asList(row("Beta"), row("Alpha")), rows("SELECT Summary FROM Engine ORDER BY StartDateTime DESC LIMIT 2 OFFSET 1"));
    // Room 2 sorts before Room 1 when descending, the Room 1 tie goes to Summary, and Gamma's null
    // goes last.
    assertEquals(Arrays.asList(row("Delta", "Room 2"), row("Alpha", "Room 1"), row("Beta", "Room 1"), row("Gamma", null)),
        rows("SELECT Summary, Location FROM Engine ORDER BY Location DESC NULLS LAST, Summary"));
    try (Connection connection = DriverManager.getConnection(URL)) {
      ResultSet rs = connection.createStatement().executeQuery("SELECT Summary AS Title FROM Engine ORDER BY Updated DESC, Title LIMIT 1");
      assertTrue(rs.next());
      assertEquals("Delta", rs.getString(1));
      // The hint lists item 0, Updated, and not the alias Title.
      assertEquals("0,", connection.unwrap(GoogleCalendarConnection.class).getSettings().getHints().get("__partially_pushed_order_by_items__"));
    }
  }

  @Test
  void rowNumberPseudoColumn() throws SQLException {
    // ORDER BY Summary DESC gives Gamma, Delta, Beta, Alpha; OFFSET 1 drops Gamma, and the
    // numbering starts at 1 with what remains.
    try (Connection connection = DriverManager.getConnection(URL);
        ResultSet rs = connection.createStatement().executeQuery("SELECT _ROW_NUMBER_, Summary FROM Engine ORDER BY Summary DESC LIMIT 3 OFFSET 1")) {
      // The pseudo-column is reported as never null.
      assertEquals(java.sql.ResultSetMetaData.columnNoNulls, rs.getMetaData().isNullable(1));
      List<String> seen = new ArrayList<String>();
      while (rs.next()) {
        seen.add(rs.getInt(1) + rs.getString(2));
      }
      assertEquals(Arrays.asList("1Delta", "2Beta", "3Alpha"), seen);
    }
  }

  @Test
  void alwaysFalseWhereSendsNoRequest() throws SQLException {
    // The base URL moves to an address where the test expects no server, so any request fails; an
    // always-false WHERE still returns an empty result, while an always-true one fails.
    System.setProperty("ApiBaseUrl", "http://127.0.0.1:1");
    try {
      assertEquals(new ArrayList<Object>(), rows("SELECT Id FROM Calendars WHERE 1 = 0"));
      assertThrows(SQLException.class, () -> rows("SELECT Id FROM Calendars WHERE 1 = 1"));
    } finally {
      // Restored in finally so later tests reach the stub again even when an assertion fails.
      System.setProperty("ApiBaseUrl", stub.baseUrl());
    }
  }

  /**
   * Builds a request for sql over the rows of a fixed SELECT Summary FROM Engine and the Engine
   * schema, then gives the state the factory reports after filtering.
   */
  static ResponseState state(ConnectionSettings settings, String sql) throws Exception {
    QueryTable fetched = QueryParser.parse("SELECT Summary FROM Engine", null);
    ProcessingRequest request = new ProcessingRequest(QueryParser.parse(sql, null).getStatement(), new ScriptRunner(settings, fetched), CalendarSchema.resolve(settings, "Engine"),
        new EvalContext(settings, settings.getFunctions()));
    return new ProcessingRequestFactory(settings).executeWithFilter(request).getState();
  }

  @Test
  void completenessAndCriteriaOfARequest() throws Exception {
    try (Connection connection = DriverManager.getConnection(URL)) {
      ConnectionSettings settings = connection.unwrap(GoogleCalendarConnection.class).getSettings();
      assertEquals(ResponseState.Complete, state(settings, "SELECT Summary, COUNT(*) FROM Engine"));
      assertEquals(ResponseState.Partial, state(settings, "SELECT Summary FROM Engine WHERE 1 = 0"));
      assertEquals(ResponseState.None, state(settings, "SELECT COUNT(*) FROM Engine"));
      List<String> seen = new ArrayList<String>();
      // The listener records each comparison handed to it as column name plus operator; the NOT
      // before LIKE does not show in the operator.
      settings.setCriteriaListener((context, comparison) -> seen.add(((ColumnReference) comparison.getLeft()).getName() + comparison.getOperator()));
      connection.createStatement().executeQuery("SELECT Summary FROM Engine WHERE Summary = 'Alpha' AND NOT Location LIKE 'Room%'");
      assertEquals(Arrays.asList("SummaryEQUAL", "LocationLIKE"), seen);
    }
  }

  static Expression call(String sql) throws SqlException {
    // The expression is the first select column of a query over Engine.
    return (Expression) QueryParser.parse("SELECT " + sql + " FROM Engine", null).getStatement().getColumns().get(0);
  }

  static FunctionRegistry registry(String... settings) {
    Map<Object, Object> map = new HashMap<Object, Object>();
    // Arguments come as key, value pairs, so their count must be even.
    for (int i = 0; i < settings.length; i += 2) {
      map.put(settings[i], settings[i + 1]);
    }
    FunctionRegistry registry = new FunctionRegistry(new ConnectionSettings(null, null, map, null));
    registry.init();
    return registry;
  }

  @Test
  void functionResolutionOrderAndPrecedence() throws Exception {
    FunctionRegistry plain = registry();
    // Lookup ignores case: "case" finds the CaseFunction, and the list "count, Sum" matches COUNT
    // below.
    assertTrue(plain.lookupFunction("case", 0, null) instanceof CaseFunction);
    // Without ServerSideFunctions, this call leaves COUNT(*) unresolved.
    assertNull(plain.resolveFunction(call("COUNT(*)"), false));
    Function passed = registry("ServerSideFunctions", "count, Sum").resolveFunction(call("COUNT(*)"), false);
    assertTrue(passed instanceof ConfigurableFunction && passed.isSimple() && passed.isDeterministic());
    // With SourceResolvesFunctions set to 'Disable', aggregates resolve to the local classes, and
    // DISTINCT is carried on the function.
    FunctionRegistry disable = registry("SourceResolvesFunctions", "Disable");
    assertTrue(disable.resolveFunction(call("COUNT_BIG(*)"), false) instanceof BigCountFunction);
    assertTrue(((AggregateFunction) disable.resolveFunction(call("COUNT(DISTINCT Summary)"), false)).isDistinct());
    assertTrue(!((AggregateFunction) disable.resolveFunction(call("SUM(Sequence)"), false)).isDistinct());
    assertTrue(registry("SourceResolvesFunctions", "FullFunction").lookupFunction("CASE", 2, null).isSimple());
    // A third argument of "FullFunction" yields a ConfigurableFunction for ANY, while
    // "UnregisteredFunction" finds nothing, even for CASE.
    assertTrue(registry().lookupFunction("ANY", 2, "FullFunction") instanceof ConfigurableFunction);
    assertNull(registry().lookupFunction("CASE", 2, "UnregisteredFunction"));
    Function local = new SumFunction(false);
    // A function registered locally is what a lookup of its name finds; adding a session SUM
    // afterwards throws.
    plain.registerLocal(local);
    assertEquals(local, plain.lookupFunction("sum", 1, null));
    assertThrows(QueryException.class, () -> plain.addSessionFunction(new SumFunction(true)));
  }

  @Test
  void aggregateNulls() throws Exception {
    // Values 3, null, 3 and 5: COUNT skips the null (3), DISTINCT counts 3 and 5 (2), SUM is 11
    // and DISTINCT SUM 8, MAX is 5 and MIN 3.
    List<Object[]> values = Arrays.asList(new Object[] {3}, new Object[] {null}, new Object[] {3}, new Object[] {5});
    assertEquals(3, new CountFunction(false).aggregate(null, values));
    assertEquals(2, new CountFunction(true).aggregate(null, values));
    // Rows with no value at all are each counted, giving 4.
    assertEquals(4, new CountFunction(false).aggregate(null, Arrays.asList(new Object[0], new Object[0], new Object[0], new Object[0])));
    assertEquals(3L, new BigCountFunction(false).aggregate(null, values));
    assertEquals(11L, new SumFunction(false).aggregate(null, values));
    assertEquals(8L, new SumFunction(true).aggregate(null, values));
    assertEquals(5, new MaxFunction(false).aggregate(null, values));
    assertEquals(3, new MinFunction(false).aggregate(null, values));
    // All-null input counts 0, and SUM, AVG and STRING_AGG give null.
    List<Object[]> none = Arrays.asList(new Object[] {null}, new Object[] {null});
    assertEquals(0, new CountFunction(false).aggregate(null, none));
    assertNull(new SumFunction(false).aggregate(null, none));
    assertNull(new AvgFunction(false).aggregate(null, none));
    assertNull(new StringAggFunction(false).aggregate(null, none));
  }

  @Test
  void orderByPushdownDecisions() throws Exception {
    try (Connection connection = DriverManager.getConnection(URL)) {
      ConnectionSettings settings = connection.unwrap(GoogleCalendarConnection.class).getSettings();
      CalendarSchema schema = CalendarSchema.resolve(settings, "Engine");
      SelectStatement select = (SelectStatement) QueryParser.parse("SELECT ISNULL(Location, '') AS L FROM Engine ORDER BY Updated, Summary LIMIT 2", null).getStatement();
      QueryNode node = new QueryNode(select, schema);
      // With ORDER BY Updated, Summary LIMIT 2, only Updated goes into the inner query, which has
      // no limit (-1); the outer query keeps both items and LIMIT 2, and the hint lists item 0.
      ColumnProperties outer = new OrderByPushdown(node).createPushdown(node, settings);
      ColumnProperties inner = outer.getFromTable().getSubquery();
      assertEquals(1, inner.getOrderItems().size());
      assertEquals(-1, inner.getLimit());
      assertEquals(2, outer.getOrderItems().size());
      assertEquals(2, outer.getLimit());
      assertEquals("0,", settings.getHints().get("__partially_pushed_order_by_items__"));
      SelectStatement other = (SelectStatement) QueryParser.parse("SELECT Summary FROM Engine ORDER BY Summary, Updated", null).getStatement();
      ExpressionList<OrderItem> items = other.getOrderItems();
      // With true, both items leave the passed list, which ends empty, and both come back in the
      // returned list.
      ExpressionList<OrderItem> local = OrderByPushdown.pushOrderByItems(true, new QueryNode(other, schema), settings, items, null,
          new ExpressionList<NamedItem>(), new ExpressionList<NamedItem>(), null, new ExpressionList<NamedItem>());
      assertEquals(0, items.size());
      assertEquals(2, local.size());
      // A query that only aggregates gets no pushdown.
      assertNull(new OrderByPushdown(node).createPushdown(new QueryNode((SelectStatement) QueryParser.parse("SELECT COUNT(*) FROM Engine ORDER BY Updated", null).getStatement(), schema), settings));
    }
  }
}
