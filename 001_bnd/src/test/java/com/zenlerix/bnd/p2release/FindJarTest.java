/*
 * Checks P2RepoContentProvider.findJar on two kinds of repository holding the same three run.x
 * jars: a LocalIndexedRepo the jars are put into, and a FileSetRepository over the files
 * themselves. In each, an empty version gives the highest, a range the highest inside it and a
 * plain version the exact match. A range with no member, or an unknown bsn, gives null.
 */
package com.zenlerix.bnd.p2release;

import static com.zenlerix.bnd.p2release.TestWorkspace.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import aQute.bnd.deployer.repository.LocalIndexedRepo;
import aQute.bnd.osgi.BundleId;
import aQute.bnd.osgi.Jar;
import aQute.bnd.repository.fileset.FileSetRepository;
import aQute.bnd.service.RepositoryPlugin;
import aQute.lib.io.IO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of findJar, over an indexed repository and over a set of files. */
public class FindJarTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void highestExactRangeOrNone() throws Exception {
		File in = tmp.newFolder("in");
		List<File> files = new ArrayList<>();
		for (String version : new String[] {
			"1.0.0", "1.5.0", "2.0.0"
		}) {
			files.add(bundle(in, "run.x", version));
		}
		// The indexed repository keeps its own copies under the folder given as its local
		// property.
		LocalIndexedRepo indexed = new LocalIndexedRepo();
		indexed.setProperties(Collections.singletonMap("local", tmp.newFolder("indexed")
			.getPath()));
		for (File file : files) {
			indexed.put(IO.stream(file), null);
		}
		for (RepositoryPlugin repo : new RepositoryPlugin[] {
			indexed, new FileSetRepository("files", files)
		}) {
			// An empty version string means no constraint, so the highest of 1.0.0, 1.5.0 and
			// 2.0.0 is expected.
			assertEquals(repo.getName(), "2.0.0", versionOf(repo, ""));
			assertEquals(repo.getName(), "1.5.0", versionOf(repo, "[1.0,2.0)"));
			assertEquals(repo.getName(), "1.0.0", versionOf(repo, "1.0.0"));
			// No run.x version lies in [3.0,4.0), so the answer is null rather than an exception.
			assertNull(repo.getName(), P2RepoContentProvider.findJar(repo, new BundleId("run.x", "[3.0,4.0)")));
			assertNull(repo.getName(), P2RepoContentProvider.findJar(repo, new BundleId("run.none", "")));
		}
	}

	private static String versionOf(RepositoryPlugin repo, String version) throws Exception {
		// The version is read from the returned jar's manifest, so the check does not depend on
		// file names.
		try (Jar jar = new Jar(P2RepoContentProvider.findJar(repo, new BundleId("run.x", version)))) {
			return jar.getVersion();
		}
	}
}
