/*
 * Declares an ApplicationException subtype that adds no members of its own.
 */
package ValvaNix;

@SuppressWarnings("serial")
class FallbackException extends ApplicationException {
}
