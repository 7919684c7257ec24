/*
 * Resolves SQL function names to Function objects by searching, in an order set by an integer mode
 * and a precedence string, several sources: an optional parent resolver taken from settings, a
 * static table of built-ins, a per-instance cache built from configured server-side names plus
 * globally listed functions, and the local and session maps. init must run before any lookup,
 * because it sets the parent resolver, the default precedence used whenever a caller passes null,
 * and the separate-params flag. resolveCall handles a parsed call. It picks a direct builtin
 * build, a mode 2 lookup or a mode 1 lookup, depending on precedence and on isAggregateCall.
 * isAggregateCall inspects the function, query dependencies and column arguments. Registries made
 * with the parent constructor or withContext hold the same local and session map objects as their
 * source.
 */
package ValvaNix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

public final class FunctionRegistry implements FunctionResolver {
    private final SettingsProvider settings;
    /**
     * Set by init from the settings service; when non-null it is asked first by lookupFunction,
     * resolveFunction and isAggregateColumn.
     */
    private FunctionResolver parentResolver;
    /**
     * Precedence used whenever a caller passes null; init reads it from SourceResolvesFunctions
     * with "WithoutPrecedence" as default.
     */
    private String defaultPrecedence;
    /**
     * Filled by addSessionFunction and shared by reference with registries built from this one.
     */
    private Hashtable<String, Function> sessionFunctions;
    private Hashtable<String, Function> localFunctions;
    /**
     * Built once by getFunctionCache on first use and not rebuilt later, so later global
     * registrations do not reach an instance whose cache already exists.
     */
    private Hashtable<String, Function> functionCache;
    /**
     * When false, the last step of lookupFunction skips sessionFunctions even if they hold the
     * name.
     */
    private boolean includeSessionFunctions = true;
    private boolean separateParams;
    private QueryContext queryContext;
    /**
     * Static and shared by all instances; entries added here use upper-case names, and
     * registerBuiltins replaces the whole map.
     */
    private static TreeMap<String, Function> builtinFunctions;
    /**
     * Functions passed to registerGlobal whose isSimple is true; each instance copies them into
     * its cache when that cache is first built.
     */
    private static List<Function> listedFunctions;

    static {
        registerBuiltins();
    }

    public FunctionRegistry(SettingsProvider settings) {
        this(settings, null);
    }

    /**
     * Only the map references are copied, so entries put into an existing map show up in both
     * registries; if a map is still null here, each side later creates its own and they no longer
     * share it.
     */
    public FunctionRegistry(SettingsProvider settings, FunctionRegistry parent) {
        this.settings = settings;
        if (parent != null) {
            sessionFunctions = parent.sessionFunctions;
            localFunctions = parent.localFunctions;
        }
    }

    public void init() {
        parentResolver = (FunctionResolver) settings.getService(FunctionResolver.class);
        defaultPrecedence = settings.getString(SettingKey.SourceResolvesFunctions, "WithoutPrecedence");
        separateParams = settings.getBoolean(SettingKey.SupportServerFuncWithSeparateParams, false);
    }

    /**
     * Builds a fresh map holding five fixed entries; calling it again throws away anything
     * registerGlobal had added to the previous map.
     */
    public static void registerBuiltins() {
        builtinFunctions = FunctionTable.newFunctionMap();
        builtinFunctions.put("CASE", new CaseFunction());
        builtinFunctions.put("CAST", new CastFunction());
        builtinFunctions.put("ISNULL", new IsNullFunction());
        builtinFunctions.put("SCOPE_IDENTITY", new ScopeIdentityFunction());
        builtinFunctions.put("SYSTEM_VARIABLE", new SystemVariableFunction());
    }

    /**
     * The new registry runs its own init against the same settings, then shares this one's local
     * and session maps and inclusion flag, and only it carries the given query context used by
     * resolveFunction.
     */
    public FunctionRegistry withContext(QueryContext queryContext) {
        FunctionRegistry registry = new FunctionRegistry(settings);
        registry.init();
        registry.localFunctions = localFunctions;
        registry.sessionFunctions = sessionFunctions;
        registry.includeSessionFunctions = includeSessionFunctions;
        registry.queryContext = queryContext;
        return registry;
    }

