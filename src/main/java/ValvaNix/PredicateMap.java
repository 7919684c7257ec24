/*
 * Holds one predicate per ColumnKey, ordered by the table descriptor's comparator, plus a parallel
 * table recording whether each key combines by AND or OR. intersect, union and simplify build new
 * maps key by key, drop keys whose merged predicate is null, and return null when no key survives.
 * removeUnresolved edits this map in place. combinedMode reduces the per-key modes to one.
 */
package ValvaNix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * putWithMode writes both the predicate and its mode; keys without a mode entry are treated as AND
 * by modeOf.
 */
class PredicateMap extends TreeMap<ColumnKey, Predicate> {
    private final TableDescriptor tableContext;
    private final Hashtable<ColumnKey, Mode> operators;

    public PredicateMap(ColumnKey key, Predicate predicate, TableDescriptor context) {
        this(key, predicate, context, Mode.AND);
    }

    public PredicateMap(ColumnKey key, Predicate predicate, TableDescriptor context, Mode mode) {
        super(context.getComparator());
        tableContext = context;
        operators = new Hashtable<>();
        this.putWithMode(key, predicate, mode);
    }

    /**
     * Returns the one mode shared by all keys, MIXED when any key is MIXED or two keys differ, and
     * AND when there are no keys; for example {a:AND, b:OR} gives MIXED.
     */
    public Mode combinedMode() {
        Mode mode = Mode.NULL;
        for (ColumnKey key : keySet()) {
            Mode next = this.modeOf(key);
            if (next == Mode.MIXED) {
                return Mode.MIXED;
            }
            if (mode == Mode.NULL) {
                mode = next;
                continue;
            }
            if (mode == next) continue;
            return Mode.MIXED;
        }
        if (mode == Mode.NULL) {
            mode = Mode.AND;
        }
        return mode;
    }

    private Mode modeOf(ColumnKey key) {
        return this.modeOrDefault(key, Mode.AND);
    }

    private Mode modeOrDefault(ColumnKey key, Mode fallback) {
        if (operators.containsKey(key)) {
            return operators.get(key);
        }
        return fallback;
    }

    private void putWithMode(ColumnKey key, Predicate predicate, Mode mode) {
        super.put(key, predicate);
        operators.put(key, mode);
    }

    /**
     * NULL acts as identity, equal modes are kept, and any other pair gives MIXED; for example AND
     * with OR gives MIXED.
     */
    private Mode mergeModes(Mode left, Mode right) {
        if (left == Mode.NULL) {
            return right;
        }
        if (right == Mode.NULL) {
            return left;
        }
        if (left == right) {
            return left;
        }
        return Mode.MIXED;
    }

    /**
     * Keys of this map are intersected with the matching predicate of other, or with null. Their
     * mode merges this key's mode with other's, and other falls back to this key's mode, so a key
     * other lacks keeps this mode. Keys only in other are intersected with null and keep other's
     * mode.
     */
    public PredicateMap intersect(PredicateMap other, TransformMode mode, EvalContext context) throws Exception {
        Assertions.check(mode == TransformMode.ValuePropagation || mode == TransformMode.Optimized);
        PredicateMap target = null;
        for (ColumnKey key : this.keySet()) {
            Predicate right = other != null && other.containsKey(key) ? other.get(key) : null;
            Predicate merged = get(key).intersect(right, mode, context, tableContext);
            if (merged == null) continue;
            Mode operator = other == null ? this.modeOf(key) : this.mergeModes(this.modeOf(key), other.modeOrDefault(key, this.modeOf(key)));
            if (target == null) {
                target = new PredicateMap(key, merged, tableContext, operator);
                continue;
            }
            target.putWithMode(key, merged, operator);
        }
        if (other != null) {
            for (ColumnKey key : other.keySet()) {
                Predicate merged;
                if (this.containsKey(key) || (merged = other.get(key).intersect(null, mode, context, tableContext)) == null) continue;
                Mode operator = other.modeOf(key);
                if (target == null) {
                    target = new PredicateMap(key, merged, tableContext, operator);
                    continue;
                }
                target.putWithMode(key, merged, operator);
            }
        }
        return target;
    }

