/*
 * Drives the packaged hotfix jar as an outside process against sample installations that
 * stubs/sample-install.sh lays out in a fresh temporary directory, then checks its exit code, its
 * console output and the files it leaves behind. Most runs go through script, which wraps the
 * command in a pseudo-terminal and feeds the given answers to stdin. start is the one place a
 * process is launched, and it merges stderr into the captured output. install must come before run
 * in a test, because run expects the jar under tools in dir. entry and rolesAllowed read the ear
 * back with ZipFile, ZipInputStream and ASM to see which role each role-service method ends up
 * with.
 */
package com.rennerix.pdm.securityhotfix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Runs the packaged jar the way an administrator does, in sample installations laid out by
 * stubs/sample-install.sh, under util-linux script so that System.console() has a terminal.
 */
class SecurityHotfixIT {

    /**
     * helpAndVersion runs this jar from target under the working directory, while the other tests
     * run the copy that install leaves under tools.
     */
    private static final String JAR = "security-hotfix-r250326.jar";
    private static final String WILDFLY = "wildfly-26.1.3.Final";
    /**
     * The ear paths are relative to an installation root, and the tests look for each backup
     * beside its ear, with .bak appended and .01.bak as the next name.
     */
    private static final String STANDALONE_EAR = WILDFLY + "/standalone/deployments/pdm_app_module.ear";
    private static final String DOMAIN_EAR = WILDFLY + "/pdm_app_module.ear";
    /**
     * The tests expect this file after a completed patch, even a failed redeploy, and its absence
     * wherever nothing was changed.
     */
    private static final String MARKER = "tools/security-hotfix-r250326.success";
    /**
     * This has the same shape as the map rolesAllowed returns, so assertEquals compares method
     * names and roles directly; any extra annotated method makes the maps differ.
     */
    private static final Map<String, String> PATCHED_ROLES = Map.of("create", "create-role", "update", "update-role-name",
            "updateRoleUsers", "update-role-membership");

    /**
     * JUnit gives each test its own empty directory, and the test's main sample installation sits
     * at its root.
     */
    @TempDir
    Path dir;

    /**
     * Because start merges stderr, output interleaves both streams exactly as a terminal would
     * show them.
     */
    private record Run(int exitCode, String output) {
    }

    @Test
    void helpAndVersion() throws Exception {
        // There is no input and no pseudo-terminal here, yet exit 0 is expected, unlike the plain
        // run in refusals, which exits 2 without a terminal.
        final Run version = start(Path.of("."), "", List.of("java", "-jar", "target/" + JAR, "--version"));
        assertEquals(0, version.exitCode);
        assertTrue(version.output.contains("1.1"), version.output);

        final Run help = start(Path.of("."), "", List.of("java", "-jar", "target/" + JAR, "--help"));
        assertEquals(0, help.exitCode);
        assertTrue(help.output.contains("-t, --test") && help.output.contains("-v, --verbose"), help.output);
    }

    @Test
    void verboseAddsDebugLogging() throws Exception {
        install("standalone", "10.4.2");
        // Answering N ends the run without patching, and the DEBUG line must show only when -v is
        // given.
        assertFalse(run("N\n").output.contains("Resolved jar path as"));
        assertTrue(run("N\n", "-v").output.contains("DEBUG Resolved jar path as"));
    }

