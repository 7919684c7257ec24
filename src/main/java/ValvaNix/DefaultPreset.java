/*
 * Preset built from values 9, 6 and false, with variant 3.
 */
package ValvaNix;

class DefaultPreset extends PresetBase
{
  public DefaultPreset()
  {
    setValues(9, 6, false);
    this.variant = 3;
  }
}
