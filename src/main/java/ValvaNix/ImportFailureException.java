/*
 * Declares an exception type with no members beyond those of SqlException.
 */
package ValvaNix;

public class ImportFailureException extends SqlException
{
}
