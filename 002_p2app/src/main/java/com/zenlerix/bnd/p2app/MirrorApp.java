/*
 * Configures a p2 mirror that keeps added repositories, slices to strict, non-optional
 * dependencies at their latest versions, and skips packed artifacts. After the parent parses the
 * arguments, it rereads -sources and gives each comma-separated location its own repository
 * descriptor.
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

public class MirrorApp extends MirrorApplication {

	public MirrorApp() {
		super();
		removeAddedRepositories = false; //do not remove changes
		slicingOptions.forceFilterTo(true);
		// Slicing follows only strict dependencies, drops optional ones and keeps the newest
		// version of each unit.
		slicingOptions.considerStrictDependencyOnly(true);
		slicingOptions.includeOptionalDependencies(false);
		slicingOptions.everythingGreedy(false);
		slicingOptions.latestVersionOnly(true);
		setIncludePacked(false);
	}

	@Override
	public void initializeFromArguments(String[] args) throws Exception {
		super.initializeFromArguments(args);
		for (int i = 0; i < args.length; i++) {
			// Skips flags with no value after them; for "-sources a,b", i then advances to "a,b".
			if (i == (args.length - 1) || args[i + 1].startsWith("-")) //$NON-NLS-1$
				continue;
			String arg = args[++i];
			try {
				if (args[i - 1].equalsIgnoreCase("-sources")) { //$NON-NLS-1$
					String[] sources = getArrayArgsFromString(arg, ","); //$NON-NLS-1$
					for (int j = 0; j < sources.length; j++) {
						URI uri = URIUtil.fromString(sources[j]);
						uri = RepositoryHelper.localRepoURIHelper(uri);
						// Descriptors are reused by index and appended only when sources outnumber
						// existing entries.
						if (j >= sourceRepositories.size()) {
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
