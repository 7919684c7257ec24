package ValvaNix;

/**
 * One configuration setting: "name=value" sets it, a bare "name" asks for its value.
 */
public class ConfigEntry {
    private final String name;
    private final String value;

    public ConfigEntry(String setting) {
        int equals = setting.indexOf('=');
        // The text is split at the first '=', so "a=b=c" has the value "b=c"; both sides are
        // trimmed.
        this.name = (equals < 0 ? setting : setting.substring(0, equals)).trim();
        this.value = equals < 0 ? null : setting.substring(equals + 1).trim();
    }

    /**
     * Setting names are compared without regard to letter case.
     */
    public boolean is(String setting) {
        return name.equalsIgnoreCase(setting);
    }

    public boolean isQuery() {
        return value == null;
    }

    public boolean getBoolean() {
        // Call this only for a setting that has a value; "true" in any case, or "1", is true.
        return value.equalsIgnoreCase("true") || value.equals("1");
    }
}
