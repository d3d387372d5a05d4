/*
 * Adjusts Maven's repository session so that dependencies published as AARs resolve as .aar files
 * of type aar, which the class-path listener in this package then turns into jars.
 * afterSessionStart adds the aar type to the registry and places AarTypeFixer ahead of any
 * existing graph transformer. The fixer walks the dependency graph, checks the locally stored POM
 * of each plain jar dependency for aar packaging, and replaces the artifact of each matching node.
 * Results are cached per coordinate for the life of the fixer.
 */
package mx.gob.renvarex.ieesspp.aar;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MavenSession;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.ArtifactProperties;
import org.eclipse.aether.artifact.ArtifactTypeRegistry;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.artifact.DefaultArtifactType;
import org.eclipse.aether.collection.DependencyGraphTransformationContext;
import org.eclipse.aether.collection.DependencyGraphTransformer;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.util.artifact.DefaultArtifactTypeRegistry;
import org.eclipse.aether.util.graph.transformer.ChainedDependencyGraphTransformer;

/**
 * At session start (before the repository session turns read-only):
 * 1. registers artifact type "aar" as one that belongs on the class path;
 * 2. runs, before Maven's own conflict resolution, a graph transformer that turns every
 *    dependency declared as a jar whose POM says packaging=aar into type aar. AndroidX POMs
 *    often name AAR-only artifacts (e.g. foo-android, core-ktx) without type aar, which
 *    would make Maven look for a .jar that does not exist.
 */
@Named("aar-session")
@Singleton
public class AarSessionParticipant extends AbstractMavenLifecycleParticipant {

    @Override
    public void afterSessionStart(MavenSession session) {
        RepositorySystemSession rs = session.getRepositorySession();
        // The RepositorySystemSession interface offers no setters for the registry or the
        // transformer, so other implementations are left unchanged.
        if (!(rs instanceof DefaultRepositorySystemSession)) {
            return;
        }
        DefaultRepositorySystemSession drs = (DefaultRepositorySystemSession) rs;
        ArtifactTypeRegistry reg = drs.getArtifactTypeRegistry();
        // The arguments are id, extension, classifier, language, constitutes-build-path and
        // includes-dependencies; true puts aar artifacts on the build path.
        if (reg instanceof DefaultArtifactTypeRegistry) {
            ((DefaultArtifactTypeRegistry) reg).add(new DefaultArtifactType("aar", "aar", "", "java", true, false));
        }
        // With no existing transformer the fixer runs alone; otherwise the chain calls it before
        // the original.
        DependencyGraphTransformer orig = drs.getDependencyGraphTransformer();
        drs.setDependencyGraphTransformer(orig == null ? new AarTypeFixer()
                : new ChainedDependencyGraphTransformer(new AarTypeFixer(), orig));
    }

    static final class AarTypeFixer implements DependencyGraphTransformer {
        private static final Pattern AAR_PACKAGING = Pattern.compile("<packaging>\\s*aar\\s*</packaging>");
        private final Map<String, Boolean> cache = new HashMap<>();

        @Override
        public DependencyNode transformGraph(DependencyNode node, DependencyGraphTransformationContext ctx) {
            RepositorySystemSession s = ctx.getSession();
            File base = s.getLocalRepository().getBasedir();
            // A fresh identity map per call marks visited nodes, so a node reached by several
            // paths, or through a cycle, is handled once.
            visit(node, s, base, new IdentityHashMap<>());
            return node;
        }

        private void visit(DependencyNode node, RepositorySystemSession s, File base, Map<DependencyNode, Boolean> seen) {
            if (seen.put(node, Boolean.TRUE) != null) {
                return;
            }
            Artifact a = node.getArtifact();
            // Only nodes with a dependency, a jar extension and no classifier qualify. A root
            // without a dependency is skipped, and classified jars such as sources are never
            // retyped.
            if (node.getDependency() != null && a != null && "jar".equals(a.getExtension())
                    && a.getClassifier().isEmpty() && isAarPackaging(a, s, base)) {
                // Properties are copied and overridden to match the registered aar type. The new
                // artifact has extension aar and no file, so it is resolved afresh.
                Map<String, String> props = new HashMap<>(a.getProperties());
                props.put(ArtifactProperties.TYPE, "aar");
                props.put(ArtifactProperties.LANGUAGE, "java");
                props.put(ArtifactProperties.CONSTITUTES_BUILD_PATH, "true");
                props.put(ArtifactProperties.INCLUDES_DEPENDENCIES, "false");
                node.setArtifact(new DefaultArtifact(a.getGroupId(), a.getArtifactId(), "", "aar",
                        a.getVersion(), props, (File) null));
            }
            // Children are visited even when the parent was retyped, so nested AAR dependencies
            // are fixed too.
            for (DependencyNode child : new ArrayList<>(node.getChildren())) {
                visit(child, s, base, seen);
            }
        }

        private boolean isAarPackaging(Artifact a, RepositorySystemSession s, File base) {
            String key = a.getGroupId() + ":" + a.getArtifactId() + ":" + a.getVersion();
            Boolean hit = cache.get(key);
            if (hit != null) {
                return hit;
            }
            boolean aar = false;
            Artifact pom = new DefaultArtifact(a.getGroupId(), a.getArtifactId(), "", "pom", a.getVersion());
            // Reads only a POM already in the local repository; when it is not there, the answer
            // is false.
            File f = new File(base, s.getLocalRepositoryManager().getPathForLocalArtifact(pom));
            if (f.isFile()) {
                try {
                    String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    // find() matches the tag anywhere in the text, with any whitespace around aar.
                    aar = AAR_PACKAGING.matcher(text).find();
                } catch (IOException ignored) {
                    aar = false;
                }
            }
            // False results are cached too, including unreadable files, so this fixer never
            // rereads that POM.
            cache.put(key, aar);
            return aar;
        }
    }
}
