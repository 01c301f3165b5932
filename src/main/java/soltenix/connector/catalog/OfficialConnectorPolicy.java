/*
 * Names the official connectors and the actions each one allows, and resolves connector
 * parameter values that must be known before an app runs. OperationCapabilityProfile asks
 * supportsAction for restricted profiles, and SharingCapabilityCheck uses literal and
 * connectionRef while it walks templates, and CONNECTORS while it validates connectionSlots.
 */
package soltenix.connector.catalog;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Official connector allow-list shared by capability profiles and the sharing preflight.
 */
public final class OfficialConnectorPolicy {
    /** Each official connector mapped to the actions a restricted runtime may call on it. */
    private static final Map<String, Set<String>> ACTIONS = Map.of(
            "google_sheets", Set.of("create", "read", "write"));

    /** Names of the official connectors. */
    public static final Set<String> CONNECTORS = ACTIONS.keySet();

    /** Same character set as SharingCapabilityCheck's connection refs. */
    private static final String CONNECTION_REF = "[A-Za-z0-9._:-]{1,200}";

    private OfficialConnectorPolicy() {}

    /** True only when the connector is official and lists the action. */
    public static boolean supportsAction(String connector, String action) {
        return ACTIONS.getOrDefault(connector, Set.of()).contains(action);
    }

    /**
     * Returns the statically known string of a parameter value, or null. A plain non-blank string
     * without "${" is itself, and a {"type":"fixed","value":…} wrapper gives its value when that
     * is such a string. Variable wrappers, interpolated strings and non-strings give null.
     */
    public static String literal(Object value) {
        if (value instanceof JSONObject && "fixed".equals(((JSONObject) value).optString("type"))) {
            value = ((JSONObject) value).opt("value");
        }
        return value instanceof String && !((String) value).isBlank() && !((String) value).contains("${")
                ? (String) value : null;
    }

    /** True when the value resolves statically to a connection reference of allowed characters. */
    public static boolean connectionRef(Object value) {
        final String text = literal(value);
        return text != null && text.matches(CONNECTION_REF);
    }
}
