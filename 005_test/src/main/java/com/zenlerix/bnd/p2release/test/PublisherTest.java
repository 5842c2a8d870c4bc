package com.zenlerix.bnd.p2release.test;

import static java.nio.file.Files.copy;
import static org.assertj.core.api.Assertions.assertThat;

import com.zenlerix.bnd.p2app.BundlesPublisher;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.assertj.core.util.Files;
import org.junit.Before;
import org.junit.Test;

public class PublisherTest {
	private Path	p2;

	@Before
	public void createRepo() throws IOException {
		p2 = Paths.get("generated", "p2");
		// Clears whatever an earlier run left, so the entry counts below hold and createDirectory,
		// which fails on an existing path, can succeed. The "generated" parent must already exist.
		Files.delete(p2.toFile());
		p2 = java.nio.file.Files.createDirectory(p2);
	}

	@Test
	public void generate_p2index_empty() throws Exception {
		// Artifact and metadata repositories share one URI, so artifacts.xml and content.xml both
		// land in p2.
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

		assertThat(java.nio.file.Files.lines(artifacts)).contains(
			"    <rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/${id}/${id}-${version}.jar'/>")
			.contains("  <artifacts size='0'/>");

		assertThat(java.nio.file.Files.lines(contents)).doesNotContain("  <units size='1'>");

		assertThat(java.nio.file.Files.list(p2)).hasSize(2);

	}

	@Test
	public void generate_p2index_single() throws Exception {
		String repoUri = p2.toUri()
			.toString();

		BundlesPublisher app = new BundlesPublisher();
		// Relative to the working directory; needs the sibling project's built jar.
		String jar = "../com.zenlerix.bnd.p2release/generated/com.zenlerix.bnd.p2release.p2apps.jar";
		String[] args = new String[] {
				"-artifactRepository", repoUri, "-metadataRepository", repoUri, "-repositoryName", "p2RepoTest",
				"-bundles", jar
		};
		app.run(args);

		Path contents = p2.resolve("content.xml");
		assertThat(contents).exists();

		Path artifacts = p2.resolve("artifacts.xml");
		assertThat(artifacts).exists();

		assertThat(java.nio.file.Files.lines(artifacts)).contains(
			"    <rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/${id}/${id}-${version}.jar'/>")
			.contains("  <artifacts size='1'>");

		assertThat(java.nio.file.Files.lines(contents)).contains("  <units size='1'>");

		// Still two entries, so publishing a jar from outside the repository does not copy it in.
		assertThat(java.nio.file.Files.list(p2)).hasSize(2);
	}

	@Test
	public void generate_p2index_inline() throws Exception {
		String repoUri = p2.toUri()
			.toString();

		BundlesPublisher app = new BundlesPublisher();
		// Bundles are laid out as ${id}/${id}-${version}.jar, matching the mapping rule asserted
		// in artifacts.xml.
		Path bundle1 = p2.resolve("com.zenlerix.bnd.p2release.p2apps")
			.resolve("com.zenlerix.bnd.p2release.p2apps-1.0.0.jar");
		java.nio.file.Files.createDirectory(bundle1.getParent());
		copy(Paths.get("../com.zenlerix.bnd.p2release/generated/com.zenlerix.bnd.p2release.p2apps.jar"), bundle1);
		Path bundle2 = p2.resolve("com.zenlerix.bnd.p2release.publisher")
			.resolve("com.zenlerix.bnd.p2release.publisher-1.0.0.jar");
		java.nio.file.Files.createDirectory(bundle2.getParent());
		copy(Paths.get("../com.zenlerix.bnd.p2release/generated/com.zenlerix.bnd.p2release.publisher.jar"), bundle2);
		String[] args = new String[] {
				"-artifactRepository", repoUri, "-metadataRepository", repoUri, "-repositoryName", "p2RepoTest",
				"-bundles", bundle1 + "," + bundle2
		};
		app.run(args);

		Path contents = p2.resolve("content.xml");
		assertThat(contents).exists();

		Path artifacts = p2.resolve("artifacts.xml");
		assertThat(artifacts).exists();

		assertThat(java.nio.file.Files.lines(artifacts)).contains(
			"    <rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/${id}/${id}-${version}.jar'/>")
			.contains("  <artifacts size='2'>");

		assertThat(java.nio.file.Files.lines(contents)).contains("  <units size='2'>");

		// Four entries: the two index files plus the two bundle directories this test created.
		assertThat(java.nio.file.Files.list(p2)).hasSize(4);
	}

}
