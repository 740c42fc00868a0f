/*
 * Loads a scheme's archives for a list of dimension values through CreditServiceFacade, handing it
 * an empty collection and this package's CreditArchive constructor, then returns that same
 * collection.
 */
package kd.scmc.ccm.business.service.archive.loader;

import java.util.List;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;

/**
 * 信用档案加载器
 */
public class ArchiveLoaderImpl implements IArchiveLoader {

	@Override
	public ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues) {
		// A new collection is made per call, so nothing is shared between calls and the caller
		// gets whatever the facade put into it.
		ArchiveCollection archives = new ArchiveCollection();
		new CreditServiceFacade().loadArchives(scheme, dimensionValues, archives, CreditArchive::new);
		return archives;
	}
}
