/*
 * Compares the changed rows of all bills in the batch with each other. collectRows turns each
 * usable entry row into a ChangeRow, which the subclass also uses, and validate checks every row
 * against every other row of the same scheme and dimension value for overlapping date ranges.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 信用档案变更单唯一维度成员校验（本次单据之间）：同一信控方案的同一维度值，不允许有生效日期范围重叠的多行变更
 */
public class ArchiveChangeUniqueDimensionBillValidator extends AbstractValidator {

	/**
	 * 变更单的一行分录：所在单据、行号（从1开始）、信控方案、维度值、档案及新的生效日期范围
	 */
	protected static class ChangeRow {
		/**
		 * The bill this row belongs to; messages about the row are added to it.
		 */
		protected final ExtendedDataEntity data;
		protected final int rowNo;
		protected final long schemeId;
		protected final String dimensionValue;
		/**
		 * The archive being changed; the subclass uses it so an archive is not compared with
		 * itself.
		 */
		protected final long archiveId;
		protected final Date begin;
		protected final Date end;

		ChangeRow(ExtendedDataEntity data, int rowNo, long schemeId, DynamicObject row) {
			this.data = data;
			this.rowNo = rowNo;
			this.schemeId = schemeId;
			this.dimensionValue = row.getString("dimensionvalue");
			this.archiveId = row.getLong("archiveid");
			this.begin = row.getDate("begindate");
			this.end = row.getDate("enddate");
		}

		/**
		 * Both ends are inclusive, so a range ending on the day another begins overlaps it.
		 */
		protected boolean overlaps(Date otherBegin, Date otherEnd) {
			// Example: days 10 to 20 against days 20 to 30 gives true, since 10 is at most 30 and
			// 20 is at least 20; against days 21 to 30 it gives false, since 20 is below 21.
			return begin.compareTo(otherEnd) <= 0 && end.compareTo(otherBegin) >= 0;
		}
	}

	@Override
	public Set<String> preparePropertys() {
		Set<String> propertys = super.preparePropertys();
		// These are the properties that collectRows and ChangeRow read.
		propertys.add("scheme");
		propertys.add("archiveid");
		propertys.add("dimensionvalue");
		propertys.add("begindate");
		propertys.add("enddate");
		return propertys;
	}

	/**
	 * Gathers the rows of every bill at hand. Bills without a scheme, rows without a dimension
	 * value and rows missing either date are left out, since they cannot be compared.
	 */
	protected List<ChangeRow> collectRows() {
		List<ChangeRow> changeRows = new ArrayList<>(16);
		for (ExtendedDataEntity data : this.getDataEntities()) {
			DynamicObject archiveChange = data.getDataEntity();
			DynamicObject scheme = archiveChange.getDynamicObject("scheme");
			if (scheme == null) {
				continue;
			}
			long schemeId = scheme.getLong("id");
			DynamicObjectCollection rows = archiveChange.getDynamicObjectCollection("schemeentry");
			for (int i = 0; i < rows.size(); i++) {
				// Row numbers count all entry rows, including the ones dropped next, so they match
				// the row positions the user sees.
				ChangeRow changeRow = new ChangeRow(data, i + 1, schemeId, rows.get(i));
				if (StringUtils.isBlank(changeRow.dimensionValue) || changeRow.begin == null || changeRow.end == null) {
					continue;
				}
				changeRows.add(changeRow);
			}
		}
		return changeRows;
	}

	/**
	 * Each row that overlaps another row of the same scheme and dimension value, in its own bill or
	 * in another bill of the batch, gets one message naming the first such row.
	 */
	@Override
	public void validate() {
		List<ChangeRow> changeRows = this.collectRows();
		for (int i = 0; i < changeRows.size(); i++) {
			ChangeRow changeRow = changeRows.get(i);
			// Every ordered pair is visited, so both rows of an overlapping pair get a message,
			// each naming the other; rows of the same bill are compared too, and the work grows
			// with the square of the row count.
			for (int j = 0; j < changeRows.size(); j++) {
				ChangeRow other = changeRows.get(j);
				if (i == j || changeRow.schemeId != other.schemeId
						|| !changeRow.dimensionValue.equals(other.dimensionValue)
						|| !changeRow.overlaps(other.begin, other.end)) {
					continue;
				}
				String errMessage = ResManager.loadKDString("“信用档案设置”分录第%1$s行与“%2$s”分录第%3$s行变更相同的维度成员且生效日期范围重叠，请重新选择。",
						"ArchiveChangeUniqueDimensionBillValidator_0", "scmc-ccm-opplugin",
						changeRow.rowNo, other.data.getBillNo(), other.rowNo);
				this.addErrorMessage(changeRow.data, errMessage);
				// The break limits each row to one message.
				break;
			}
		}
	}
}
