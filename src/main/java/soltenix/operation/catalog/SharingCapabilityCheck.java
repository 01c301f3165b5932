/*
 * Decides whether a decoded app package, given as file names mapped to bytes, can run under an
 * OperationCapabilityProfile. The answer is a JSON verdict: either compatible true, or compatible
 * false with a reason code and the path to the offending step. check first gathers recorder input
 * defaults from app.json, then parses each other .json file in sorted name order, builds that
 * template's default map and passes the parsed tree to walk. walk recurses through every array and
 * object and stops at the first refusal. literal resolves variable references against the
 * defaults, so parameter values can be compared with the profile's allow-lists.
 */
package soltenix.operation.catalog;

import soltenix.connector.catalog.OfficialConnectorPolicy;
import soltenix.interfaces.engine.CloudOutputPolicy;
import soltenix.interfaces.util.FailureDiagnostics;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conservative compatibility preflight for a decoded app package. Every operation must resolve to a literal
 * operation type supported by the receiving capability profile.
 */
public final class SharingCapabilityCheck {
    private SharingCapabilityCheck() {}

    /**
     * Determines whether a decoded app package can run under a capability profile. The first incompatible
     * operation is returned with a reason code; otherwise the package is compatible.
     */
    public static JSONObject check(Map<String, byte[]> files, OperationCapabilityProfile profile) {
        // Standard mode passes no connection set to walk, so any non-empty key containing
        // "connection" is refused, except a well-formed connectionSlots list.
        return check(files, profile, false);
    }

    /**
     * Like {@link #check}, but also accepts statically resolved connection references on allowed operations,
     * while refusing file inputs and reporting secret inputs.
     */
    public static JSONObject checkPrivateCloudRun(Map<String, byte[]> files, OperationCapabilityProfile profile) {
        // Private mode gives walk a fresh identity set per template, and privateInputs runs only
        // after every template has passed.
        return check(files, profile, true);
    }

    /** Conservative connection-ref character set. */
    private static final Pattern CONNECTION_REF =
            Pattern.compile("[A-Za-z0-9._:-]{1,200}");

    /** A "${name}" reference, with optional spaces around the name. */
    private static final Pattern REFERENCE =
            Pattern.compile("\\$\\{\\s*[A-Za-z_][A-Za-z0-9_.]*\\s*\\}");

