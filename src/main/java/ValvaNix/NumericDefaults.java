/*
 * Sets up a NumericBase with fixed configure arguments and scale 3.
 */
package ValvaNix;

class NumericDefaults extends NumericBase {
  public NumericDefaults() {
    this.configure(24, 1, false);
    this.scale = 3;
  }
}
