/*
 * Example caller: loads a capability profile (a JSON file, else a packaged profile name), reads
 * every file of a package folder into the map that SharingCapabilityCheck takes, and prints the
 * verdicts of check and checkPrivateCloudRun.
 */
import soltenix.operation.catalog.OperationCapabilityProfile;
import soltenix.operation.catalog.SharingCapabilityCheck;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

public final class CheckPackage {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: CheckPackage <profile.json | profile name> <package folder>");
            return;
        }
        final Path profilePath = Path.of(args[0]);
        final OperationCapabilityProfile profile = Files.isRegularFile(profilePath)
                ? OperationCapabilityProfile.fromPath(profilePath) : OperationCapabilityProfile.forProfile(args[0]);
        final Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> entries = Files.list(Path.of(args[1]))) {
            for (Path file : (Iterable<Path>) entries.filter(Files::isRegularFile)::iterator) {
                files.put(file.getFileName().toString(), Files.readAllBytes(file));
            }
        }
        System.out.println("check: " + SharingCapabilityCheck.check(files, profile));
        System.out.println("checkPrivateCloudRun: " + SharingCapabilityCheck.checkPrivateCloudRun(files, profile));
    }
}
