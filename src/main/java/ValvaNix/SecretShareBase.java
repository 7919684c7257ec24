/*
 * Empty cloneable base type; its package-private constructor limits subclasses to this package.
 */
package ValvaNix;

public abstract class SecretShareBase implements Cloneable {
	SecretShareBase() {
	}
}
