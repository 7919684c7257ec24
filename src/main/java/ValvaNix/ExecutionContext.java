package ValvaNix;

import java.util.Hashtable;
import java.util.Map;

/**
 * What a statement runs with: the connection's settings are one. The engine leaves hints here
 * about what it pushed to the service, and tells a registered CriteriaListener the WHERE
 * comparisons it meets.
 */
public class ExecutionContext {
  /**
   * A Hashtable, so a null hint key or value throws.
   */
  private final Map<String, String> hints = new Hashtable<String, String>();
  private CriteriaListener criteriaListener;

  public Map<String, String> getHints() {
    return hints;
  }

  public CriteriaListener getCriteriaListener() {
    return criteriaListener;
  }

  public void setCriteriaListener(CriteriaListener criteriaListener) {
    this.criteriaListener = criteriaListener;
  }
}
