/*
 * Immutable holder of a scheme's quota type key, created anew on each call by the pojo
 * CreditScheme.
 */
package kd.scmc.ccm.business.pojo;

/**
 * 额度类型：amount、days、qty、overdueamt
 */
public class QuotaType {

	private final String quotaType;

	public QuotaType(String quotaType) {
		this.quotaType = quotaType;
	}

	public String getQuotaType() {
		return quotaType;
	}
}
