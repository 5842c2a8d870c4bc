/*
 * Turns jar file names or a bnd file's -runbundles entries into bundle ids, merges ids that share
 * a symbolic name, and renders them as a comma-separated root list. Versions are plain strings:
 * empty means unversioned, anything containing '[' or '(' is a range, and anything else is a
 * specific version, which decides which entry survives a merge.
 */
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

public class InstallableUnits {
	//pattern for jarfilenames: name-Version.jar or name_Version.jar
	private static final Pattern PATTERN = Pattern
			.compile("^(((?!;|,|\\-\\d|\\s).)+)([-_])([0-9]+\\.[0-9]+(\\.[0-9]+(\\.((?!\\.jar).)*)?)?)\\.jar$");

	//creates BundleIds from filenames
	public static List<BundleId> filesToIU(Set<File> files) {
		List<BundleId> rootIUs = files.stream()
				.map((File f) -> {
					// For foo-1.2.3.jar this yields foo with 1.2.3, while a name that doesn't
					// match, such as foo.jar, keeps the whole file name with an empty version.
					Matcher matcher = PATTERN.matcher(f.getName());
					if (matcher.find()) {
						String name = matcher.group(1);
						String version = matcher.group(4);
						return new BundleId(name, version);
					}
					return new BundleId(f.getName(), "");
				})
				.collect(Collectors.toList());
		return rootIUs;
	}

	public static List<BundleId> getRunBundles(String bndFile)
			throws IOException {
		File propertiesFile = new File(bndFile);
		if (!propertiesFile.exists()) {
			throw new FileNotFoundException(bndFile);
		}

		List<BundleId> result = new ArrayList<>();
		try (Processor proc = new Processor()) {
			proc.setProperties(propertiesFile);

			Parameters bundles = proc.getMergedParameters("-runbundles");
			Iterator<Map.Entry<String, Attrs>> i = bundles.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String, Attrs> entry = i.next();
				String bsn = entry.getKey();
				Map<String, String> attrs = entry.getValue();
				String versionRange = attrs.get("version");
				// Missing, latest, snapshot and project versions name no fixed version, so they
				// become empty and the root lists only the symbolic name.
				if (versionRange == null
						|| versionRange.equals("latest")
						|| versionRange.equals("snapshot")
						|| versionRange.equals("project")) {
					result.add(new BundleId(bsn, ""));
				} else {
					result.add(new BundleId(bsn, versionRange));
				}
			}
		}

		return result;
	}

	public static String bundlesToString(List<BundleId> bundles) {
		return bundles.stream()
				.map(InstallableUnits::bundleToString)
				.collect(Collectors.joining(","));
	}

	public static String bundleToString(BundleId bundle) {
		if (bundle.getVersion()
				.isEmpty()) {
			return bundle.getBsn();
		}
		return bundle.getBsn() + "/" + bundle.getVersion();
	}

	/**
	 * Keeps one id per symbolic name, at the position where that name first appears, and a later
	 * id replaces it only when isMoreSpecific agrees. For foo "", foo [1,2), foo 1.5 the result is
	 * foo 1.5.
	 */
	public static List<BundleId> removeDuplicates(List<BundleId> rootIUs) {
		List<BundleId> uniques = new ArrayList<>();
		for (BundleId bundleId : rootIUs) {
			boolean found = false;
			for (ListIterator<BundleId> iterator = uniques.listIterator(); iterator.hasNext();) {
				BundleId uniqueId = iterator.next();
				if (bundleId.getBsn()
						.equals(uniqueId.getBsn())) {
					found = true;
					if (isMoreSpecific(bundleId, uniqueId)) {
						iterator.set(bundleId);
					}
					break;
				}
			}
			if (!found) {
				uniques.add(bundleId);
			}
		}
		return uniques;
	}

	/**
	 * A specific candidate always wins, even over another specific one, so the last specific
	 * version listed is kept. A range wins only over an empty version or another range, and an
	 * empty candidate never wins.
	 */
	public static boolean isMoreSpecific(BundleId candidate, BundleId old) {
		if (isSpecific(candidate)) {
			return true;
		}
		if (isRange(candidate) && !isSpecific(old)) {
			return true;
		}

		return false;
	}

	public static boolean isSpecific(BundleId candidate) {
		return !candidate.getVersion()
				.isEmpty()
				&& !isRange(candidate);
	}

	public static boolean isRange(BundleId candidate) {
		return candidate.getVersion()
				.matches(".*[\\[\\(].*");
	}

}
