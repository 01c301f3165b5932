/*
 * Tests SharingCapabilityCheck.check and checkPrivateCloudRun on in-memory packages, each a map
 * from file name to UTF-8 JSON bytes. The helpers turn single quotes into double quotes so the
 * JSON stays readable. They reduce each result to "compatible", or to a reason code followed by a
 * step, where the step is the file name and then the path of keys and list indexes to the part
 * that was refused. The one-argument helpers check against the packaged "all" profile, so any
 * refusal in those cases comes from the package itself and not from a profile that is missing a
 * type.
 */
package soltenix.operation.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SharingCapabilityCheckTest {
    /**
     * app.json names "main" as its main template, which resolves to main.json.
     */
    private static final String APP = "{'mainTemplateId':'main'}";

    /** JSON text written with single quotes for double quotes. */
    private static String quoted(String json) {
        // Every single quote is replaced, so no test JSON can hold a literal apostrophe.
        return json.replace('\'', '"');
    }

    /** Pairs of file name and JSON text. */
    private static Map<String, byte[]> files(String... entries) {
        final Map<String, byte[]> files = new HashMap<>();
        // Entries alternate between name and text; an odd count throws
        // ArrayIndexOutOfBoundsException when it reads entries[index + 1].
        for (int index = 0; index < entries.length; index += 2) {
            files.put(entries[index], quoted(entries[index + 1]).getBytes(StandardCharsets.UTF_8));
        }
        return files;
    }

    private static OperationCapabilityProfile profile(String json) {
        return OperationCapabilityProfile.fromJson(new JSONObject(quoted(json)));
    }

    /** "compatible", or the reason code and step of the refusal. */
    private static String verdict(JSONObject result) {
        // A refusal must carry both reasonCode and reasonStep; getString throws JSONException when
        // either one is missing.
        return result.getBoolean("compatible") ? "compatible"
                : result.getString("reasonCode") + " " + result.getString("reasonStep");
    }

    private static String check(Map<String, byte[]> files, OperationCapabilityProfile profile) {
        return verdict(SharingCapabilityCheck.check(files, profile));
    }

    private static String check(Map<String, byte[]> files) throws IOException {
        return check(files, OperationCapabilityProfile.forProfile("all"));
    }

    private static String checkPrivate(Map<String, byte[]> files) throws IOException {
        return verdict(SharingCapabilityCheck.checkPrivateCloudRun(files, OperationCapabilityProfile.forProfile("all")));
    }

    @Test
    void checksPackageAgainstProfile() throws IOException {
        // main.json runs sub.json through template.execute with templateId "sub". notes.txt does
        // not block the check, whereas the notes.md case further down does.
        final Map<String, byte[]> app = files("app.json", APP, "main.json",
                "{'operations':[{'operationType':'file.read'},{'operationType':'template.execute',"
                        + "'parameters':{'templateId':'sub'}}]}", "sub.json", "{'operations':[]}", "notes.txt", "x");
        assertEquals("compatible", check(app));
        // A profile holding only file.read refuses the template.execute step at index 1.
        assertEquals("OPERATION_NOT_IN_PROFILE main.json/operations/1",
                check(app, profile("{'operationTypes':['file.read']}")));
    }

    @Test
    void privateCloudRunAcceptsLiteralConnections() throws IOException {
        // Both connections resolve statically, one as a plain string and one through a fixed
        // wrapper, and both use only connection-ref characters.
        final Map<String, byte[]> app = files("main.json", "{'operations':["
                + "{'operationType':'connector.action','parameters':{'connector':'google_sheets',"
                + "'action':{'type':'fixed','value':'read'},'connection':'conn.1'}},"
                + "{'operationType':'spreadsheet.table.write','parameters':{'source':'google_sheets',"
                + "'connection':{'type':'fixed','value':'conn:2'}}}]}");
        assertEquals("compatible", checkPrivate(app));
        // The ordinary check refuses the same connection reference that the private cloud run
        // accepts, and it names the first parameter that uses one.
        assertEquals("CONNECTION_REFERENCE_UNSUPPORTED main.json/operations/0/parameters/connection", check(app));
    }

    @Test
    void validatesConnectionSlots() throws IOException {
        final String slot = "{'ref':'sheet.1','connector':'google_sheets','label':'Sheet'}";
        // One valid slot passes. A duplicated slot fails, a ref containing a space fails, and a
        // connector outside the official list fails.
        assertTrue(SharingCapabilityCheck.slotLabels(new JSONArray(quoted("[" + slot + "]"))));
        assertFalse(SharingCapabilityCheck.slotLabels(new JSONArray(quoted("[" + slot + "," + slot + "]"))));
        assertFalse(SharingCapabilityCheck.slotLabels(
                new JSONArray(quoted("[{'ref':'a b','connector':'google_sheets','label':'x'}]"))));
        assertFalse(SharingCapabilityCheck.slotLabels(
                new JSONArray(quoted("[{'ref':'a','connector':'mail','label':'x'}]"))));
        assertEquals("compatible", check(files("main.json", "{'connectionSlots':[" + slot + "]}")));
        // A slot that has only a ref is refused at the connectionSlots step as a whole.
        assertEquals("CONNECTION_REFERENCE_UNSUPPORTED main.json/connectionSlots",
                check(files("main.json", "{'connectionSlots':[{'ref':'sheet.1'}]}")));
    }

    @Test
    void unresolvedOperationsAreRefused() throws IOException {
        // Unparsable JSON in app.json or in a template counts as unresolved, with the file itself
        // as the step.
        assertEquals("DYNAMIC_OPERATION_UNRESOLVED app.json", check(files("app.json", "[")));
        assertEquals("DYNAMIC_OPERATION_UNRESOLVED main.json", check(files("main.json", "{")));
        // The cases, in order: an interpolated operation type, a templateId naming a file that is
        // not in the package, and a tryBranch given as a variable wrapper.
        assertEquals("DYNAMIC_OPERATION_UNRESOLVED main.json/operations/0",
                check(files("main.json", "{'operations':[{'operationType':'${kind}'}]}")));
        assertEquals("DYNAMIC_OPERATION_UNRESOLVED main.json/operations/0", check(files("main.json",
                "{'operations':[{'operationType':'template.execute','parameters':{'templateId':'missing'}}]}")));
        assertEquals("DYNAMIC_OPERATION_UNRESOLVED main.json/operations/0/tryBranch", check(files("main.json",
                "{'operations':[{'tryBranch':{'type':'variable','value':'steps'}}]}")));
        assertEquals("UNSUPPORTED_TEMPLATE_FORMAT notes.md", check(files("main.json", "{}", "notes.md", "x")));
    }

    @Test
    void connectorActionsMustBeStaticAndAllowed() throws IOException {
        // The %s is filled with the action. The connection "sheet 1" contains a space, which falls
        // outside the connection-ref characters.
        final String step = "{'operations':[{'operationType':'connector.action','parameters':"
                + "{'connector':'google_sheets','action':'%s','connection':'sheet 1'}}]}";
        assertEquals("CLOUD_CONNECTION_DYNAMIC main.json/operations/0",
                check(files("main.json", String.format(step, "${action}"))));
        // The restricted profile refuses delete because OfficialConnectorPolicy does not list it
        // for google_sheets.
        assertEquals("OFFICIAL_ACTION_UNSUPPORTED main.json/operations/0",
                check(files("main.json", String.format(step, "delete")),
                        profile("{'restricted':true,'operationTypes':['connector.action']}")));
        // The action is static here, so the refusal comes from the connection "sheet 1" and is
        // reported at the operation.
        assertEquals("CLOUD_CONNECTION_DYNAMIC main.json/operations/0",
                checkPrivate(files("main.json", String.format(step, "read"))));
        // An interpolated connection on a spreadsheet.google.create step is reported at the
        // parameter itself.
        assertEquals("CLOUD_CONNECTION_DYNAMIC main.json/operations/0/parameters/connection",
                checkPrivate(files("main.json", "{'operations':[{'operationType':'spreadsheet.google.create',"
                        + "'parameters':{'connection':'${conn}'}}]}")));
        // The connection "c" is valid, yet an extra connectionId parameter is refused.
        assertEquals("CONNECTION_REFERENCE_UNSUPPORTED main.json/operations/0/parameters/connectionId",
                checkPrivate(files("main.json", "{'operations':[{'operationType':'connector.action','parameters':"
                        + "{'connector':'google_sheets','action':'read','connection':'c','connectionId':'c'}}]}")));
    }

    @Test
    void parameterRulesUseResolvedDefaults() {
        // The rule allows only google_sheets as the source of any spreadsheet.* step.
        final OperationCapabilityProfile profile = profile("{'operationTypes':['spreadsheet.table.read'],"
                + "'parameterRules':{'spreadsheet.*':{'source':['google_sheets']}}}");
        // The source is "${src}", so the check has to resolve src before it applies the rule.
        final String step = "{'operations':[{'operationType':'spreadsheet.table.read','parameters':"
                + "{'source':'${src}'}}],%s}";
        // The sources of a default are the app's recorder input (google_sheets), main.json's
        // parameter default (file) and sub.json's variable initial value (google_sheets); the
        // compatible verdict shows main.json's own "file" default does not decide its source here.
        final Map<String, byte[]> app = files("app.json",
                "{'mainTemplateId':'main','recorder':{'inputs':[{'name':'src','defaultValue':'google_sheets'}]}}",
                "main.json", String.format(step, "'parameters':[{'name':'src','defaultValue':'file'}]"),
                "sub.json", String.format(step, "'variables':[{'name':'src','initialValue':'google_sheets'}]"));
        assertEquals("compatible", check(app, profile));
        // sub.json now has a parameter default of "file" and its variables given as an object
        // instead of a list, and this form is expected to resolve to a source outside the rule.
        app.putAll(files("sub.json", String.format(step, "'parameters':[{'name':'src','defaultValue':'file'}],"
                + "'variables':{'src':'google_sheets'}")));
        assertEquals("PARAMETER_NOT_IN_PROFILE sub.json/operations/0", check(app, profile));
        // A step with no source parameter at all fails the rule as well.
        assertEquals("PARAMETER_NOT_IN_PROFILE main.json/operations/0",
                check(files("main.json", "{'operations':[{'operationType':'spreadsheet.table.read'}]}"), profile));
    }

    @Test
    void outputPathsStayInsideOutputs() {
        // outputPath is the parameter that CloudOutputPolicy checks for spreadsheet.table.write
        // steps.
        final OperationCapabilityProfile profile = profile("{'operationTypes':['spreadsheet.table.write'],"
                + "'outputPathParameters':{'spreadsheet.table.write':'outputPath'}}");
        // The parameter out defaults to the absolute path "/etc/report.xlsx".
        final String step = "{'parameters':[{'name':'out','defaultValue':'/etc/report.xlsx'}],'operations':"
                + "[{'operationType':'spreadsheet.table.write','parameters':{%s}}]}";
        // The cases, in order: a fixed value that climbs out through "..", "${out}" resolving to
        // the absolute default, and a path that starts with that default.
        for (String parameters : new String[] {"'outputPath':{'type':'fixed','value':'reports/../../x'}",
                "'outputPath':'${out}'", "'outputPath':'${out}/r.xlsx'"}) {
            assertEquals("CLOUD_PATH_OUTSIDE_OUTPUTS main.json/operations/0",
                    check(files("main.json", String.format(step, parameters)), profile), parameters);
        }
        // A relative prefix followed by an unresolved "${date}" is accepted.
        assertEquals("compatible",
                check(files("main.json", String.format(step, "'outputPath':'reports/r-${date}.xlsx'")), profile));
        // Adding source "google_sheets" turns the same "${out}" value from a refusal into a
        // compatible verdict.
        assertEquals("compatible", check(
                files("main.json", String.format(step, "'outputPath':'${out}','source':'google_sheets'")), profile));
    }

    @Test
    void privateCloudRunRefusesFileInputsAndReportsSecrets() throws IOException {
        // The parameter "API_Key" is reported as a secret at index 1, while "title" passes.
        assertEquals("SECRET_INPUT main.json/parameters/1",
                checkPrivate(files("main.json", "{'parameters':[{'name':'title'},{'name':'API_Key'}]}")));
        // The refusal names the inputFile parameter in main.json, not the password input in
        // app.json.
        assertEquals("FILE_INPUT_UNSUPPORTED main.json/parameters/0", checkPrivate(files(
                "app.json", "{'recorder':{'inputs':[{'name':'pw','type':'password'}]}}",
                "main.json", "{'parameters':[{'name':'data','type':'inputFile'}]}")));
        // The ordinary check accepts a parameter of type "file".
        assertEquals("compatible", check(files("main.json", "{'parameters':[{'name':'data','type':'file'}]}")));
    }
}
