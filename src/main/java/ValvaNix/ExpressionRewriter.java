package ValvaNix;

/**
 * Rewrites the items it matches into another expression before they are evaluated.
 */
public interface ExpressionRewriter {
  boolean matches(NamedItem source);

  Operand rewrite(NamedItem source) throws Exception;
}
