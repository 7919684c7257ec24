/*
 * Wraps a JDBC ParameterMetaData so that each call reaching the delegate runs while a lock from
 * AutoCloseableLock.acquire() is held. Each forwarding method follows one pattern: it acquires the
 * lock, calls the delegate and closes the lock in finally. If the call fails, the delegate's
 * exception stays the one thrown. getImpl and isProxyFor reach the delegate directly and take no
 * lock.
 */
package ValvaNix;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class ParameterMetaDataWrapper implements ProxyWrapper, ParameterMetaData {
  private final ParameterMetaData delegate;

  public ParameterMetaDataWrapper(ParameterMetaData delegate) {
    this.delegate = delegate;
  }

  /**
   * The cast is unchecked, so a wrong T fails only where the caller uses the result, with a
   * ClassCastException.
   */
  @Override
  public <T> T getImpl() {
    return (T) this.delegate;
  }

  /**
   * This tests the wrapped object, not the wrapper. A null iface throws NullPointerException.
   */
  @Override
  public boolean isProxyFor(Class<?> iface) {
    return iface.isInstance(this.delegate);
  }

  /**
   * The lock is taken per call, in the same order a try-with-resources block would give.
   */
  @Override
  public int getParameterCount() throws SQLException {
    AutoCloseableLock lock = AutoCloseableLock.acquire();
    // thrown records the primary failure, so the finally block knows whether a close error must be
    // suppressed.
    Throwable thrown = null;
    try {
      return this.delegate.getParameterCount();
    } catch (Throwable primary) {
      thrown = primary;
      // Rethrowing a Throwable still compiles because precise rethrow sees that the try body
      // throws only SQLException or unchecked types.
      throw primary;
    } finally {
      // A null lock means there is nothing to release. After a failed call, a close error is
      // attached as suppressed. After a successful call, a close error propagates in place of the
      // return value.
      if (lock!=null) {
        if (thrown!=null) {
          try {
            lock.close();
          } catch (Throwable suppressed) {
            thrown.addSuppressed(suppressed);
          }
        } else {
          lock.close();
        }
      }
    }
  }

  /**
   * The delegate's nullability code is returned unchanged; parameter indexes follow JDBC and start
   * at 1.
   */
  @Override
  public int isNullable(int param) throws SQLException {
    AutoCloseableLock lock = AutoCloseableLock.acquire();
    Throwable thrown = null;
    try {
      return this.delegate.isNullable(param);
    } catch (Throwable primary) {
      thrown = primary;
      throw primary;
    } finally {
      if (lock!=null) {
        if (thrown!=null) {
          try {
            lock.close();
          } catch (Throwable suppressed) {
            thrown.addSuppressed(suppressed);
          }
        } else {
          lock.close();
        }
      }
    }
  }

  /**
   * isSigned follows the same lock pattern for the parameter at the given index.
   */
  @Override
  public boolean isSigned(int param) throws SQLException {
    AutoCloseableLock lock = AutoCloseableLock.acquire();
    Throwable thrown = null;
    try {
      return this.delegate.isSigned(param);
    } catch (Throwable primary) {
      thrown = primary;
      throw primary;
    } finally {
      if (lock!=null) {
        if (thrown!=null) {
          try {
            lock.close();
          } catch (Throwable suppressed) {
            thrown.addSuppressed(suppressed);
          }
        } else {
          lock.close();
        }
      }
    }
  }

  /**
   * Precision and scale are not cached, so each call takes the lock again.
   */
  @Override
  public int getPrecision(int param) throws SQLException {
    AutoCloseableLock lock = AutoCloseableLock.acquire();
    Throwable thrown = null;
    try {
      return this.delegate.getPrecision(param);
    } catch (Throwable primary) {
      thrown = primary;
      throw primary;
    } finally {
      if (lock!=null) {
        if (thrown!=null) {
          try {
            lock.close();
          } catch (Throwable suppressed) {
            thrown.addSuppressed(suppressed);
          }
        } else {
          lock.close();
        }
      }
    }
  }

  @Override
  public int getScale(int param) throws SQLException {
    AutoCloseableLock lock = AutoCloseableLock.acquire();
    Throwable thrown = null;
    try {
      return this.delegate.getScale(param);
    } catch (Throwable primary) {
      thrown = primary;
      throw primary;
    } finally {
      if (lock!=null) {
        if (thrown!=null) {
          try {
            lock.close();
          } catch (Throwable suppressed) {
            thrown.addSuppressed(suppressed);
          }
        } else {
          lock.close();
        }
      }
    }
  }

  /**
   * The java.sql.Types code comes from the delegate unchanged.
   */
  @Override
  public int getParameterType(int param) throws SQLException {
    AutoCloseableLock lock = AutoCloseableLock.acquire();
    Throwable thrown = null;
    try {
      return this.delegate.getParameterType(param);
    } catch (Throwable primary) {
      thrown = primary;
      throw primary;
    } finally {
      if (lock!=null) {
        if (thrown!=null) {
          try {
            lock.close();
          } catch (Throwable suppressed) {
            thrown.addSuppressed(suppressed);
          }
        } else {
          lock.close();
        }
      }
    }
  }

  /**
   * Name strings pass through exactly as the delegate returns them, null included.
   */
  @Override
  public String getParameterTypeName(int param) throws SQLException {
    AutoCloseableLock lock = AutoCloseableLock.acquire();
    Throwable thrown = null;
    try {
      return this.delegate.getParameterTypeName(param);
    } catch (Throwable primary) {
      thrown = primary;
      throw primary;
    } finally {
      if (lock!=null) {
        if (thrown!=null) {
          try {
            lock.close();
          } catch (Throwable suppressed) {
            thrown.addSuppressed(suppressed);
          }
        } else {
          lock.close();
        }
      }
    }
  }

  @Override
  public String getParameterClassName(int param) throws SQLException {
    AutoCloseableLock lock = AutoCloseableLock.acquire();
    Throwable thrown = null;
    try {
      return this.delegate.getParameterClassName(param);
    } catch (Throwable primary) {
      thrown = primary;
      throw primary;
    } finally {
      if (lock!=null) {
        if (thrown!=null) {
          try {
            lock.close();
          } catch (Throwable suppressed) {
            thrown.addSuppressed(suppressed);
          }
        } else {
          lock.close();
        }
      }
    }
  }

  /**
   * Returns one of the ParameterMetaData mode constants from the delegate.
   */
  @Override
  public int getParameterMode(int param) throws SQLException {
    AutoCloseableLock lock = AutoCloseableLock.acquire();
    Throwable thrown = null;
    try {
      return this.delegate.getParameterMode(param);
    } catch (Throwable primary) {
      thrown = primary;
      throw primary;
    } finally {
      if (lock!=null) {
        if (thrown!=null) {
          try {
            lock.close();
          } catch (Throwable suppressed) {
            thrown.addSuppressed(suppressed);
          }
        } else {
          lock.close();
        }
      }
    }
  }

  /**
   * Unwrapping is left entirely to the delegate, so asking for this wrapper's own class is
   * answered by the delegate, not with this object.
   */
  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    AutoCloseableLock lock = AutoCloseableLock.acquire();
    Throwable thrown = null;
    try {
      return this.delegate.unwrap(iface);
    } catch (Throwable primary) {
      thrown = primary;
      throw primary;
    } finally {
      if (lock!=null) {
        if (thrown!=null) {
          try {
            lock.close();
          } catch (Throwable suppressed) {
            thrown.addSuppressed(suppressed);
          }
        } else {
          lock.close();
        }
      }
    }
  }

  /**
   * Only the delegate's answer counts here; isProxyFor is the lock-free check of the delegate's
   * own type.
   */
  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    AutoCloseableLock lock = AutoCloseableLock.acquire();
    Throwable thrown = null;
    try {
      return this.delegate.isWrapperFor(iface);
    } catch (Throwable primary) {
      thrown = primary;
      throw primary;
    } finally {
      if (lock!=null) {
        if (thrown!=null) {
          try {
            lock.close();
          } catch (Throwable suppressed) {
            thrown.addSuppressed(suppressed);
          }
        } else {
          lock.close();
        }
      }
    }
  }
}
