package ValvaNix;

/**
 * The matches found at one position, in rising length: len[i] bytes at distance dist[i] + 1.
 */
final class MatchList
{
  final int[] len;
  final int[] dist;
  /**
   * Only the first count entries of len and dist hold matches.
   */
  int count = 0;

  MatchList(int size)
  {
    this.len = new int[size];
    this.dist = new int[size];
  }
}
