/*
 * Tests how OperationCapabilityProfile is loaded from a file, a packaged profile name or a
 * platform name, how it round-trips through toJson and fromJson, how a restricted profile limits
 * connector actions, and which malformed sections make fromJson throw. Each test builds a profile
 * through a public factory or constructor and checks it only through its getters and permission
 * methods.
 */
package soltenix.operation.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperationCapabilityProfileTest {
    @Test
    void loadsWrappedProfileFromFile(@TempDir Path folder) throws IOException {
        final Path file = folder.resolve("runtime.json");
        // The fields sit inside a "runtime" object and the name comes from runtimeId. Entries are
        // padded with spaces, and the expected types show trimming, show
        // "operation.template.execute" becoming "template.execute", and show "connector.x" adding
        // no operation type.
        Files.writeString(file, "{\"runtime\":{\"runtimeId\":\"cloud\",\"operationTypes\":[\" file.read \"],"
                + "\"capabilities\":[\" operation.template.execute \",\"connector.x\"]}}");
        final OperationCapabilityProfile profile = OperationCapabilityProfile.fromPath(file);
        assertEquals("cloud", profile.getName());
        assertEquals(Set.of("file.read", "template.execute"), profile.getOperationTypes());
    }

    @Test
    void loadsPackagedProfileByName() throws IOException {
        // A null name falls back to the "all" profile, and the " ALL " lookup shows the name is
        // trimmed and case-insensitive.
        assertEquals("all", OperationCapabilityProfile.forProfile(null).getName());
        assertTrue(OperationCapabilityProfile.forProfile(" ALL ").supports("template.execute"));
        // A path-like name, a dotted name and an unknown name must each throw IOException rather
        // than load something.
        for (String name : new String[] {"../x", "my.profile", "nosuch"}) {
            assertThrows(IOException.class, () -> OperationCapabilityProfile.forProfile(name), name);
        }
    }

    @Test
    void loadsPackagedProfileForPlatform() throws IOException {
        // Platform names are trimmed and lower-cased too, and a null platform also gives "all".
        final OperationCapabilityProfile profile = OperationCapabilityProfile.forPlatform(" Desktop ");
        assertEquals("desktop", profile.getName());
        assertTrue(profile.supports("spreadsheet.table.write"));
        assertEquals("all", OperationCapabilityProfile.forPlatform(null).getName());
    }

    @Test
    void profileBuiltInCodeReadsBackFromJson() {
        // The arguments are the name, the platform, the operation types, the restricted flag and
        // the parameter rules, keyed here by the wildcard "spreadsheet.*"; every one of them must
        // survive toJson followed by fromJson.
        final OperationCapabilityProfile built = new OperationCapabilityProfile("shared", "cloud",
                Set.of("spreadsheet.table.read"), true, Map.of("spreadsheet.*", Map.of("source", List.of("file"))));
        final OperationCapabilityProfile read = OperationCapabilityProfile.fromJson(built.toJson());
        assertEquals("shared", read.getName());
        assertEquals("cloud", read.getPlatform());
        assertEquals(built.getOperationTypes(), read.getOperationTypes());
        assertTrue(read.isRestricted());
        assertEquals(built.getParameterRules(), read.getParameterRules());
        // outputPathParameters maps an operation type to the name of its output path parameter,
        // and the mapping must survive two round trips.
        final JSONObject withPaths = new JSONObject("{\"operationTypes\":[\"file.read\"],"
                + "\"outputPathParameters\":{\"file.read\":\"outputPath\"}}");
        assertEquals(Map.of("file.read", "outputPath"), OperationCapabilityProfile.fromJson(
                OperationCapabilityProfile.fromJson(withPaths).toJson()).getOutputPathParameters());
    }

    @Test
    void restrictedProfilesAllowOnlyOfficialActions() {
        final Set<String> types = Set.of("connector.action");
        // With the restricted flag set, only actions that OfficialConnectorPolicy lists pass:
        // google_sheets lists read but not delete, and mail is not an official connector.
        final OperationCapabilityProfile restricted = new OperationCapabilityProfile("r", null, types, true);
        assertTrue(restricted.supports("connector.action"));
        assertTrue(restricted.permitsConnectorAction("google_sheets", "read"));
        assertFalse(restricted.permitsConnectorAction("google_sheets", "delete"));
        assertFalse(restricted.permitsConnectorAction("mail", "read"));
        // An unrestricted profile that has connector.action permits any connector and action, but
        // a profile without that type permits none, not even an official one.
        assertTrue(new OperationCapabilityProfile("open", null, types).permitsConnectorAction("mail", "send"));
        assertFalse(new OperationCapabilityProfile("none", null, Set.of("file.read"))
                .permitsConnectorAction("google_sheets", "read"));
    }

    @Test
    void malformedSectionsAreRefused() {
        // The cases, in order: a rule that is not an object, a rule value that is not a list, a
        // list holding a non-string, an output path for a type missing from operationTypes, and an
        // output path name containing "..".
        for (String json : new String[] {
                "{\"parameterRules\":{\"file.read\":1}}",
                "{\"parameterRules\":{\"file.read\":{\"source\":\"file\"}}}",
                "{\"parameterRules\":{\"file.read\":{\"source\":[1]}}}",
                "{\"operationTypes\":[\"file.read\"],\"outputPathParameters\":{\"file.write\":\"path\"}}",
                "{\"operationTypes\":[\"file.read\"],\"outputPathParameters\":{\"file.read\":\"../path\"}}"}) {
            assertThrows(IllegalArgumentException.class,
                    () -> OperationCapabilityProfile.fromJson(new JSONObject(json)), json);
        }
        assertThrows(IllegalArgumentException.class, () -> OperationCapabilityProfile.fromJson(null));
    }
}
