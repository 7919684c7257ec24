package ValvaNix;

/**
 * All four holders exist from construction, so none starts null.
 */
class ValueGroup
{
  public ValueHolder primary = new ValueHolder();
  public ValueHolder secondary = new ValueHolder();
  public ValueHolder tertiary = new ValueHolder();
  public ValueHolder quaternary = new ValueHolder();
}
