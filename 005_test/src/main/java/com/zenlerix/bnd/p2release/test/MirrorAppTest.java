/*
 * End-to-end test of MirrorApp over two p2 repositories that BundlesPublisher builds from minimal
 * bundles written here. The root requires test.dep at exactly 1.0.0 from the other source, so the
 * mirror must follow that requirement across sources and leave test.other out. The output is
 * checked by reading content.xml and artifacts.xml from the compressed jars and listing the
 * plugins folder. The working folder lies under generated relative to the current directory and is
 * deleted first, so each run starts empty.
 */
package com.zenlerix.bnd.p2release.test;

import static org.assertj.core.api.Assertions.assertThat;

import com.zenlerix.bnd.p2app.BundlesPublisher;
import com.zenlerix.bnd.p2app.MirrorApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.Test;

public class MirrorAppTest {

	@Test
	public void mirrorsRootAndStrictDependencyFromTwoSources() throws Exception {
		Path dir = Paths.get("generated", "mirror");
		org.assertj.core.util.Files.delete(dir.toFile());
		Files.createDirectories(dir);
		// the root in one source; its dependency and an unrelated bundle in the other
		String source1 = publish(dir.resolve("source1"), bundle(dir, "test.root", "Require-Bundle", "test.dep;bundle-version=\"[1.0.0,1.0.0]\""));
		String source2 = publish(dir.resolve("source2"), bundle(dir, "test.dep") + "," + bundle(dir, "test.other"));
		String destination = dir.resolve("destination")
			.toUri()
			.toString();

		MirrorApp app = new MirrorApp();
		// Both sources go in one comma-separated -sources value, and only test.root is named as a
		// root, so test.dep must come in as its dependency.
		app.initializeFromArguments(new String[] {
			"-sources", source1 + "," + source2, "-roots", "test.root", "-destination", destination, "-destinationName", "mirror",
			"-writeMode", "clean", "-references"
		});
		// A non-OK status fails the test before any file is inspected.
		assertThat(app.run(null)
			.isOK()).isTrue();

		// the destination is written compressed
		Path destinationDir = dir.resolve("destination");
		// size='2' shows that test.other was left out; the two-space indent matches how that line
		// is laid out in the written file.
		assertThat(entryLines(destinationDir.resolve("content.jar"), "content.xml")).contains("  <units size='2'>")
			.anyMatch(line -> line.contains("<unit id='test.root'"))
			.anyMatch(line -> line.contains("<unit id='test.dep'"));
		assertThat(entryLines(destinationDir.resolve("artifacts.jar"), "artifacts.xml")).contains("  <artifacts size='2'>");
		// Mirrored artifacts are named bsn_version.jar, unlike the bsn-version.jar names of the
		// input jars.
		assertThat(destinationDir.resolve("plugins")
			.toFile()
			.list()).containsExactlyInAnyOrder("test.root_1.0.0.jar", "test.dep_1.0.0.jar");
	}

	private static List<String> entryLines(Path jar, String entry) throws IOException {
		try (ZipFile zip = new ZipFile(jar.toFile())) {
			// Reads the named entry line by line with the platform default charset.
			return new BufferedReader(new InputStreamReader(zip.getInputStream(zip.getEntry(entry)))).lines()
				.collect(Collectors.toList());
		}
	}

	private static String publish(Path repo, String bundles) throws Exception {
		String uri = repo.toUri()
			.toString();
		// One URI serves as both artifact and metadata repository, and the folder name as the
		// repository name; bundles is a comma-separated list of jar paths.
		new BundlesPublisher().run(new String[] {
			"-artifactRepository", uri, "-metadataRepository", uri, "-repositoryName", repo.getFileName()
				.toString(),
			"-bundles", bundles
		});
		return uri;
	}

	/**
	 * Every bundle gets version 1.0.0; extra headers come as name, value pairs.
	 */
	private static String bundle(Path dir, String bsn, String... headers) throws IOException {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", bsn);
		main.putValue("Bundle-Version", "1.0.0");
		for (int i = 0; i < headers.length; i += 2) {
			main.putValue(headers[i], headers[i + 1]);
		}
		Path jar = dir.resolve(bsn + "-1.0.0.jar");
		// The jar holds only its manifest; the returned path is what publish passes to -bundles.
		new JarOutputStream(Files.newOutputStream(jar), manifest).close();
		return jar.toString();
	}
}
