package com.zenlerix.bnd.p2release;

import aQute.bnd.build.Workspace;
import aQute.bnd.osgi.Jar;
import aQute.lib.io.IO;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * bnd workspaces that load the plugins from the publisher jar of the build, as a cnf/build.bnd does,
 * and bundles to put in them.
 */
class TestWorkspace {
	/** A workspace in dir whose -plugin lines are the provider, with its properties, and the others. */
	static Workspace workspace(File dir, String providerProperties, String... plugins) throws Exception {
		return workspace(dir, new File(System.getProperty("publisher.jar")), providerProperties, plugins);
	}

	/** The same, with the plugins loaded from the publisher jar at pluginPath. */
	static Workspace workspace(File dir, File pluginPath, String providerProperties, String... plugins) throws Exception {
		StringBuilder build = new StringBuilder("-pluginpath: ").append(pluginPath)
			.append("\n-plugin.p2: com.zenlerix.bnd.p2release.P2RepoContentProvider; name=P2")
			.append(providerProperties);
		for (String plugin : plugins) {
			build.append(", \\\n\t")
				.append(plugin);
		}
		File cnf = new File(dir, "cnf");
		IO.mkdirs(cnf);
		IO.store(build.append('\n')
			.toString(), new File(cnf, "build.bnd"));
		return new Workspace(dir);
	}

	/** The plugin line of a release repository named Release in the folder released. */
	static String releaseRepository(File released) {
		return "com.zenlerix.bnd.p2release.P2ReleaseRepository; name=Release; local=" + released + "; type=P2; pretty=true";
	}

	/** A bundle jar in dir; headers are name, value pairs. */
	static File bundle(File dir, String bsn, String version, String... headers) throws Exception {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.putValue("Manifest-Version", "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", bsn);
		main.putValue("Bundle-Version", version);
		for (int i = 0; i < headers.length; i += 2) {
			main.putValue(headers[i], headers[i + 1]);
		}
		File file = new File(dir, bsn + "-" + version + ".jar");
		try (Jar jar = new Jar(bsn)) {
			jar.setManifest(manifest);
			jar.write(file);
		}
		return file;
	}
}
