/*
 * A DS component, activated once a service carrying launcher.arguments exists, that reads the
 * application id from a framework property. Only when that id is set does it register itself as a
 * Callable with main.thread=true, which the launcher calls. call finds the application extension
 * in the Eclipse registry, instantiates the class of its first run element and starts it with this
 * object as the context. Any Throwable along that path ends in exit code 1.
 */
package com.zenlerix.bnd.p2app;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Runs, on the bnd launcher's main thread, the Eclipse application named by the property
 * eclipse.application with the command-line arguments, and answers its exit code: 0 when it
 * returns IApplication.EXIT_OK, 1 otherwise. Without that property (a test run of the same bundles)
 * it offers no main thread.
 */
@Component(service = {})
public class ApplicationStarter implements Callable<Integer>, IApplicationContext {
	// From the framework property eclipse.application; null means no Callable is registered.
	private final String				applicationId;
	// Holds only the launcher's arguments, under APPLICATION_ARGS.
	private final Map<String, Object>	arguments;

	@Activate
	public ApplicationStarter(BundleContext context,
		@Reference(service = Object.class, target = "(launcher.arguments=*)", name = "launcher") Map<String, Object> launcher) {
		applicationId = context.getProperty("eclipse.application");
		arguments = Map.of(IApplicationContext.APPLICATION_ARGS, launcher.get("launcher.arguments"));
		if (applicationId != null) {
			// service = {} on @Component keeps DS from registering anything, so this manual
			// registration is the only service; the Hashtable is there because registerService
			// takes a Dictionary.
			context.registerService(Callable.class, this, new Hashtable<>(Map.of("main.thread", "true")));
		}
	}

	@Override
	public Integer call() {
		try {
			// The extension is looked up by its full id under the applications extension point.
			IExtension extension = RegistryFactory.getRegistry().getExtension("org.eclipse.core.runtime.applications", applicationId);
			if (extension == null) {
				System.err.println("No application " + applicationId);
				return 1;
			}
			// Takes the first configuration element and its first run child; if either is absent,
			// the exception lands in the catch below with exit code 1.
			IApplication application = (IApplication) extension.getConfigurationElements()[0].getChildren("run")[0]
				.createExecutableExtension("class");
			return IApplication.EXIT_OK.equals(application.start(this)) ? 0 : 1;
		} catch (Throwable e) {
			e.printStackTrace();
			return 1;
		}
	}

	@Override
	public Map<String, Object> getArguments() {
		return arguments;
	}

	// The remaining context methods do nothing or answer null: no splash handling, result or
	// branding is provided.
	@Override
	public void applicationRunning() {}

	@Override
	public String getBrandingApplication() {
		return null;
	}

	@Override
	public String getBrandingName() {
		return null;
	}

	@Override
	public String getBrandingDescription() {
		return null;
	}

	@Override
	public String getBrandingId() {
		return null;
	}

	@Override
	public String getBrandingProperty(String key) {
		return null;
	}

	@Override
	public Bundle getBrandingBundle() {
		return null;
	}

	@Override
	public void setResult(Object result, IApplication application) {}
}