    /**
     * Any RuntimeException while reading app.json or a template becomes
     * DYNAMIC_OPERATION_UNRESOLVED for that file, so content that cannot be read is refused rather
     * than passed.
     */
    private static JSONObject check(Map<String, byte[]> files, OperationCapabilityProfile profile,
            boolean privateRun) {
        final Map<String, Object> inputDefaults = new HashMap<>();
        String mainFile = "";
        if (files.containsKey("app.json")) {
            try {
                final JSONObject app = new JSONObject(new String(files.get("app.json"), StandardCharsets.UTF_8));
                // Without mainTemplateFile, the main file is mainTemplateId plus ".json"; for
                // example, id "report" gives "report.json".
                mainFile = app.optString("mainTemplateFile", app.optString("mainTemplateId") + ".json");
                final JSONObject recorder = app.optJSONObject("recorder");
                final JSONArray inputs = recorder == null ? null : recorder.optJSONArray("inputs");
                for (Object item : inputs == null ? new JSONArray() : inputs) {
                    if (!(item instanceof JSONObject)) {
                        continue;
                    }
                    final JSONObject input = (JSONObject) item;
                    final Object value = input.opt("defaultValue");
                    // Null, JSON null and empty-string defaults are skipped, so they do not
                    // overwrite the main template's own defaults when merged below.
                    if (value != null && value != JSONObject.NULL && !"".equals(value)) {
                        inputDefaults.put(input.optString("name"), value);
                    }
                }
            } catch (RuntimeException exception) {
                Logger.getLogger("SharingCapabilityCheck").log(
                        Level.WARNING, "Failure: {0}",
                        FailureDiagnostics.describe(exception));
                return no("DYNAMIC_OPERATION_UNRESOLVED", "app.json");
            }
        }
        // Sorted so the first refusal does not depend on map order.
        for (String name : new TreeSet<>(files.keySet())) {
            // Any Markdown file refuses the package, even one that no template references.
            if (name.endsWith(".md")) {
                return no("UNSUPPORTED_TEMPLATE_FORMAT", name);
            }
            // app.json was handled above, and files that are not JSON are ignored.
            if (!name.endsWith(".json") || name.equals("app.json")) {
                continue;
            }
            try {
                final JSONObject template = new JSONObject(new String(files.get(name), StandardCharsets.UTF_8));
                // Default precedence: template parameters come first, and a later duplicate name
                // overwrites an earlier one. Variables then fill only names that are absent or
                // mapped to null. For the main template, recorder inputs finally overwrite
                // everything.
                final Map<String, Object> defaults = new HashMap<>();
                final JSONArray parameters = template.optJSONArray("parameters");
                for (Object item : parameters == null ? new JSONArray() : parameters) {
                    if (item instanceof JSONObject) {
                        final JSONObject parameter = (JSONObject) item;
                        defaults.put(parameter.optString("name"), parameter.opt("defaultValue"));
                    }
                }
                final Object variables = template.opt("variables");
                if (variables instanceof JSONObject) {
                    ((JSONObject) variables).toMap().forEach(defaults::putIfAbsent);
                }
                // Array-form variables supply initialValue rather than defaultValue.
                if (variables instanceof JSONArray) {
                    for (Object item : (JSONArray) variables) {
                        if (item instanceof JSONObject) {
                            final JSONObject variable = (JSONObject) item;
                            defaults.putIfAbsent(variable.optString("name"), variable.opt("initialValue"));
                        }
                    }
                }
                // Recorder defaults reach only the main template named in app.json; every other
                // template sees only its own defaults.
                if (name.equals(mainFile)) {
                    defaults.putAll(inputDefaults);
                }
                // A fresh identity set per template means a parameters object approved in one file
                // is never looked up while walking another.
                final JSONObject refusal = walk(template, name, defaults, files, profile,
                        privateRun ? Collections.newSetFromMap(new IdentityHashMap<>())
                                : null);
                if (refusal != null) {
                    return refusal;
                }
            } catch (RuntimeException exception) {
                Logger.getLogger("SharingCapabilityCheck").log(
                        Level.WARNING, "Failure: {0}",
                        FailureDiagnostics.describe(exception));
                return no("DYNAMIC_OPERATION_UNRESOLVED", name);
            }
        }
        // Reached only when every template passed, so every .json file, app.json included, is
        // known to parse.
        if (privateRun) {
            final JSONObject inputs = privateInputs(files);
            if (inputs != null) {
                return inputs;
            }
        }
        return new JSONObject().put("compatible", true);
    }

    /** Refuses the first file input; otherwise reports the first secret-like input, if any. */
    private static JSONObject privateInputs(Map<String, byte[]> files) {
        JSONObject firstSecret = null;
        for (String name : new TreeSet<>(files.keySet())) {
            if (!name.endsWith(".json")) {
                continue;
            }
            final JSONObject document = new JSONObject(new String(files.get(name), StandardCharsets.UTF_8));
            final JSONObject recorder = name.equals("app.json") ? document.optJSONObject("recorder") : null;
            final JSONArray inputs = name.equals("app.json") ? recorder == null ? null : recorder.optJSONArray("inputs")
                    : document.optJSONArray("parameters");
            final String location = name.equals("app.json") ? "app.json/recorder/inputs" : name + "/parameters";
            for (int index = 0; inputs != null && index < inputs.length(); index++) {
                final JSONObject input = inputs.optJSONObject(index);
                if (input == null) {
                    continue;
                }
                final String type = input.optString("type").toLowerCase(Locale.ROOT);
                if (type.contains("file")) {
                    return no("FILE_INPUT_UNSUPPORTED", location + "/" + index);
                }
                // The name is reduced to letters and lowercased before matching, so "API_Key"
                // becomes "apikey" and "db-password2" becomes "dbpassword"; both count as secrets.
                final String key = input.optString("name").replaceAll("[^A-Za-z]", "").toLowerCase(Locale.ROOT);
                if (firstSecret == null && (type.equals("password") || type.equals("secret")
                        || key.matches(".*(password|token|secret|apikey).*"))) {
                    firstSecret = no("SECRET_INPUT", location + "/" + index);
                }
            }
        }
        return firstSecret;
    }

