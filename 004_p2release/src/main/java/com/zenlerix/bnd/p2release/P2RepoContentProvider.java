/*
 * Lets a bnd indexed repository hold an Eclipse p2 repository whose index is a p2.index property
 * file, recognized by checkStream and written by generateIndex. Reading goes through bnd's
 * package-private P2Indexer, reached by reflection, and feeds its resources to the index
 * processor. Writing starts separate JVMs from this plugin's own jar, which run p2 applications in
 * turn: publish the given bundles, optionally mirror their dependencies through a workspace cache,
 * then publish categories. setProperties, setRegistry and setReporter supply the configuration,
 * registry and reporter these steps read, so they must run before indexing.
 */
package com.zenlerix.bnd.p2release;

import aQute.bnd.annotation.plugin.BndPlugin;
import aQute.bnd.build.Workspace;
import aQute.bnd.deployer.repository.api.CheckResult;
import aQute.bnd.deployer.repository.api.Decision;
import aQute.bnd.deployer.repository.api.IRepositoryContentProvider;
import aQute.bnd.deployer.repository.api.IRepositoryIndexProcessor;
import aQute.bnd.http.HttpClient;
import aQute.bnd.osgi.BundleId;
import aQute.bnd.osgi.Processor;
import aQute.bnd.osgi.repository.BridgeRepository;
import aQute.bnd.osgi.repository.ResourcesRepository;
import aQute.bnd.repository.osgi.OSGiRepository;
import aQute.bnd.repository.p2.provider.P2Config;
import aQute.bnd.repository.p2.provider.P2Repository;
import aQute.bnd.service.Plugin;
import aQute.bnd.service.Registry;
import aQute.bnd.service.RegistryPlugin;
import aQute.bnd.service.RepositoryPlugin;
import aQute.lib.io.IO;
import aQute.libg.command.Command;
import aQute.service.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.osgi.resource.Resource;
import org.osgi.service.log.LogService;

@BndPlugin(name = "P2RepoContentProvider")
public class P2RepoContentProvider implements IRepositoryContentProvider, RegistryPlugin, Plugin {

	private static final String					P2_INDEX		= "p2.index";
	/**
	 * Reflective handles are resolved once by the static block below and shared by all instances;
	 * if any of them can't be found, class initialization fails.
	 */
	private static Field						configField;
	private static Method						getBridgeMethod;
	private static Constructor< ? >				p2IndexerConstr;

	private Registry							registry;
    private Reporter                            reporter;
	private String								name;
	private boolean								includeAllDependencies;
	private List<String>						mirrors			= new ArrayList<>();
	private String								bndFile;


