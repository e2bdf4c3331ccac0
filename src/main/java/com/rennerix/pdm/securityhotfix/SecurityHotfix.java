package com.rennerix.pdm.securityhotfix;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * A Standalone hotfix patching application to address a vulnerability in Role Service allowing privilege escalation
 * for db-local user accounts.
 *
 * This utility should be executed from the tools directory.
 *
 * The tool will then do the following:
 * <ol>
 *     <li>Locate the Wildfly directory</li>
 *     <li>Locate the application deployment file (standalone or domain)</li>
 *     <li>After you confirm, read the user-service jar inside the application package and patch the Role Service.</li>
 *     <li>The patched package will be generated, and the original package will be moved to a backup copy with a ".bak" suffix.</li>
 *     <li>
 *         In Cluster Mode, the patched application will be re-deployed via jboss-cli.
 *         This step requires the cluster to be running.
 *         If the re-deployment fails, the user will be required to perform this step by executing the recommended
 *         jboss-cli command themselves, or by redeploying the application via the PDC Web Application.
 *     </li>
 * </ol>
 *
 * After the patch is applied, a marker file will be written to the 'tools' directory at the top level of the
 * installation.
 *
 * <b>IMPORTANT</b><br/>
 * This tool writes the patched application package to a temp location before deployment.
 * It is up to the administrator to ensure there is enough disk space available on the machine.
 *
 * <hr/>
 * Changes applied:
 * <ul>
 *     <li>
 *         The new version of the application will have the following methods updated to include either the
 *         <code>create-role</code>, <code>update-role-name</code>
 *         , or <code>update-role-membership</code> rolesAllowed annotations:
 *         <ul>
 *             <li>RoleServiceEJB.create() - <code>create-role</code></li>
 *             <li>RoleServiceEJB.update() - <code>update-role-name</code></li>
 *             <li>RoleServiceEJB.updateRoleUsers() - <code>update-role-membership</code></li>
 *         </ul>
 *     </li>
 * </ul>
 */
@CommandLine.Command(name = "security-hotfix-r250326", mixinStandardHelpOptions = true, version = "1.1",
        description = "Security HotFix r250326")
public class SecurityHotfix implements Callable<Integer> {

    private static final Logger log = LoggerFactory.getLogger(SecurityHotfix.class);
    private static final Pattern userServiceJarPattern = Pattern.compile("^(?:com\\.efstech\\.pdm-)?user-service-(\\d{1,2})\\.(\\d{1,2})\\.(\\d{1,2})(?:-BETA-\\d+)?(?:-SNAPSHOT)?\\.jar$");
    @CommandLine.Option(names = {"-v", "--verbose"}, description = "Show debug logging")
    private boolean showDebug;
    @CommandLine.Option(names = {"-t", "--test"}, description = "Test only, do not perform the patch")
    private boolean testOnly;

    private boolean annotationsInjected = false;

    /**
     * Main Method
     *
     * @param args CLI args supplied by the user
     * @throws Exception if something goes wrong :)
     */
    public static void main(String[] args) throws Exception {
        System.exit(new CommandLine(new SecurityHotfix()).execute(args));
    }

