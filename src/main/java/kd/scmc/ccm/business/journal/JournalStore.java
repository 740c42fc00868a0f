/*
 * Reads, writes and deletes journal records for one entity. The two shared instances differ only
 * in table name and in the field that holds the source entity. Saving assigns new ids and writes
 * them back on the journals; loading rebuilds groups through a creator the caller passes in;
 * deleting uses those ids. A loaded group can be deleted directly, while a newly built group must
 * be saved first so its journals carry ids.
 */
package kd.scmc.ccm.business.journal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 流水存取：the old family keeps journals in ccm_journal (source entity in entitykey), the new
 * one in ccm_journaldetail (source entity in entityid); both go through this class.
 */
public class JournalStore {

	/** 旧流水 */
	public static final JournalStore JOURNAL = new JournalStore("ccm_journal", "entitykey");

	/** 流水明细 */
	public static final JournalStore JOURNAL_DETAIL = new JournalStore("ccm_journaldetail", "entityid");

	/**
	 * Fields read on load. The entity field is appended per instance, which is why the prefix ends
	 * with a comma. The scheme column is not read back, because load takes the scheme as an
	 * argument.
	 */
	private static final String SELECTOR_PREFIX = "id,dimensionvalue,archiveid,billid,billno,operation,direction,amount,quotatype,";

	private final String entityName;

	private final String entityKeyField;

	private JournalStore(String entityName, String entityKeyField) {
		this.entityName = entityName;
		this.entityKeyField = entityKeyField;
	}

	/**
	 * Writes every journal as a new record and records its id back on the journal.
	 */
	public void save(List<? extends AbstractJournalGroup<?, ?>> journalGroups) {
		// Journals are flattened across groups so their ids can be fetched in one batch.
		List<Journal> journals = new LinkedList<>();
		for (AbstractJournalGroup<?, ?> journalGroup : journalGroups) {
			journals.addAll(journalGroup.getJournals());
		}
		// With no journals, no ids are generated and no save call is made.
		if (journals.isEmpty()) {
			return;
		}
		DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entityName);
		// ids[i] goes to the i-th journal in flattened order; for example, groups of 2 and 3
		// journals use ids[0..1] and then ids[2..4].
		long[] ids = DB.genLongIds(entityName, journals.size());
		DynamicObject[] records = new DynamicObject[journals.size()];
		int count = 0;
		for (Journal journal : journals) {
			DynamicObject record = new DynamicObject(type);
			record.set("id", ids[count]);
			record.set("scheme", journal.getScheme().getId());
			record.set("dimensionvalue", journal.getDimensionValue().getValue());
			// Stays zero unless ArchiveService set it before saving.
			record.set("archiveid", journal.getArchiveId());
			record.set("billid", journal.getBillId());
			record.set("billno", journal.getBillNo());
			// The journal's entity key goes into entitykey or entityid, depending on the instance.
			record.set(entityKeyField, journal.getEntityKey());
			record.set("operation", journal.getOperation());
			record.set("direction", journal.getDirection());
			record.set("amount", journal.getAmount());
			record.set("quotatype", journal.getQuotaType());
			// The id is written back before the save call, so journals already hold ids even if
			// the save throws.
			journal.setId(ids[count]);
			records[count] = record;
			count++;
		}
		// One save call for all records.
		SaveServiceHelper.save(records);
	}

	/**
	 * Loads the journals a source entity's operations wrote for the given bills under a scheme,
	 * one group per bill, each journal carrying its record id.
	 */
	public <S extends CreditScheme, G extends AbstractJournalGroup<S, ?>> List<G> load(S scheme, String entityKey,
			Set<String> operations, Set<Long> billIds, AbstractJournalGroup.Creator<S, G> groupCreator) {
		// All four filters must match: the scheme, the source entity, an operation in the set, and
		// a bill id in the set.
		QFilter[] filters = new QFilter[] { new QFilter("scheme", "=", scheme.getId()),
				new QFilter(entityKeyField, "=", entityKey), new QFilter("operation", "in", operations),
				new QFilter("billid", "in", billIds) };
		DynamicObjectCollection records = QueryServiceHelper.query(entityName, SELECTOR_PREFIX + entityKeyField,
				filters);
		// The linked map keeps groups in the order their bills first appear in the query result;
		// each group's bill number comes from its first record.
		Map<Long, G> journalGroups = new LinkedHashMap<>(16);
		for (DynamicObject record : records) {
			G journalGroup = journalGroups.computeIfAbsent(record.getLong("billid"),
					billId -> groupCreator.create(scheme, billId, record.getString("billno")));
			// addJournal rebuilds the dimension value from text through the group's createJournal,
			// so the creator decides the value and journal types.
			Journal journal = journalGroup.addJournal(record.getString("dimensionvalue"));
			journal.setId(record.getLong("id"));
			journal.setArchiveId(record.getLong("archiveid"));
			journal.setEntityKey(record.getString(entityKeyField));
			journal.setOperation(record.getString("operation"));
			journal.setDirection(record.getString("direction"));
			journal.setAmount(record.getBigDecimal("amount"));
			journal.setQuotaType(record.getString("quotatype"));
		}
		// Bills with no matching records get no group.
		return new ArrayList<>(journalGroups.values());
	}

	/**
	 * Deletes the records of the groups' journals, found by their record ids.
	 */
	public void delete(List<? extends AbstractJournalGroup<?, ?>> journalGroups) {
		List<Object> ids = new LinkedList<>();
		for (AbstractJournalGroup<?, ?> journalGroup : journalGroups) {
			for (Journal journal : journalGroup.getJournals()) {
				// Journals that were never saved or loaded still hold id zero and are passed with
				// that id.
				ids.add(journal.getId());
			}
		}
		// Empty input makes no delete call.
		if (ids.isEmpty()) {
			return;
		}
		DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(entityName), ids.toArray());
	}
}
