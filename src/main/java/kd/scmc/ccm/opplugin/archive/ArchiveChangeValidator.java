/*
 * Checks each entry row of an archive change bill on its own: an archive must be chosen, and the
 * end date must not come before the begin date. The two checks are independent, so one row can get
 * both messages.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 信用档案变更单分录校验器：每行须选择信用档案，且生效日期范围的结束日期不早于开始日期
 */
public class ArchiveChangeValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> propertys = super.preparePropertys();
		// These are the entry fields that validate reads.
		propertys.add("archiveid");
		propertys.add("begindate");
		propertys.add("enddate");
		return propertys;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.getDataEntities()) {
			DynamicObject archiveChange = data.getDataEntity();
			DynamicObjectCollection rows = archiveChange.getDynamicObjectCollection("schemeentry");
			for (int i = 0; i < rows.size(); i++) {
				DynamicObject row = rows.get(i);
				// Row numbers in messages count from 1.
				if (row.getLong("archiveid") == 0L) {
					this.addErrorMessage(data, ResManager.loadKDString("“信用档案设置”分录第%s行请选择信用档案。",
							"ArchiveChangeValidator_0", "scmc-ccm-opplugin", i + 1));
				}
				Date beginDate = row.getDate("begindate");
				Date endDate = row.getDate("enddate");
				// Compared only when both dates are set; equal dates pass.
				if (beginDate != null && endDate != null && beginDate.after(endDate)) {
					this.addErrorMessage(data, ResManager.loadKDString("“信用档案设置”分录第%s行的生效日期范围的结束日期必须大于等于开始日期。",
							"ArchiveChangeValidator_6", "scmc-ccm-opplugin", i + 1));
				}
			}
		}
	}
}
