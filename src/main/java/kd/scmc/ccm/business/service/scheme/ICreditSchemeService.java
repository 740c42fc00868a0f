package kd.scmc.ccm.business.service.scheme;

import kd.scmc.ccm.business.pojo.CreditScheme;

/**
 * 信控方案服务
 */
public interface ICreditSchemeService {

	/**
	 * @return 方案，不存在时为 null
	 */
	CreditScheme getCreditSchemeById(long id);
}
