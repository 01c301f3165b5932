/*
 * Describes which operation types a receiving runtime can execute, along with optional allowed
 * values per parameter and the names of parameters that hold output paths, and converts that
 * description to and from JSON. Profiles come from a file, from a packaged classpath resource
 * chosen by a validated name, or from a JSONObject. All three routes end in fromJson, which is the
 * only place outputPathParameters gets filled in, so a profile built directly with a constructor
 * has none. SharingCapabilityCheck reads supports, permitsConnectorAction, getParameterRules and
 * getOutputPathParameters while it walks templates, and each getter returns an unmodifiable
 * collection built when the profile was created.
 */
package soltenix.operation.catalog;

import soltenix.connector.catalog.OfficialConnectorPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Executable operation allowlist used by sharing preflight so an otherwise valid app cannot be imported into a runtime
 * that lacks one of its operations.
 */
public final class OperationCapabilityProfile {
    private final String name;
    private final String platform;
    /**
     * Matched exactly and case-sensitively by supports. fromJson trims entries before they arrive
     * here, while the constructors copy them as given.
     */
    private final Set<String> operationTypes;
    /** Official-service apps may use only the runtime's narrower connector-action allow-list. */
    private final boolean restricted;
    /**
     * Maps an operation key (an exact type, or a prefix ending in ".*") to parameter names and
     * then to their allowed string values. It is never null and is empty when no rules were given.
     */
    private final Map<String, Map<String, List<String>>> parameterRules;
    /**
     * Maps an operation type to the name of its parameter that holds an output path. It stays
     * empty unless fromJson sets it, which happens once before the profile is returned.
     */
    private Map<String, String> outputPathParameters = Collections.emptyMap();

    /**
     * Unrestricted profile with no parameter rules.
     */
    public OperationCapabilityProfile(String name, String platform, Set<String> operationTypes) {
        this(name, platform, operationTypes, false);
    }

    public OperationCapabilityProfile(
            String name, String platform, Set<String> operationTypes, boolean restricted) {
        this(name, platform, operationTypes, restricted, null);
    }

