package ValvaNix;

/**
 * Where an error comes from: the SQL text, the OAuth sign-in, or the data source.
 */
public enum ErrorType {
  SQL, OAUTH, DATA_SOURCE
}
