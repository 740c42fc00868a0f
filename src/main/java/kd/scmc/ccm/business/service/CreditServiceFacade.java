/*
 * Entry point for credit data that reads schemes one at a time and loads, in one query, the
 * archives now in effect for a set of dimension values. It also saves archives' main records and
 * hands journal storage to JournalStore.JOURNAL. The generic loadArchives is shared with callers
 * that supply their own map and archive constructor.
 */
package kd.scmc.ccm.business.service;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.journal.JournalStore;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;

/**
 * 信用服务门面：方案、档案、流水的读取与保存。
 */
public class CreditServiceFacade {

	/**
	 * balance, reducesum and increasesum are loaded because ArchiveService reads and writes them
	 * on main records.
	 */
	private static final String ARCHIVE_SELECTOR = "id,scheme,dimensionvalue,archivetype,begindate,enddate,balance,reducesum,increasesum";

	public CreditScheme getScheme(long schemeId) {
		// Each call builds a new reader, so getSchemes does one cached lookup per id.
		return new SchemeReader().getScheme(schemeId);
	}

	/**
	 * Schemes that no longer exist are left out.
	 */
	public List<CreditScheme> getSchemes(Set<Long> schemeIds) {
		List<CreditScheme> schemes = new LinkedList<>();
		for (Long schemeId : schemeIds) {
			CreditScheme scheme = getScheme(schemeId);
			if (scheme != null) {
				schemes.add(scheme);
			}
		}
		return schemes;
	}

	/**
	 * Wrapper that fills an ArchiveCollection with core CreditArchive objects.
	 */
	public ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues) {
		ArchiveCollection archives = new ArchiveCollection();
		loadArchives(scheme, dimensionValues, archives, CreditArchive::new);
		return archives;
	}

	/**
	 * Puts into archives, for each dimension value, the archive made of the scheme's ccm_archive
	 * records for that value that are in effect now (begindate <= now <= enddate). Values without
	 * such records get no entry. Shared by the old and the new archive collections.
	 *
	 * @param scheme          信控方案
	 * @param dimensionValues 维度值（可重复）
	 * @param archives        结果集合
	 * @param archiveCreator  由同一维度值的档案记录构建信用档案
	 */
	public <V extends DimensionValue, A extends CreditArchive> void loadArchives(CreditScheme scheme,
			List<V> dimensionValues, Map<V, A> archives, Function<List<DynamicObject>, A> archiveCreator) {
		// Duplicate values collapse here, so the in filter lists each value once.
		Set<String> values = new HashSet<>(dimensionValues.size());
		for (DimensionValue dimensionValue : dimensionValues) {
			values.add(dimensionValue.getValue());
		}
		// An empty value list returns without querying and leaves the map untouched.
		if (values.isEmpty()) {
			return;
		}
		DynamicObject[] records = BusinessDataServiceHelper.load("ccm_archive", ARCHIVE_SELECTOR,
				new QFilter[] { new QFilter("scheme", "=", scheme.getId()),
						new QFilter("dimensionvalue", "in", values) });
		// One timestamp for the whole batch, so every record is judged against the same moment.
		Date now = new Date();
		Map<String, List<DynamicObject>> recordsByValue = new HashMap<>(16);
		for (DynamicObject record : records) {
			Date beginDate = record.getDate("begindate");
			Date endDate = record.getDate("enddate");
			// Records missing either date are skipped; both bounds are inclusive, so a record
			// whose enddate equals now still counts.
			if (beginDate == null || endDate == null || beginDate.after(now) || endDate.before(now)) {
				continue;
			}
			// Records are grouped by value text alone, which is enough because the query is
			// already limited to one scheme.
			recordsByValue.computeIfAbsent(record.getString("dimensionvalue"), value -> new LinkedList<>())
					.add(record);
		}
		for (V dimensionValue : dimensionValues) {
			List<DynamicObject> valueRecords = recordsByValue.get(dimensionValue.getValue());
			// For duplicate dimension values and keys already in the map, the first archive is
			// kept, so existing entries are never replaced.
			if (valueRecords != null && !archives.containsKey(dimensionValue)) {
				archives.put(dimensionValue, archiveCreator.apply(valueRecords));
			}
		}
	}

	/**
	 * Saves the archives' main records.
	 */
	public void saveArchives(List<? extends CreditArchive> archives) {
		List<DynamicObject> mainArchives = new LinkedList<>();
		for (CreditArchive archive : archives) {
			// Archives made only of temporary records are skipped, so their balance changes are
			// not saved.
			if (archive.hasMainArchive()) {
				mainArchives.add(archive.getMainArchive());
			}
		}
		if (!mainArchives.isEmpty()) {
			// All main records go in one save call.
			SaveServiceHelper.save(mainArchives.toArray(new DynamicObject[0]));
		}
	}

	public void saveJournals(List<JournalGroup> journalGroups) {
		JournalStore.JOURNAL.save(journalGroups);
	}

	public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, String operation,
			Set<Long> billIds) {
		// Loads journals of this package's type for a single operation.
		return JournalStore.JOURNAL.load(scheme, entityKey, Collections.singleton(operation), billIds,
				JournalGroup::new);
	}

	public void deleteJournals(List<JournalGroup> journalGroups) {
		JournalStore.JOURNAL.delete(journalGroups);
	}
}
