/*
 * Gathers one dimension value's archive records into one object. The constructor sums every
 * record's balance and keeps the record marked normal as the main one.
 */
package kd.scmc.ccm.business.archives;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 信用档案：一个维度值在信控方案下的主档案（archivetype 为 normal）及其临时档案。
 * The balance is the sum of all their balances and is changed only in memory by
 * increaseBalance/reduceBalance; callers write the main record's fields themselves.
 */
public class CreditArchive {

	private static final String ARCHIVETYPE_NORMAL = "normal";

	private DynamicObject mainArchive;

	/**
	 * Starts at zero, so an empty record list gives a zero balance and no main archive.
	 */
	private BigDecimal balance = BigDecimal.ZERO;

	/**
	 * @param archiveRecords 同一维度值的 ccm_archive 记录（主档案及临时档案）
	 */
	public CreditArchive(List<DynamicObject> archiveRecords) {
		for (DynamicObject archiveRecord : archiveRecords) {
			// If several records are marked normal, the last one in the list is kept.
			if (ARCHIVETYPE_NORMAL.equals(archiveRecord.getString("archivetype"))) {
				mainArchive = archiveRecord;
			}
			// Every record, main or temporary, adds to the total; for example, a main record of
			// 500 plus a temporary one of 200 gives 700.
			balance = balance.add(archiveRecord.getBigDecimal("balance"));
		}
	}

	/**
	 * 主档案id，没有主档案时为 0
	 */
	public long getId() {
		return mainArchive == null ? 0L : mainArchive.getLong("id");
	}

	public DynamicObject getMainArchive() {
		return mainArchive;
	}

	public boolean hasMainArchive() {
		return mainArchive != null;
	}

	public BigDecimal getBalance() {
		return balance;
	}

	public void increaseBalance(BigDecimal amount) {
		balance = balance.add(amount);
	}

	public void reduceBalance(BigDecimal amount) {
		balance = balance.subtract(amount);
	}
}
