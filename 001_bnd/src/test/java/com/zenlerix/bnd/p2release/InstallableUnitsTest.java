/*
 * Unit tests of the static helpers of InstallableUnits, compared through bundlesToString, which
 * prints each id as name/version, or as the bare name when there is no version, joined by commas.
 */
package com.zenlerix.bnd.p2release;

import static org.junit.Assert.assertEquals;

import aQute.bnd.osgi.BundleId;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;

public class InstallableUnitsTest {

	@Test
	public void rootsFromJarFileNames() {
		// The name splits into bsn and version at - or _, the parent folder is dropped, and
		// notes.txt is kept whole with no version.
		List<BundleId> roots = InstallableUnits.filesToIU(new LinkedHashSet<>(Arrays.asList(new File("repo/org.foo-1.2.3.jar"),
			new File("org.bar_2.0.0.v2024.jar"), new File("org.baz-1.0.jar"), new File("notes.txt"))));
		assertEquals("org.foo/1.2.3,org.bar/2.0.0.v2024,org.baz/1.0,notes.txt", InstallableUnits.bundlesToString(roots));
	}

	@Test
	public void rootsFromRunBundlesOfBndFile() throws Exception {
		File bnd = File.createTempFile("run", ".bndrun");
		bnd.deleteOnExit();
		// The header continues over a backslash line ending; latest and snapshot count as no
		// version, and the two e entries collapse into one bare e.
		Files.write(bnd.toPath(), Arrays.asList("-runbundles: a;version=latest, b;version='[1.0,2.0)',\\", //
			" c;version=1.2.3, d, e;version=snapshot, e;version=1.0.0"));
		assertEquals("a,b/[1.0,2.0),c/1.2.3,d,e", InstallableUnits.bundlesToString(InstallableUnits.getRunBundles(bnd.getPath())));
	}

	@Test(expected = java.io.FileNotFoundException.class)
	public void missingBndFileFails() throws Exception {
		InstallableUnits.getRunBundles("does/not/exist.bnd");
	}

	@Test
	public void oneRootPerNameMostSpecificKept() {
		// Expected: for a, 1.2.0 wins over the ranges, the empty version and the other exact
		// 1.1.0; b keeps its range over the empty version; the first-seen order a, b, c is kept.
		List<BundleId> roots = Arrays.asList(new BundleId("a", ""), new BundleId("b", "[1.0,2.0)"), new BundleId("a", "[1.0,2.0)"),
			new BundleId("a", "1.1.0"), new BundleId("b", ""), new BundleId("a", "[1.0,3.0)"), new BundleId("c", ""),
			new BundleId("a", "1.2.0"));
		assertEquals("a/1.2.0,b/[1.0,2.0),c", InstallableUnits.bundlesToString(InstallableUnits.removeDuplicates(roots)));
	}
}
