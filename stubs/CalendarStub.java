/*
 * A stand-in for the calendar web service (REST API v3), its file storage (v3) and its OAuth token
 * endpoint, for the tests and the README. It is NOT the real service: it keeps everything in
 * memory, answers only the requests the driver sends, and forgets all when stopped. Data gets in
 * through the same REST API (POST), as on the real service.
 *
 * Paths are those of the real service below its scheme and host: /calendar/v3/..., /drive/v3/...
 * and /oauth2/v4/token. Start: CalendarStub.start(port, tokens...) in-process, or
 * "java stubs.CalendarStub PORT TOKEN..." from the command line (prints the base URL).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CalendarStub {
  /** The account every accepted token belongs to; also the id of its primary calendar. */
  private static final String OWNER = "user@example.com";
  private static final String JSON = "application/json; charset=UTF-8";
  private static final String BAD_TOKEN = "Request had invalid authentication credentials. Expected OAuth 2 access"
      + " token, login cookie or other valid authentication credential.";
  private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
  private static final DateTimeFormatter OFFSET = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
  private static final DateTimeFormatter INSTANCE_ID = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
  private static final String[] CALENDAR_FIELDS = {"summary", "description", "location", "timeZone"};
  private static final String[] ENTRY_FIELDS = {"summaryOverride", "colorId", "backgroundColor", "foregroundColor", "hidden",
      "selected", "defaultReminders", "notificationSettings"};
  private static final Set<String> ROLES = Set.of("none", "freeBusyReader", "reader", "writer", "owner");
  private static final Set<String> SCOPES = Set.of("default", "user", "group", "domain");
  /** A file id inside an attachment's fileUrl: "...?id=X", ".../files/X" or ".../d/X". */
  private static final Pattern FILE_ID = Pattern.compile("(?:[?&]id=|/files/|/d/)([A-Za-z0-9_-]+)");
  /** The colour palette: id:background pairs; every foreground is #1d1d1d. */
  private static final String CALENDAR_COLORS = "1:#ac725e,2:#d06b64,3:#f83a22,4:#fa573c,5:#ff7537,6:#ffad46";
  private static final String EVENT_COLORS = "1:#a4bdfc,2:#7ae7bf,3:#dbadff,4:#ff887c,5:#fbd75b,6:#ffb878,7:#46d6db,"
      + "8:#e1e1e1,9:#5484ed,10:#51b749,11:#dc2127";

  private final HttpServer server;
  private final Set<String> tokens = new HashSet<>();
  private final Set<String> refreshTokens = new HashSet<>();
  private final Set<String> usedCodes = new HashSet<>();
  private final Map<String, JSONObject> calendars = new LinkedHashMap<>();
  private final Map<String, JSONObject> calendarList = new LinkedHashMap<>();
  private final Map<String, Map<String, JSONObject>> events = new LinkedHashMap<>();
  private final Map<String, Map<String, JSONObject>> acls = new LinkedHashMap<>();
  private final Map<String, JSONObject> settings = new LinkedHashMap<>();
  private final Map<String, String> channels = new LinkedHashMap<>();
  private final Map<String, JSONObject> files = new LinkedHashMap<>();
  private final Map<String, byte[]> fileData = new LinkedHashMap<>();
  private long etags;
  private long clock;

  private CalendarStub(HttpServer server, String[] accepted) {
    this.server = server;
    tokens.addAll(Arrays.asList(accepted));
    String[] defaults = {"autoAddHangouts", "false", "dateFieldOrder", "MDY", "defaultEventLength", "60", "format24HourTime", "false",
        "hideInvitations", "false", "hideWeekends", "false", "locale", "en", "remindOnRespondedEventsOnly", "false",
        "showDeclinedEvents", "true", "timezone", "UTC", "useKeyboardShortcuts", "true", "weekStart", "0"};
    for (int i = 0; i < defaults.length; i += 2) {
      settings.put(defaults[i], new JSONObject().put("kind", "calendar#setting").put("etag", tag()).put("id", defaults[i])
          .put("value", defaults[i + 1]));
    }
    // Every account has a primary calendar, whose id is the account's email.
    addCalendar(OWNER, new JSONObject().put("summary", OWNER), new JSONObject().put("primary", true));
  }

  /** Starts the stand-in on 127.0.0.1; port 0 takes a free port. Requests must carry one of the tokens. */
  public static CalendarStub start(int port, String... tokens) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    CalendarStub stub = new CalendarStub(server, tokens);
    server.createContext("/", stub::handle);
    server.start();
    return stub;
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** Arguments: port, then the accepted tokens. Prints the base URL and serves until killed. */
  public static void main(String[] args) throws IOException {
    CalendarStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
    System.out.println(stub.baseUrl());
  }

  // ---- HTTP plumbing ----

  /** An error answer: the status and its JSON body. */
  private static final class Fail extends RuntimeException {
    final int code;
    final JSONObject body;

    Fail(int code, JSONObject body) {
      super(body.toString(), null, false, false);
      this.code = code;
      this.body = body;
    }
  }

  private static Fail fail(int code, String message) {
    return new Fail(code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
  }

  /** A non-JSON answer (file content). */
  private record Raw(String type, byte[] data) {}

  /** One request: method, decoded path segments, query parameters and body. */
  private static final class Req {
    String method;
    List<String> seg = new ArrayList<>();
    Map<String, List<String>> query;
    byte[] body;

    String q(String name) {
      List<String> values = query.get(name);
      return values == null ? null : values.get(0);
    }

    boolean flag(String name) {
      return "true".equalsIgnoreCase(q(name));
    }

    JSONObject json() {
      String text = new String(body, StandardCharsets.UTF_8).trim();
      try {
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
      } catch (JSONException e) {
        throw fail(400, "Parse Error");
      }
    }

    /** Whether the path is exactly these segments; "*" matches any one. */
    boolean is(String method, String... pattern) {
      if (!this.method.equals(method) || seg.size() != pattern.length) return false;
      for (int i = 0; i < pattern.length; i++) {
        if (!pattern[i].equals("*") && !pattern[i].equals(seg.get(i))) return false;
      }
      return true;
    }
  }

  private static Map<String, List<String>> parseForm(String text) {
    Map<String, List<String>> map = new LinkedHashMap<>();
    if (text != null && !text.isEmpty()) {
      for (String pair : text.split("&")) {
        int eq = pair.indexOf('=');
        String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
        String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
      }
    }
    return map;
  }

  private void handle(HttpExchange exchange) throws IOException {
    int code = 200;
    String type = JSON;
    byte[] out;
    try {
      Req r = new Req();
      r.method = exchange.getRequestMethod();
      String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
      if (override != null && r.method.equals("POST")) r.method = override.toUpperCase();
      for (String s : exchange.getRequestURI().getRawPath().split("/")) {
        if (!s.isEmpty()) r.seg.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
      }
      r.query = parseForm(exchange.getRequestURI().getRawQuery());
      r.body = exchange.getRequestBody().readAllBytes();
      Object result;
      synchronized (this) {
        result = route(r, exchange.getRequestHeaders().getFirst("Authorization"));
      }
      if (result instanceof Raw raw) {
        type = raw.type();
        out = raw.data();
      } else if (result == null) {
        code = 204;
        out = null;
      } else {
        out = result.toString().getBytes(StandardCharsets.UTF_8);
      }
    } catch (Fail f) {
      code = f.code;
      out = f.body.toString().getBytes(StandardCharsets.UTF_8);
    } catch (RuntimeException e) {
      code = 500;
      out = fail(500, "Stand-in failure: " + e).body.toString().getBytes(StandardCharsets.UTF_8);
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, out == null ? -1 : out.length);
    if (out != null) {
      try (OutputStream os = exchange.getResponseBody()) {
        os.write(out);
      }
    }
    exchange.close();
  }

  private Object route(Req r, String authorization) {
    if (r.is("POST", "oauth2", "v4", "token")) return token(parseForm(new String(r.body, StandardCharsets.UTF_8)));
    if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
      throw fail(401, "Request is missing required authentication credential. Expected OAuth 2 access token,"
          + " login cookie or other valid authentication credential.");
    }
    if (!tokens.contains(authorization.substring(7).trim())) throw fail(401, BAD_TOKEN);
    if (r.seg.size() > 2 && r.seg.get(1).equals("v3") && r.seg.get(0).equals("calendar")) {
      r.seg = r.seg.subList(2, r.seg.size());
      return calendarApi(r);
    }
    if (r.seg.size() > 2 && r.seg.get(1).equals("v3") && r.seg.get(0).equals("drive")) {
      r.seg = r.seg.subList(2, r.seg.size());
      return driveApi(r);
    }
    throw fail(404, "Not Found");
  }

  // ---- sign-in: the token endpoint ----

  private static Fail oauthError(String error, String description) {
    return new Fail(400, new JSONObject().put("error", error).put("error_description", description));
  }

  private JSONObject token(Map<String, List<String>> form) {
    String grant = form.containsKey("grant_type") ? form.get("grant_type").get(0) : "";
    String refresh;
    if (grant.equals("authorization_code")) {
      String code = form.containsKey("code") ? form.get("code").get(0) : "";
      if (code.isEmpty()) throw oauthError("invalid_request", "Missing required parameter: code");
      if (!usedCodes.add(code)) throw oauthError("invalid_grant", "Malformed auth code.");
      refresh = "rt-" + rid(40);
      refreshTokens.add(refresh);
    } else if (grant.equals("refresh_token")) {
      refresh = form.containsKey("refresh_token") ? form.get("refresh_token").get(0) : "";
      if (!refreshTokens.contains(refresh)) throw oauthError("invalid_grant", "Token has been expired or revoked.");
    } else {
      throw oauthError("unsupported_grant_type", "Invalid grant_type: " + grant);
    }
    String access = "at-" + rid(40);
    tokens.add(access);
    return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3599).put("token_type", "Bearer");
  }

  // ---- calendar API ----

  private Object calendarApi(Req r) {
    if (r.is("GET", "colors")) {
      return new JSONObject().put("kind", "calendar#colors").put("updated", "2012-02-14T00:00:00.000Z")
          .put("calendar", palette(CALENDAR_COLORS)).put("event", palette(EVENT_COLORS));
    }
    if (r.is("POST", "freeBusy")) return freeBusy(r.json());
    if (r.is("POST", "channels", "stop")) {
      JSONObject b = r.json();
      if (!b.optString("resourceId").equals(channels.get(b.optString("id")))) {
        throw fail(404, "Channel '" + b.optString("id") + "' not found.");
      }
      channels.remove(b.optString("id"));
      return null;
    }
    if (r.seg.size() >= 3 && r.seg.get(0).equals("users") && r.seg.get(1).equals("me")) return userApi(r);
    if (r.is("POST", "calendars")) {
      JSONObject b = r.json();
      if (b.optString("summary").isEmpty()) throw fail(400, "Missing title.");
      String id = rid(26) + "@group.example.com";
      addCalendar(id, b, new JSONObject().put("dataOwner", OWNER));
      return calendars.get(id);
    }
    if (r.seg.isEmpty() || !r.seg.get(0).equals("calendars") || r.seg.size() < 2) throw fail(404, "Not Found");
    String cid = cal(r.seg.get(1));
    if (r.is("GET", "calendars", "*")) return calendars.get(cid);
    if (r.is("PATCH", "calendars", "*") || r.is("PUT", "calendars", "*")) {
      JSONObject b = r.json();
      JSONObject c = calendars.get(cid);
      if (r.method.equals("PUT")) {
        if (b.optString("summary").isEmpty()) throw fail(400, "Missing title.");
        for (String k : CALENDAR_FIELDS) c.remove(k);
      }
      copy(b, c, CALENDAR_FIELDS);
      return c.put("timeZone", c.optString("timeZone", "UTC")).put("etag", tag());
    }
    if (r.is("DELETE", "calendars", "*")) {
      if (cid.equals(OWNER)) throw fail(400, "Cannot delete primary calendar.");
      calendars.remove(cid);
      calendarList.remove(cid);
      events.remove(cid);
      acls.remove(cid);
      return null;
    }
    if (r.seg.size() >= 3 && r.seg.get(2).equals("acl")) return aclApi(r, cid);
    if (r.seg.size() >= 3 && r.seg.get(2).equals("events")) return eventApi(r, cid);
    throw fail(404, "Not Found");
  }

  private Object userApi(Req r) {
    if (r.is("GET", "users", "me", "calendarList")) {
      List<JSONObject> items = new ArrayList<>();
      for (String id : calendarList.keySet()) {
        if (r.flag("showHidden") || !calendarList.get(id).optBoolean("hidden")) items.add(entry(id));
      }
      return page("calendar#calendarList", items, r, 250);
    }
    if (r.is("GET", "users", "me", "calendarList", "*")) {
      String id = cal(r.seg.get(3));
      if (!calendarList.containsKey(id)) throw fail(404, "Not Found");
      return entry(id);
    }
    if (r.is("POST", "users", "me", "calendarList")) {
      JSONObject b = r.json();
      if (b.optString("id").isEmpty()) throw fail(400, "Missing id.");
      String id = cal(b.optString("id"));
      JSONObject e = calendarList.computeIfAbsent(id, k -> new JSONObject().put("accessRole", "owner"));
      copy(b, e, ENTRY_FIELDS);
      e.put("etag", tag());
      return entry(id);
    }
    if (r.is("POST", "users", "me", "calendarList", "watch")) return watch(r, "/users/me/calendarList");
    if (r.is("GET", "users", "me", "settings")) return page("calendar#settings", new ArrayList<>(settings.values()), r, 250);
    if (r.is("GET", "users", "me", "settings", "*")) {
      JSONObject s = settings.get(r.seg.get(3));
      if (s == null) throw fail(404, "Not Found");
      return s;
    }
    if (r.is("POST", "users", "me", "settings", "watch")) return watch(r, "/users/me/settings");
    throw fail(404, "Not Found");
  }

  private void addCalendar(String id, JSONObject body, JSONObject entry) {
    JSONObject c = copy(body, new JSONObject(), CALENDAR_FIELDS);
    calendars.put(id, c.put("kind", "calendar#calendar").put("etag", tag()).put("id", id).put("timeZone", c.optString("timeZone", "UTC")));
    String color = CALENDAR_COLORS.substring(2, 9);
    calendarList.put(id, entry.put("etag", tag()).put("colorId", "1").put("backgroundColor", color).put("foregroundColor", "#1d1d1d")
        .put("selected", true).put("accessRole", "owner").put("defaultReminders", new JSONArray()));
    events.put(id, new LinkedHashMap<>());
    acls.put(id, new LinkedHashMap<>());
    aclRule(id, "owner", "user", OWNER);
  }

  /** A calendar list entry: the calendar's own fields over the user's list fields. */
  private JSONObject entry(String id) {
    JSONObject e = new JSONObject(calendarList.get(id).toString());
    copy(calendars.get(id), e, CALENDAR_FIELDS);
    return e.put("kind", "calendar#calendarListEntry").put("id", id);
  }

  /** Resolves "primary" and checks that the calendar exists. */
  private String cal(String id) {
    String cid = id.equals("primary") ? OWNER : id;
    if (!calendars.containsKey(cid)) throw fail(404, "Not Found");
    return cid;
  }

  private JSONObject watch(Req r, String path) {
    JSONObject b = r.json();
    String id = b.optString("id");
    String address = b.optString("address");
    String type = b.optString("type");
    if (id.isEmpty() || address.isEmpty()) throw fail(400, id.isEmpty() ? "Missing channel id." : "Missing channel address.");
    if (!type.equalsIgnoreCase("web_hook") && !type.equalsIgnoreCase("webhook")) throw fail(400, "Unknown channel type: " + type);
    if (!address.startsWith("https://")) throw fail(400, "WebHook callback must be HTTPS: " + address);
    long ttl = 604800;
    JSONObject params = b.optJSONObject("params");
    if (params != null && params.has("ttl")) {
      try {
        ttl = Long.parseLong(params.get("ttl").toString());
      } catch (NumberFormatException e) {
        throw fail(400, "Invalid ttl value: " + params.get("ttl"));
      }
    }
    String resourceId = rid(27);
    channels.put(id, resourceId);
    JSONObject channel = new JSONObject().put("kind", "api#channel").put("id", id).put("resourceId", resourceId)
        .put("resourceUri", baseUrl() + "/calendar/v3" + path + "?alt=json")
        .put("expiration", String.valueOf(System.currentTimeMillis() + ttl * 1000));
    return b.has("token") ? channel.put("token", b.get("token")) : channel;
  }

  private static JSONObject palette(String spec) {
    JSONObject colors = new JSONObject();
    for (String pair : spec.split(",")) {
      String[] idColor = pair.split(":");
      colors.put(idColor[0], new JSONObject().put("background", idColor[1]).put("foreground", "#1d1d1d"));
    }
    return colors;
  }

  // ---- access control rules ----

  private JSONObject aclRule(String cid, String role, String type, String value) {
    String id = type.equals("default") ? "default" : type + ":" + value;
    JSONObject scope = new JSONObject().put("type", type);
    if (!type.equals("default")) scope.put("value", value);
    JSONObject rule = new JSONObject().put("kind", "calendar#aclRule").put("etag", tag()).put("id", id).put("scope", scope).put("role", role);
    acls.get(cid).put(id, rule);
    return rule;
  }

  private Object aclApi(Req r, String cid) {
    Map<String, JSONObject> rules = acls.get(cid);
    if (r.is("GET", "calendars", "*", "acl")) return page("calendar#acl", new ArrayList<>(rules.values()), r, 250);
    if (r.is("POST", "calendars", "*", "acl", "watch")) return watch(r, "/calendars/" + cid + "/acl");
    if (r.is("POST", "calendars", "*", "acl")) {
      JSONObject b = r.json();
      JSONObject scope = b.optJSONObject("scope");
      String type = scope == null ? "" : scope.optString("type");
      if (!ROLES.contains(b.optString("role"))) throw fail(400, "Invalid role.");
      if (!SCOPES.contains(type)) throw fail(400, "Invalid scope type.");
      if (!type.equals("default") && scope.optString("value").isEmpty()) throw fail(400, "Missing scope value.");
      return aclRule(cid, b.getString("role"), type, scope.optString("value"));
    }
    if (r.seg.size() != 4) throw fail(404, "Not Found");
    JSONObject rule = rules.get(r.seg.get(3));
    if (rule == null) throw fail(404, "Not Found");
    if (r.method.equals("GET")) return rule;
    if (r.method.equals("DELETE")) {
      rules.remove(r.seg.get(3));
      return null;
    }
    if (r.method.equals("PATCH") || r.method.equals("PUT")) {
      String role = r.json().optString("role", r.method.equals("PATCH") ? rule.getString("role") : "");
      if (!ROLES.contains(role)) throw fail(400, "Invalid role.");
      return rule.put("role", role).put("etag", tag());
    }
    throw fail(404, "Not Found");
  }

  // ---- events ----

  private Object eventApi(Req r, String cid) {
    Map<String, JSONObject> evs = events.get(cid);
    if (r.is("GET", "calendars", "*", "events")) return listEvents(cid, new ArrayList<>(evs.values()), r, false);
    if (r.is("POST", "calendars", "*", "events")) return saveEvent(cid, r.json(), null, r, false);
    if (r.is("POST", "calendars", "*", "events", "watch")) return watch(r, "/calendars/" + cid + "/events");
    if (r.is("POST", "calendars", "*", "events", "quickAdd")) {
      String text = r.q("text");
      if (text == null || text.isBlank()) throw fail(400, "Required parameter: text");
      ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS).plusHours(1);
      JSONObject b = new JSONObject().put("summary", text).put("start", new JSONObject().put("dateTime", start.format(OFFSET)))
          .put("end", new JSONObject().put("dateTime", start.plusHours(1).format(OFFSET)));
      return saveEvent(cid, b, null, r, false);
    }
    if (r.is("POST", "calendars", "*", "events", "import")) {
      JSONObject b = r.json();
      String uid = b.optString("iCalUID");
      if (uid.isEmpty()) throw fail(400, "Missing iCalUID.");
      JSONObject old = evs.values().stream().filter(e -> uid.equals(e.optString("iCalUID"))).findFirst().orElse(null);
      return saveEvent(cid, b, old, r, true);
    }
    if (r.seg.size() < 4) throw fail(404, "Not Found");
    String eid = r.seg.get(3);
    if (r.is("GET", "calendars", "*", "events", "*")) {
      JSONObject e = evs.get(eid);
      return e != null ? e : instance(cid, eid);
    }
    JSONObject old = evs.get(eid);
    if (old == null) throw fail(404, "Not Found");
    if (r.is("GET", "calendars", "*", "events", "*", "instances")) return listEvents(cid, List.of(old), r, true);
    if (r.is("PATCH", "calendars", "*", "events", "*")) {
      JSONObject merged = new JSONObject(old.toString());
      merge(merged, r.json());
      return saveEvent(cid, merged, old, r, false);
    }
    if (r.is("PUT", "calendars", "*", "events", "*")) return saveEvent(cid, r.json(), old, r, false);
    if (r.is("DELETE", "calendars", "*", "events", "*")) {
      if (old.optString("status").equals("cancelled")) throw fail(410, "Resource has been deleted");
      old.put("status", "cancelled").put("updated", now()).put("etag", tag());
      return null;
    }
    if (r.is("POST", "calendars", "*", "events", "*", "move")) {
      String destination = r.q("destination");
      if (destination == null || destination.isEmpty()) throw fail(400, "Required parameter: destination");
      String dest = cal(destination);
      evs.remove(eid);
      old.put("updated", now()).put("etag", tag()).put("htmlLink", htmlLink(eid, dest));
      events.get(dest).put(eid, old);
      return old;
    }
    throw fail(404, "Not Found");
  }

  /** An instance of a recurring event, by the id "masterId_start" that the expansion gives it. */
  private JSONObject instance(String cid, String eid) {
    int cut = eid.lastIndexOf('_');
    JSONObject master = cut > 0 ? events.get(cid).get(eid.substring(0, cut)) : null;
    if (master != null) {
      for (JSONObject i : expand(cid, master, null)) {
        if (i.getString("id").equals(eid)) return i;
      }
    }
    throw fail(404, "Not Found");
  }

  /**
   * Lists events (or, with instances, the occurrences of one): cancelled ones only with showDeleted
   * or updatedMin, then eventTypes, iCalUID, q, updatedMin and the timeMin/timeMax overlap, with
   * recurring events expanded when singleEvents is true.
   */
  private JSONObject listEvents(String cid, List<JSONObject> source, Req r, boolean instances) {
    Long timeMin = time(r.q("timeMin"));
    Long timeMax = time(r.q("timeMax"));
    Long updatedMin = time(r.q("updatedMin"));
    boolean deleted = r.flag("showDeleted") || updatedMin != null;
    List<String> types = r.query.get("eventTypes");
    String text = r.q("q") == null ? null : r.q("q").toLowerCase();
    List<JSONObject> items = new ArrayList<>();
    for (JSONObject e : source) {
      if ((!deleted && e.optString("status").equals("cancelled")) || (types != null && !types.contains(e.optString("eventType", "default")))
          || (r.q("iCalUID") != null && !r.q("iCalUID").equals(e.optString("iCalUID")))
          || (updatedMin != null && Instant.parse(e.getString("updated")).toEpochMilli() < updatedMin)) {
        continue;
      }
      String words = e.optString("summary") + "\n" + e.optString("description") + "\n" + e.optString("location");
      if (text != null && !words.toLowerCase().contains(text)) {
        continue;
      }
      List<JSONObject> occurrences = expand(cid, e, timeMax);
      boolean any = false;
      for (JSONObject o : occurrences) {
        boolean hit = (timeMax == null || millis(cid, o, "start") < timeMax) && (timeMin == null || millis(cid, o, "end") > timeMin);
        any |= hit;
        if (hit && (instances || r.flag("singleEvents"))) items.add(o);
      }
      if (any && !instances && !r.flag("singleEvents")) items.add(e);
    }
    if ("updated".equals(r.q("orderBy"))) items.sort(Comparator.comparing(e -> e.getString("updated")));
    JSONObject c = calendars.get(cid);
    String updated = items.stream().map(e -> e.getString("updated")).max(String::compareTo).orElse(STAMP.format(Instant.now()));
    return page("calendar#events", items, r, 2500).put("summary", c.optString("summary")).put("timeZone", c.getString("timeZone"))
        .put("updated", updated).put("accessRole", "owner").put("defaultReminders", calendarList.containsKey(cid)
            ? calendarList.get(cid).optJSONArray("defaultReminders") : new JSONArray());
  }

  /** Stores an event: insert (old null), update/patch (old given) or import (imported). */
  private JSONObject saveEvent(String cid, JSONObject body, JSONObject old, Req r, boolean imported) {
    String tz = calendars.get(cid).getString("timeZone");
    JSONObject e = new JSONObject(body.toString());
    for (String k : new String[] {"kind", "etag", "created", "updated", "htmlLink", "creator", "recurringEventId"}) e.remove(k);
    if (!imported) {
      e.remove("iCalUID");
      e.remove("organizer");
    }
    // Without these flags the service leaves attachments and conference data as they were.
    if (!r.flag("supportsAttachments")) {
      e.remove("attachments");
      if (old != null && old.has("attachments")) e.put("attachments", old.get("attachments"));
    }
    if (r.q("conferenceDataVersion") == null || r.q("conferenceDataVersion").equals("0")) {
      e.remove("conferenceData");
      if (old != null && old.has("conferenceData")) e.put("conferenceData", old.get("conferenceData"));
    }
    ZonedDateTime start = when(e, "start", tz);
    if (when(e, "end", tz).isBefore(start)) throw fail(400, "The specified time range is empty.");
    rule(e);
    JSONArray attachments = e.optJSONArray("attachments");
    for (int i = 0; attachments != null && i < attachments.length(); i++) {
      JSONObject a = attachments.optJSONObject(i);
      if (a == null || a.optString("fileUrl").isEmpty()) throw fail(400, "Missing attachment fileUrl.");
      Matcher m = FILE_ID.matcher(a.getString("fileUrl"));
      if (m.find()) {
        JSONObject file = files.get(m.group(1));
        a.put("fileId", m.group(1));
        if (file != null) {
          a.put("title", a.optString("title", file.getString("name"))).put("mimeType", a.optString("mimeType", file.getString("mimeType")));
        }
      }
      if (a.has("mimeType")) a.put("iconLink", "https://icons.example.com/16/type/" + a.getString("mimeType"));
    }
    Map<String, JSONObject> evs = events.get(cid);
    String id = old != null ? old.getString("id") : e.optString("id");
    if (old == null && id.isEmpty()) {
      id = rid(26);
    } else if (old == null && evs.containsKey(id)) {
      throw fail(409, "The requested identifier already exists.");
    }
    String now = now();
    JSONObject self = new JSONObject().put("email", OWNER).put("self", true);
    e.put("id", id).put("kind", "calendar#event").put("etag", tag()).put("updated", now).put("htmlLink", htmlLink(id, cid))
        .put("created", old != null ? old.get("created") : now).put("creator", old != null ? old.get("creator") : self);
    if (!e.has("organizer")) e.put("organizer", old != null ? old.get("organizer") : self);
    if (!e.has("iCalUID")) e.put("iCalUID", old != null ? old.getString("iCalUID") : id + "@example.com");
    if (!e.has("status")) e.put("status", "confirmed");
    if (!e.has("sequence")) e.put("sequence", old != null ? old.optInt("sequence") : 0);
    if (!e.has("eventType")) e.put("eventType", "default");
    if (!e.has("reminders")) e.put("reminders", new JSONObject().put("useDefault", true));
    evs.put(id, e);
    return e;
  }

  private String htmlLink(String eventId, String cid) {
    String eid = Base64.getUrlEncoder().withoutPadding().encodeToString((eventId + " " + cid).getBytes(StandardCharsets.UTF_8));
    return baseUrl() + "/calendar/event?eid=" + eid;
  }

  /** Patch semantics: objects merge field by field, null removes, anything else (arrays too) replaces. */
  private static void merge(JSONObject into, JSONObject patch) {
    for (String k : patch.keySet()) {
      Object v = patch.get(k);
      boolean when = v instanceof JSONObject o && (o.has("date") || o.has("dateTime"));
      if (v == JSONObject.NULL) {
        into.remove(k);
      } else if (v instanceof JSONObject o && !when && into.opt(k) instanceof JSONObject) {
        merge(into.getJSONObject(k), o);
      } else {
        into.put(k, v);
      }
    }
  }

  // ---- times and recurrence ----

  /** The start or end of an event: dateTime with an offset, or local with a timeZone, or an all-day date in the calendar's zone. */
  private static ZonedDateTime when(JSONObject event, String key, String calendarZone) {
    JSONObject o = event.optJSONObject(key);
    if (o == null || (!o.has("date") && !o.has("dateTime"))) throw fail(400, "Missing " + key + " time.");
    ZoneId zone = null;
    try {
      zone = o.has("timeZone") ? ZoneId.of(o.getString("timeZone")) : null;
    } catch (DateTimeException | JSONException e) {
      throw fail(400, "Invalid time zone definition for " + key + " time.");
    }
    try {
      if (!o.has("dateTime")) return LocalDate.parse(o.getString("date")).atStartOfDay(ZoneId.of(calendarZone));
      String text = o.getString("dateTime");
      OffsetDateTime t;
      try {
        t = OffsetDateTime.parse(text);
      } catch (DateTimeException e) {
        LocalDateTime local = LocalDateTime.parse(text);
        if (zone == null) throw fail(400, "Missing time zone definition for " + key + " time.");
        return local.atZone(zone);
      }
      return zone == null ? t.toZonedDateTime() : t.atZoneSameInstant(zone);
    } catch (DateTimeException | JSONException e) {
      throw fail(400, "Invalid " + key + " time.");
    }
  }

  private long millis(String cid, JSONObject event, String key) {
    return when(event, key, calendars.get(cid).getString("timeZone")).toInstant().toEpochMilli();
  }

  /** A timeMin/timeMax/updatedMin query value (RFC 3339 with an offset) in epoch milliseconds. */
  private static Long time(String text) {
    try {
      return text == null ? null : OffsetDateTime.parse(text).toInstant().toEpochMilli();
    } catch (DateTimeException e) {
      throw fail(400, "Bad Request");
    }
  }

  private record Rule(ChronoUnit unit, int interval, int count, ZonedDateTime until) {}

  /** The event's RRULE (FREQ=DAILY|WEEKLY|MONTHLY|YEARLY, INTERVAL, COUNT, UNTIL), or null if it has none. */
  private static Rule rule(JSONObject event) {
    JSONArray lines = event.optJSONArray("recurrence");
    if (lines == null || lines.isEmpty()) return null;
    if (lines.length() > 1 || !lines.optString(0).startsWith("RRULE:")) {
      throw fail(400, "This stand-in serves a single RRULE line only: " + lines);
    }
    ChronoUnit unit = null;
    int interval = 1;
    int count = 0;
    ZonedDateTime until = null;
    try {
      for (String part : lines.getString(0).substring(6).split(";")) {
        String[] kv = part.split("=", 2);
        String value = kv.length > 1 ? kv[1] : "";
        switch (kv[0]) {
          case "FREQ" -> unit = switch (value) {
            case "DAILY" -> ChronoUnit.DAYS;
            case "WEEKLY" -> ChronoUnit.WEEKS;
            case "MONTHLY" -> ChronoUnit.MONTHS;
            case "YEARLY" -> ChronoUnit.YEARS;
            default -> throw fail(400, "Invalid recurrence rule.");
          };
          case "INTERVAL" -> interval = Integer.parseInt(value);
          case "COUNT" -> count = Integer.parseInt(value);
          // UNTIL is inclusive: a date ends with its day, a UTC time with its second.
          case "UNTIL" -> until = value.length() == 8
              ? LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).plusDays(1).atStartOfDay(ZoneOffset.UTC)
              : ZonedDateTime.parse(value, INSTANCE_ID).plusSeconds(1);
          default -> throw fail(400, "This stand-in does not serve the recurrence part " + kv[0] + ".");
        }
      }
    } catch (NumberFormatException | DateTimeException e) {
      throw fail(400, "Invalid recurrence rule.");
    }
    if (unit == null || interval < 1 || count < 0) throw fail(400, "Invalid recurrence rule.");
    return new Rule(unit, interval, count, until);
  }

  /**
   * The occurrences of an event: itself when it does not recur, else its instances (at most 1000,
   * and none starting at or after the horizon), each with recurringEventId and originalStartTime.
   */
  private List<JSONObject> expand(String cid, JSONObject event, Long horizon) {
    Rule rule = rule(event);
    if (rule == null) return List.of(event);
    String tz = calendars.get(cid).getString("timeZone");
    ZonedDateTime start = when(event, "start", tz);
    ZonedDateTime end = when(event, "end", tz);
    boolean allDay = !event.getJSONObject("start").has("dateTime");
    List<JSONObject> out = new ArrayList<>();
    for (int n = 0; n < 1000 && (rule.count() == 0 || n < rule.count()); n++) {
      ZonedDateTime s = start.plus((long) n * rule.interval(), rule.unit());
      if ((rule.until() != null && !s.isBefore(rule.until())) || (horizon != null && s.toInstant().toEpochMilli() >= horizon)) break;
      ZonedDateTime e = allDay ? s.plusDays(ChronoUnit.DAYS.between(start.toLocalDate(), end.toLocalDate()))
          : s.plus(Duration.between(start, end));
      JSONObject i = new JSONObject(event.toString());
      i.remove("recurrence");
      String suffix = allDay ? s.toLocalDate().format(DateTimeFormatter.BASIC_ISO_DATE) : INSTANCE_ID.format(s);
      out.add(i.put("id", event.getString("id") + "_" + suffix).put("recurringEventId", event.getString("id"))
          .put("start", stamp(event.getJSONObject("start"), s, allDay)).put("end", stamp(event.getJSONObject("end"), e, allDay))
          .put("originalStartTime", stamp(event.getJSONObject("start"), s, allDay)));
    }
    return out;
  }

  private static JSONObject stamp(JSONObject like, ZonedDateTime t, boolean allDay) {
    if (allDay) return new JSONObject().put("date", t.toLocalDate().toString());
    JSONObject o = new JSONObject().put("dateTime", t.format(OFFSET));
    return like.has("timeZone") ? o.put("timeZone", like.get("timeZone")) : o;
  }

  /** Busy times of each asked calendar: its opaque, not cancelled events merged and cut to the window. */
  private JSONObject freeBusy(JSONObject b) {
    if (!b.has("timeMin") || !b.has("timeMax")) {
      throw fail(400, b.has("timeMin") ? "Missing timeMax parameter." : "Missing timeMin parameter.");
    }
    long min = time(b.optString("timeMin"));
    long max = time(b.optString("timeMax"));
    if (max < min) throw fail(400, "The specified time range is empty.");
    JSONObject result = new JSONObject();
    JSONArray items = b.optJSONArray("items");
    for (int n = 0; items != null && n < items.length(); n++) {
      String id = items.optJSONObject(n) == null ? "" : items.getJSONObject(n).optString("id");
      String cid = id.equals("primary") ? OWNER : id;
      if (!calendars.containsKey(cid)) {
        result.put(id, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("reason", "notFound")))
            .put("busy", new JSONArray()));
        continue;
      }
      List<long[]> spans = new ArrayList<>();
      for (JSONObject e : events.get(cid).values()) {
        if (e.optString("status").equals("cancelled") || e.optString("transparency").equals("transparent")) continue;
        for (JSONObject o : expand(cid, e, max)) {
          long s = millis(cid, o, "start");
          long t = millis(cid, o, "end");
          if (s < max && t > min) spans.add(new long[] {Math.max(s, min), Math.min(t, max)});
        }
      }
      spans.sort(Comparator.comparingLong(s -> s[0]));
      List<long[]> merged = new ArrayList<>();
      for (long[] s : spans) {
        long[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
        if (last != null && s[0] <= last[1]) {
          last[1] = Math.max(last[1], s[1]);
        } else {
          merged.add(s);
        }
      }
      JSONArray busy = new JSONArray();
      for (long[] s : merged) {
        busy.put(new JSONObject().put("start", Instant.ofEpochMilli(s[0]).toString()).put("end", Instant.ofEpochMilli(s[1]).toString()));
      }
      result.put(id, new JSONObject().put("busy", busy));
    }
    return new JSONObject().put("kind", "calendar#freeBusy").put("timeMin", STAMP.format(Instant.ofEpochMilli(min)))
        .put("timeMax", STAMP.format(Instant.ofEpochMilli(max))).put("calendars", result);
  }

  // ---- file storage ----

  private Object driveApi(Req r) {
    if (r.is("POST", "files")) {
      JSONObject b = r.json();
      byte[] data;
      try {
        data = Base64.getDecoder().decode(b.optString("content"));
      } catch (IllegalArgumentException e) {
        throw fail(400, "Invalid content: not base64.");
      }
      String id = rid(33);
      JSONObject file = new JSONObject().put("kind", "drive#file").put("id", id).put("name", b.optString("name", "Untitled"))
          .put("mimeType", b.optString("mimeType", "application/octet-stream")).put("size", String.valueOf(data.length));
      files.put(id, file);
      fileData.put(id, data);
      return file;
    }
    JSONObject file = r.seg.size() >= 2 && r.seg.get(0).equals("files") ? files.get(r.seg.get(1)) : null;
    if (file == null) throw fail(404, r.seg.size() >= 2 ? "File not found: " + r.seg.get(1) + "." : "Not Found");
    if (r.is("GET", "files", "*") && "media".equals(r.q("alt"))) return new Raw(file.getString("mimeType"), fileData.get(file.getString("id")));
    if (r.is("GET", "files", "*")) return file;
    if (r.is("GET", "files", "*", "export")) {
      if (r.q("mimeType") == null || r.q("mimeType").isEmpty()) throw fail(400, "Required parameter: mimeType");
      return new Raw(r.q("mimeType"), fileData.get(file.getString("id")));
    }
    throw fail(404, "Not Found");
  }

  // ---- small helpers ----

  /** One page of a list: maxResults (default 250, at most cap) from the offset in pageToken. */
  private JSONObject page(String kind, List<JSONObject> all, Req r, int cap) {
    int max = 250;
    int from = 0;
    try {
      max = r.q("maxResults") == null ? max : Math.min(cap, Integer.parseInt(r.q("maxResults")));
    } catch (NumberFormatException e) {
      max = 0;
    }
    if (max < 1) throw fail(400, "Invalid Value");
    try {
      from = r.q("pageToken") == null ? 0 : Integer.parseInt(r.q("pageToken"));
    } catch (NumberFormatException e) {
      from = -1;
    }
    if (from < 0 || from > all.size()) throw fail(400, "Invalid page token.");
    JSONObject page = new JSONObject().put("kind", kind).put("etag", tag())
        .put("items", new JSONArray(all.subList(from, Math.min(all.size(), from + max))));
    return from + max < all.size() ? page.put("nextPageToken", String.valueOf(from + max)) : page;
  }

  private static JSONObject copy(JSONObject from, JSONObject into, String... keys) {
    for (String k : keys) {
      if (from.has(k)) into.put(k, from.get(k));
    }
    return into;
  }

  private String tag() {
    return "\"" + (++etags) + "\"";
  }

  /** The current time, strictly later than the last one given, so "updated" orders writes. */
  private String now() {
    clock = Math.max(System.currentTimeMillis(), clock + 1);
    return STAMP.format(Instant.ofEpochMilli(clock));
  }

  private static String rid(int length) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) sb.append("0123456789abcdefghijklmnopqrstuv".charAt(ThreadLocalRandom.current().nextInt(32)));
    return sb.toString();
  }
}
