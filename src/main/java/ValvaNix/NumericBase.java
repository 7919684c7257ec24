package ValvaNix;

/**
 * The precision, scale and signedness of a numeric type.
 */
abstract class NumericBase {
  int precision;
  int scale;
  boolean unsigned;

  /**
   * All three properties are set together.
   */
  protected void configure(int precision, int scale, boolean unsigned) {
    this.precision = precision;
    this.scale = scale;
    this.unsigned = unsigned;
  }
}
