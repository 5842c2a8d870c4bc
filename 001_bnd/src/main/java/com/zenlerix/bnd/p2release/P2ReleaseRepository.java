/*
 * Registers a bnd repository plugin named P2ReleaseRepository that behaves exactly as the local
 * indexed repository it extends.
 */
package com.zenlerix.bnd.p2release;

import aQute.bnd.annotation.plugin.BndPlugin;
import aQute.bnd.deployer.repository.LocalIndexedRepo;
import aQute.bnd.service.RepositoryPlugin;

@BndPlugin(name = "P2ReleaseRepository")
public class P2ReleaseRepository extends LocalIndexedRepo implements RepositoryPlugin {

}