    /**
     * Null functions and empty names are ignored; simple functions go to listedFunctions, and all
     * others go into the shared builtin table under the upper-cased name, replacing any entry with
     * that key.
     */
    public static void registerGlobal(Function function) {
        String name = function == null ? null : function.getName();
        if (Strings.isEmpty(name)) {
            return;
        }
        String normalized = name.toUpperCase();
        if (function.isSimple()) {
            if (listedFunctions == null) {
                listedFunctions = new ArrayList<>();
            }
            listedFunctions.add(function);
        } else {
            builtinFunctions.put(normalized, function);
        }
    }

    /**
     * Later registrations with the same upper-cased name replace earlier ones; the map is created
     * lazily and may be shared with related registries.
     */
    public void registerLocal(Function function) {
        String name = function == null ? null : function.getName();
        if (Strings.isEmpty(name)) {
            return;
        }
        String normalized = name.toUpperCase();
        if (localFunctions == null) {
            localFunctions = new Hashtable<>();
        }
        localFunctions.put(normalized, function);
    }

    public void setIncludeSessionFunctions(boolean includeSessionFunctions) {
        this.includeSessionFunctions = includeSessionFunctions;
    }

    /**
     * Search order is parent resolver, then mode-dependent tables, then local and session maps.
     * Mode 1 searches builtins only. Mode 2 searches the cache and may build a new function. Mode
     * 0 searches builtins and the cache in an order set by precedence.
     */
    @Override
    public Function lookupFunction(String name, int mode, String precedence) {
        Function function;
        if (precedence == null) {
            precedence = defaultPrecedence;
        }
        // Any exception from the parent is dropped so the local search still runs.
        if (parentResolver != null) {
            try {
                function = parentResolver.lookupFunction(name, mode, precedence);
                if (function != null) {
                    return function;
                }
            } catch (Exception e) {
            }
        }
        Hashtable<String, Function> functionMap = this.getFunctionCache();
        String key = name.toUpperCase();
        if (mode == 1) {
            if (builtinFunctions.containsKey(key)) {
                return builtinFunctions.get(key);
            }
        } else if (mode == 2) {
            if (functionMap.containsKey(key)) {
                return functionMap.get(key);
            }
            if (Strings.equalsIgnoreCase("FullFunction", precedence)) {
                return createFunction(name);
            }
            if (Strings.equalsIgnoreCase("UnregisteredFunction", precedence) && !builtinFunctions.containsKey(key)) {
                return createFunction(name);
            }
        } else if (mode == 0) {
            // "WithoutPrecedence" prefers builtins over the cache, "Disable" never looks in the
            // cache, and every other precedence value looks in the cache first.
            if (Strings.equalsIgnoreCase("WithoutPrecedence", precedence)) {
                if (builtinFunctions.containsKey(key)) {
                    return builtinFunctions.get(key);
                }
                if (functionMap.containsKey(key)) {
                    return functionMap.get(key);
                }
            } else if (Strings.equalsIgnoreCase("Disable", precedence)) {
                if (builtinFunctions.containsKey(key)) {
                    return builtinFunctions.get(key);
                }
            } else {
                if (functionMap.containsKey(key)) {
                    return functionMap.get(key);
                }
                if (builtinFunctions.containsKey(key)) {
                    return builtinFunctions.get(key);
                }
            }
        }
        // Reached when the earlier steps found nothing; local entries take priority and the
        // session map is consulted only when the name is not local.
        function = null;
        if (localFunctions != null && localFunctions.containsKey(key)) {
            function = localFunctions.get(key);
        }
        if (function == null && includeSessionFunctions && sessionFunctions != null && sessionFunctions.containsKey(key)) {
            function = sessionFunctions.get(key);
        }
        if (function != null) {
            // A mode 1 lookup must not return a simple function, so a simple local or session
            // match yields null.
            if (mode == 1 && function.isSimple()) {
                return null;
            }
            if (mode == 2 && !function.isSimple()) {
                return function;
            }
        }
        return function;
    }

    @Override
    public Function resolveFunction(Expression call, boolean disableStringEval) throws Exception {
        // A non-null result from the parent wins; unlike lookupFunction, exceptions from the
        // parent propagate here.
        if (parentResolver != null) {
            Function function = parentResolver.resolveFunction(call, disableStringEval);
            if (function != null) {
                return function;
            }
        }
        DependencyFinder finder = null;
        // A null finder makes isAggregateCall skip its dependency check.
        if (!disableStringEval) {
            finder = settings.getDependencyFinder();
        }
        return resolveCall(this, finder, queryContext, call, defaultPrecedence);
    }

