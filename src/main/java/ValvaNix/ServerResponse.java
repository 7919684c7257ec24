package ValvaNix;

import java.util.Hashtable;
import java.util.List;

/**
 * What a request gave: whether its rows are complete, its rows, the values it gathered by key and
 * its properties.
 */
public interface ServerResponse {
  ResponseState getState();

  List<Object> getList();

  /**
   * Both tables are Hashtables, so neither may hold a null key or value.
   */
  Hashtable<ResponseKey, List<Object>> getMergedValues();

  Hashtable<Object, Object> getProperties();
}
