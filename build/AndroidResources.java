import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin in generate-sources: unpacks the AARs that maven-dependency-plugin
 * copied, puts their classes on the class paths, makes their res readable by Android 10's aapt, runs aapt
 * on the app's and the libraries' res, and writes an R class for each library package.
 * Arguments: project folder, build folder.
 */
public class AndroidResources {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = Paths.get(args[1]);
        Path aarRes = target.resolve("aar-res");
        deleteTree(aarRes);
        deleteTree(target.resolve("generated-sources/r"));
        Files.createDirectories(aarRes);

        Set<String> mainNames = new TreeSet<>(list(target.resolve("aars/main")));
        Map<String, String> libPackages = new TreeMap<>();
        Map<String, byte[]> libSymbols = new TreeMap<>();
        List<Path> resDirs = new ArrayList<>();
        Map<String, String> macros = new HashMap<>();
        for (String name : mainNames) {
            Path aar = target.resolve("aars/main").resolve(name);
            String lib = name.replaceAll("\\.aar$", "");
            Path res = aarRes.resolve(lib);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))
                        unjar(zip.getInputStream(e), target.resolve("classes"));
                    else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(e)));
                        if (m.find()) libPackages.put(lib, m.group(1));
                    } else if (n.equals("R.txt"))
                        libSymbols.put(lib, zip.getInputStream(e).readAllBytes());
                    else if (n.startsWith("res/") && !e.isDirectory()) {
                        String folder = n.split("/")[1];
                        if (tooNew(folder)) continue;
                        String text = n.endsWith(".xml") ? read(zip.getInputStream(e)) : null;
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        if (text == null) Files.copy(zip.getInputStream(e), out);
                        else {
                            collectMacros(text, macros);
                            Files.writeString(out, text);
                        }
                    }
                }
            }
            if (Files.isDirectory(res)) resDirs.add(res);
        }
        for (String name : list(target.resolve("aars/test")))
            if (!mainNames.contains(name))
                try (ZipFile zip = new ZipFile(target.resolve("aars/test").resolve(name).toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries()))
                        if (e.getName().equals("classes.jar") || (e.getName().startsWith("libs/") && e.getName().endsWith(".jar")))
                            unjar(zip.getInputStream(e), target.resolve("test-classes"));
                }

        Set<String> declaredIds = new TreeSet<>();
        Set<String> forwardIds = new TreeSet<>();
        for (Path res : resDirs)
            try (Stream<Path> files = Files.walk(res)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()))
                    Files.writeString(f, normalise(Files.readString(f), macros, f.getParent().getFileName().toString(), declaredIds, forwardIds));
            }
        forwardIds.removeAll(declaredIds);
        if (!forwardIds.isEmpty() && !resDirs.isEmpty()) {
            StringBuilder ids = new StringBuilder("<resources>\n");
            for (String id : forwardIds) ids.append("<item type=\"id\" name=\"").append(id).append("\"/>\n");
            Path values = resDirs.get(0).resolve("values");
            Files.createDirectories(values);
            Files.writeString(values.resolve("forward_ids.xml"), ids.append("</resources>\n"));
        }

        Path rOut = target.resolve("generated-sources/r");
        Files.createDirectories(rOut);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        cmd.addAll(List.of("-J", rOut.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", target.toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> appSymbols = new HashMap<>();
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) appSymbols.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        Set<String> written = new HashSet<>();
        for (Map.Entry<String, byte[]> e : libSymbols.entrySet()) {
            String pkg = libPackages.get(e.getKey());
            if (pkg == null || e.getValue().length == 0 || pkg.equals("androidx.navigation.common") || !written.add(pkg)) continue;
            writeLibraryR(rOut, pkg, new String(e.getValue(), StandardCharsets.UTF_8), appSymbols);
        }
    }

    static boolean tooNew(String folder) {
        Matcher m = Pattern.compile("-v(\\d+)").matcher(folder);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    static void collectMacros(String text, Map<String, String> macros) {
        Matcher m = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>").matcher(text);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }

    static String normalise(String text, Map<String, String> macros, String folder, Set<String> declared, Set<String> forward) {
        text = text.replaceAll("\\s*<macro\\s+name=\"[^\"]+\"\\s*>[^<]*</macro>", "");
        for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            m.appendTail(sb);
            text = sb.toString();
        }
        text = text.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        text = text.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        text = text.replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "<attr format=\"float\" name=\"android_lStar\"/>");
        text = text.replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        text = text.replaceAll("(<attr\\s+)format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "$1$2");
        if (folder.startsWith("layout")) {
            Matcher m = Pattern.compile("@(\\+?)id/([A-Za-z0-9_]+)").matcher(text);
            Set<String> here = new HashSet<>();
            while (m.find()) {
                if (m.group(1).isEmpty() && !here.contains(m.group(2))) forward.add(m.group(2));
                else here.add(m.group(2));
            }
        } else if (folder.startsWith("values")) {
            Matcher m = Pattern.compile("<item\\s+type=\"id\"\\s+name=\"([^\"]+)\"").matcher(text);
            while (m.find()) declared.add(m.group(1));
        }
        return text;
    }

    static void writeLibraryR(Path rOut, String pkg, String symbols, Map<String, String> app) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : symbols.split("\n")) {
            String[] p = line.trim().split(" ", 4);
            if (p.length < 3) continue;
            String value = app.get(p[1] + " " + p[2]);
            if (value == null) continue;
            String[] v = value.split(" ", 2);
            String field = v[0].equals("int[]") ? "public static final int[] " + p[2] + " = " + v[1] + ";\n"
                    : "public static final int " + p[2] + " = " + v[1] + ";\n";
            types.computeIfAbsent(p[1], k -> new StringBuilder()).append("        ").append(field);
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            out.append("    public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("    }\n");
        out.append("}\n");
        Path file = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, out);
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream jar = new ZipInputStream(new ByteArrayInputStream(in.readAllBytes()));
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = dest.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static List<String> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
