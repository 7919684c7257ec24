package ValvaNix;

import java.util.List;

/**
 * Pseudo column that yields the number of the current row.
 */
public final class RowNumberColumn extends ColumnExpression {
    /**
     * The column is exposed under the fixed name _ROW_NUMBER_.
     */
    public RowNumberColumn(Expression tableSource, List<ColumnIndex> index) {
        super(tableSource, "_ROW_NUMBER_", index);
    }

    /**
     * The reader must be a RowCursor; any other RowReader fails with a cast exception.
     */
    @Override
    public Object readValue(RowReader reader, EvalContext context) throws Exception {
    	return ((RowCursor)reader).getRowNumber();
    }

    /**
     * Retrieve boolean value indicating whether the row does not always have a
     * value.
     *
     * @return false, row number always have a value
     */
    @Override
	public boolean isNullable() {
        return false;
    }

}
