package ValvaNix;

/**
 * A cursor that counts its rows as it reads them.
 */
public interface CountCursor extends RowCursor {
}