    @Override
    public Integer call() {
        if (showDebug) {
            final LoggerContext loggerCtx = (LoggerContext) LoggerFactory.getILoggerFactory();
            loggerCtx.getLogger(SecurityHotfix.class.getName()).setLevel(Level.DEBUG);
        }

        File processedFilePath = null;

        try {
            final File wfDir = resolveWildflyDirectory();
            String mode = "";

            File earPath = null;
            // Standalone is checked first, so if both layouts exist the standalone ear wins.
            // Domain mode needs both node.properties and the ear in the Wildfly root.
            final File standaloneEarFilePath = new File(wfDir, "standalone/deployments/pdm_app_module.ear");
            if (standaloneEarFilePath.exists()) {
                log.debug("Located standalone ear file at [{}]", standaloneEarFilePath);
                mode = "standalone";
                earPath = standaloneEarFilePath;
            } else {
                final File domainEarFilePath = new File(wfDir, "pdm_app_module.ear");
                final File domainNodeFilePath = new File(wfDir, "domain/configuration/node.properties");
                if (domainNodeFilePath.exists() && domainEarFilePath.exists()) {
                    log.debug("Located domain ear file at [{}]", domainEarFilePath);
                    mode = "domain";
                    earPath = domainEarFilePath;
                }
            }

            if (earPath == null) {
                log.error("Failed to locate application deployment file, please refer to instructions to ensure you are running this correctly");
                return 1;
            }

            log.info("\n   ########################################################################\n   # Mode: {}\n   # Detected:\n   #  - Application deployment = {}\n   #  - Target file = {}\n   ########################################################################",
                    testOnly ? "TEST ONLY (no changes will be made)" : "PATCH", mode, earPath);

            // Write access on the ear is checked up front so that a run without rights fails
            // before the long rebuild.
            if (!earPath.canRead() || !earPath.canWrite()) {
                log.error("The patcher requires the ability to replace the target application package, it does not appear you have the rights to do so.");
                log.error("Please ensure you are running this as a user with the ability to read, and write to the target file, this may require running the patcher from a command prompt run with elevated privileges.");
                return 1;
            }

            // System.console() is null when there is no interactive terminal, which ends up in the
            // generic failure path with exit code 2. A null reply behaves the same way.
            final String response = System.console().readLine("Continue? (Y/N): ");

            // Any answer other than y or Y leaves without changes and returns 0.
            if (response.equalsIgnoreCase("y")) {
                log.info(">> START PATCH << .. please be patient");
                processedFilePath = processEarFile(earPath);

                if (annotationsInjected) {
                    if (testOnly) {
                        log.info(">> PATCH REQUIRED << - This application instance requires patching");
                    } else {
                        // From here a failed move names the temp ear to be moved by hand, so the
                        // failure paths below must no longer delete it.
                        final File patchedFilePath = processedFilePath;
                        processedFilePath = null;
                        deployPatchedApplicationFile(wfDir, earPath, patchedFilePath, mode);

                        try {
                            // write success marker file
                            Files.createFile(wfDir.toPath().getParent().resolve("tools/security-hotfix-r250326.success"));
                        } catch (IOException ioe) {
                            log.debug("Failed to create success marker file: {}", ioe.getMessage());
                        }
                        log.info(">> PATCH COMPLETE <<");
                    }
                } else {
                    if (testOnly) {
                        log.info(">> NO PATCH NEEDED << - This application instance does NOT require patching");
                    } else {
                        log.info(">> PATCH ABORTED << - Patch not performed, this indicates the target installation is already patched. If you believe this to be incorrect, please contact support.");
                    }
                }
                // Only a deployed patch takes the temp ear away; a test run or an already patched
                // ear leaves it here, so it is deleted.
                if (processedFilePath != null && processedFilePath.exists() && !processedFilePath.delete()) {
                    log.info("Unable to clean up temporary file [{}]", processedFilePath);
                }
            }
        } catch (ApplicationException ae) {
            log.error(">> PATCH FAILED << - Patching failed: {}", ae.getMessage());
            // A failure after the temp ear was made deletes it, unless it has already been handed
            // to deployment.
            if (processedFilePath != null && processedFilePath.exists()) {
                if (!processedFilePath.delete()) {
                    log.info("Unable to clean up temporary file [{}]", processedFilePath);
                }
            }

            return ae.exitCode;
        } catch (Exception e) {
            log.error(">> PATCH FAILED << - Unexpected failure: {}", e.getMessage());
            log.debug("Failed: ", e);
            if (processedFilePath != null && processedFilePath.exists()) {
                if (!processedFilePath.delete()) {
                    log.info("Unable to clean up temporary file [{}]", processedFilePath);
                }
            }

            return 2;
        }

        return 0;
    }

