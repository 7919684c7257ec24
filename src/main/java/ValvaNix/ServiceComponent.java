/*
 * Contract for a component that can be activated, checked, and resolves names.
 */
package ValvaNix;

interface ServiceComponent
{
  void setActive(boolean active) throws Exception;

  boolean isReady()
    throws Exception;

  String resolveName(String name)
    throws Exception;

  boolean accepts(ElementInfo element);
}
