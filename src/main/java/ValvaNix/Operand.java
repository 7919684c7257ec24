package ValvaNix;

/**
 * The root of the SQL model's expressions.
 */
public abstract class Operand {
}