    /**
     * Resolve the Wildfly installation Directory from the launching bin path. This is done by walking up two dirs if
     * the supplied path (codeSource) is in a 'tools' directory.
     * <p>
     * The Wildfly install path is then determined by searching the directory for a child directory matching the
     * pattern 'wildfly-xx.xx.xx.Final'
     *
     * @return the Wildfly directory that was resolved
     * @throws URISyntaxException if our code source is messed up
     */
    private File resolveWildflyDirectory() throws URISyntaxException {
        log.info("Scanning installation");
        final URL classLocationUrl = SecurityHotfix.class.getProtectionDomain().getCodeSource().getLocation();
        final Path jarPath = Paths.get(classLocationUrl.toURI());
        log.debug("Resolved jar path as: [{}]", jarPath);
        // The jar must sit directly in a folder named tools; its parent is then the install root
        // that is searched for Wildfly.
        final boolean isInToolsPath = "tools".equals(jarPath.getParent().getFileName().toString());
        if (!isInToolsPath) {
            throw new ApplicationException("To run this patcher, please place it in the 'tools' directory at the top level of the installation path");
        }

        final File[] matchedPaths = jarPath.getParent()
                .getParent()
                .toFile()
                .listFiles((dir, name) -> {
                    log.debug("Scanning for Wildfly dir, found: {}/{}", dir, name);
                    return name.matches("^wildfly-[\\d.-]+\\.Final$");
                });
        // Exactly one wildfly-*.Final folder is required. None or several are both treated as
        // failure, and a null listing means the root could not be read.
        if (matchedPaths == null || matchedPaths.length != 1) {
            throw new ApplicationException("Failed to locate Wildfly directory");
        }

        final File wfDir = matchedPaths[0];
        log.debug("Resolved Wildfly directory to [{}]", wfDir);
        return wfDir;
    }

    /**
     * Deploys the patched application file and attempts to redeploy as required. This should only be called if there
     * was indeed a required patch.
     * <p>
     * 1. The existing package is renamed with a ".bak" suffix.
     * 2. The prepared patched package is moved to the original location
     * If the supplied mode is "domain" then an attempt is made to execute the redeploy command
     *
     * @param wfDir             the Wildfly directory
     * @param earPath           the original ear file path
     * @param processedFilePath the new patched file
     * @param mode              a string containing the deployment mode, one of 'standalone' or 'domain'
     * @throws IOException          if the redeploy process cannot be started
     * @throws InterruptedException if interrupted while waiting for the redeploy process
     */
    private void deployPatchedApplicationFile(File wfDir, File earPath, File processedFilePath, String mode) throws IOException, InterruptedException {
        log.info("Replacing original application package with patched version");
        try {
            final File backupLocation = resolvePath(earPath, ".bak", 0);

            log.info("Moving existing application package to: [{}]", backupLocation);
            // The original is moved aside first, so the ear name is free for the patched file. If
            // the second move fails, the backup holds the original and the error message names the
            // patched file to move by hand.
            Files.move(earPath.toPath(), backupLocation.toPath());

            log.info("Moving patched application package to: [{}]", earPath);
            Files.move(processedFilePath.toPath(), earPath.toPath());

            log.info("After testing the system to ensure that everything is running as expected, feel free to remove the unpatched application package: [{}]", backupLocation);
        } catch (IOException e) {
            throw new ApplicationException("Failed to complete move operation (" + e.getMessage() + "), patched file [" + processedFilePath + "] should be moved manually to [" + earPath + "].");
        }

        if ("domain".equals(mode)) {
            log.info("Cluster Mode detected, attempting to deploy patched application package");
            log.info("This requires the cluster to be running, please ensure it is started before continuing!");
            System.console().readLine("Press enter when ready to continue .. ");

            final String osName = System.getProperty("os.name");
            // Any OS name other than exactly Linux, compared ignoring case, uses the batch script.
            final String cmdExt = osName.equalsIgnoreCase("Linux") ? ".sh" : ".bat";
            final File wfBinDir = new File(wfDir, "bin");
            final String cliCmd = new File(wfBinDir, "jboss-cli" + cmdExt).getAbsolutePath();
            // The escaped quotes keep a path containing spaces together as one argument inside the
            // CLI command string. --force replaces the already deployed ear of the same name.
            final String cmd = "deploy \\\"" + earPath.getAbsolutePath() + "\\\" --force";

            log.debug("Running action [{}] using cmd [{}] with working dir [{}]", cmd, cliCmd, wfDir);
            final ProcessBuilder jbossCli = new ProcessBuilder()
                    .directory(wfBinDir)
                    .command(cliCmd, "--echo-command", "-c", cmd)
                    .inheritIO();

            log.info("Executing redeploy, please wait ...");
            // A non-zero CLI exit is only logged, not thrown, so the run still writes the marker
            // and returns 0.
            final int cliExitCode = jbossCli.start().waitFor();

            if (cliExitCode != 0) {
                log.error(">> DEPLOYMENT FAILED << - Failed to execute redeploy. Please perform this manually by either:\n  - opening a command prompt in [{}/bin] and executing: jboss-cli{} -c \"{}\"\n  - redeploying the pdm_app_module.ear file from the PDC web interface",
                        wfDir.getName(), cmdExt, cmd);
            } else {
                log.info("Redeploy executed successfully");
            }
        }
    }