    /**
     * Rejects a name that a mode 0 lookup already finds, whether in the parent, builtins, cache,
     * local or session maps, so a session function cannot shadow any of them.
     */
    public void addSessionFunction(Function function) throws Exception {
        String name = function == null ? null : function.getName();
        if (Strings.isEmpty(name)) {
            return;
        }
        String key = name.toUpperCase();
        if (lookupFunction(name, 0, defaultPrecedence) != null) {
            throw ErrorFactory.create(ErrorType.SQL, "The function '{0}' already exists.", new Object[]{name});
        }
        if (sessionFunctions == null) {
            sessionFunctions = new Hashtable<>();
        }
        sessionFunctions.put(key, function);
    }

    /**
     * Configured names are upper-cased and built with createFunction, keeping the first of any
     * duplicates; for example ["sum","SUM"] yields one SUM entry. Listed global functions are
     * added afterwards and overwrite a configured entry with the same upper-cased name.
     */
    public Hashtable<String, Function> getFunctionCache() {
        if (functionCache == null) {
            functionCache = new Hashtable<>();
            String[] functions = settings.getStringArray(SettingKey.ServerSideFunctions, null);
            for (int i = 0; functions != null && i < functions.length; ++i) {
                String key = functions[i].toUpperCase();
                if (functionCache.containsKey(key)) continue;
                functionCache.put(key, createFunction(key));
            }
            if (listedFunctions != null) {
                for (int i = 0; i < listedFunctions.size(); ++i) {
                    Function item = listedFunctions.get(i);
                    if (item == null) continue;
                    String name = item.getName();
                    if (Strings.isEmpty(name)) continue;
                    functionCache.put(name.toUpperCase(), item);
                }
            }
        }
        return functionCache;
    }

    public boolean getSeparateParams() {
        return separateParams;
    }

    /**
     * noTable is true when there is no context, no FROM table, or TypeUtil.isNoTable accepts the
     * table name; in that case "FullFunction" and "UnregisteredFunction" handling applies only if
     * SupportNoTableQuery is on.
     */
    public static Function resolveCall(FunctionRegistry registry, DependencyFinder finder,
                                       QueryContext queryContext, Expression call, String precedence) throws Exception {
        Function function;
        String name = call.getName();
        boolean allowNoTableQuery = registry.settings.getBoolean(SettingKey.SupportNoTableQuery, false);
        boolean noTable = queryContext == null
                || queryContext.getFromTable() == null
                || TypeUtil.isNoTable(queryContext.getFromTable().getName());
        if (precedence != null && precedence.equalsIgnoreCase("Disable")) {
            // "Disable" bypasses lookup for the names createBuiltinFunction knows and passes along
            // the call's DISTINCT flag.
            function = createBuiltinFunction(registry, name, call.isDistinct());
        } else if (precedence != null && precedence.equalsIgnoreCase("FullFunction")
                && (!noTable || allowNoTableQuery)) {
            try {
                function = registry.lookupFunction(name, 2, null);
            } catch (Exception e) {
                function = null;
            }
            if (function == null) {
                function = createFunction(name);
            }
        } else {
            // When isAggregateCall is true the name is looked up in mode 2, and otherwise in mode
            // 1.
            if (isAggregateCall(registry, finder, queryContext, call)) {
                function = registry.lookupFunction(name, 2, null);
            } else {
                function = registry.lookupFunction(name, 1, null);
            }
            if (function == null && precedence != null
                    && precedence.equalsIgnoreCase("UnregisteredFunction")
                    && (!noTable || allowNoTableQuery)) {
                // Last resort under "UnregisteredFunction": a generic function under the
                // upper-cased name, so such calls do not resolve to null.
                function = new ConfigurableFunction(name.toUpperCase(), -99, 0, 1000);
            }
        }
        return function;
    }

