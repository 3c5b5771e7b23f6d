/*
 * Unpacks each AAR dependency, copies its jars' classes into the Maven output folders, and
 * assembles one aapt command that links the app's resources with every AAR's res and assets. main
 * walks the main list and then the test list, growing the command and the set of R packages as it
 * goes. dropRepeatedAttrs rewrites values files in place and shares a set of attribute names
 * across AARs, so the first AAR in that order keeps a definition. aapt runs only after the loop,
 * and the Robolectric config points at the apk it wrote.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step for the AARs that Maven cannot put on a class path. Run by exec-maven-plugin with the
 * JDK's single-file launcher: java tools/Aars.java BASEDIR MAIN_LIST TEST_LIST, where the lists are
 * the outputs of dependency:build-classpath with includeTypes=aar.
 *
 * Each AAR is unpacked into target/aars/POSITION; its classes.jar and libs/*.jar go into
 * target/classes (test-scope AARs into target/test-classes). Then aapt links the app's resources
 * with theirs into target/resources.ap_ and writes R classes to target/generated-sources/r, and
 * Robolectric's test_config.properties is written to target/test-classes.
 */
public class Aars {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Only the first match is used, so this is meant for the manifest root's package attribute.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * (?s) lets the lazy match span lines and stop at the first closing tag.
     */
    static final Pattern STYLEABLE = Pattern.compile("(?s)<declare-styleable\\b.*?</declare-styleable>");
    /**
     * The name may not contain ':', so android: attributes are never matched; group 2 is either
     * "/>" or the whole body through </attr>.
     */
    static final Pattern ATTR = Pattern.compile("(?s)<attr\\s[^>]*?name=\"([^\":]+)\"[^>]*?(/>|>.*?</attr>)");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        List<String> main = read(Path.of(args[1]));
        // A copy, so removeAll leaves the read list intact; an AAR in both lists is treated as
        // main only.
        List<String> test = new ArrayList<>(read(Path.of(args[2])));
        test.removeAll(main);

        Path unpacked = target.resolve("aars");
        // unzip overwrites but never deletes, so without this an earlier run's files would mix
        // into a reused numbered folder.
        deleteTree(unpacked);
        // -m writes R sources into package folders under -J, and --auto-add-overlay lets later -S
        // folders add resources the app does not have.
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-S", base.resolve("src/main/res").toString()));
        // Keeps first-seen order and drops duplicates.
        Set<String> packages = new LinkedHashSet<>();
        Set<String> attrs = new HashSet<>();
        int position = 0;
        for (String aar : concat(main, test)) {
            // The first AAR of the main list unpacks to aars/0, the next to aars/1.
            Path dir = unpacked.resolve(Integer.toString(position++));
            unzip(Path.of(aar), dir);
            // Test AARs already in main were removed above, so membership decides the scope.
            Path classes = target.resolve(main.contains(aar) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                    libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            // Files of the same name from later jars replace earlier ones.
            for (Path jar : jars) {
                if (Files.exists(jar)) unzip(jar, classes);
            }
            Path res = dir.resolve("res");
            boolean hasRes = hasFiles(res);
            Path rTxt = dir.resolve("R.txt");
            // A non-empty R.txt counts even without resource files, so that AAR's package still
            // gets an R class.
            if (hasRes || (Files.exists(rTxt) && Files.size(rTxt) > 0)) {
                Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
            if (hasRes) {
                // This must run before the folder is handed to aapt, since it edits those files.
                dropRepeatedAttrs(res, attrs);
                command.add("-S");
                command.add(res.toString());
            }
            Path assets = dir.resolve("assets");
            if (hasFiles(assets)) {
                command.add("-A");
                command.add(assets.toString());
            }
        }
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        Path r = target.resolve("generated-sources/r");
        Files.createDirectories(r);
        Path apk = target.resolve("resources.ap_");
        command.addAll(Arrays.asList("-J", r.toString(), "-F", apk.toString()));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // A nonzero exit stops the build and shows the full command.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + command);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=com.dalnelin.qalvinble\n");
    }

    /** aapt v1 refuses an attribute defined in two -S folders: later definitions become references. */
    static void dropRepeatedAttrs(Path res, Set<String> seen) throws IOException {
        // Takes XML files in values folders, such as values-v21, sorted so the order of processing
        // is the same on every run.
        List<Path> files;
        try (Stream<Path> walk = Files.walk(res)) {
            files = walk.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).sorted().toList();
        }
        // Names are joined to seen only at the end, so the same attribute in two values folders of
        // one AAR is kept in both.
        Set<String> defined = new HashSet<>();
        for (Path file : files) {
            String text = Files.readString(file);
            StringBuilder out = new StringBuilder();
            Matcher styleable = STYLEABLE.matcher(text);
            int last = 0;
            while (styleable.find()) {
                out.append(attrs(text.substring(last, styleable.start()), seen, defined, false));
                out.append(attrs(styleable.group(), seen, defined, true));
                last = styleable.end();
            }
            out.append(attrs(text.substring(last), seen, defined, false));
            // Unchanged files are not rewritten.
            if (!out.toString().equals(text)) Files.writeString(file, out.toString());
        }
        seen.addAll(defined);
    }

    /**
     * Returns the text with every definition of a name in seen removed: dropped at top level, and
     * cut to a bare reference inside a styleable. For example, with "color" seen, <attr
     * name="color" format="color"/> becomes <attr name="color"/> inside a styleable and disappears
     * outside one.
     */
    static String attrs(String text, Set<String> seen, Set<String> defined, boolean inStyleable) {
        Matcher m = ATTR.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            // Inside a styleable, <attr name="x"/> only refers to an attribute; a format or a body
            // longer than "/>" makes it a definition.
            boolean definition = !inStyleable || m.group().contains("format=") || m.group(2).length() > 2;
            String replacement = m.group();
            if (definition && seen.contains(name)) {
                replacement = inStyleable ? "<attr name=\"" + name + "\"/>" : "";
            } else if (definition) {
                defined.add(name);
            }
            // The replacement is quoted because attribute text may hold '$' or '\'.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Reads one path-separator-joined line; an empty file gives an empty list.
     */
    static List<String> read(Path list) throws IOException {
        List<String> paths = new ArrayList<>();
        for (String p : Files.readString(list, StandardCharsets.UTF_8).trim().split(java.io.File.pathSeparator)) {
            if (!p.isEmpty()) paths.add(p);
        }
        return paths;
    }

    static List<String> concat(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /**
     * A folder holding only subfolders counts as empty, so aapt is never given an empty -S or -A
     * folder.
     */
    static boolean hasFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return false;
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.anyMatch(Files::isRegularFile);
        }
    }

    /**
     * Skips folder entries, META-INF files, and any entry whose normalized path falls outside dir;
     * parent folders are created as needed.
     */
    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts each path after its children, so files are deleted before their
            // folders.
            for (Path p : walk.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
        }
    }
}