		// Get package protected stuff from bnd for parsing index
	static {
		try {
			Class< ? > indexerClass = Class.forName("aQute.bnd.repository.p2.provider.P2Indexer");
			p2IndexerConstr = indexerClass.getDeclaredConstructor(
				Reporter.class, File.class, HttpClient.class, URI.class, String.class);
			p2IndexerConstr.setAccessible(true);
			
			getBridgeMethod = indexerClass.getDeclaredMethod("getBridge");
			getBridgeMethod.setAccessible(true);
			
			configField = P2Repository.class.getDeclaredField("config");
			configField.setAccessible(true);
		}
		catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public String getName() {
		return "P2";
	}

	@Override
	public void parseIndex(InputStream stream, URI baseUri, IRepositoryIndexProcessor processor, LogService log)
			throws Exception {
        // The registry must already hold an HttpClient, and the reporter and name set earlier are
        // passed to the indexer.
        HttpClient client = registry.getPlugin(HttpClient.class);
        // Bnd assumes we pass the url to the actual index and resolves
        // the parent as source directory
        URI repoLocation = baseUri.resolve(".");
        Object indexer = p2IndexerConstr.newInstance(reporter, new File(repoLocation.getPath()), client, repoLocation, name);

        // use getBridge() and extract the resources from the ResourcesRepository
		BridgeRepository repo = (BridgeRepository) getBridgeMethod.invoke(indexer);
        List<Resource> resources = ((ResourcesRepository) repo.getRepository()).getResources();

        // Invoke callback
        for (Resource res : resources) {
        	processor.processResource(res);
        }
	}

	@Override
	public CheckResult checkStream(String name, InputStream stream) throws IOException {
		// Only a stream named p2.index that loads as properties with at least one entry is
		// accepted; an unreadable or empty stream, or any other name, is rejected.
		CheckResult reject = new CheckResult(Decision.reject, "Not a P2 repo", null);
		if (P2_INDEX.equals(name)) {
			try {
				Properties props = new Properties();
				props.load(stream);
				if (props.isEmpty()) {
					return reject;
				}
			} catch (Exception e) {
				return reject;
			}
			return new CheckResult(Decision.accept, "A P2 repo", null);
		}
		return reject;
	}

	@Override
	public boolean supportsGeneration() {
		return true;
	}

	@Override
	public void generateIndex(Set<File> files, OutputStream output, String repoName, URI rootUri, boolean pretty,
			Registry registry, LogService log) throws Exception {
		// The output receives only this small property file, which points p2 at content.xml and
		// artifacts.xml; the real metadata is written by the publisher processes below into the
		// directory at rootUri.
		Properties p2index = new Properties();
		p2index.setProperty("version", "1");
		p2index.setProperty("metadata.repository.factory.order", "content.xml,!");
		p2index.setProperty("artifact.repository.factory.order", "artifacts.xml,!");
		p2index.store(output, null);

		Workspace ws = registry.getPlugin(Workspace.class);
		if (includeAllDependencies && files.isEmpty() == false) {
			// Bundles are published first. Their roots are then mirrored from the repository and
			// the configured sources into a per-repository workspace cache, with a clean write
			// only when the cache directory doesn't exist yet and an append otherwise. Finally
			// they are mirrored back from the cache into the repository with a clean write.
			File cache = ws.getCache("p2-tmp-" + repoName);
			publishBundles(files, repoName, rootUri, pretty, log);
			publishDependencies(files, repoName, cache.toURI(), rootUri, !cache.exists(), log);
			publishDependencies(files, repoName, rootUri, cache.toURI(), true, log);

		} else {
			publishBundles(files, repoName, rootUri, pretty, log);
		}
		// Categories are published last in both branches, so they are added to metadata that
		// already holds the published units.
		publishCategories(rootUri, pretty, log);
	}

	//call jvm with main-class for publishing built bundles
	private void publishBundles(Set<File> files, String repoName, URI rootUri, boolean pretty, LogService log)
			throws Exception {
		// Runs the Equinox FeaturesAndBundlesPublisher in a child JVM started from the jar this
		// class was loaded from, and turns any non-zero exit into a RuntimeException.
		String runningJar = getRunningJar();

		Command command = new Command();

		String repoUri = rootUri.toString();
		//@off
		command
		.arg(getJavaExecutable())
		.arg("-Declipse.application=org.eclipse.equinox.p2.publisher.FeaturesAndBundlesPublisher")
		.arg("-jar")
		.arg(runningJar)
		.arg("-artifactRepository", repoUri)
		.arg("-metadataRepository", repoUri)
		.arg("-repositoryName", repoName)
		.arg("-publishArtifacts");
		//@on

		String filesJoin = Processor.join(files);
		// With no files, no -bundles argument is passed.
		if (files.isEmpty() == false) {
			command.arg("-bundles", filesJoin);
		}

		// Output that isn't pretty is written compressed.
		boolean compress = !pretty;
		if (compress) {
			command.arg("-compress");
		}

		log.log(LogService.LOG_INFO, "Publishing Bundles: " + filesJoin);
		log.log(LogService.LOG_INFO, command.toString());
		if (command.execute(System.out, System.err) != 0) {
			throw new RuntimeException("Failed to run FeaturesAndBundlesPublisher");
		}
	}

	//create temporary category.xml and run CategoryPublisher application
	private void publishCategories(URI rootUri, boolean pretty, LogService log) throws Exception {
		File category = createCategoryFile();
		String runningJar = getRunningJar();

		Command command = new Command();

		String repoUri = rootUri.toString();
		//@off
		command
		.arg(getJavaExecutable())
		.arg("-Declipse.application=org.eclipse.equinox.p2.publisher.CategoryPublisher")
		.arg("-jar")
		.arg(runningJar)
		.arg("-metadataRepository", repoUri)
		.arg("-categoryDefinition", category.toURI()
				.toString());
		//@on

		boolean compress = !pretty;
		if (compress) {
			command.arg("-compress");
		}

		log.log(LogService.LOG_INFO, "Publishing Categories");
		log.log(LogService.LOG_INFO, command.toString());
		int exit = command.execute(System.out, System.err);
		// The temporary category file is removed before the exit code is checked, so a failed run
		// doesn't leave it behind.
		IO.delete(category);
		if (exit != 0) {
			throw new RuntimeException("Failed to run CategoryPublisher");
		}
	}

	//create dependencies string from rootIUs and call jvm with main-class for mirroring
	private void publishDependencies(Set<File> files, String repoName, URI targetRepoUri, URI sourceRepoUri,
			boolean clean, LogService log) throws Exception {
		// Roots come from the configured runbundles bnd file when one is set, and otherwise from
		// the jar file names. With neither, or when no roots are found, nothing is mirrored.
		if (files.isEmpty() && bndFile.isEmpty()) {
			return;
		}

		List<BundleId> rootIUs = new ArrayList<>();
		if (!bndFile.isEmpty()) {
			rootIUs.addAll(InstallableUnits.getRunBundles(bndFile));
		} else {
			rootIUs.addAll(InstallableUnits.filesToIU(files));
		}

		if (rootIUs.isEmpty()) {
			return;
		}

		String runningJar = getRunningJar();
		Command command = new Command();

		Workspace ws = registry.getPlugin(Workspace.class);
		//prepare source repositories
		String sourceRepos = sourceRepoUri.toString();
		// When appending, the target itself is also a source, so its existing content is kept.
		if(clean == false) {
			sourceRepos = sourceRepos.concat(","+targetRepoUri);
		}
		for (String mirr : mirrors) {
			// A mirror containing :// is used as a URL. Any other value is matched against the
			// names of workspace OSGiRepository plugins, and the matching repository's location is
			// added without its last path segment, so a/b/index.xml becomes a/b.
			if (mirr.contains("://")) {
				sourceRepos = sourceRepos.concat("," + mirr);
			} else {
				for (RepositoryPlugin plugin : ws.getRepositories()) {
					if (plugin instanceof OSGiRepository) {
						if (((OSGiRepository) plugin).getName()
								.equals(mirr)) {
							String index = ((OSGiRepository) plugin).getLocation();
							String url = index.substring(0, index.lastIndexOf("/"));
							sourceRepos = sourceRepos.concat("," + url);
						}
					}
				}
			}
		}
		// Every P2Repository in the workspace also adds its configured URL, read through the
		// reflective config field.
		for (RepositoryPlugin plugin : ws.getRepositories()) {
			if(plugin instanceof P2Repository) {
                P2Config config = (P2Config) configField.get(plugin);
                sourceRepos = sourceRepos.concat("," + config.url()); 
			}
		}

		if (!sourceRepos.isEmpty() && sourceRepos.length() > 1) {
			//@off
		command
		    .arg(getJavaExecutable())
		    .arg("-Declipse.application=com.zenlerix.bnd.p2.mirrorApp")
			.arg("-jar")
			.arg(runningJar)
			.arg("-sources", sourceRepos)
			.arg("-roots", InstallableUnits.bundlesToString(
					InstallableUnits.removeDuplicates(rootIUs)))
			.arg("-destination", targetRepoUri.toString())
			.arg("-destinationName", repoName)
			.arg("-writeMode", (clean ? "clean" : "append"))
			.arg("-references");
			//@on
		}

		else {
			throw new RuntimeException("No P2Repository in workspace or mirror property");
		}

		log.log(LogService.LOG_INFO, "Mirroring: " + rootIUs);
		log.log(LogService.LOG_INFO, command.toString());
		if (command.execute(System.out, System.err) != 0) {
			throw new RuntimeException("Failed to run mirrorApplication");
		}
	}

	//copy the bundled category.xml to a temporary file
	private File createCategoryFile() throws IOException {
		// Reads category.xml from this class's package on the classpath; the caller must delete
		// the returned temporary file.
		InputStream is = P2RepoContentProvider.class.getResourceAsStream("category.xml");
		Path tempFile = Files.createTempFile("category", ".xml");
		IO.copy(is, tempFile);
		return tempFile.toFile();
	}

	//get location of currently running jar
	private String getRunningJar() throws URISyntaxException {
		ClassLoader cl = P2RepoContentProvider.class.getClassLoader();
		// This requires a URLClassLoader and takes its first URL as the jar, which the child JVMs
		// launch with -jar.
		URL jar = ((URLClassLoader) cl).getURLs()[0];
		String runningJar = new File(jar.toURI()).getPath();
		return runningJar;
	}

	//find path to java executable
	private String getJavaExecutable() {
		String javaHome = System.getProperty("java.home");
		// Without java.home, the bare name java is left for the system path to resolve.
		if (javaHome == null) {
			return "java";
		}

		File javaBin = new File(javaHome, "bin/java");

		return javaBin.getAbsolutePath();
	}

	@Override
	public String getDefaultIndexName(boolean pretty) {
		return P2_INDEX;
	}

	@Override
	public void setRegistry(Registry registry) {
		this.registry = registry;
	}

	@Override
	public void setProperties(Map<String, String> map) throws Exception {
		// Defaults are name P2, includeAllDependencies false, no mirrors and an empty runbundles
		// path. Mirrors are appended to the list, so repeated calls add to it.
		name = map.get("name");
		if (name == null) {
			name = getName();
		}
		includeAllDependencies = Boolean.parseBoolean(map.getOrDefault("includeAllDependencies", "false"));
		String mirrorstr = map.getOrDefault("mirrors", "");
		mirrors.addAll(Processor.split(mirrorstr, ","));
		bndFile = map.getOrDefault("runbundles", "");
	}

    @Override
    public void setReporter(Reporter processor) {
        this.reporter = processor;
    }
}
