/*
 * Integration tests that drive a release repository through a bnd Workspace and then inspect the
 * files it wrote: the units in content.xml and artifacts.xml, and the jar stored as
 * bsn/bsn-version.jar. One test publishes a dependency into a p2 source folder from a separate
 * Java process, then checks that releasing a bundle that imports it brings the dependency along.
 * The others build a run-set workspace with runSetWorkspace. They check either that the run
 * bundles are copied at the versions the run set selects, or that the release fails and names a
 * bundle no repository holds. Within a test, released and runSetWorkspace write the folders and
 * cnf/build.bnd before any Workspace is reopened over the same root.
 */
package com.zenlerix.bnd.p2release;

import static com.zenlerix.bnd.p2release.TestWorkspace.bundle;
import static com.zenlerix.bnd.p2release.TestWorkspace.releaseRepository;
import static com.zenlerix.bnd.p2release.TestWorkspace.workspace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import aQute.bnd.build.Workspace;
import aQute.lib.io.IO;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 5, release with dependencies, and job 6, release of a run set, through bnd's Workspace. */
public class DependenciesIT {
	/**
	 * A fresh folder for each test method, so repository folders and cnf/build.bnd never carry
	 * over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void releaseMirrorsImportedBundleFromP2Source() throws Exception {
		File dir = tmp.getRoot();
		File source = new File(dir, "source");
		// Runs the publisher application in a child JVM from the jar named by the publisher.jar
		// system property, publishing one demo.dep bundle that exports demo.dep 1.0.0 into the
		// source folder, used as both artifact and metadata repository.
		Process publish = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Declipse.application=com.zenlerix.bnd.p2.bundlesPublisher", "-jar", System.getProperty("publisher.jar"),
			"-artifactRepository", source.toURI()
				.toString(),
			"-metadataRepository", source.toURI()
				.toString(),
			"-repositoryName", "source", "-bundles", bundle(dir, "demo.dep", "1.0.0", "Export-Package", "demo.dep;version=1.0.0").getPath())
				.inheritIO()
				.start();
		// A nonzero exit means the source repository was not written, so the release below would
		// have nothing to mirror.
		assertEquals(0, publish.waitFor());

		File released = released(dir);
		// The provider properties set includeAllDependencies and point mirrors at the source
		// folder as a file URL; try-with-resources closes the workspace after the put.
		try (Workspace ws = workspace(dir, "; name=Release; includeAllDependencies=true; mirrors=file://" + source.getAbsolutePath(),
			releaseRepository(released))) {
			// demo.root imports demo.dep at exactly 1.0.0, the only version in the source, so the
			// assertions below expect demo.dep in the release as well.
			ws.getRepository("Release")
				.put(IO.stream(bundle(dir, "demo.root", "1.0.0", "Import-Package", "demo.dep;version=\"[1.0.0,1.0.0]\"")), null);
		}
		String content = IO.collect(new File(released, "content.xml"));
		assertTrue(content.contains("<unit id='demo.root' version='1.0.0'"));
		assertTrue(content.contains("<unit id='demo.dep' version='1.0.0'"));
		String artifacts = IO.collect(new File(released, "artifacts.xml"));
		assertTrue(artifacts.contains("id='demo.root' version='1.0.0'"));
		assertTrue(artifacts.contains("id='demo.dep' version='1.0.0'"));
		// The mirrored dependency is expected under the same bsn/bsn-version.jar layout as the
		// released bundle.
		assertTrue(new File(released, "demo.dep/demo.dep-1.0.0.jar").isFile());
	}

	@Test
	public void releaseCopiesRunBundlesFromOtherRepositories() throws Exception {
		File dir = tmp.getRoot();
		// The run set names run.a with no version, run.b within [1.0,2.0) and run.c at exactly
		// 1.0.0, while the source holds several versions of each.
		File released = runSetWorkspace(dir, "run.a, run.b;version='[1.0,2.0)', run.c;version=1.0.0");
		// A plain Workspace is enough because runSetWorkspace has already written cnf/build.bnd.
		try (Workspace ws = new Workspace(dir)) {
			ws.getRepository("Release")
				.put(IO.stream(bundle(dir, "demo.a", "1.0.0")), null);
		}
		String content = IO.collect(new File(released, "content.xml"));
		// Expected picks: run.a 2.0.0 is its highest version; run.b 1.5.0 is the highest inside
		// [1.0,2.0), since 2.0.0 is excluded; run.c 1.0.0 is the exact match rather than 1.1.0.
		for (String unit : new String[] {
			"demo.a' version='1.0.0", "run.a' version='2.0.0", "run.b' version='1.5.0", "run.c' version='1.0.0"
		}) {
			assertTrue(unit, content.contains("<unit id='" + unit + "'"));
			// Splitting "run.b' version='1.5.0" on the quote-version separator gives run.b and
			// 1.5.0, which build the stored path run.b/run.b-1.5.0.jar.
			String[] id = unit.split("' version='");
			assertTrue(unit, new File(released, id[0] + "/" + id[0] + "-" + id[1] + ".jar").isFile());
		}
	}

	@Test
	public void runBundleThatNoRepositoryHoldsFailsWithItsName() throws Exception {
		File dir = tmp.getRoot();
		// run.missing has no jar in the source folder, so nothing can satisfy it.
		runSetWorkspace(dir, "run.a, run.missing");
		try (Workspace ws = new Workspace(dir)) {
			ws.getRepository("Release")
				.put(IO.stream(bundle(dir, "demo.a", "1.0.0")), null);
			fail("released without run.missing");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage()
				.contains("run.missing"));
		}
	}

	/** A workspace with a run set, a source repository and the release repository, which it answers. */
	private static File runSetWorkspace(File dir, String runbundles) throws Exception {
		File source = new File(dir, "source");
		// Several versions per run bundle, so each version rule of the run set picks a different
		// jar.
		for (String bundle : new String[] {
			"run.a:1.0.0", "run.a:2.0.0", "run.b:1.0.0", "run.b:1.5.0", "run.b:2.0.0", "run.c:1.0.0", "run.c:1.1.0"
		}) {
			String[] id = bundle.split(":");
			// Each jar goes into a folder named after its bsn inside source.
			File folder = new File(source, id[0]);
			IO.mkdirs(folder);
			bundle(folder, id[0], id[1]);
		}
		File run = new File(dir, "run.bndrun");
		IO.store("-runbundles: " + runbundles + "\n", run);
		File released = released(dir);
		// The workspace is opened only to write cnf/build.bnd and is closed at once. Release gets
		// the path of the run file, and Source is an indexed repository over the source folder.
		workspace(dir, "; name=Release; includeAllDependencies=true; runbundles=" + run, releaseRepository(released),
			"aQute.bnd.deployer.repository.LocalIndexedRepo; name=Source; local=" + source).close();
		return released;
	}

	private static File released(File dir) throws Exception {
		// The release folder is created before any workspace refers to it.
		File released = new File(dir, "repo");
		IO.mkdirs(released);
		return released;
	}
}