    /**
     * A shared key's mode is AND merged with the merge of both sides' modes, so two ANDs stay AND
     * while two ORs give MIXED. A key on one side only becomes OR if it was OR and MIXED if it was
     * AND.
     */
    public PredicateMap union(PredicateMap other, TransformMode mode, EvalContext context) throws Exception {
        Assertions.check(mode == TransformMode.ValuePropagation || mode == TransformMode.Optimized);
        PredicateMap target = null;
        for (ColumnKey key : this.keySet()) {
            Predicate right;
            Predicate merged = get(key).union(right = other != null && other.containsKey(key) ? other.get(key) : null, mode, context, tableContext);
            if (merged == null) continue;
            Mode operator = other != null && other.containsKey(key) ? this.mergeModes(Mode.AND, this.mergeModes(this.modeOf(key), other.modeOf(key))) : this.mergeModes(Mode.OR, this.modeOf(key));
            if (target == null) {
                target = new PredicateMap(key, merged, tableContext, operator);
                continue;
            }
            target.putWithMode(key, merged, operator);
        }
        if (other != null) {
            for (ColumnKey key : other.keySet()) {
                if (this.containsKey(key)) continue;
                Predicate left = other.get(key);
                Mode operator = this.mergeModes(Mode.OR, other.modeOf(key));
                Predicate outputValue = left.union(null, mode, context, tableContext);
                if (outputValue == null) continue;
                if (target == null) {
                    target = new PredicateMap(key, outputValue, tableContext, operator);
                    continue;
                }
                target.putWithMode(key, outputValue, operator);
            }
        }
        return target;
    }

    /**
     * Keeps each key's mode and drops keys whose simplified predicate is null, returning null if
     * none remain.
     */
    public PredicateMap simplify(TransformMode mode, EvalContext context) throws Exception {
        PredicateMap target = null;
        for (ColumnKey key : this.keySet()) {
            Predicate merged = get(key).simplify(mode, context, tableContext);
            if (merged == null) continue;
            Mode operator = this.modeOf(key);
            if (target == null) {
                target = new PredicateMap(key, merged, tableContext, operator);
                continue;
            }
            target.putWithMode(key, merged, operator);
        }
        return target;
    }

    /**
     * A key is dropped when its predicate is non-empty and resolve returns null, while empty
     * predicates are kept. Keys are collected first and removed after the loop, since removing
     * while iterating keySet would break the iteration. If every key would go, null is returned
     * and the map is left untouched.
     */
    public PredicateMap removeUnresolved(TransformMode mode) {
        List<ColumnKey> skipped = null;
        for (ColumnKey key : this.keySet()) {
            Predicate predicate = get(key);
            if (predicate.size() <= 0 || predicate.resolve(mode) != null) continue;
            if (skipped == null) {
                skipped = new ArrayList<>();
            }
            skipped.add(key);
        }
        if (skipped == null) {
            return this;
        }
        if (skipped.size() == this.size()) {
            return null;
        }
        for (ColumnKey key : skipped) {
            remove(key);
        }
        return this;
    }

    /**
     * Sets the index on the predicate's own key and on each term key whose table name matches the
     * column's name case-insensitively; these key objects are changed in place.
     */
    public void setColumnIndex(ColumnDefinition column, int index) throws Exception {
        for (Predicate item : this.values()) {
            ColumnKey key = item.getKey();
            if (Strings.equalsIgnoreCase(key.getTableName(), column.getName())) {
                key.setIndex(index);
            }
            Iterator iterator = item.iterator();
            while (iterator.hasNext()) {
                TermList terms = (TermList) iterator.next();
                for (Term term : terms) {
                    ColumnKey left = term.getKey();
                    if (!Strings.equalsIgnoreCase(left.getTableName(), column.getName())) continue;
                    left.setIndex(index);
                }
            }
        }
    }

    public TableDescriptor getTableContext() {
        return tableContext;
    }

    /**
     * NULL means no mode chosen yet and is the identity in mergeModes; MIXED means modes that
     * disagree.
     */
    enum Mode {
        AND,
        OR,
        MIXED,
        NULL;

    }
}
