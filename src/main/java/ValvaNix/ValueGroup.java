/*
 * Groups four ValueHolder slots, each an anonymous subclass constructed with null.
 */
package ValvaNix;

class ValueGroup
{
  public ValueHolder primary = new ValueHolder(null) {};
  public ValueHolder secondary = new ValueHolder(null) {};
  public ValueHolder tertiary = new ValueHolder(null) {};
  public ValueHolder quaternary = new ValueHolder(null) {};
}
