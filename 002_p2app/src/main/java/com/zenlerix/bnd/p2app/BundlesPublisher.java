/*
 * Publishes features and bundles into p2 repositories by extending the Equinox publisher
 * application. While setting up repositories it replaces the artifact repository's path rules,
 * saves them and reloads the repository so this publish follows them. Before building actions it
 * rejects any listed bundle file that does not exist, then adds a JRE action after the parent's
 * actions.
 */
package com.zenlerix.bnd.p2app;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.publisher.IPublisherAction;
import org.eclipse.equinox.p2.publisher.PublisherInfo;
import org.eclipse.equinox.p2.publisher.actions.JREAction;
import org.eclipse.equinox.p2.publisher.eclipse.FeaturesAndBundlesPublisherApplication;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;

public class BundlesPublisher extends FeaturesAndBundlesPublisherApplication
{
	@Override//重写初始化过程 修改构件仓库的路径映射规则
	protected void initializeRepositories(PublisherInfo info) throws ProvisionException
	{
		super.initializeRepositories(info);
	
		// The cast throws ClassCastException if the publisher set up any other repository type.
		SimpleArtifactRepository artifactRepository = (SimpleArtifactRepository) info.getArtifactRepository();
        // Example: bundle id a.b, version 1.0.0 is stored at ${repoUrl}/a.b/a.b-1.0.0.jar.
        artifactRepository.setRules(new String[][] {
        											{"(& (classifier=osgi.bundle))", "${repoUrl}/${id}/${id}-${version}.jar"},
        											{"(& (classifier=binary))", "${repoUrl}/binary/${id}_${version}"},
        											{"(& (classifier=org.eclipse.update.feature))", "${repoUrl}/features/${id}_${version}.jar"},
        										  });
        //保存修改后的规则
        artifactRepository.save();
        // A repository reads its rules when it is loaded: load it again, so that this publish follows them
        IArtifactRepositoryManager manager = agent.getService(IArtifactRepositoryManager.class);
        manager.removeRepository(artifactLocation);
        info.setArtifactRepository(manager.loadRepository(artifactLocation, null));
	}

	@Override
	public Object run( String[] args ) throws Exception
	{
		return super.run(args);
	}

	@Override
	protected IPublisherAction[] createActions()
	{
		// p2 passes over a bundle that is not there; a missing one fails the publish instead
		for (File bundle : bundles == null ? new File[0] : bundles) {
			// A null bundles array is walked as empty, and the first missing file stops the run
			// before any action is built.
			if (!bundle.exists()) {
				throw new IllegalArgumentException("Bundle not found: " + bundle);
			}
		}
		IPublisherAction[] pas = super.createActions();
		
		List<IPublisherAction> ipa = new ArrayList<IPublisherAction>();
		
		for(IPublisherAction a : pas)
		{
			ipa.add(a);
		}
		
		//追加不指定JRE位置的JREAction
		ipa.add(new JREAction((File) null));
		
		// The parent's actions keep their order, with the JRE action last.
		return ipa.toArray(new IPublisherAction[ipa.size()]);
	}
	
}
