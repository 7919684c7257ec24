/*
 * Each add walks the path one segment at a time, creating objects and arrays on the way and
 * replacing anything of another kind found there; the last segment takes the value converted by
 * its JsonValueType.
 */
package ValvaNix;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a JSON body from values put at paths such as /JSON/start/dateTime or
 * /JSON/attendees[0]/email.
 */
public class JsonBuilder {
  private final JSONObject root = new JSONObject();

  public void add(String path, String value, int type) {
    // E.g. /JSON/attendees[0]/email splits into attendees[0] and email.
    String[] parts = path.replaceFirst("^/JSON/", "").split("/");
    Object parent = root;
    for (int i = 0; i < parts.length; i++) {
      String name = parts[i];
      int index = -1;
      if (name.endsWith("]")) {
        // attendees[0] gives index 0 and name attendees.
        index = Integer.parseInt(name.substring(name.indexOf('[') + 1, name.length() - 1));
        name = name.substring(0, name.indexOf('['));
      }
      JSONObject object = (JSONObject) parent;
      boolean last = i == parts.length - 1;
      if (index < 0) {
        if (last) {
          object.put(name, valueOf(value, type));
        } else {
          if (!(object.opt(name) instanceof JSONObject)) {
            object.put(name, new JSONObject());
          }
          parent = object.get(name);
        }
        continue;
      }
      if (!(object.opt(name) instanceof JSONArray)) {
        object.put(name, new JSONArray());
      }
      JSONArray array = object.getJSONArray(name);
      if (last) {
        // JSONArray pads with nulls up to the index, e.g. index 2 on an empty array gives [null,
        // null, value].
        array.put(index, valueOf(value, type));
      } else {
        if (!(array.opt(index) instanceof JSONObject)) {
          array.put(index, new JSONObject());
        }
        parent = array.get(index);
      }
    }
  }

  private static Object valueOf(String value, int type) {
    if (value == null) {
      return JSONObject.NULL;
    }
    switch (type) {
      case JsonValueType.NUMBER:
        return new java.math.BigDecimal(value.trim());
      case JsonValueType.BOOLEAN:
        // Any text other than true, in any case, gives false.
        return Boolean.valueOf(value.trim());
      case JsonValueType.ARRAY:
        // The text must itself be a JSON array.
        return new JSONArray(value);
      default:
        return value;
    }
  }

  @Override
  public String toString() {
    return root.toString();
  }
}
