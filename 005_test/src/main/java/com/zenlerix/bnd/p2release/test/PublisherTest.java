/*
 * Tests run inside an OSGi framework and drive BundlesPublisher against a freshly emptied
 * generated/p2 directory. They check the content.xml and artifacts.xml it writes, and the number
 * of entries left in that directory. The @Before method must run before each test so those entry
 * counts start from an empty folder. Jar paths come from the framework properties p2app.jar and
 * p2release.jar.
 */
package com.zenlerix.bnd.p2release.test;

import static java.nio.file.Files.copy;
import static org.assertj.core.api.Assertions.assertThat;

import com.zenlerix.bnd.p2app.BundlesPublisher;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.assertj.core.util.Files;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class PublisherTest {
	// The project's own bundles, named by test.bndrun
	private static final BundleContext	CONTEXT			= FrameworkUtil.getBundle(PublisherTest.class)
		.getBundleContext();
	/**
	 * Read once at class load; if the launch does not set the property, the value is null and the
	 * tests that open the jar fail.
	 */
	private static final String			P2APP_JAR		= CONTEXT.getProperty("p2app.jar");
	private static final String			P2RELEASE_JAR	= CONTEXT.getProperty("p2release.jar");
	private Path	p2;

	@Before
	public void createRepo() throws IOException {
		// A relative path, resolved against the working directory.
		p2 = Paths.get("generated", "p2");
		// Removes the previous test's repository, so each test sees only its own output and the
		// later createDirectory calls do not hit existing folders.
		Files.delete(p2.toFile());
		p2 = java.nio.file.Files.createDirectory(p2);
	}

	@Test
	public void generate_p2index_empty() throws Exception {
		// The same file URI is passed as both the artifact and the metadata repository, so both
		// index files land in p2.
		String repoUri = p2.toUri()
			.toString();

		BundlesPublisher app = new BundlesPublisher();
		String[] args = new String[] {
				"-artifactRepository", repoUri, "-metadataRepository", repoUri, "-repositoryName", "p2RepoTest"
		};
		app.run(args);

		Path contents = p2.resolve("content.xml");
		assertThat(contents).exists();

		Path artifacts = p2.resolve("artifacts.xml");
		assertThat(artifacts).exists();

		assertThat(java.nio.file.Files.readAllLines(artifacts)).contains(
			"    <rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/${id}/${id}-${version}.jar'/>")
			.contains("  <artifacts size='0'/>");

		// The check matches whole lines only, so an exact "  <units size='1'>" line must be
		// absent.
		assertThat(java.nio.file.Files.readAllLines(contents)).doesNotContain("  <units size='1'>");

		// Only the two index files, with no bundle folders.
		assertThat(p2.toFile().list()).hasSize(2);

	}

	@Test
	public void generate_p2index_single() throws Exception {
		String repoUri = p2.toUri()
			.toString();

		BundlesPublisher app = new BundlesPublisher();
		String jar = P2APP_JAR;
		String[] args = new String[] {
				"-artifactRepository", repoUri, "-metadataRepository", repoUri, "-repositoryName", "p2RepoTest",
				"-bundles", jar
		};
		app.run(args);

		Path contents = p2.resolve("content.xml");
		assertThat(contents).exists();

		Path artifacts = p2.resolve("artifacts.xml");
		assertThat(artifacts).exists();

		assertThat(java.nio.file.Files.readAllLines(artifacts)).contains(
			"    <rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/${id}/${id}-${version}.jar'/>")
			.contains("  <artifacts size='1'>");

		// The bundle and the two units of the JRE
		assertThat(java.nio.file.Files.readAllLines(contents)).contains("  <units size='3'>");

		// A jar from outside the repository is copied in, to the place its rule names.
		assertThat(inRepo(jar)).exists();
		// The two index files plus the folder named by the bundle id.
		assertThat(p2.toFile().list()).hasSize(3);
	}

	@Test
	public void generate_p2index_inline() throws Exception {
		String repoUri = p2.toUri()
			.toString();

		BundlesPublisher app = new BundlesPublisher();
		// The jars are placed where the rule would put them before publishing, so the bundles
		// already sit inside the repository.
		Path bundle1 = inRepo(P2APP_JAR);
		// createDirectory fails if the folder exists, which relies on the clean-up in createRepo.
		java.nio.file.Files.createDirectory(bundle1.getParent());
		copy(Paths.get(P2APP_JAR), bundle1);
		Path bundle2 = inRepo(P2RELEASE_JAR);
		java.nio.file.Files.createDirectory(bundle2.getParent());
		copy(Paths.get(P2RELEASE_JAR), bundle2);
		String[] args = new String[] {
				"-artifactRepository", repoUri, "-metadataRepository", repoUri, "-repositoryName", "p2RepoTest",
				"-bundles", bundle1 + "," + bundle2
		};
		app.run(args);

		Path contents = p2.resolve("content.xml");
		assertThat(contents).exists();

		Path artifacts = p2.resolve("artifacts.xml");
		assertThat(artifacts).exists();

		assertThat(java.nio.file.Files.readAllLines(artifacts)).contains(
			"    <rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/${id}/${id}-${version}.jar'/>")
			.contains("  <artifacts size='2'>");

		assertThat(java.nio.file.Files.readAllLines(contents)).contains("  <units size='4'>");

		// Two index files plus one id folder per bundle, so already-placed jars add no further
		// entries.
		assertThat(p2.toFile().list()).hasSize(4);
	}

	@Test(expected = IllegalArgumentException.class)
	public void generate_p2index_missing_bundle() throws Exception {
		String repoUri = p2.toUri()
			.toString();
		// The jar path points to a file that does not exist in the freshly created directory.
		new BundlesPublisher().run(new String[] {
			"-artifactRepository", repoUri, "-metadataRepository", repoUri, "-repositoryName", "p2RepoTest", "-bundles",
			p2.resolve("missing.jar")
				.toString()
		});
	}

	// Where the per-id rule puts a bundle: ${id}/${id}-${version}.jar
	private Path inRepo(String jar) throws IOException {
		try (JarFile file = new JarFile(jar)) {
			Attributes manifest = file.getManifest()
				.getMainAttributes();
			// Splitting on ";" drops directives, so "a.b;singleton:=true" gives "a.b". With
			// version 1.0.0 the result is p2/a.b/a.b-1.0.0.jar.
			String id = manifest.getValue("Bundle-SymbolicName")
				.split(";")[0];
			return p2.resolve(id)
				.resolve(id + "-" + manifest.getValue("Bundle-Version") + ".jar");
		}
	}

}
