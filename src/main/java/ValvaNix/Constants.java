package ValvaNix;

/**
 * Constants shared by the library parts.
 */
public final class Constants {
  /**
   * A shared zero-length array; with no elements it cannot be changed, so sharing it is harmless.
   */
  public static final byte[] EMPTY_BYTES = new byte[0];
  /** Whether only FIPS-approved algorithms may be used; this build has no such mode. */
  public static final boolean FIPS_MODE = false;

  /**
   * Holds constants only, so it is never instantiated.
   */
  private Constants() {
  }
}
