/*
 * Turns files in a bnd indexed repository into a p2 repository and reads p2 repositories back as
 * bnd resources. generateIndex writes a small p2.index file, then runs separate Java processes
 * from the publisher jar to publish bundles, to mirror their dependencies from other p2 sources,
 * and to publish categories. parseIndex reaches bnd's internal p2 indexer through reflection
 * handles resolved once in the static initializer. Because the class also acts as a Coordinator, a
 * LocalIndexedRepo passed to addParticipant has its new jar names given the full qualified version
 * and, when a run bundles file is set, gets those bundles added before it ends. setProperties must
 * run first, since repoName, includeAllDependencies, mirrors and bndFile drive each of these
 * paths.
 */
package com.zenlerix.bnd.p2release;

import aQute.bnd.annotation.plugin.BndPlugin;
import aQute.bnd.build.Workspace;
import aQute.bnd.deployer.repository.AbstractIndexedRepo;
import aQute.bnd.deployer.repository.LocalIndexedRepo;
import aQute.bnd.deployer.repository.api.CheckResult;
import aQute.bnd.deployer.repository.api.Decision;
import aQute.bnd.deployer.repository.api.IRepositoryContentProvider;
import aQute.bnd.deployer.repository.api.IRepositoryIndexProcessor;
import aQute.bnd.http.HttpClient;
import aQute.bnd.osgi.BundleId;
import aQute.bnd.osgi.Jar;
import aQute.bnd.osgi.Processor;
import aQute.bnd.osgi.repository.BridgeRepository;
import aQute.bnd.osgi.repository.ResourcesRepository;
import aQute.bnd.repository.fileset.FileSetRepository;
import aQute.bnd.repository.osgi.OSGiRepository;
import aQute.bnd.repository.p2.provider.P2Config;
import aQute.bnd.repository.p2.provider.P2Repository;
import aQute.bnd.service.Plugin;
import aQute.bnd.service.Registry;
import aQute.bnd.service.RegistryPlugin;
import aQute.bnd.service.RepositoryPlugin;
import aQute.bnd.service.Strategy;
import aQute.bnd.version.Version;
import aQute.bnd.version.VersionRange;
import aQute.lib.io.IO;
import aQute.libg.command.Command;
import aQute.service.reporter.Reporter;

import java.io.File;
import java.io.FileNotFoundException;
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
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Pattern;

import org.osgi.resource.Resource;
import org.osgi.service.coordinator.Coordination;
import org.osgi.service.coordinator.Coordinator;
import org.osgi.service.coordinator.Participant;
import org.osgi.service.log.LogService;

@BndPlugin(name = "P2RepoContentProvider")
public class P2RepoContentProvider implements IRepositoryContentProvider, RegistryPlugin, Plugin, Coordinator {
	private static final String				P2_INDEX	= "p2.index";
	/**
	 * Matches jar or lib names such as "foo.bar-1.2.3.v7.jar": group 1 is "foo.bar", group 3 is
	 * "1.2.3." and the optional group 4 is "v7". addParticipant puts this pattern into the
	 * REPO_FILE field of each LocalIndexedRepo participant, so the qualified names written by
	 * addQualifier are matched.
	 */
	private static final Pattern			REPO_FILE	= Pattern
		.compile("([-a-zA-z0-9_\\.]+)(-|_)([0-9\\.]+)([-a-zA-z0-9_]+)?\\.(jar|lib)");

	/**
	 * Reflective handles into bnd internals; the static initializer sets them once and all
	 * instances share them.
	 */
	private static Field					configField;
	private static Method					getBridgeMethod;
	private static Constructor<?>			p2IndexerConstr;
	private static Field					newFilesInCoordinationField;
	private static Field					patternField;

	private Registry						registry;
	private Reporter						reporter;
	private String							repoName;
	private boolean							includeAllDependencies;
	/**
	 * Filled by setProperties from a comma list; each entry is either a URL or the name of an
	 * OSGiRepository. Repeated setProperties calls append rather than replace.
	 */
	private List<String>					mirrors = new ArrayList<>();
	private String							bndFile	= "";
	/**
	 * True while addParticipant is handling its first put. While it is set, generateIndex only
	 * writes p2.index and returns, and later addParticipant calls return true at once.
	 */
	private boolean							coordinate;

