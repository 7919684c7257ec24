package ValvaNix;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects, while a DependencyFinder walks a statement's subqueries, the function calls that
 * depend on the scope of its filter.
 */
public class SubqueryVisitor {
  private final SettingsProvider settings;
  private final ScopeFilter filter;
  /**
   * getItems hands out this list itself, not a copy, so callers see later additions.
   */
  private final List<Expression> items = new ArrayList<Expression>();

  public SubqueryVisitor(SettingsProvider settings, ScopeFilter filter) {
    this.settings = settings;
    this.filter = filter;
  }

  public List<Expression> getItems() {
    return items;
  }
}
