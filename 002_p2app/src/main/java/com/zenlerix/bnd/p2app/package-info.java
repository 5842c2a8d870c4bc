/**
 * Declares the package's exported version for OSGi semantic versioning.
 */
@Version("0.1.0")
package com.zenlerix.bnd.p2app;

import org.osgi.annotation.versioning.Version;
