/*
 * Mirrors p2 repositories with preset slicing defaults. The parent parses all arguments first; the
 * override then rescans them and replaces each -sources location with its local repository URI,
 * matched by position.
 */
package com.zenlerix.bnd.p2app;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.p2.repository.helpers.RepositoryHelper;
import org.eclipse.equinox.p2.internal.repository.tools.Messages;
import org.eclipse.equinox.p2.internal.repository.tools.MirrorApplication;
import org.eclipse.equinox.p2.internal.repository.tools.RepositoryDescriptor;
import org.eclipse.osgi.util.NLS;

public class MirrorApp extends MirrorApplication{

	public MirrorApp() {
		super();
		removeAddedRepositories = false;
		slicingOptions.considerStrictDependencyOnly(false);
		// Slicing skips optional dependencies and keeps only each unit's latest version.
		slicingOptions.includeOptionalDependencies(false);
		slicingOptions.everythingGreedy(false);
		slicingOptions.latestVersionOnly(true);
		setIncludePacked(false);
	}
	
	@Override
	public void initializeFromArguments(String[] args) throws Exception {
		super.initializeFromArguments(args);
		for (int i = 0; i < args.length; i++) {
			// The last argument, or one followed by a flag, has no value and is skipped; otherwise
			// i moves onto the value, so args[i-1] is its flag.
			if (i == args.length - 1 || args[i + 1].startsWith("-")) //$NON-NLS-1$
				continue;
			String arg = args[++i];

			// re-resolve the source locations as local repository URIs
			try {
				if (args[i-1].equalsIgnoreCase("-sources")) {
					String[] sources = getArrayArgsFromString(arg, ",");
					for (int j = 0; j < sources.length; j++) {
						URI uri = RepositoryHelper.localRepoURIHelper(URIUtil.fromString(sources[j]));
						// Descriptors match sources by index; two sources with one existing
						// descriptor append one new descriptor.
						if(j >= sourceRepositories.size()) {
							RepositoryDescriptor desc = new RepositoryDescriptor();
							sourceRepositories.add(desc);
						}					
						sourceRepositories.get(j).setLocation(uri);
					}
				}
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException(NLS.bind(Messages.ProcessRepo_location_not_url, arg));
			}
		}
	}
}
