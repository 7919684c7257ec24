/*
 * Groups four ParamList holders, each created empty by the constructor.
 */
package ValvaNix;

class ParameterSets {
  public ParamList primary;
  public ParamList secondary;
  public ParamList tertiary;
  public ParamList quaternary;

  public ParameterSets() {
    this.primary = new ParamList();
    this.secondary = new ParamList();
    this.tertiary = new ParamList();
    this.quaternary = new ParamList();
  }
}
