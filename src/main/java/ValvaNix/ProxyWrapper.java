/*
 * Exposes a wrapped implementation and says which interfaces it proxies.
 */
package ValvaNix;

public abstract interface ProxyWrapper
{
  public abstract <T> T getImpl();

  public abstract boolean isProxyFor(Class<?> iface);
}
