package ValvaNix;

/**
 * Lets an op ask for another page even when the page it read gave no rows.
 */
public class PageProvider {
  /**
   * Null until a token is set.
   */
  private String nextPageToken;

  public void setNextPageToken(String nextPageToken) {
    this.nextPageToken = nextPageToken;
  }

  public String getNextPageToken() {
    return nextPageToken;
  }
}
