/*
 * Maps each column to the predicates known for it and merges them as more arrive. propagate adds
 * predicates for a column, intersecting them with any already stored under the ValuePropagation
 * mode. evaluate reads a column's predicates back, normalizes them and drops unresolved ones.
 * combine and combineUnion intersect or unite two predicate maps, tolerating a null on either
 * side.
 */
package ValvaNix;

import java.util.HashMap;

class ValueMap extends HashMap<ColumnDefinition, PredicateMap> {

    /**
     * Calls intersect on whichever argument is non-null, passing the other, which may be null;
     * returns null only when both are null.
     */
    public static PredicateMap combine(PredicateMap first, PredicateMap second, TransformMode mode, EvalContext context)
            throws Exception {
        if (first != null) {
            return first.intersect(second, mode, context);
        } else if (second != null) {
            return second.intersect(first, mode, context);
        } else {
            return null;
        }
    }

    public static PredicateMap combineUnion(PredicateMap first, PredicateMap second, TransformMode mode,
        EvalContext context) throws Exception {
        if (first != null) {
            return first.union(second, mode, context);
        } else if (second != null) {
            return second.union(null, mode, context);
        } else {
            return null;
        }
    }

    public void propagate(ColumnDefinition column, PredicateMap predicates, EvalContext context) throws Exception {
        if (predicates == null) {
            return;
        }

        PredicateMap existing = this.containsKey(column) ? get(column) : null;
        if (existing == null) {
            this.put(column, predicates);
        } else {
            // When the intersection yields null, the existing entry is kept rather than removed.
            existing = combine(existing, predicates, TransformMode.ValuePropagation, context);
            if (existing != null) {
                this.put(column, existing);
            }
        }

    }

    public PredicateMap evaluate(ColumnDefinition column, int columnIndex, TransformMode mode, EvalContext context)
            throws Exception {
        PredicateMap result = null;
        if (this.containsKey(column)) {
            result = get(column);
        }

        if (result != null) {
            // The stored map goes through intersect with no second map, then through
            // removeUnresolved; either step returning null makes the result null.
            result = result.intersect(null, mode, context);
        }

        if (result != null) {
            result = result.removeUnresolved(mode);
        }

        // A negative columnIndex leaves the index unset.
        if (result != null && columnIndex >= 0) {
            result.setColumnIndex(column, columnIndex);
        }

        return result;
    }

}
