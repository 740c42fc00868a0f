/*
 * Mutable record of one journal. The scheme and dimension value are fixed at construction. The
 * other fields are filled by builders or the store through package-private setters, except
 * archiveId, which ArchiveService sets through a public setter.
 */
package kd.scmc.ccm.business.journal;

import java.math.BigDecimal;

import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 信用流水：一张单据的一行对一个维度值的信用档案的一次增减。
 */
public class Journal {

	private final CreditScheme scheme;

	private final DimensionValue dimensionValue;

	/** 流水记录id，保存后或加载时才有 */
	private long id;

	/**
	 * Id of the main archive record the journal was applied to; it stays zero until ArchiveService
	 * or a load sets it.
	 */
	private long archiveId;

	private long billId;

	private String billNo;

	private String entityKey;

	private String operation;

	/** REDUCE / INCREASE */
	private String direction;

	/**
	 * Starts at zero, so a journal whose amount is never set changes no balance.
	 */
	private BigDecimal amount = BigDecimal.ZERO;

	private String quotaType;

	public Journal(CreditScheme scheme, DimensionValue dimensionValue) {
		this.scheme = scheme;
		this.dimensionValue = dimensionValue;
	}

	public CreditScheme getScheme() {
		return scheme;
	}

	public DimensionValue getDimensionValue() {
		return dimensionValue;
	}

	public long getId() {
		return id;
	}

	/**
	 * Setters from here down are package-private, so only classes in the journal package, such as
	 * JournalStore and the builders, can call them.
	 */
	void setId(long id) {
		this.id = id;
	}

	public long getArchiveId() {
		return archiveId;
	}

	public void setArchiveId(long archiveId) {
		this.archiveId = archiveId;
	}

	public long getBillId() {
		return billId;
	}

	public String getBillNo() {
		return billNo;
	}

	/**
	 * Bill id and number are set together by the owning group when the journal is added.
	 */
	void setBill(long billId, String billNo) {
		this.billId = billId;
		this.billNo = billNo;
	}

	public String getEntityKey() {
		return entityKey;
	}

	void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getOperation() {
		return operation;
	}

	void setOperation(String operation) {
		this.operation = operation;
	}

	public String getDirection() {
		return direction;
	}

	void setDirection(String direction) {
		this.direction = direction;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getQuotaType() {
		return quotaType;
	}

	void setQuotaType(String quotaType) {
		this.quotaType = quotaType;
	}
}