    /**
     * Resolves a value to a constant. A {"type":"variable","value":name} wrapper, or a string that
     * is exactly "${name}", is replaced by that name's default and resolved again. Other wrappers
     * yield their "value" field, or null when they lack one. Strings containing any other "${"
     * interpolation yield null. Maps are wrapped as JSONObject first, and everything else is
     * returned unchanged.
     */
    private static Object literal(Object value, Map<String, Object> defaults, Set<String> seen) {
        if (value instanceof Map) {
            value = new JSONObject((Map<?, ?>) value);
        }
        if (value instanceof JSONObject) {
            final JSONObject wrapper = (JSONObject) value;
            if (wrapper.optString("type").equals("variable")) {
                final String name = wrapper.optString("value");
                if (name.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
                    // seen stops reference cycles. With defaults a="${b}" and b="x", "${a}"
                    // resolves to "x". With a="${a}", the second attempt to add a fails and the
                    // result is null.
                    return seen.add(name) ? literal(defaults.get(name), defaults, seen) : null;
                }
            }
            return wrapper.has("value") ? literal(wrapper.opt("value"), defaults, seen) : null;
        }
        if (value instanceof String && ((String) value).contains("${")) {
            final String text = (String) value;
            // Example: "${ out.dir }" resolves through the name "out.dir", while
            // "report-${date}.csv" returns null because it is not a whole-value reference.
            if (REFERENCE.matcher(text).matches()) {
                final String name = text.substring(2, text.length() - 1).trim();
                return seen.add(name) ? literal(defaults.get(name), defaults, seen) : null;
            }
            return null;
        }
        return value;
    }

