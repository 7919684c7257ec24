package ValvaNix;

import java.util.ArrayList;
import java.util.List;

/**
 * Pivot operator: each pivot value named in the expression becomes an output column, and every
 * input row's last value is collected into a single PivotResult.
 */
class PivotQuery extends GroupingOperator {
    //
    // pivot data.
    //
    // Values of the pivot column.
    private List<String> pivotValues;
    private boolean countAggregation;

    //
    // the pivot result.
    //
    private PivotResult pivotResult;

    /**
     * The grouping base is built from the expression's operand; the pivot values come from the
     * expression's own parameters.
     */
    public PivotQuery(Expression expression, QueryOperator parentOperator) throws Exception {
        super(expression.getExpression(), parentOperator);
        this.readPivotData(expression);
    }

    private void readPivotData(Expression expression) throws Exception {
        // At least two parameters are needed: the aggregation marker at index 0 and one or more
        // pivot values after it. Zero or one parameter is rejected.
        if ((expression.getArguments() == null) || ((expression.getArguments().size()) < 2)) {
            throw ExceptionUtil.wrap(new QueryException(ErrorType.SQL, 393217, "Wrong pivot data."));
        }

        // init the pivot values, first parameter is the aggregation marker
        this.pivotValues = new ArrayList<>();
        // Starts at index 1 because index 0 holds the aggregation marker, not a pivot value.
        // Duplicate values are kept, so they would give duplicate column names.
        for (int index = 1; index < expression.getArguments().size(); index++) {
            Operand param = expression.getArguments().get(index);
            String value = ((LiteralExpression) param).getDefinition().asString(null);
            this.pivotValues.add(value);
        }

        // get the aggregation flag;
        String aggFlag = ((LiteralExpression) expression.getArguments().get(0)).getDefinition().asString(null);
        // Count aggregation is on only when the marker equals this sentinel name; any other text
        // turns it off.
        this.countAggregation = Strings.equalsIgnoreCase(aggFlag, "_@@@PIVOT_COUNT_AGGREGATION@@@_");
    }

    @Override
    public void skipExcludedRow(ColumnValue row, ColumnValue nextRow) {
        // A following row whose column is one of the pivot values stays with the current group, so
        // the base skip logic is bypassed for it.
        if (nextRow != null) {
            // if the nextRow's value is one of pivot value (should be keep together with group by columns)
            // then don't skip the group
            for (String value : this.pivotValues) {
                if (Strings.equalsIgnoreCase(nextRow.getColumnName(), value)) {
                    return;
                }
            }
        }
        super.skipExcludedRow(row, nextRow);
    }

    @Override
    public void initialize(TableDescriptor descriptor) throws Exception {
        super.initialize(descriptor);
        // Must run after super.initialize so the group columns are already known when the result
        // is built.
        this.pivotResult = new PivotResult(this.getGroupColumns(), pivotValues, this.countAggregation);
    }

    /**
     * Left empty on purpose, so the pivot query does no base preparation step.
     */
    @Override
    protected void prepare(TableDescriptor descriptor) throws Exception {
    }

    @Override
    protected ColumnInfo[] createPivotColumns() throws Exception {
        QueryOperator[] sourceOperators = this.getChildren();
        // Needs at least one child operator, since the first child's last output column supplies
        // the type of every pivot column.
        if ((sourceOperators == null) || (sourceOperators.length < 1)) {
            throw ExceptionUtil.wrap(new QueryException(ErrorType.SQL, 393217, "Pivot column should be specified."));
        }

        // prepare the column info.

        // the last column info is for the pivot value, as the value comes from the last column.
        // it used as the source to get all the other column's
        // structure/properties (typeid, etc.)
        ColumnInfo templateColumn = sourceOperators[0].getColumnInfo(sourceOperators[0].getOutputColumns(), sourceOperators[0].getOutputColumns().length - 1);
        // One output column per pivot value, in the order the values were given.
        ColumnInfo[] pivotColumns = new ColumnInfo[this.pivotValues.size()];

        // each pivot value becomes a column name
        int index = 0;
        for (String value : this.pivotValues) {
            // copy template column, just use it's type.
            ColumnInfo currentColumn =
                    new ColumnInfo(this.getOwnerId(),
                            templateColumn.getCatalog(),
                            templateColumn.getSchema(),
                            this.getTableName(),
                            this.getTableName(),
                            value,
                            value,
                            templateColumn.getDataType(),
                            templateColumn.getTypeName(),
                            templateColumn.getColumnSize(),
                            templateColumn.getPrecision(),
                            templateColumn.getScale(),
                            templateColumn.getNullable(),
                            templateColumn.isAutoIncrement(),
                            templateColumn.isCaseSensitive(),
                            templateColumn.isReadOnly(),
                            templateColumn.isSearchable(),
                            templateColumn.isSigned(),
                            templateColumn.getDefaultValue(),
                            null,
                            null,
                            null);
            // Each column takes its name and label from the pivot value; every type property is
            // copied from the template column.
            pivotColumns[index++] = currentColumn;
        }

        return pivotColumns;
    }

    @Override
    protected ResultTable buildResult(Row inputRow) throws Exception {
        //
        // store value into the pivot result.
        //
        // The pivot column is the last one of the row.
        //
        this.pivotResult.add(inputRow.getColumnValue(inputRow.size() - 1));
        // Every call returns the same shared PivotResult, which keeps growing across rows.
        return this.pivotResult;
    }

    @Override
    protected ColumnValue getCell(ResultTable result, int index) throws Exception {
        return (ColumnValue) this.pivotResult.getValue(index);
    }
}
