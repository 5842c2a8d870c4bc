/**
 * Gives the package the OSGi semantic version 0.1.2 for export versioning.
 */
@Version("0.1.2")
package com.zenlerix.bnd.p2release;

import org.osgi.annotation.versioning.Version;
