package com.zenlerix.bnd.p2release;

import aQute.bnd.header.Attrs;
import aQute.bnd.header.Parameters;
import aQute.bnd.osgi.BundleId;
import aQute.bnd.osgi.Processor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Provides operations to convert P2 bundles. 
 */
public class InstallableUnits {
	/**
	 * Group 1 is the name: characters other than ';', ',' and whitespace, ending before the first
	 * "-digit". Group 3 is the '-' or '_' separator. Group 4 is the version: major.minor, with
	 * optional micro and qualifier. For "org.foo_1.2.3.jar", the name is "org.foo" and the version
	 * is "1.2.3".
	 */
	private static final Pattern PATTERN = Pattern.compile("^(((?!;|,|\\-\\d|\\s).)+)([-_])([0-9]+\\.[0-9]+(\\.[0-9]+(\\.((?!\\.jar).)*)?)?)\\.jar$");

	/**
	 * Converts files to installable units.
	 * Files must comply to bnd naming conventions.
	 * 
	 * @param files files to convert
	 * @return the installable units
	 */
	public static List<BundleId> filesToIU(Set<File> files) {
		List<BundleId> rootIUs = files.stream()
			.map(f -> {
				Matcher matcher = PATTERN.matcher(f.getName());
				if (matcher.find()) {
					String name = matcher.group(1);
					String version = matcher.group(4);
					return new BundleId(name, version);
				}
				// A file name that does not match is kept whole, with an empty version, which
				// bundleToString and isSpecific treat as "no version".
				return new BundleId(f.getName(), "");
			})
			.collect(Collectors.toList());
		return rootIUs;
	}

	/**
	 * Get the Run Bundles from a bnd file.
	 * 
	 * @param bndFile file location
	 * @return the bundle list
	 * @throws IOException when bnd file has errors
	 */
	public static List<BundleId> getRunBundles(String bndFile) throws IOException {
		File propertiesFile = new File(bndFile);
		if (!propertiesFile.exists()) {
			throw new FileNotFoundException(bndFile);
		}
		List<BundleId> result = new ArrayList<>();
		try (Processor proc = new Processor()) {
			proc.setProperties(propertiesFile);
			Parameters bundles = proc.getMergedParameters("-runbundles");
			Iterator<Map.Entry<String,Attrs>> i = bundles.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String,Attrs> entry = i.next();
				String bsn = entry.getKey();
				// A key repeated in the merged header is stored as a marked duplicate; only its
				// first occurrence becomes a bundle.
				if (Processor.isDuplicate(bsn)) {
					continue;
				}
				Map<String,String> attrs = entry.getValue();
				String versionRange = attrs.get("version");
				// A missing version and the keywords latest, snapshot and project all become an
				// empty version, meaning no version constraint.
				if (versionRange == null || versionRange.equals("latest") || versionRange.equals("snapshot") || versionRange.equals("project")) {
					result.add(new BundleId(bsn, ""));
				} else {
					result.add(new BundleId(bsn, versionRange));
				}
			}
		}
		return result;
	}

	/**
	 * convert bundles to a command line string
	 * 
	 * @param bundles to convert
	 * @return command line string
	 */
	public static String bundlesToString(List<BundleId> bundles) {
		return bundles.stream()
			.map(InstallableUnits::bundleToString)
			.collect(Collectors.joining(","));
	}
	
	/**
	 * convert bundle to a command line string
	 * 
	 * @param bundle to convert
	 * @return command line string
	 */
	public static String bundleToString(BundleId bundle) {
		if (bundle.getVersion().isEmpty()) {
			return bundle.getBsn();
		} 
		// For example "org.foo/1.2.3", or just "org.foo" when the version is empty.
		return bundle.getBsn() + "/" + bundle.getVersion();
	}

	/**
	 * Detect duplicate bundles and returns installable units that only 
	 * contain the most specific bundle for each unique bundle symbolic name.
	 * 
	 * @param rootIUs
	 * @return unique list of bundles
	 */
	public static List<BundleId> removeDuplicates(List<BundleId> rootIUs) {
		// Keeps the first-seen order of BSNs. Runs in O(n²), because each entry scans all uniques
		// so far.
		List<BundleId> uniques = new ArrayList<>();
		for (BundleId bundleId : rootIUs) {
			boolean found = false;
			ListIterator<BundleId> iterator = uniques.listIterator();
			while (iterator.hasNext()) {
				BundleId uniqueId = iterator.next();
				if (!bundleId.getBsn().equals(uniqueId.getBsn())) {
					continue;
				}
				// ... the same BSN
				found = true;
				if (isMoreSpecific(bundleId, uniqueId)) {
					iterator.set(bundleId);
				}
				break;
			}
			if (!found) {
				uniques.add(bundleId);
			}
		}
		return uniques;
	}

	/**
	 * Determine if a bundle is a more specific duplicate of another bundle.
	 * 
	 * @param candidate bundle to evaluate
	 * @param old another bundle
	 * @return if candidate is more specific than old
	 */
	public static boolean isMoreSpecific(BundleId candidate, BundleId old) {
		// Ranking: a specific version beats a range, and a range beats an empty version. A
		// specific candidate always wins, even over another specific version, so the last specific
		// one seen is kept. An empty candidate never replaces anything.
		if (isSpecific(candidate))
			return true;
		if (isRange(candidate) && !isSpecific(old))
			return true;
		return false;
	}

	/**
	 * Determine if bundle version is a specific version.
	 * 
	 * @param candidate bundle to evaluate
	 * @return if candidate is specific
	 */
	public static boolean isSpecific(BundleId candidate) {
		return !candidate.getVersion().isEmpty() && !isRange(candidate);
	}

	/**
	 * Determine if bundle version is a version range.
	 * 
	 * @param candidate bundle to evaluate
	 * @return if candidate is a range
	 */
	public static boolean isRange(BundleId candidate) {
		// Any '[' or '(' makes a range, e.g. "[1.0,2.0)". A bare "1.0" counts as specific.
		return candidate.getVersion().matches(".*[\\[\\(].*");
	}

}