    /**
     * Outputs a resolved file in a recursive manner based on a supplied suffix and counter.
     * <p>
     * If the original path with the supplied suffix does not exist, then that file is returned.
     * Otherwise a two-digit counter is inserted before the suffix and incremented until an unused name is found.
     *
     * @param originalPath the path our file is based on
     * @param suffix       the suffix to append
     * @param counter      the first counter to use (0 to disable)
     * @return a File that does not currently exist
     */
    private File resolvePath(File originalPath, String suffix, int counter) {
        // Names run from suffix only, to .01 then .02 and so on, inserted before the suffix. For
        // example, pdm_app_module.ear.bak exists, so the next is pdm_app_module.ear.01.bak; after
        // 99 the counter widens to three digits.
        final File newPath = new File(originalPath.getAbsolutePath().concat(counter > 0 ? String.format(".%02d%s", counter, suffix) : suffix));
        return !newPath.exists() ? newPath : resolvePath(originalPath, suffix, counter + 1);
    }

    /**
     * Private constructor to initialise and display startup text
     */
    private SecurityHotfix() {
        log.info("\n   ########################################################################\n   # Security Hotfix r250326\n   #  - Address vulnerability in Role Service allowing privilege escalation\n   #    for db-local user accounts.\n   #\n   # To apply, this file should be placed in the 'tools' directory at the\n   # top level of either the Standalone or PDC (cluster) installation.\n   ########################################################################");
    }