    /**
     * After trimming, a null or blank name falls back to "custom" and a null or blank platform to
     * "all". A null operation set gives a profile that supports nothing.
     */
    public OperationCapabilityProfile(
            String name, String platform, Set<String> operationTypes, boolean restricted,
            Map<String, Map<String, List<String>>> parameterRules) {
        this.restricted = restricted;
        // Deep-copied so that later changes to the caller's maps or lists cannot alter this
        // profile.
        this.parameterRules = copyRules(parameterRules);
        this.name = normalized(name, "custom");
        this.platform = normalized(platform, "all");
        this.operationTypes = operationTypes == null ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(operationTypes));
    }

    /**
     * Reads the whole file as UTF-8. Malformed JSON surfaces as the JSON library's runtime
     * exception, not as IOException.
     */
    public static OperationCapabilityProfile fromPath(Path path) throws IOException {
        return fromJson(new JSONObject(Files.readString(path, StandardCharsets.UTF_8)));
    }

    /**
     * Loads the packaged capability profile named after the given platform.
     */
    public static OperationCapabilityProfile forPlatform(String platform) throws IOException {
        // Example: " Desktop " becomes "desktop", so the resource looked up is desktop.json. A
        // null or blank platform selects all.json.
        return forProfile(normalized(platform, "all").toLowerCase(Locale.ROOT));
    }

    /**
     * Resolves a profile name to the packaged resource /runtime-capabilities/<name>.json after
     * trimming and lowercasing; null or blank means "all".
     */
    public static OperationCapabilityProfile forProfile(String profile) throws IOException {
        final String normalizedProfile = normalized(profile, "all").toLowerCase(Locale.ROOT);
        // Only a lowercase letter followed by letters, digits or hyphens is accepted, which keeps
        // slashes and dots out of the resource path. For example, "../x" and "my.profile" are
        // rejected here.
        if (!normalizedProfile.matches("[a-z][a-z0-9-]*")) {
            throw new IOException("Invalid capability profile name: " + profile);
        }
        final String resourcePath = "/runtime-capabilities/" + normalizedProfile + ".json";
        // A valid name with no packaged file yields a null stream, which is reported as an
        // IOException.
        try (InputStream input = OperationCapabilityProfile.class.getResourceAsStream(resourcePath)) {
            if (input == null) {
                throw new IOException("Capability profile resource was not found: " + resourcePath);
            }
            return fromJson(new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /**
     * Accepts either a wrapper with a "runtime" object or the bare profile object. Plain
     * operationTypes entries and "operation."-prefixed capabilities are merged into one
     * de-duplicated set, in insertion order.
     */
    public static OperationCapabilityProfile fromJson(JSONObject json) {
        if (json == null) {
            throw new IllegalArgumentException("Capability profile JSON is required");
        }
        final JSONObject runtime = json.optJSONObject("runtime");
        final JSONObject source = runtime != null ? runtime : json;
        final Set<String> operations = new LinkedHashSet<>();
        final JSONArray array = source.optJSONArray("operationTypes");
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                addOperation(operations, array.optString(index, ""));
            }
        }
        final JSONArray capabilities = source.optJSONArray("capabilities");
        if (capabilities != null) {
            for (int index = 0; index < capabilities.length(); index++) {
                final String capability = capabilities.optString(index, "").trim();
                // Only "operation."-prefixed capabilities name operation types.
                if (capability.startsWith("operation.")) {
                    // Example: " operation.file.read " is trimmed and then "file.read" is added;
                    // "connector.x", which lacks the prefix, is ignored.
                    addOperation(operations, capability.substring("operation.".length()));
                }
            }
        }
        // The name comes from "profile", then "runtimeId", then the literal "runtime". Because
        // toJson writes "profile", a round trip keeps the name.
        final OperationCapabilityProfile profile = new OperationCapabilityProfile(
                source.optString("profile", source.optString("runtimeId", "runtime")),
                source.optString("platform", "all"), operations, source.optBoolean("restricted", false),
                parseRules(source.optJSONObject("parameterRules")));
        final JSONObject paths = source.optJSONObject("outputPathParameters");
        final Map<String, String> copied = new LinkedHashMap<>();
        if (paths != null) {
            for (String operation : paths.keySet()) {
                final String parameter = paths.getString(operation);
                // Each entry must name an operation already in this profile and a parameter shaped
                // like an identifier, or the whole profile is rejected. A non-string value makes
                // getString throw.
                if (!operations.contains(operation) || !parameter.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                    throw new IllegalArgumentException("Invalid output path policy");
                }
                copied.put(operation, parameter);
            }
        }
        // Assigned after construction because no constructor takes this map.
        profile.outputPathParameters = Collections.unmodifiableMap(copied);
        return profile;
    }

    /**
     * Writes the fields that fromJson reads, at top level, with schemaVersion 1. restricted,
     * parameterRules and outputPathParameters are left out when false or empty, and fromJson reads
     * their absence back as those same defaults.
     */
    public JSONObject toJson() {
        final JSONObject json = new JSONObject().put("schemaVersion", 1).put("profile", name).put("platform", platform);
        if (restricted) {
            json.put("restricted", true);
        }
        json.put("operationTypes", new JSONArray(operationTypes));
        if (!parameterRules.isEmpty()) {
            final JSONObject rules = new JSONObject();
            parameterRules.forEach((operation, parameterMap) -> {
                final JSONObject parameters = new JSONObject();
                parameterMap.forEach((parameter, values) -> parameters.put(parameter, new JSONArray(values)));
                rules.put(operation, parameters);
            });
            json.put("parameterRules", rules);
        }
        if (!outputPathParameters.isEmpty()) {
            json.put("outputPathParameters", new JSONObject(outputPathParameters));
        }
        return json;
    }

    public String getName() {
        return name;
    }

    public String getPlatform() {
        return platform;
    }

    public Set<String> getOperationTypes() {
        return operationTypes;
    }

    public boolean isRestricted() {
        return restricted;
    }

    /** Restricted runtimes may run only the connector actions allowed by OfficialConnectorPolicy. */
    public boolean permitsConnectorAction(String connector, String action) {
        // The generic "connector.action" type must be in the profile even when unrestricted. Only
        // restricted profiles also consult the official per-connector action list.
        return supports("connector.action")
                && (!restricted || OfficialConnectorPolicy.supportsAction(connector, action));
    }

    public Map<String, Map<String, List<String>>> getParameterRules() {
        return parameterRules;
    }

    public Map<String, String> getOutputPathParameters() {
        return outputPathParameters;
    }

    public boolean supports(String operationType) {
        return operationTypes.contains(operationType);
    }

    /**
     * Trims names and drops null or blank ones, so stray whitespace in a profile cannot produce a
     * type that never matches.
     */
    private static void addOperation(Set<String> target, String operation) {
        if (operation != null && !operation.trim().isEmpty()) {
            target.add(operation.trim());
        }
    }

    /**
     * Returns null when the section is absent, and copyRules turns that into an empty map. A
     * malformed shape throws instead of being skipped, so a partly valid rule set never loads.
     */
    private static Map<String, Map<String, List<String>>> parseRules(JSONObject source) {
        if (source == null) {
            return null;
        }
        final Map<String, Map<String, List<String>>> result = new LinkedHashMap<>();
        for (String operation : source.keySet()) {
            final JSONObject parameters = source.optJSONObject(operation);
            if (parameters == null) {
                throw new IllegalArgumentException(
                        "Capability profile parameterRules for " + operation + " must be an object");
            }
            final Map<String, List<String>> ruleMap = new LinkedHashMap<>();
            for (String parameter : parameters.keySet()) {
                final JSONArray values = parameters.optJSONArray(parameter);
                if (values == null) {
                    throw new IllegalArgumentException(
                            "Capability profile parameterRules " + operation + "." + parameter + " must be a list");
                }
                final List<String> allowed = new ArrayList<>();
                for (int index = 0; index < values.length(); index++) {
                    final Object value = values.get(index);
                    // JSONObject.NULL and numbers are rejected as well, so every allowed value is
                    // a String. An empty list is accepted, and then no operation value can satisfy
                    // it during the sharing check.
                    if (!(value instanceof String)) {
                        throw new IllegalArgumentException(
                                "Capability profile parameterRules " + operation + "." + parameter + " must list strings");
                    }
                    allowed.add((String) value);
                }
                ruleMap.put(parameter, allowed);
            }
            result.put(operation, ruleMap);
        }
        return result;
    }

    /**
     * Copies both levels and wraps each one as unmodifiable. List.copyOf also rejects null
     * elements with a NullPointerException.
     */
    private static Map<String, Map<String, List<String>>> copyRules(
            Map<String, Map<String, List<String>>> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<String, Map<String, List<String>>> copy = new LinkedHashMap<>();
        source.forEach((operation, parameters) -> {
            final Map<String, List<String>> parameterCopy = new LinkedHashMap<>();
            parameters.forEach((parameter, values) -> parameterCopy.put(parameter, List.copyOf(values)));
            copy.put(operation, Collections.unmodifiableMap(parameterCopy));
        });
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Trims the value; null, empty or whitespace-only input yields the fallback.
     */
    private static String normalized(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
