package ValvaNix;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock for the driver's wrappers, held from acquire() until close(): the calls made while it
 * is held are serialized.
 */
public class AutoCloseableLock implements AutoCloseable {
  /**
   * The lock is static, so it is one lock for every caller.
   */
  private static final ReentrantLock LOCK = new ReentrantLock();
  private static final AutoCloseableLock HELD = new AutoCloseableLock();

  public static AutoCloseableLock acquire() {
    LOCK.lock();
    // Every call returns the same instance. Use it in try-with-resources so close() unlocks. The
    // lock is reentrant, so nested acquires need as many closes.
    return HELD;
  }

  @Override
  public void close() {
    LOCK.unlock();
  }
}
