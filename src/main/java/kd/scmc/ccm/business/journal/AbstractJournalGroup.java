/*
 * Base for a bill's journal group. It holds the scheme, the bill identity and an ordered list of
 * journals, and leaves the journal and dimension value types to subclasses. Builders and the store
 * add journals through addJournal, which calls the subclass's createJournal and then stamps the
 * group's bill on the result.
 */
package kd.scmc.ccm.business.journal;

import java.util.LinkedList;
import java.util.List;

import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 一张单据的流水分组。Shared by the old and the new journal groups, which fix the scheme and
 * journal types and create their own journals.
 *
 * @param <S> 信控方案类型
 * @param <J> 流水类型
 */
public abstract class AbstractJournalGroup<S extends CreditScheme, J extends Journal> {

	/**
	 * Creates a group for one bill; the groups' constructors serve as creators.
	 */
	@FunctionalInterface
	public interface Creator<S extends CreditScheme, G> {
		G create(S scheme, long billId, String billNo);
	}

	private final S scheme;

	private final long billId;

	private final String billNo;

	/**
	 * Keeps insertion order; getJournals returns this live list, so callers can change it.
	 */
	private final List<J> journals = new LinkedList<>();

	protected AbstractJournalGroup(S scheme, long billId, String billNo) {
		this.scheme = scheme;
		this.billId = billId;
		this.billNo = billNo;
	}

	public S getScheme() {
		return scheme;
	}

	public long getBillId() {
		return billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public List<J> getJournals() {
		return journals;
	}

	/**
	 * Adds a journal of this group's scheme and bill for the given dimension value text.
	 */
	J addJournal(String dimensionValue) {
		// addJournal is package-private, so only classes in the journal package can fill a group.
		J journal = createJournal(dimensionValue);
		journal.setBill(billId, billNo);
		journals.add(journal);
		return journal;
	}

	/**
	 * 按方案维度构建维度值及流水
	 */
	protected abstract J createJournal(String dimensionValue);
}
