package ValvaNix;

/**
 * A set of compression settings: the highest level, the level used, and the extreme flag, plus the
 * variant a preset picks.
 */
abstract class PresetBase
{
  int maxLevel;
  int level;
  boolean extreme;
  int variant;

  /**
   * Leaves variant untouched; only the other three are set here.
   */
  protected void setValues(int maxLevel, int level, boolean extreme)
  {
    this.maxLevel = maxLevel;
    this.level = level;
    this.extreme = extreme;
  }
}