    /**
     * Returns the first refusal found in a depth-first walk, or null if there is none. path
     * accumulates the file name, array indexes and object keys, such as "main.json/operations/2",
     * so the refusal points at the offending step.
     */
    private static JSONObject walk(Object value, String path, Map<String, Object> defaults,
            Map<String, byte[]> files, OperationCapabilityProfile profile,
            Set<Object> allowedConnections) {
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                final JSONObject refusal = walk(array.get(index), path + "/" + index, defaults, files,
                        profile, allowedConnections);
                if (refusal != null) {
                    return refusal;
                }
            }
        } else if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            if (object.has("operationType")) {
                final String operation = object.optString("operationType");
                // Operation types must be literal text, because an empty or interpolated type
                // cannot be matched against the profile.
                if (operation.isBlank() || operation.contains("${")) {
                    return no("DYNAMIC_OPERATION_UNRESOLVED", path);
                }
                if (!profile.supports(operation)) {
                    return no("OPERATION_NOT_IN_PROFILE", path);
                }
                final JSONObject operationParameters = object.optJSONObject("parameters");
                final Map<String, Object> operationValues = operationParameters == null
                        ? Map.of() : operationParameters.toMap();
                if ("connector.action".equals(operation)) {
                    final String connector = operationParameters == null ? null
                            : OfficialConnectorPolicy.literal(operationParameters.opt("connector"));
                    final String action = operationParameters == null ? null
                            : OfficialConnectorPolicy.literal(operationParameters.opt("action"));
                    // Connector and action must both resolve statically through
                    // OfficialConnectorPolicy.literal, or the target of the call cannot be
                    // checked.
                    if (connector == null || action == null) {
                        return no("CLOUD_CONNECTION_DYNAMIC", path);
                    }
                    if (!profile.permitsConnectorAction(connector, action)) {
                        return no("OFFICIAL_ACTION_UNSUPPORTED", path);
                    }
                    // Private mode only: a literal connection reference is required. The
                    // parameters object is then recorded by identity, so the later descent into
                    // that same object accepts its "connection" key.
                    if (allowedConnections != null) {
                        if (!OfficialConnectorPolicy.connectionRef(
                                operationParameters.opt("connection"))) {
                            return no("CLOUD_CONNECTION_DYNAMIC", path);
                        }
                        allowedConnections.add(operationParameters);
                    }
                }
                // A rule key ending in ".*" matches by prefix: "spreadsheet.*" keeps
                // "spreadsheet." and so matches "spreadsheet.table.write". Any other key must
                // equal the operation type exactly. Several rules can match one operation, and all
                // of them must pass.
                for (Map.Entry<String, Map<String, List<String>>> rule : profile.getParameterRules().entrySet()) {
                    final String operationPattern = rule.getKey();
                    final boolean matches = operationPattern.endsWith(".*")
                            ? operation.startsWith(operationPattern.substring(0, operationPattern.length() - 1))
                            : operation.equals(operationPattern);
                    if (!matches) {
                        continue;
                    }
                    for (Map.Entry<String, List<String>> parameterRule : rule.getValue().entrySet()) {
                        // The resolved value must equal one of the listed strings, so a number
                        // never matches its string form.
                        Object enumValue = literal(
                                operationValues.get(parameterRule.getKey()), defaults, new HashSet<>());
                        // An absent source parameter is treated as "file", so a rule listing
                        // "file" lets operations leave source out.
                        if (enumValue == null && parameterRule.getKey().equals("source")
                                && !operationValues.containsKey("source")) {
                            enumValue = "file";
                        }
                        if (!parameterRule.getValue().contains(enumValue)) {
                            return no("PARAMETER_NOT_IN_PROFILE", path);
                        }
                    }
                }
                // Output paths are checked for every operation that has a configured path
                // parameter, except spreadsheet.table.write when its source resolves to
                // "google_sheets".
                final String outputParameter = profile.getOutputPathParameters().get(operation);
                final Object spreadsheetSource = literal(
                        operationValues.get("source"), defaults, new HashSet<>());
                if (outputParameter != null && (!"spreadsheet.table.write".equals(operation)
                        || !"google_sheets".equals(spreadsheetSource))) {
                    final Object parameterValue = operationParameters == null
                            ? null : operationParameters.opt(outputParameter);
                    // The raw value, with any fixed wrapper unwrapped, is checked first, and then
                    // the fully resolved value is checked. A raw string that literal cannot resolve,
                    // such as "${out}/report.xlsx", is checked with each "${name}" replaced by its
                    // resolved default; a name without one stays as written. Only string values are
                    // passed to CloudOutputPolicy.requireRelative, which signals rejection with
                    // SecurityException.
                    final Object preflightValue = parameterValue instanceof JSONObject
                            && "fixed".equals(((JSONObject) parameterValue).optString("type"))
                            ? ((JSONObject) parameterValue).opt("value") : parameterValue;
                    if (preflightValue instanceof String) {
                        try {
                            CloudOutputPolicy.requireRelative((String) preflightValue);
                        } catch (SecurityException invalidPath) {
                            Logger.getLogger("SharingCapabilityCheck").log(
                                    Level.WARNING, "Failure: {0}",
                                    FailureDiagnostics.describe(invalidPath));
                            return no("CLOUD_PATH_OUTSIDE_OUTPUTS", path);
                        }
                    }
                    Object pathValue = literal(parameterValue, defaults, new HashSet<>());
                    if (pathValue == null && preflightValue instanceof String) {
                        pathValue = REFERENCE.matcher((String) preflightValue).replaceAll(reference ->
                                Matcher.quoteReplacement(String.valueOf(Objects.requireNonNullElse(
                                        literal(reference.group(), defaults, new HashSet<>()),
                                        reference.group()))));
                    }
                    if (pathValue instanceof String) {
                        try {
                            CloudOutputPolicy.requireRelative((String) pathValue);
                        } catch (SecurityException exception) {
                            Logger.getLogger("SharingCapabilityCheck").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(exception));
                            return no("CLOUD_PATH_OUTSIDE_OUTPUTS", path);
                        }
                    }
                }
                // In private mode, Google spreadsheet operations may carry a connection:
                // spreadsheet.google.create always, and spreadsheet.table.* only when source
                // resolves to "google_sheets".
                if (allowedConnections != null && operationParameters != null
                        && operationParameters.has("connection")
                        && ("spreadsheet.google.create".equals(operation)
                        || operation.startsWith("spreadsheet.table.") && "google_sheets".equals(spreadsheetSource))) {
                    final Object connection = operationParameters.opt("connection");
                    final Object preflightConnection = connection instanceof JSONObject
                            && "fixed".equals(((JSONObject) connection).optString("type"))
                            ? ((JSONObject) connection).opt("value") : connection;
                    // After unwrapping any fixed wrapper, the value must be a string with no
                    // interpolation, and the original value must pass
                    // OfficialConnectorPolicy.connectionRef. The parameters object is then
                    // registered, just as for connector.action.
                    if (!(preflightConnection instanceof String) || ((String) preflightConnection).contains("${")
                            || !OfficialConnectorPolicy.connectionRef(connection)) {
                        return no("CLOUD_CONNECTION_DYNAMIC", path + "/parameters/connection");
                    }
                    allowedConnections.add(operationParameters);
                }
                // A nested template call must name a template shipped in the package; templateId
                // "report" requires "report.json" among the files.
                if (operation.equals("template.execute")) {
                    final Object target = literal(operationParameters == null ? null : operationParameters.opt("templateId"),
                            defaults, new HashSet<>());
                    if (!(target instanceof String) || !files.containsKey(target + ".json")) {
                        return no("DYNAMIC_OPERATION_UNRESOLVED", path);
                    }
                }
            }
            // Keys are visited in sorted order, so the refusal reported is the same on every run.
            for (String key : new TreeSet<>(object.keySet())) {
                final Object child = object.get(key);
                // A well-formed connectionSlots list only declares slots, so it is skipped
                // entirely and not descended into.
                if (key.equals("connectionSlots") && slotLabels(child)) {
                    continue;
                }
                // Any other key containing "connection", in any letter case, with a non-empty
                // value is refused. The one exception is private mode with the key exactly
                // "connection" on a parameters object registered above, so "connectionId" is
                // always refused.
                if (key.toLowerCase(Locale.ROOT).contains("connection") && child != JSONObject.NULL
                        && !"".equals(child)) {
                    if (allowedConnections == null || !key.equals("connection")
                            || !allowedConnections.contains(object)) {
                        return no("CONNECTION_REFERENCE_UNSUPPORTED", path + "/" + key);
                    }
                }
                // Branch keys must hold an inline array or object of steps. A scalar (including
                // JSON null), a variable wrapper, or a fixed wrapper whose value is not an array
                // or object is refused.
                if (Set.of("operations", "tryBranch", "catchBranch", "finallyBranch",
                        "recoveryBranch", "ifBranch", "elseBranch").contains(key)
                        && (!(child instanceof JSONArray) && !(child instanceof JSONObject)
                        || child instanceof JSONObject && ("variable".equals(((JSONObject) child)
                        .optString("type")) || "fixed".equals(((JSONObject) child).optString("type"))
                        && !(((JSONObject) child).opt("value") instanceof JSONArray)
                        && !(((JSONObject) child).opt("value") instanceof JSONObject)))) {
                    return no("DYNAMIC_OPERATION_UNRESOLVED", path + "/" + key);
                }
                // Steps nested inside branches and parameters are checked by the same recursion.
                final JSONObject refusal = walk(child, path + "/" + key, defaults, files, profile, allowedConnections);
                if (refusal != null) {
                    return refusal;
                }
            }
        }
        return null;
    }

    /**
     * True only for an array, possibly empty, of objects with exactly the keys ref, connector and
     * label. ref must be a string matching CONNECTION_REF, accepted by connectionRef, and unique
     * across the list. connector must be a string in OfficialConnectorPolicy.CONNECTORS, and label
     * a string of at most 200 characters. Any other shape returns false, and walk then treats
     * connectionSlots like any other connection key.
     */
    public static boolean slotLabels(Object value) {
        if (!(value instanceof JSONArray)) {
            return false;
        }
        final Set<String> refs = new HashSet<>();
        for (Object entry : (JSONArray) value) {
            if (!(entry instanceof JSONObject)) {
                return false;
            }
            final JSONObject slot = (JSONObject) entry;
            if (!slot.keySet().equals(Set.of("ref", "connector", "label"))
                    || !(slot.opt("ref") instanceof String)
                    || !CONNECTION_REF.matcher(slot.getString("ref")).matches()
                    || !OfficialConnectorPolicy.connectionRef(slot.opt("ref"))
                    || !refs.add(slot.getString("ref"))
                    || !(slot.opt("connector") instanceof String)
                    || !OfficialConnectorPolicy.CONNECTORS
                            .contains(slot.getString("connector"))
                    || !(slot.opt("label") instanceof String)
                    || slot.getString("label").length() > 200) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a refusal. reasonStep is a path within the package, or just a file name for failures
     * at file level.
     */
    private static JSONObject no(String code, String step) {
        return new JSONObject().put("compatible", false).put("reasonCode", code).put("reasonStep", step);
    }
}