    /**
     * Processes the application package for PDM and writes a patched copy to a temporary file.
     * Recurses into the user-service jar contained in the ear bundle.
     *
     * @param earPath the ear file
     * @return a file representing the patched application file
     * @throws IOException if file movement / copying fails
     */
    private File processEarFile(File earPath) throws IOException {
        final Path earTempPath = Files.createTempFile("pdm_ear", ".zip");

        try (final ZipOutputStream earTempZipFile = new ZipOutputStream(new FileOutputStream(earTempPath.toFile()));
             final ZipFile pdmEarFile = new ZipFile(earPath)) {
            // The ear's archive comment is kept, and entries are rewritten in the original order.
            earTempZipFile.setComment(pdmEarFile.getComment());
            pdmEarFile.stream()
                    .forEach(pdmEarFileEntry -> {
                        log.debug("Processing Ear File entry: [{}]", pdmEarFileEntry.getName());
                        final Matcher userServiceMatcher = userServiceJarPattern.matcher(pdmEarFileEntry.getName());
                        if (!pdmEarFileEntry.isDirectory() && userServiceMatcher.matches()) {
                            final int majorVersion = Integer.parseInt(userServiceMatcher.group(1));
                            final int minorVersion = Integer.parseInt(userServiceMatcher.group(2));
                            // Only 10.x and 11.0.x are accepted: majors outside 10..11 fail, as
                            // does 11.1 or later, while the patch part (group 3) is never checked.
                            // The exception aborts the whole ear stream, and the catch in
                            // processEarFile deletes the temp file.
                            if (majorVersion < 10 || majorVersion > 11 || majorVersion == 11 && minorVersion > 0) {
                                throw new ApplicationException("Unsupported version: " + majorVersion + "." + minorVersion);
                            }

                            // A fresh entry is used because the rewritten jar's size and CRC
                            // differ from the original, so values copied from the old entry would
                            // not match the new bytes.
                            final ZipEntry newJarFileEntry = entryFromExisting(pdmEarFileEntry);
                            wrapErrorsAsRuntime("Failed to insert zip entry",
                                    () -> earTempZipFile.putNextEntry(newJarFileEntry));
                            // The jar is written as one stored entry of the ear, so a second
                            // ZipOutputStream is layered on the ear stream to build the nested jar
                            // in place. It must not be closed, only finished, or the ear stream
                            // would be closed as well.
                            processJarFile(pdmEarFileEntry, pdmEarFile, new ZipOutputStream(earTempZipFile));
                        } else {
                            copyZipEntry(pdmEarFileEntry, pdmEarFile, earTempZipFile);
                        }
                    });
        } catch (Exception e) {
            if (!earTempPath.toFile().delete()) {
                log.warn("Failed to clean up temporary ear file: [{}]", earTempPath);
            }
            throw e;
        }
        return earTempPath.toFile();
    }

    /**
     * Processes the user-service jar file in the ear bundle, and applies patches.
     *
     * @param earFileJarEntry     the entry in the ear file
     * @param parent              the parent application package
     * @param jarFileOutputStream a stream for outputting the patched file to disk
     */
    private void processJarFile(ZipEntry earFileJarEntry, ZipFile parent, ZipOutputStream jarFileOutputStream) {
        log.debug("Found and processing target Jar file: [{}]", earFileJarEntry.getName());
        final String roleServiceClassName = "com/rennerix/pdm/userservice/RoleServiceEJB.class";
        try (ZipInputStream jarFileEntryStream = new ZipInputStream(parent.getInputStream(earFileJarEntry))) {
            ZipEntry jarFileEntry;
            while ((jarFileEntry = jarFileEntryStream.getNextEntry()) != null) {
                log.debug("Processing War File jarFileEntry: [{}]", jarFileEntry.getName());
                if (roleServiceClassName.equals(jarFileEntry.getName())) {
                    log.debug("Found and processing Role Service");
                    // ClassReader needs the whole class at once, so the entry is buffered first.
                    // Reading stops at the current entry's end, so the jar stream stays positioned
                    // for getNextEntry.
                    final InputStream patchedClassInputStream = addAnnotations(createInputBuffer(jarFileEntryStream));
                    // The patched class changes length, so only name, comment and method (STORED
                    // becomes DEFLATED) are carried over. Size and CRC are then computed when the
                    // entry is written.
                    final ZipEntry patchedClassEntry = entryFromExisting(jarFileEntry);
                    copyZipEntry(patchedClassEntry, patchedClassInputStream, jarFileOutputStream);
                } else {
                    copyZipEntry(jarFileEntry, jarFileEntryStream, jarFileOutputStream);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to process War File: [" + earFileJarEntry.getName() + "]", e);
        } finally {
            try {
                // finish() writes the nested jar's central directory without closing the
                // underlying ear stream, so the ear's next entry can follow. It runs even after a
                // failure so that the inner stream is never left half written.
                jarFileOutputStream.finish();
            } catch (IOException e) {
                log.error("Failed to finish writing zip file entry for: [{}]", earFileJarEntry.getName());
            }
        }
    }

    /**
     * Processes and injects annotations using the ASM framework.
     *
     * @param classFileStream the class source
     * @return a modified input stream with the applied annotations
     * @throws Exception if parsing/writing fails
     */
    private InputStream addAnnotations(InputStream classFileStream) throws Exception {
        final List<RolesAllowedInjector> injectors = new ArrayList<>();
        final ClassReader classReader = new ClassReader(classFileStream);
        // Passing the reader lets unchanged methods be copied as they are. COMPUTE_MAXS recomputes
        // stack and local sizes but not frames, which is enough here because only annotations are
        // added and no bytecode changes.
        final ClassWriter classWriter = new ClassWriter(classReader, ClassWriter.COMPUTE_MAXS);
        final ClassVisitor annotationInjector = new ClassVisitor(Opcodes.ASM9, classWriter) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                final MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                log.trace("Visiting method: {}", name);

                String annotationValue = null;
                // Methods are matched by name alone, so every overload named create, update or
                // updateRoleUsers gets its own injector and annotation.
                switch (name) {
                    case "create":
                        annotationValue = "create-role";
                        break;
                    case "update":
                        annotationValue = "update-role-name";
                        break;
                    case "updateRoleUsers":
                        annotationValue = "update-role-membership";
                        break;
                }

                if (annotationValue != null) {
                    log.debug("Creating annotation injector with value [{}]", annotationValue);
                    final RolesAllowedInjector injector = new RolesAllowedInjector(mv, annotationValue);
                    injectors.add(injector);
                    return injector;
                }
                return mv;
            }
        };

        classReader.accept(annotationInjector, 0);
        // One injector that adds an annotation is enough to mark the run as needing the patch. If
        // all three methods already carry RolesAllowed, the flag stays false and call() reports
        // that the ear is already patched.
        for (RolesAllowedInjector rai : injectors) {
            if (rai.annotationInjected()) {
                annotationsInjected = true;
                break;
            }

        }
        // The rewritten class is returned even when nothing was injected, so the temp ear is still
        // built. In that case call() never deploys it.
        return new ByteArrayInputStream(classWriter.toByteArray());
    }

