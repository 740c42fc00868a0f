package kd.scmc.ccm.business.service.archive.loader;

import java.util.List;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;

/**
 * 信用档案加载器
 */
public interface IArchiveLoader {

	/**
	 * 加载方案下这些维度值当前生效的信用档案
	 */
	ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues);
}
