/*
 * Reuses the parent's row collection and overlap test to compare each changed row against stored
 * normal archives. The schemes and dimension values of all rows go into one query, and then each
 * row is checked against every archive returned and reported at most once.
 */
package kd.scmc.ccm.opplugin.archive;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 信用档案变更单唯一维度成员校验（已有档案）：变更后的生效日期范围不允许与同一信控方案、同一维度值的其他正式信用档案重叠
 */
public class ArchiveChangeUniqueDimensionArchiveValidator extends ArchiveChangeUniqueDimensionBillValidator {

	/**
	 * Only the check against stored archives runs here; the check between the bills at hand is the
	 * parent's own validate.
	 */
	@Override
	public void validate() {
		List<ChangeRow> changeRows = this.collectRows();
		if (changeRows.isEmpty()) {
			return;
		}
		// The two sets feed the in filters, so a single query covers the whole batch.
		Set<Long> schemeIds = new HashSet<>(16);
		Set<String> dimensionValues = new HashSet<>(16);
		for (ChangeRow changeRow : changeRows) {
			schemeIds.add(changeRow.schemeId);
			dimensionValues.add(changeRow.dimensionValue);
		}
		DynamicObjectCollection archives = getArchives(schemeIds, dimensionValues);
		// A new formatter is made per call and only renders the archive dates in the message.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		for (ChangeRow changeRow : changeRows) {
			for (DynamicObject archive : archives) {
				// The archive the row changes is not compared with itself. Both "in" filters are
				// independent, so scheme and value are matched again per row.
				if (archive.getLong("id") == changeRow.archiveId
						|| archive.getLong("scheme") != changeRow.schemeId
						|| !changeRow.dimensionValue.equals(archive.getString("dimensionvalue"))
						|| !changeRow.overlaps(archive.getDate("begindate"), archive.getDate("enddate"))) {
					continue;
				}
				// Example: a row for days 10 to 20, checked against an archive of days 20 to 30
				// with the same scheme and value, overlaps on day 20 and is reported with that
				// archive's range; the break keeps it to the first archive found.
				String errMessage = ResManager.loadKDString("“信用档案设置”分录第%1$s行的维度成员已存在生效日期范围是“%2$s - %3$s”的信用档案，请重新选择。",
						"ArchiveChangeUniqueDimensionArchiveValidator_0", "scmc-ccm-opplugin", changeRow.rowNo,
						format.format(archive.getDate("begindate")), format.format(archive.getDate("enddate")));
				this.addErrorMessage(changeRow.data, errMessage);
				break;
			}
		}
	}

	/**
	 * 获取信控方案下指定维度值的正式信用档案
	 */
	private DynamicObjectCollection getArchives(Set<Long> schemeIds, Set<String> dimensionValues) {
		// Only these fields are read, and the archivetype filter keeps archives of any other type
		// out of the comparison.
		String selector = "id,scheme,dimensionvalue,begindate,enddate";
		QFilter[] filters = new QFilter[] { new QFilter("scheme", "in", schemeIds),
				new QFilter("dimensionvalue", "in", dimensionValues),
				new QFilter("archivetype", "=", "normal") };
		return QueryServiceHelper.query("ccm_archive", selector, filters);
	}
}
