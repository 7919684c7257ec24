package ValvaNix;

import java.util.ArrayList;

/**
 * A list of expressions: a select list, the pairs of an INSERT, or the values of IN (...).
 */
public class ExpressionList<T> extends Operand implements Iterable<T> {
  private final ArrayList<T> items = new ArrayList<T>();

  public void add(T item) {
    items.add(item);
  }

  public T get(int index) {
    return items.get(index);
  }

  public int size() {
    return items.size();
  }

  public void clear() {
    items.clear();
  }

  public T removeAt(int index) {
    // Goes by position: this calls ArrayList.remove(int), never remove(Object), even when T is
    // Integer.
    return items.remove(index);
  }

  @Override
  public java.util.Iterator<T> iterator() {
    return items.iterator();
  }
}