    /**
     * Creates an input buffer holding the full contents of the specified inputStream.
     *
     * @param source the stream that will be buffered
     * @return a buffer containing all the contents of source
     */
    private InputStream createInputBuffer(InputStream source) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            source.transferTo(bos);
            final ByteArrayInputStream inputBuffer = new ByteArrayInputStream(bos.toByteArray());
            bos.close();
            return inputBuffer;
        } catch (IOException e) {
            throw new RuntimeException("Failed to create input buffer", e);
        }
    }

    /**
     * Clones a ZipEntry from an existing
     *
     * @param originalEntry the original zipEntry
     * @return a new, fresh ZipEntry for insertion into a ZipStream
     */
    private ZipEntry entryFromExisting(ZipEntry originalEntry) {
        final ZipEntry newZipEntry = new ZipEntry(originalEntry.getName());
        newZipEntry.setComment(originalEntry.getComment());
        // A STORED entry needs its size and CRC before its content is written, and the rewritten
        // content has neither yet, so such an entry is written DEFLATED instead.
        newZipEntry.setMethod(originalEntry.getMethod() == ZipEntry.STORED ? ZipEntry.DEFLATED : originalEntry.getMethod());
        return newZipEntry;
    }

    /**
     * Writes a zip entry from the original file to the new output stream.
     *
     * @param entry  the original ZipEntry
     * @param parent the parent ZipFile containing the ZipEntry
     * @param zipOut the fresh output stream that will be used to construct the new file
     */
    private void copyZipEntry(ZipEntry entry, ZipFile parent, ZipOutputStream zipOut) {
        wrapErrorsAsRuntime("Zip entry copy failed for [" + entry.getName() + "] to [" + parent.getName() + "]",
                () -> copyZipEntry(entry, parent.getInputStream(entry), zipOut));
    }

    /**
     * Writes a zip entry from the original file to the new output stream.
     *
     * @param entry  the original ZipEntry
     * @param contentStream the stream containing the content of the entry
     * @param zipOut the fresh output stream that will be used to construct the new file
     */
    private void copyZipEntry(ZipEntry entry, InputStream contentStream, ZipOutputStream zipOut) {
        wrapErrorsAsRuntime("Zip entry copy failed for [" + entry.getName() + "]",
                () -> {
                    zipOut.putNextEntry(entry);
                    // The source stream is not closed here. For nested jar entries closing it
                    // would close the whole jar stream, and ZipFile streams are released when the
                    // ZipFile closes.
                    final BufferedInputStream bis = new BufferedInputStream(contentStream);
                    bis.transferTo(zipOut);
                });
    }

    /**
     * Function that wraps the given function in a try-catch and wraps any exceptions thrown
     * within Runtime Exceptions
     *
     * @param msg    an error message to add to the runtime exception if one occurs
     * @param action the function to perform
     */
    private void wrapErrorsAsRuntime(String msg, ThrowingAction action) {
        try {
            action.performAction();
        } catch (Exception e) {
            // Runtime exceptions pass through unwrapped, so ApplicationException keeps its type
            // and exit code up to call().
            if (e instanceof RuntimeException rte) {
                throw rte;
            }

            throw new RuntimeException(msg, e);
        }
    }

    @FunctionalInterface
    private interface ThrowingAction {

        void performAction() throws Exception;

    }

    private static final class ApplicationException extends RuntimeException {

        final int exitCode;

        public ApplicationException(String msg) {
            this(msg, 1);
        }

        public ApplicationException(String msg, int exitCode) {
            super(msg);
            this.exitCode = exitCode;
        }

        public int getExitCode() {
            return exitCode;
        }
    }

    /**
     * Custom MethodVisitor implementation to inject a RolesAllowed annotation.
     * The main logic in this class checks if an annotation has already been applied, and if the annotation has not
     * been applied the visitor injects the annotation with a prescribed value.
     */
    private static class RolesAllowedInjector extends MethodVisitor {
        private static final String rolesAllowedAnnotationDescriptor = "Ljavax/annotation/security/RolesAllowed;";
        private boolean annotationPresent = false;
        private final String value;

        public RolesAllowedInjector(MethodVisitor delegate, String value) {
            super(Opcodes.ASM9, delegate);
            this.value = value;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            log.trace("Visiting annotation: [{}]", descriptor);
            // The match ignores case, so only the javax descriptor counts. A method annotated with
            // a jakarta RolesAllowed would still receive a javax one.
            if (rolesAllowedAnnotationDescriptor.equalsIgnoreCase(descriptor)) {
                annotationPresent = true;
            }
            return super.visitAnnotation(descriptor, visible);
        }

        @Override
        public void visitEnd() {
            // visitEnd is the last callback for a method, so by then every existing annotation has
            // been seen. This makes it the point to decide whether to inject without adding a
            // duplicate.
            if (!annotationPresent) {
                log.info("Annotation not present, injecting required descriptor");
                log.trace("Injecting annotation with value [{}]", value);
                final AnnotationVisitor rolesAllowedVisitor = super.visitAnnotation(rolesAllowedAnnotationDescriptor, true);
                // RolesAllowed.value is a String array, so the single role is written as a one
                // element array. Array elements are visited with a null name.
                final AnnotationVisitor rolesAllowedParamsVisitor = rolesAllowedVisitor.visitArray("value");
                rolesAllowedParamsVisitor.visit(null, value);
                rolesAllowedParamsVisitor.visitEnd();
                rolesAllowedVisitor.visitEnd();
            }
            super.visitEnd();
        }

        /**
         * Only meaningful after visitEnd: before the class is read this returns true, because
         * nothing has been seen yet.
         */
        public boolean annotationInjected() {
            return !annotationPresent;
        }
    }
}
