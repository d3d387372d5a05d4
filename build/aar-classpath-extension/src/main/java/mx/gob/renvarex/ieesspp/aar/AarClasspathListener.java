/*
 * Hooks into every mojo execution of a Maven build and, for each resolved dependency of type aar,
 * swaps the artifact's file for a plain jar the Java tools can read. beforeMojoExecution hands the
 * project to process, which checks per artifact whether the cached jar under target/aar is missing
 * or stale. unpack then extracts the archive into a temporary sibling directory, merges its jars
 * through copyInto with one shared set of seen entry names, and renames the directory into place.
 * All converted artifacts share one static handler, and process is static synchronized, so
 * concurrent project builds run it one at a time.
 */
package mx.gob.renvarex.ieesspp.aar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.handler.ArtifactHandler;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.execution.MojoExecutionEvent;
import org.apache.maven.execution.MojoExecutionListener;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

/**
 * Before every mojo runs (dependencies are already resolved then), each resolved
 * dependency of type "aar" is unpacked once into target/aar/GROUP__ARTIFACT__VERSION/
 * (classes.jar, libs/, res/, AndroidManifest.xml, R.txt ...). Its classes.jar, merged with
 * libs/*.jar, replaces the .aar as the artifact's file, and the artifact gets a handler that
 * puts it on the class path. Compile, kapt, test-compile and surefire then all see AAR classes.
 */
@Named("aar-classpath")
@Singleton
public class AarClasspathListener implements MojoExecutionListener {

    /**
     * Built once at class load and shared by every converted artifact.
     */
    private static final ArtifactHandler ON_CLASSPATH = newHandler();

    private static ArtifactHandler newHandler() {
        DefaultArtifactHandler h = new DefaultArtifactHandler("aar");
        h.setExtension("aar");
        h.setLanguage("java");
        // Without this flag Maven leaves the artifact off compile and test class paths even after
        // its file points at a jar.
        h.setAddedToClasspath(true);
        return h;
    }

    @Override
    public void beforeMojoExecution(MojoExecutionEvent event) throws MojoExecutionException {
        MavenProject project = event.getProject();
        if (project == null) {
            return;
        }
        try {
            process(project);
        } catch (IOException e) {
            // An I/O failure fails the mojo about to run and keeps the original exception as the
            // cause.
            throw new MojoExecutionException("aar-classpath: could not unpack an AAR: " + e.getMessage(), e);
        }
    }

    /**
     * Nothing is done after a mojo; the interface requires these methods.
     */
    @Override
    public void afterMojoExecutionSuccess(MojoExecutionEvent event) {
    }

    @Override
    public void afterExecutionFailure(MojoExecutionEvent event) {
    }

    private static synchronized void process(MavenProject project) throws IOException {
        Set<Artifact> artifacts = project.getArtifacts();
        if (artifacts == null || artifacts.isEmpty()) {
            return;
        }
        File root = new File(project.getBuild().getDirectory(), "aar");
        for (Artifact a : artifacts) {
            File file = a.getFile();
            if (file == null) {
                continue;
            }
            // An artifact counts as an AAR by its declared type or its file name. On later calls
            // only the type test still matches, since the file is then the merged jar.
            boolean isAar = "aar".equals(a.getType()) || file.getName().endsWith(".aar");
            if (!isAar) {
                continue;
            }
            if (file.getName().endsWith(".aar")) {
                // One directory per coordinate: com.example:lib:1.2 gives
                // target/aar/com.example__lib__1.2, and the base version keeps a timestamped
                // snapshot in its -SNAPSHOT directory.
                File dir = new File(root, a.getGroupId() + "__" + a.getArtifactId() + "__" + a.getBaseVersion());
                File jar = new File(dir, "classes-all.jar");
                // Unpacks again only when the merged jar is missing or older than the .aar. An
                // .aar modified at 200 with a jar from 100 is unpacked again; a jar from 300 is
                // reused.
                if (!jar.isFile() || jar.lastModified() < file.lastModified()) {
                    unpack(file, dir, jar);
                }
                a.setFile(jar);
            }
            a.setArtifactHandler(ON_CLASSPATH);
        }
    }

    /**
     * Works in DIR.tmp and renames it to DIR only at the end. An unpack that throws midway
     * therefore leaves no DIR, and the next call deletes both directories and starts again.
     */
    private static void unpack(File aar, File dir, File jar) throws IOException {
        File tmp = new File(dir.getParentFile(), dir.getName() + ".tmp");
        deleteTree(tmp);
        deleteTree(dir);
        tmp.mkdirs();
        try (ZipFile zip = new ZipFile(aar)) {
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                File out = new File(tmp, e.getName());
                // Appending the separator makes the prefix test exact, so an entry like
                // ../X.tmp2/a is skipped instead of passing as a child of X.tmp.
                if (!out.getCanonicalPath().startsWith(tmp.getCanonicalPath() + File.separator)) {
                    continue; // zip-slip guard
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Archives may list a file without its directory entries, so parent directories
                // are created for each file.
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(e)) {
                    // REPLACE_EXISTING lets a later duplicate entry overwrite an earlier one
                    // instead of failing.
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // classes.jar + libs/*.jar -> classes-all.jar (first entry of a name wins)
        File merged = new File(tmp, "classes-all.jar");
        // Shared across all input jars, and classes.jar is copied first, so its entries take
        // precedence over any lib entry of the same name.
        Set<String> seen = new HashSet<>();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(merged))) {
            File classes = new File(tmp, "classes.jar");
            if (classes.isFile()) {
                copyInto(classes, zos, seen, true);
            }
            File[] libs = new File(tmp, "libs").listFiles((d, n) -> n.endsWith(".jar"));
            if (libs != null) {
                // Sorting fixes the order among libs, so which lib wins a name clash does not
                // depend on directory listing order.
                java.util.Arrays.sort(libs);
                for (File lib : libs) {
                    copyInto(lib, zos, seen, false);
                }
            }
            // An AAR with neither classes.jar nor libs would leave the output with no entries, and
            // ZipOutputStream refuses to finish an empty archive, so a lone directory entry is
            // written.
            if (seen.isEmpty()) {
                zos.putNextEntry(new ZipEntry("META-INF/"));
                zos.closeEntry();
            }
        }
        // File.renameTo reports failure only by returning false, so the failure becomes an
        // IOException that the caller wraps as a mojo failure.
        if (!tmp.renameTo(dir)) {
            throw new IOException("cannot rename " + tmp + " to " + dir);
        }
    }

    private static void copyInto(File jar, ZipOutputStream zos, Set<String> seen, boolean keepManifest)
            throws IOException {
        byte[] buf = new byte[65536];
        try (ZipFile zip = new ZipFile(jar)) {
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                String name = e.getName();
                // Lib manifests are dropped before reaching seen, so they never claim the name.
                if (!keepManifest && name.equalsIgnoreCase("META-INF/MANIFEST.MF")) {
                    continue;
                }
                if (!seen.add(name)) {
                    continue;
                }
                zos.putNextEntry(new ZipEntry(name));
                if (!e.isDirectory()) {
                    try (InputStream in = zip.getInputStream(e)) {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            zos.write(buf, 0, n);
                        }
                    }
                }
                zos.closeEntry();
            }
        }
    }

    /**
     * Deletes depth-first so each directory is empty when removed. A missing path does nothing,
     * and Files.delete throws if a deletion fails, which aborts the unpack.
     */
    private static void deleteTree(File f) throws IOException {
        if (!f.exists()) {
            return;
        }
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        Files.delete(f.toPath());
    }
}