    @Test
    void checkOnlyReportsAndChangesNothing() throws Exception {
        install("standalone", "11.0.3");
        final byte[] original = Files.readAllBytes(dir.resolve(STANDALONE_EAR));

        // Y is typed anyway, so the test proves that -t ignores the confirmation and only reports.
        final Run run = run("Y\n", "-t");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains(">> PATCH REQUIRED <<"), run.output);
        assertNothingChanged(dir, original);
    }

    @Test
    void patchAnnotatesRoleServiceKeepsBackupAndIsNotRepeated() throws Exception {
        install("standalone", "10.4.2");
        final Path ear = dir.resolve(STANDALONE_EAR);
        final byte[] original = Files.readAllBytes(ear);

        final Run run = run("Y\n");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains(">> PATCH COMPLETE <<"), run.output);
        // The backup must hold the untouched ear, byte for byte.
        assertArrayEquals(original, Files.readAllBytes(dir.resolve(STANDALONE_EAR + ".bak")));
        assertTrue(Files.exists(dir.resolve(MARKER)));
        assertEquals(PATCHED_ROLES, rolesAllowed(ear));
        // Comparing application.xml between the backup and the patched ear shows that entries
        // other than the patched class are carried over unchanged.
        assertArrayEquals(entry(dir.resolve(STANDALONE_EAR + ".bak"), "META-INF/application.xml"),
                entry(ear, "META-INF/application.xml"));

        // A second run on the patched ear must abort, leave the ear and its backups as they are,
        // and let a check-only run report that no patch is needed.
        final byte[] patched = Files.readAllBytes(ear);
        final Run again = run("Y\n");
        assertEquals(0, again.exitCode, again.output);
        assertTrue(again.output.contains(">> PATCH ABORTED <<"), again.output);
        assertArrayEquals(patched, Files.readAllBytes(ear));
        assertFalse(Files.exists(dir.resolve(STANDALONE_EAR + ".01.bak")));
        assertTrue(run("Y\n", "-t").output.contains(">> NO PATCH NEEDED <<"));

        // An ear and user-service jar whose entries are stored uncompressed are patched the same way.
        final Path stored = dir.resolve("stored");
        // The trailing "stored" becomes the script's fourth argument, so this installation is laid
        // out in its own subfolder.
        install(stored, "standalone", "10.4.2", "stored");
        final Run storedRun = script(stored, "Y\n", "java -jar tools/" + JAR);
        assertEquals(0, storedRun.exitCode, storedRun.output);
        assertEquals(PATCHED_ROLES, rolesAllowed(stored.resolve(STANDALONE_EAR)));
    }

    @Test
    void answeringNoChangesNothing() throws Exception {
        install("standalone", "10.4.2");
        final byte[] original = Files.readAllBytes(dir.resolve(STANDALONE_EAR));

        final Run run = run("N\n");
        assertEquals(0, run.exitCode, run.output);
        // Answering N must stop the run before the patch starts.
        assertFalse(run.output.contains(">> START PATCH <<"), run.output);
        assertNothingChanged(dir, original);
    }

    @Test
    void refusals() throws Exception {
        install("standalone", "10.4.2");
        Files.createDirectories(dir.resolve("other"));
        Files.copy(dir.resolve("tools/" + JAR), dir.resolve("other/" + JAR));
        // This is a copy of the same jar run from other instead of tools, and it must be refused
        // with status 1.
        final Run outsideTools = script(dir, "Y\n", "java -jar other/" + JAR);
        assertEquals(1, outsideTools.exitCode, outsideTools.output);
        assertTrue(outsideTools.output.contains("'tools' directory"), outsideTools.output);

        // start is used instead of script, so there is no pseudo-terminal and System.console()
        // gives null; status 2 is expected.
        final Run noTerminal = start(dir, "Y\n", List.of("java", "-jar", "tools/" + JAR));
        assertEquals(2, noTerminal.exitCode, noTerminal.output);

        // A second Wildfly directory makes the lookup ambiguous, and it fails with the same
        // message as when there is none.
        Files.createDirectories(dir.resolve("wildfly-27.0.1.Final"));
        final Run twoWildfly = run("Y\n");
        assertEquals(1, twoWildfly.exitCode, twoWildfly.output);
        assertTrue(twoWildfly.output.contains("Failed to locate Wildfly directory"), twoWildfly.output);

        Files.delete(dir.resolve("wildfly-27.0.1.Final"));
        // The ear moves along with the renamed directory, so the empty WILDFLY created next leaves
        // a Wildfly directory with no ear in it.
        Files.move(dir.resolve(WILDFLY), dir.resolve("jboss"));
        final Run noWildfly = run("Y\n");
        assertEquals(1, noWildfly.exitCode, noWildfly.output);
        assertTrue(noWildfly.output.contains("Failed to locate Wildfly directory"), noWildfly.output);

        Files.createDirectories(dir.resolve(WILDFLY));
        final Run noEar = run("Y\n");
        assertEquals(1, noEar.exitCode, noEar.output);
        assertTrue(noEar.output.contains("Failed to locate application deployment file"), noEar.output);

        // Each unsupported version gets its own installation in a subfolder and must be refused
        // before anything is written.
        for (String version : List.of("11.1.0", "12.0.0")) {
            final Path install = dir.resolve(version);
            install(install, "standalone", version);
            final byte[] original = Files.readAllBytes(install.resolve(STANDALONE_EAR));
            final Run unsupported = script(install, "Y\n", "java -jar tools/" + JAR);
            assertEquals(1, unsupported.exitCode, unsupported.output);
            assertTrue(unsupported.output.contains("Unsupported version"), unsupported.output);
            assertNothingChanged(install, original);
        }
    }

    @Test
    void domainPatchRedeploysThroughCli() throws Exception {
        install("domain", "10.4.2");
        final Path ear = dir.resolve(DOMAIN_EAR);
        final byte[] original = Files.readAllBytes(ear);
        // An older backup is already there, so the original is kept under the next free name.
        Files.writeString(dir.resolve(DOMAIN_EAR + ".bak"), "older backup");

        // The extra empty line is a further answer that the domain run reads after Y, which the
        // standalone runs never need.
        final Run run = run("Y\n\n");
        assertEquals(0, run.exitCode, run.output);
        // The command is shown with its quotes escaped, as the run prints it, so the expected text
        // contains backslash-quote around the ear path.
        assertTrue(run.output.contains("deploy \\\"" + ear + "\\\" --force"), run.output);
        assertTrue(run.output.contains("Deployed " + ear), run.output);
        assertTrue(run.output.contains("Redeploy executed successfully"), run.output);
        assertTrue(run.output.contains(">> PATCH COMPLETE <<"), run.output);
        assertTrue(Files.exists(dir.resolve(MARKER)));
        // Because .bak is already taken, the original goes to .01.bak and the older file keeps its
        // content.
        assertArrayEquals(original, Files.readAllBytes(dir.resolve(DOMAIN_EAR + ".01.bak")));
        assertEquals("older backup", Files.readString(dir.resolve(DOMAIN_EAR + ".bak")));
    }

    @Test
    void failedRedeployIsReportedAndPatchStillCompletes() throws Exception {
        install("domain", "10.4.2");
        // This replaces the CLI with a script that always exits 1, so the redeploy fails; the run
        // must still exit 0, report the failure and write the marker.
        Files.writeString(dir.resolve(WILDFLY + "/bin/jboss-cli.sh"), "#!/bin/sh\nexit 1\n");

        final Run run = run("Y\n\n");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains(">> DEPLOYMENT FAILED <<"), run.output);
        assertTrue(run.output.contains(">> PATCH COMPLETE <<"), run.output);
        assertTrue(Files.exists(dir.resolve(MARKER)));
    }

    /** The standalone ear is byte for byte the original, with no backup beside it and no success marker. */
    private static void assertNothingChanged(Path install, byte[] original) throws IOException {
        assertArrayEquals(original, Files.readAllBytes(install.resolve(STANDALONE_EAR)));
        assertFalse(Files.exists(install.resolve(STANDALONE_EAR + ".bak")));
        assertFalse(Files.exists(install.resolve(MARKER)));
    }

    /**
     * Lays out the sample installation at the root of this test's own directory.
     */
    private void install(String mode, String version) throws Exception {
        install(dir, mode, version);
    }

    private static void install(Path target, String mode, String version, String... options) throws Exception {
        // The script path is relative, so the script runs from the project directory; target, mode
        // and version come first, then any options.
        final List<String> command = new ArrayList<>(List.of("bash", "stubs/sample-install.sh", target.toString(), mode, version));
        command.addAll(List.of(options));
        final Run install = start(Path.of("."), "", command);
        assertEquals(0, install.exitCode, install.output);
    }

    private Run run(String input, String... options) throws Exception {
        // With no options this leaves a trailing space on the command line, which the shell
        // ignores.
        return script(dir, input, "java -jar tools/" + JAR + " " + String.join(" ", options));
    }

    /** Runs the command in a pseudo-terminal, as an administrator's shell would. */
    private static Run script(Path workDir, String input, String command) throws Exception {
        // -q suppresses script's own messages, -e passes on the child's exit status, -c gives the
        // command, and /dev/null discards the typescript file.
        return start(workDir, input, List.of("script", "-qec", command, "/dev/null"));
    }

    private static Run start(Path workDir, String input, List<String> command) throws IOException, InterruptedException {
        final Process process = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
        // Closing stdin after writing means a prompt that reads past the given answers sees end of
        // input and does not wait forever.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // All output is read before waitFor, so the child cannot block on a full pipe.
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    private static byte[] entry(Path zip, String name) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            // The entry is read completely while the zip is still open, because its stream closes
            // with the ZipFile.
            return zipFile.getInputStream(zipFile.getEntry(name)).readAllBytes();
        }
    }

    /** Reads back, per method of RoleServiceEJB in the ear's user-service jar, its RolesAllowed value. */
    private static Map<String, String> rolesAllowed(Path ear) throws IOException {
        final Map<String, String> roles = new HashMap<>();
        // The user-service jar is an entry inside the ear, so it is held in memory and walked with
        // ZipInputStream.
        try (ZipInputStream jar = new ZipInputStream(new ByteArrayInputStream(entry(ear, "user-service-10.4.2.jar")))) {
            ZipEntry jarEntry;
            while ((jarEntry = jar.getNextEntry()) != null) {
                // Every other entry is skipped, and readAllBytes reads only the current entry.
                if (jarEntry.getName().equals("com/rennerix/pdm/userservice/RoleServiceEJB.class")) {
                    // Flag 0 makes ASM visit the whole class, including the method annotations the
                    // visitors below collect.
                    new ClassReader(jar.readAllBytes()).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                            return new MethodVisitor(Opcodes.ASM9) {
                                @Override
                                public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                                    // An annotation other than RolesAllowed on any method fails
                                    // the test at once.
                                    assertEquals("Ljavax/annotation/security/RolesAllowed;", annotation);
                                    return new AnnotationVisitor(Opcodes.ASM9) {
                                        @Override
                                        public AnnotationVisitor visitArray(String valueName) {
                                            return new AnnotationVisitor(Opcodes.ASM9) {
                                                @Override
                                                public void visit(String elementName, Object value) {
                                                    // Each array element is stored under its method's
                                                    // name, so a method with several roles would keep
                                                    // only the last one; methods without the annotation
                                                    // never appear.
                                                    roles.put(name, (String) value);
                                                }
                                            };
                                        }
                                    };
                                }
                            };
                        }
                    }, 0);
                }
            }
        }
        // If the class is missing, the map stays empty and the comparison with PATCHED_ROLES
        // fails.
        return roles;
    }
}