    /**
     * A known non-simple function gives false and a known simple deterministic one gives true.
     * Otherwise the answer is false if the finder lists this call among the current scope's
     * dependencies, or if hasAggregateArgument holds. It is also false if any nested expression
     * argument fails the same test recursively, and true in all remaining cases.
     */
    private static boolean isAggregateCall(FunctionRegistry registry, DependencyFinder finder,
                                           QueryContext queryContext, Expression call) throws Exception {
        Function function = registry.lookupFunction(call.getName(), 0, null);
        if (function != null) {
            if (!function.isSimple()) {
                return false;
            }
            if (function.isDeterministic()) {
                return true;
            }
        }
        if (finder != null && queryContext != null) {
            List deps = finder.collect(new SubqueryVisitor(registry.settings,
                    new ScopeFilter(new QueryTable(queryContext), 1))).getItems();
            boolean depends = deps != null && deps.contains(call);
            if (depends) {
                return false;
            }
        }
        if (hasAggregateArgument(registry, call, registry.getSeparateParams(), queryContext)) {
            return false;
        }
        for (Operand operand : call.getArguments()) {
            if (operand instanceof Expression && !isAggregateCall(registry, finder, queryContext, (Expression) operand)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as one of two conditions holds. The first is that, with separateParams
     * off, two table-qualified column arguments name different tables. For example, a.x and b.y
     * give true, while A.x and a.y do not. The second is that a column argument resolves to an
     * expression whose function is known and deterministic.
     */
    private static boolean hasAggregateArgument(FunctionResolver resolver, Expression call, boolean separateParams,
                                                QueryContext queryContext) {
        String table = null;
        ExpressionList ops = call.getArguments();
        for (int i = 0; i < ops.size(); ++i) {
            Operand op = (Operand) ops.get(i);
            if (!(op instanceof ColumnReference)) continue;
            ColumnReference ref = (ColumnReference) op;
            ColumnDefinition cd = ref.getTableRef();
            if (cd != null && !separateParams) {
                if (table != null) {
                    if (!Strings.equalsIgnoreCase(table, cd.getName())) {
                        return true;
                    }
                } else {
                    table = cd.getName();
                }
            }
            Operand resolved = resolveReference(ref, queryContext);
            if (!(resolved instanceof Expression)) continue;
            Expression exp = (Expression) resolved;
            Function fx = resolver.lookupFunction(exp.getName(), 0, null);
            if (fx == null || !fx.isDeterministic()) continue;
            return true;
        }
        return false;
    }

    /**
     * Only a table-qualified reference in a SelectStatement is mapped. The FROM list and then the
     * join list are searched for a subquery whose alias matches the qualifier, and that subquery's
     * column of the same name is returned. Otherwise the reference itself comes back.
     */
    private static Operand resolveReference(ColumnReference ref, QueryContext queryContext) {
        if (!(queryContext instanceof SelectStatement)) {
            return ref;
        }
        if (ref.getTableRef() == null || Strings.isEmpty(ref.getTableRef().getName())) {
            return ref;
        }
        String tableName = ref.getTableRef().getName();
        ExpressionList list = ((SelectStatement) queryContext).getTableList();
        for (int i = 0; i < list.size(); ++i) {
            ColumnDefinition column = (ColumnDefinition) list.get(i);
            if (!column.isSubquery() || !Strings.equalsIgnoreCase(column.getName(), tableName)) continue;
            ColumnProperties properties = column.getSubquery();
            NamedItem item = findMatchingColumn(ref.getName(), properties.getColumns());
            if (item == null) continue;
            return item;
        }
        list = ((SelectStatement) queryContext).getJoinList();
        for (int i = 0; i < list.size(); ++i) {
            Join item = (Join) list.get(i);
            if (!item.getTable().isSubquery()
                    || !Strings.equalsIgnoreCase(item.getTable().getName(), tableName)) continue;
            ColumnProperties prop = item.getTable().getSubquery();
            NamedItem ni = findMatchingColumn(ref.getName(), prop.getColumns());
            if (ni == null) continue;
            return ni;
        }
        return ref;
    }

    /**
     * Returns the first item whose name matches case-insensitively, or null for an empty needle, a
     * null or empty list, or no match.
     */
    private static NamedItem findMatchingColumn(String needle, ExpressionList<NamedItem> items) {
        if (Strings.isEmpty(needle) || items == null || items.size() == 0) {
            return null;
        }
        for (int i = 0; i < items.size(); ++i) {
            if (!Strings.equalsIgnoreCase(needle, items.get(i).getName())) continue;
            return items.get(i);
        }
        return null;
    }

    /**
     * A true from the parent wins. Otherwise the expression must resolve to a function whose
     * isSimple is true, and any exception from resolution counts as false.
     */
    @Override
    public boolean isAggregateColumn(ColumnDefinition column, Expression expression, boolean disableStringEval) {
        if (parentResolver != null && parentResolver.isAggregateColumn(column, expression, disableStringEval)) {
            return true;
        }
        try {
            Function function = this.resolveFunction(expression, disableStringEval);
            return function != null && function.isSimple();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Aggregates are told whether the call is DISTINCT. Other names fall back to a mode 1 lookup.
     */
    private static Function createBuiltinFunction(FunctionResolver resolver, String name, boolean distinct) throws Exception {
        // Each call builds a new instance rather than reusing builtinFunctions entries, so the
        // DISTINCT flag belongs to this call alone.
        if (name.equalsIgnoreCase("CAST")) {
            return new CastFunction();
        }
        if (name.equalsIgnoreCase("CASE")) {
            return new CaseFunction();
        }
        if (name.equalsIgnoreCase("ISNULL")) {
            return new IsNullFunction();
        }
        if (name.equalsIgnoreCase("COUNT")) {
            return new CountFunction(distinct);
        }
        if (name.equalsIgnoreCase("COUNT_BIG")) {
            return new BigCountFunction(distinct);
        }
        if (name.equalsIgnoreCase("SUM")) {
            return new SumFunction(distinct);
        }
        if (name.equalsIgnoreCase("AVG")) {
            return new AvgFunction(distinct);
        }
        if (name.equalsIgnoreCase("MIN")) {
            return new MinFunction(distinct);
        }
        if (name.equalsIgnoreCase("MAX")) {
            return new MaxFunction(distinct);
        }
        if (name.equalsIgnoreCase("STRING_AGG")) {
            return new StringAggFunction(distinct);
        }
        return resolver.lookupFunction(name, 1, null);
    }

    /**
     * Known names get fixed configurations built with the constructor flag set to true. Any other
     * name gets a generic function whose type is copied from a builtin with the same key when that
     * builtin's getSqlType(null) is not -99. The builtin lookup uses the name exactly as passed,
     * and getFunctionCache passes upper-cased names.
     */
    public static Function createFunction(String name) {
        Function function;
        if (name.equalsIgnoreCase("SUM")) {
            function = new ConfigurableFunction("SUM", -99, 1, 1, true);
        } else if (name.equalsIgnoreCase("AVG")) {
            function = new ConfigurableFunction("AVG", -99, 1, 1, true);
        } else if (name.equalsIgnoreCase("MIN")) {
            function = new ConfigurableFunction("MIN", -99, 1, 1, true);
        } else if (name.equalsIgnoreCase("MAX")) {
            function = new ConfigurableFunction("MAX", -99, 1, 1, true);
        } else if (name.equalsIgnoreCase("COUNT")) {
            function = new ConfigurableFunction("COUNT", Types.INTEGER, 0, 1, true);
        } else if (name.equalsIgnoreCase("COUNT_BIG")) {
            function = new ConfigurableFunction("COUNT_BIG", Types.BIGINT, 1, 1, true);
        } else if (name.equalsIgnoreCase("COUNT_DISTINCT")) {
            function = new ConfigurableFunction("COUNT_DISTINCT", Types.INTEGER, 1, 1, true);
        } else if (name.equalsIgnoreCase("STRING_AGG")) {
            function = new ConfigurableFunction("STRING_AGG", Types.VARCHAR, 1, 1, true);
        } else if (name.equalsIgnoreCase("CASE")) {
            function = new CaseFunction(true);
        } else if (name.equalsIgnoreCase("CAST")) {
            function = new CastFunction(true);
        } else if (name.equalsIgnoreCase("EXPR")) {
            function = new ExprFunction(true);
        } else if (name.equalsIgnoreCase("ISNULL")) {
            function = new IsNullFunction(true);
        } else {
            int jdbcType = -99;
            if (builtinFunctions.containsKey(name)) {
                Function simple = builtinFunctions.get(name);
                if (simple != null && simple.getSqlType(null) != -99) {
                    jdbcType = simple.getSqlType(null);
                }
            }
            function = new ConfigurableFunction(name, jdbcType, 0, 255);
        }
        return function;
    }
}
