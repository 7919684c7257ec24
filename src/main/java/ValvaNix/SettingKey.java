package ValvaNix;

/**
 * The settings the engine reads, under these names as connection properties.
 */
public enum SettingKey {
  /** How calls are split between the source and the driver: WithoutPrecedence, Disable, FullFunction, UnregisteredFunction, or other (the source's functions first). */
  SourceResolvesFunctions,
  /** Whether the source takes a call whose column arguments come from different tables. */
  SupportServerFuncWithSeparateParams,
  /** The names of the functions the source resolves, comma-separated. */
  ServerSideFunctions,
  /** Whether the source resolves functions of a SELECT without a table. */
  SupportNoTableQuery
}