	static {
		// If any private member is missing, ExceptionInInitializerError is thrown and the class
		// cannot load at all.
		try {
			Class<?> indexerClass = Class.forName("aQute.bnd.repository.p2.provider.P2Indexer");
			p2IndexerConstr = indexerClass.getDeclaredConstructor(Reporter.class, File.class, HttpClient.class, URI.class, String.class);
			p2IndexerConstr.setAccessible(true);
			getBridgeMethod = indexerClass.getDeclaredMethod("getBridge");
			getBridgeMethod.setAccessible(true);
			configField = P2Repository.class.getDeclaredField("config");
			configField.setAccessible(true);
			newFilesInCoordinationField = LocalIndexedRepo.class.getDeclaredField("newFilesInCoordination");
			newFilesInCoordinationField.setAccessible(true);
			patternField = LocalIndexedRepo.class.getDeclaredField("REPO_FILE");
			patternField.setAccessible(true);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public String getName() {
		return "P2";
	}

	@Override
	public void parseIndex(InputStream stream, URI baseUri, IRepositoryIndexProcessor processor, LogService log) throws Exception {
		// Without a registry, a new HttpClient is created here.
		HttpClient client = registry != null ? registry.getPlugin(HttpClient.class) : new HttpClient();
		// Resolving "." gives the directory holding the index, e.g. file:/repo/p2.index becomes
		// file:/repo/.
		URI repoLocation = baseUri.resolve(".");
		// The index stream is never read; the indexer loads the repository from its location.
		// The indexer keeps its own index.xml.gz there and trusts it over the p2 metadata: drop it, so
		// that the repository is read as it is now.
		IO.delete(new File(repoLocation.getPath(), "index.xml.gz"));
		Object indexer = p2IndexerConstr.newInstance(reporter, new File(repoLocation.getPath()), client, repoLocation, repoName);
		BridgeRepository repo = (BridgeRepository) getBridgeMethod.invoke(indexer);
		// The cast assumes the bridge wraps a ResourcesRepository; any other type fails with
		// ClassCastException.
		List<Resource> resources = ((ResourcesRepository) repo.getRepository()).getResources();
		for (Resource res : resources) {
			processor.processResource(res);
		}
	}

	@Override
	public CheckResult checkStream(String name, InputStream stream) throws IOException {
		// Only the index name and the stream's parse as non-empty properties are checked, not the
		// values in it.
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
	public void generateIndex(Set<File> files, OutputStream output, String repoName, URI rootUri, boolean pretty, //
		Registry registry, LogService log) throws Exception {

		// The name given here replaces the one set by setProperties, and later steps such as
		// addBundlesFromBnd use it.
		this.repoName = repoName;
		Properties p2index = new Properties();
		// p2.index content; it points p2 at the content.xml and artifacts.xml that the publisher
		// processes write beside it.
		p2index.setProperty("version", "1");
		p2index.setProperty("metadata.repository.factory.order", "content.xml,!");
		p2index.setProperty("artifact.repository.factory.order", "artifacts.xml,!");
		p2index.store(output, null);

		// Convert the bundles to P2
		if (includeAllDependencies && !bndFile.isEmpty() && !files.isEmpty()) {

			// The output stream has already been written, so the early return still leaves a valid
			// p2.index.
			if (coordinate) { // process in coordination, will be done in addParticipant
				return;
			}

			// publish the bundles
			publishBundles(files, repoName, rootUri, pretty, log);

			// publish categories
			publishCategories(rootUri, pretty, log);

			return;
		} else if (includeAllDependencies && bndFile.isEmpty() && !files.isEmpty()) {
			// Per-repository scratch area, e.g. "p2-tmp-Release" for a repo named Release. The
			// first mirror starts it clean only if it doesn't exist yet; the second mirror
			// rewrites the repo in clean mode from the cache, which by then holds both the bundles
			// and their dependencies.
			Workspace ws = registry.getPlugin(Workspace.class);
			File cache = ws.getCache("p2-tmp-" + repoName);

			// repo contains bundles at the end

			// publish the bundles
			publishBundles(files, repoName, rootUri, pretty, log);

			// publish dependencies in cache, from repo
			publishDependencies(files, repoName, cache.toURI(), rootUri, !cache.exists(), log);

			// publish dependencies in repo, from cache
			publishDependencies(files, repoName, rootUri, cache.toURI(), true, log);

			// publish categories
			publishCategories(rootUri, pretty, log);
		} else {
			// publish the bundles
			publishBundles(files, repoName, rootUri, pretty, log);

			// publish categories
			publishCategories(rootUri, pretty, log);
		}
	}

	/**
	 * Publish bundles to a P2 repo.
	 * 
	 * @param files to publish
	 * @param repoName display name repo 
	 * @param rootUri repo location
	 * @param pretty pretty print
	 * @param log reporter
	 * @throws Exception on errors
	 */
	private void publishBundles(Set<File> files, String repoName, URI rootUri, boolean pretty, LogService log) throws Exception {
		// Each publisher step runs the publisher jar in a new JVM, selected by the
		// eclipse.application property.
		String runningJar = getRunningJar();
		Command command = new Command();
		String repoUri = rootUri.toString();
		// -append keeps the units already in the p2 repo; only the given bundles are added.
		command //
			.arg(getJavaExecutable()) //
			.arg("-Declipse.application=com.zenlerix.bnd.p2.bundlesPublisher") //
			.arg("-jar") //
			.arg(runningJar) //
			.arg("-artifactRepository") //
			.arg(repoUri) //
			.arg("-metadataRepository") //
			.arg(repoUri) //
			.arg("-repositoryName") //
			.arg(repoName) //
			.arg("-append");
		// Joined with commas; the string is also logged when the set is empty, even though
		// -bundles is then left out.
		String filesJoin = Processor.join(files);
		if (!files.isEmpty()) {
			command //
				.arg("-bundles") //
				.arg(filesJoin);
		}
		boolean compress = !pretty;
		if (compress) {
			command //
				.arg("-compress");
		}

		log.log(LogService.LOG_INFO, "Publishing Bundles: " + filesJoin);
		log.log(LogService.LOG_INFO, command.toString());

		// Child output goes to this process's stdout and stderr; a non-zero exit code fails the
		// whole index generation.
		if (command.execute(System.out, System.err) != 0) {
			throw new RuntimeException("Failed to run BundlesPublisher");
		}
	}

	/**
	 * Publish categories to a P2 repo.
	 * 
	 * @param rootUri repo location
	 * @param pretty pretty print
	 * @param log reporter
	 * @throws Exception on errors
	 */
	private void publishCategories(URI rootUri, boolean pretty, LogService log) throws Exception {
		// The category file is copied from a classpath resource to a temp file for each call.
		File category = createCategoryFile();
		String runningJar = getRunningJar();
		Command command = new Command();
		String repoUri = rootUri.toString();
		command //
			.arg(getJavaExecutable()) //
			.arg("-Declipse.application=org.eclipse.equinox.p2.publisher.CategoryPublisher") //
			.arg("-jar") //
			.arg(runningJar) //
			.arg("-metadataRepository") //
			.arg(repoUri) //
			.arg("-categoryDefinition") //
			.arg(category.toURI().toString());
		boolean compress = !pretty;
		if (compress) {
			command //
				.arg("-compress");
		}

		log.log(LogService.LOG_INFO, "Publishing Categories");
		log.log(LogService.LOG_INFO, command.toString());

		int exit = command.execute(System.out, System.err);
		// The temp file is deleted before the exit code is checked, so a failing publisher still
		// leaves no file behind.
		IO.delete(category);
		if (exit != 0) {
			throw new RuntimeException("Failed to run CategoryPublisher");
		}
	}

	/**
	 * Publish dependencies to a P2 repo.
	 * 
	 * @param files to publish
	 * @param repoName display name
	 * @param targetRepoUri target repo location
	 * @param sourceRepoUri source of artifacts
	 * @param clean new repo
	 * @param log reporter
	 * @throws Exception on errors
	 */
	private void publishDependencies(Set<File> files, String repoName, URI targetRepoUri, URI sourceRepoUri, boolean clean, LogService log)
		throws Exception {
		// Roots come from either source; with neither there is nothing to mirror.
		if (files.isEmpty() && bndFile.isEmpty()) {
			return;
		}
		List<BundleId> rootIUs = new ArrayList<>();
		// When a bnd file is set its run bundles are the only roots and the given files are
		// ignored.
		if (!bndFile.isEmpty()) { // roots from the run bundles of the bnd file
			rootIUs.addAll(InstallableUnits.getRunBundles(bndFile));
		} else { // roots from the given files
			rootIUs.addAll(InstallableUnits.filesToIU(files));
		}

		if (rootIUs.isEmpty()) {
			return;
		}
		String runningJar = getRunningJar();
		Command command = new Command();

		// find repositories, their locations, and mirror locations

		Workspace ws = registry.getPlugin(Workspace.class);

		// Comma-separated list of p2 source repositories handed to the mirror application.
		String sourceRepos = sourceRepoUri.toString();
		// In append mode the target already holds units the mirror may need to resolve, so it is a
		// source as well.
		if (!clean)
			sourceRepos = sourceRepos.concat("," + targetRepoUri); // when appending, the destination is a source too

		// mirror properties, either urls or repo names
		for (String mirr : mirrors) {
			if (mirr.contains("://")) { // url
				sourceRepos = sourceRepos.concat("," + mirr);
			} else { // should be repo name
				// match for the absolute location of the index
				for (RepositoryPlugin plugin : ws.getRepositories()) {
					if (plugin instanceof OSGiRepository && ((OSGiRepository) plugin).getName().equals(mirr)) {
						String index = ((OSGiRepository) plugin).getLocation();
						String url = index.substring(0, index.lastIndexOf("/"));
						sourceRepos = sourceRepos.concat("," + url);
					}
				}
			}
		}
		// add the urls of all P2Repository plugins
		for (RepositoryPlugin plugin : ws.getRepositories()) {
			if (plugin instanceof P2Repository) {
				// P2Repository keeps its config private, so its URL is read through the reflected
				// field.
				P2Config config = (P2Config) configField.get(plugin);
				sourceRepos = sourceRepos.concat("," + config.url());
			}
		}

		if (sourceRepos.isEmpty() || sourceRepos.length() <= 1) {
			throw new RuntimeException("No P2Repository in workspace or mirror property");
		}

		// Roots are deduplicated by symbolic name, keeping the more specific version, and written
		// as "bsn" or "bsn/version" joined by commas.
		command //
			.arg(getJavaExecutable()) //
			.arg("-Declipse.application=com.zenlerix.bnd.p2.mirrorApp") //
			.arg("-jar") //
			.arg(runningJar) //
			.arg("-sources") //
			.arg(sourceRepos) //
			.arg("-roots") //
			.arg(InstallableUnits.bundlesToString(InstallableUnits.removeDuplicates(rootIUs))) //
			.arg("-destination") //
			.arg(targetRepoUri.toString()) //
			.arg("-destinationName") //
			.arg(repoName) //
			.arg("-writeMode") //
			.arg(clean ? "clean" : "append") //
			.arg("-references");

		// The log shows the roots before duplicates are removed.
		log.log(LogService.LOG_INFO, "Mirroring: " + rootIUs);
		log.log(LogService.LOG_INFO, command.toString());

		if (command.execute(System.out, System.err) != 0) {
			throw new RuntimeException("Failed to run mirrorApplication");
		}
	}

	/**
	 * For each run bundle of the bnd file, finds the bundle in the target repository, or in
	 * already when that set is not empty. A bundle found in neither place, and without versions in
	 * the workspace repository, is copied into the target from the first other repository that has
	 * it. Returns the artifact files of those copies; a bundle found nowhere throws
	 * FileNotFoundException.
	 */
	public Set<File> addBundlesFromBnd(String bndFile, String repoName, Set<File> already) throws Exception {

		List<BundleId> bundles = InstallableUnits.getRunBundles(bndFile);
		Workspace ws = registry.getPlugin(Workspace.class);

		LocalIndexedRepo targetRepo = null;
		List<RepositoryPlugin> repositories = ws.getRepositories();
		for (RepositoryPlugin plugin : repositories) {// find target repo
			// The target must match by name, be writable and be a LocalIndexedRepo, since it takes
			// puts and joins coordinations.
			if (plugin.getName().equals(repoName) && plugin.canWrite() && plugin instanceof LocalIndexedRepo) {
				targetRepo = (LocalIndexedRepo) plugin;
				break;
			}
		}

		if (targetRepo == null) {
			throw new IllegalArgumentException("LocalIndexedRepo writable target repo not found: " + repoName);
		}

		Set<File> result = new HashSet<>();
		for (BundleId bundle : bundles) {

			File targetJar = null;
			if (already.isEmpty()) { // search in repo
				targetJar = findJar(targetRepo, bundle);
			} else { // search in recently added files
				targetJar = findJar(new FileSetRepository("rls", already), bundle);
			}

			// copy only bundles that are neither in the target nor in the workspace
			if (targetJar == null && ws.getWorkspaceRepository().versions(bundle.getBsn()).isEmpty()) {
				File sourceJar = null;
				for (RepositoryPlugin plugin : repositories) {
					if (plugin == targetRepo)
						continue;
					sourceJar = findJar(plugin, bundle);
					if (sourceJar != null)
						break;
				}

				if (sourceJar == null) {
					throw new FileNotFoundException(bundle.getBsn() + " " + bundle.getVersion() + " not found in any repo");
				}
				// Puts the jar with default options; the artifact URI of the put result becomes
				// the returned file.
				RepositoryPlugin.PutResult put = targetRepo.put(IO.stream(sourceJar), null);
				result.add(new File(put.artifact));
			}
		}
		return result;
	}

	/**
	 * Returns null when no matching version exists. An empty version takes the highest version
	 * listed. Indexed repos resolve ranges with Strategy.HIGHEST and single versions with
	 * Strategy.EXACT. Other repos get exact versions directly and scan ranges by hand.
	 */
	public static File findJar(RepositoryPlugin plugin, BundleId bundle) throws Exception {
		String version = bundle.getVersion();
		String bsn = bundle.getBsn();

		if (version.isEmpty()) {
			SortedSet<Version> versions = plugin.versions(bsn);
			if (!versions.isEmpty()) {
				return plugin.get(bsn, versions.last(), null, new RepositoryPlugin.DownloadListener[0]);
			}
		} else if (plugin instanceof AbstractIndexedRepo) { // range or specific
			if (!plugin.versions(bsn).isEmpty())
				return ((AbstractIndexedRepo) plugin).get(bsn, version,
					VersionRange.isVersionRange(version) ? Strategy.HIGHEST : Strategy.EXACT, null);
		} else {
			if (!VersionRange.isVersionRange(version))
				return plugin.get(bsn, Version.parseVersion(version), null, new RepositoryPlugin.DownloadListener[0]);
			VersionRange versionRange = VersionRange.parseVersionRange(version);
			SortedSet<Version> versions = plugin.versions(bsn);
			Version candidate = null;
			// versions is sorted ascending, so the last included version wins: for [1.0,2.0) over
			// 1.0.0, 1.5.0 and 2.0.0 the candidate is 1.5.0.
			for (Version v : versions) {
				if (versionRange.includes(v))
					candidate = v;
			}
			if (candidate != null) {
				return plugin.get(bsn, candidate, null, new RepositoryPlugin.DownloadListener[0]);
			}
		}
		return null;
	}

	private File createCategoryFile() throws IOException {
		InputStream is = P2RepoContentProvider.class.getResourceAsStream("category.xml");

		Path tempFile = Files.createTempFile("category", ".xml");
		IO.copy(is, tempFile);

		return tempFile.toFile();
	}

	/**
	 * Uses the first URL of the class loader, so this only works when it is a URLClassLoader. A
	 * path without "publisher" falls back to a path relative to the working directory.
	 */
	private String getRunningJar() throws URISyntaxException {
		ClassLoader cl = P2RepoContentProvider.class.getClassLoader();
		URL jar = ((URLClassLoader) cl).getURLs()[0];
		String runningJar = new File(jar.toURI()).getPath();
		if (!runningJar.contains("publisher")) {
			runningJar = "generated/distributions/executable/publisher.jar";
		}
		return runningJar;
	}

	/**
	 * Picks the java binary of the running JVM so the child processes use the same runtime.
	 */
	private String getJavaExecutable() {
		String javaHome = System.getProperty("java.home");
		String exe = System.getProperty("os.name")
			.startsWith("Windows") ? "java.exe" : "java";
		if (javaHome == null) {
		    return exe;
		}
		File javaFile = new File(javaHome, "bin/" + exe);
		return javaFile.getAbsolutePath();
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
		// With no "name" the repo name becomes "P2".
		repoName = map.get("name");
		if (repoName == null) {
			repoName = getName();
		}
		includeAllDependencies = Boolean.valueOf(map.getOrDefault("includeAllDependencies", "false"));
		String mirrorstr = map.getOrDefault("mirrors", "");
		mirrors.addAll(Processor.split(mirrorstr, ","));
		// The runbundles property names the bnd file whose -runbundles become mirror roots and
		// extra repository content.
		bndFile = map.getOrDefault("runbundles", "");
	}

	@Override
	public void setReporter(Reporter processor) {
		reporter = processor;
	}

	@Override
	public Coordination create(String name, long timeMillis) {
		return null;
	}

	@Override
	public Coordination begin(String name, long timeMillis) {
		return null;
	}

	@Override
	public Coordination peek() {
		return null;
	}

	@Override
	public Coordination pop() {
		return null;
	}

	@Override
	public boolean fail(Throwable cause) {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean addParticipant(Participant participant) {
		// Returning false for other participants tells the caller this coordinator did not take
		// them.
		if (!(participant instanceof LocalIndexedRepo)) {
			return false;
		}

		if (!bndFile.isEmpty() && includeAllDependencies) {
			// Only the first call does the work; a call arriving while coordinate is set returns
			// true at once.
			boolean firstPut = !coordinate;
			if (firstPut) {
				coordinate = true;
			} else {
				return true; // skip second and onwards
			}
			try {
				// Sets the wider file pattern before the new files are renamed with their
				// qualifiers.
				patternField.set(participant, REPO_FILE);
				List<URI> newFilesInCoordination = (List<URI>) newFilesInCoordinationField.get(participant);
				addQualifier(newFilesInCoordination);
				// end the put of the new files
				participant.ended(null);
				// add the run bundles of the bnd file
				addBundlesFromBnd(bndFile, repoName, Collections.emptySet());
				// push them to p2
				newFilesInCoordination = (List<URI>) newFilesInCoordinationField.get(participant);
				// The list is read again because the puts from addBundlesFromBnd add new files
				// that also need qualifying.
				addQualifier(newFilesInCoordination);
				// end with indexing
				coordinate = false;
				participant.ended(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				// Cleared in every case, so a failure does not leave later puts skipped.
				coordinate = false;
			}
		} else {
			try {
				patternField.set(participant, REPO_FILE);
				List<URI> newFilesInCoordination = (List<URI>) newFilesInCoordinationField.get(participant);
				addQualifier(newFilesInCoordination);
				// Returning false lets the caller finish the participant itself, which goes on to
				// generateIndex.
				return false; // proceed with generateIndex for finishing participant
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return true;
	}

	/**
	 * Renames each new jar whose file name lacks its full Bundle-Version. The unqualified version
	 * in the path is replaced with the full one, e.g. foo-1.2.3.jar with version 1.2.3.v7 becomes
	 * foo-1.2.3.v7.jar. The list entry is changed in place to the new URI.
	 */
	private void addQualifier(List<URI> newFilesInCoordination) throws Exception {
		ListIterator<URI> iterator = newFilesInCoordination.listIterator();
		while (iterator.hasNext()) {
			URI uri = iterator.next();
			File file = new File(uri);
			boolean copy;
			try (Jar jar = new Jar(file)) {
				String version = jar.getVersion();
				copy = !file.getName()
					.contains(version);
				if (copy) {
					String oldV = Version.parseVersion(version)
						.getWithoutQualifier()
						.toString();
					String newName = file.toPath()
						.toString()
						.replace(oldV, version);
					Path target = Paths.get(newName);
					Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);

					iterator.set(target.toUri());
				}
			}
			if (copy) {
				// Deleted only after the try block has closed the Jar, so the original file is no
				// longer open.
				Files.deleteIfExists(file.toPath());
			}
		}
	}

	@Override
	public Collection<Coordination> getCoordinations() {
		return null;
	}

	@Override
	public Coordination getCoordination(long id) {
		return null;
	}
}
