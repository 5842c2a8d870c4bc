/*
 * Releases two bundles once for the whole class, then checks the stored jars and p2 metadata, and
 * reads the folder back through an indexed repository of type P2. The @BeforeClass method fills
 * the static released folder that both tests read, so both tests depend on it having run and
 * neither writes to that folder. The plugin path holds a space, so the release also shows that
 * plugins load from such a path.
 */
package com.zenlerix.bnd.p2release;

import static com.zenlerix.bnd.p2release.TestWorkspace.bundle;
import static com.zenlerix.bnd.p2release.TestWorkspace.releaseRepository;
import static com.zenlerix.bnd.p2release.TestWorkspace.workspace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aQute.bnd.build.Workspace;
import aQute.bnd.service.RepositoryPlugin;
import aQute.bnd.version.Version;
import aQute.lib.io.IO;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 4, release into a P2 repository, and job 7, reading one, through bnd's Workspace. */
public class ReleaseIT {
	/**
	 * A class-wide temporary folder, so the release written before the tests stays available to
	 * both test methods.
	 */
	@ClassRule
	public static TemporaryFolder	tmp	= new TemporaryFolder();
	/**
	 * Set by release and only read by the tests.
	 */
	private static File				released;

	@BeforeClass
	public static void release() throws Exception {
		File dir = tmp.newFolder("release");
		released = new File(dir, "repo");
		IO.mkdirs(released);
		// the plugins are loaded from a copy of the publisher jar in a folder whose path holds a space
		File plugin = new File(tmp.newFolder("plugin path"), "publisher.jar");
		IO.copy(new File(System.getProperty("publisher.jar")), plugin);
		// Empty provider properties leave the provider line with only name=P2.
		try (Workspace ws = workspace(dir, plugin, "", releaseRepository(released))) {
			RepositoryPlugin repo = ws.getRepository("Release");
			repo.put(IO.stream(bundle(dir, "demo.a", "1.0.0")), null);
			// demo.b has a qualified version, which must survive whole in the stored file name and
			// in the metadata.
			repo.put(IO.stream(bundle(dir, "demo.b", "2.1.0.v20261217")), null);
		}
	}

	@Test
	public void releaseStoresFullVersionsAndWritesP2Repository() throws Exception {
		assertTrue(new File(released, "demo.a/demo.a-1.0.0.jar").isFile());
		assertTrue(new File(released, "demo.b/demo.b-2.1.0.v20261217.jar").isFile());
		// p2.index is the marker the second test relies on when it reads the folder as a
		// repository of type P2.
		assertTrue(new File(released, "p2.index").isFile());
		String content = IO.collect(new File(released, "content.xml"));
		assertTrue(content.contains("<unit id='demo.a' version='1.0.0'"));
		assertTrue(content.contains("<unit id='demo.b' version='2.1.0.v20261217'"));
		// Besides the bundle units, the content metadata must hold a category unit.
		assertTrue(content.contains("org.eclipse.equinox.p2.type.category"));
		String artifacts = IO.collect(new File(released, "artifacts.xml"));
		assertTrue(artifacts.contains("id='demo.a' version='1.0.0'"));
		assertTrue(artifacts.contains("id='demo.b' version='2.1.0.v20261217'"));
		// the p2 artifacts are the stored jars themselves, not copies
		assertFalse(new File(released, "plugins").exists());
	}

	@Test
	public void indexedRepositoryOfTypeP2ReadsReleasedFolder() throws Exception {
		// A folder holding only an empty p2.index, which must read as a repository with no
		// bundles.
		File empty = tmp.newFolder("empty");
		IO.store("", new File(empty, "p2.index"));
		try (Workspace ws = workspace(tmp.newFolder("read"), "", readOnly("Released", released), readOnly("Empty", empty))) {
			RepositoryPlugin repo = ws.getRepository("Released");
			// TreeSets make the comparison independent of listing order.
			assertEquals(new TreeSet<>(Arrays.asList("demo.a", "demo.b")), new TreeSet<>(repo.list(null)));
			// versions gives a sorted set; last is its highest, and here its only, version.
			Version version = repo.versions("demo.b")
				.last();
			assertEquals("2.1.0.v20261217", version.toString());
			assertTrue(repo.get("demo.b", version, null)
				.isFile());
			assertTrue(ws.getRepository("Empty")
				.list(null)
				.isEmpty());
		}
	}

	private static String readOnly(String name, File folder) {
		// readonly=true keeps the read-back repositories from being written.
		return "aQute.bnd.deployer.repository.LocalIndexedRepo; name=" + name + "; local=" + folder + "; type=P2; readonly=true";
	}
}
