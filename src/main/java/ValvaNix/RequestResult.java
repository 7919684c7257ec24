/*
 * The response of one finished request step: a state plus one list of values stored under the key
 * the constructor is given. getList always reads the Rows key, so it returns null when another key
 * was given.
 */
package ValvaNix;

import java.util.Hashtable;
import java.util.List;

/**
 * The response of one step of a request: a state and the values gathered under one key.
 */
class RequestResult implements ServerResponse {
  private final ResponseState state;
  private final Hashtable<ResponseKey, List<Object>> values = new Hashtable<ResponseKey, List<Object>>();
  private final Hashtable<Object, Object> properties = new Hashtable<Object, Object>();

  RequestResult(ResponseState state, ResponseKey key, List<Object> values) {
    this.state = state;
    // Hashtable refuses nulls, so a null key or a null list throws NullPointerException here.
    this.values.put(key, values);
  }

  @Override
  public ResponseState getState() {
    return state;
  }

  @Override
  public List<Object> getList() {
    return values.get(ResponseKey.Rows);
  }

  @Override
  public Hashtable<ResponseKey, List<Object>> getMergedValues() {
    return values;
  }

  @Override
  public Hashtable<Object, Object> getProperties() {
    return properties;
  }
}
