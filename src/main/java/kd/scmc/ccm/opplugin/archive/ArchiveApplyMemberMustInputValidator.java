/*
 * Checks that every entry row of an archive apply bill has a value in each role field of its
 * scheme's dimension, where the role fields run from role0 to one less than the dimension's role
 * count.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;

/**
 * 信用档案申请单维度成员必录校验器
 */
public class ArchiveApplyMemberMustInputValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> propertys = super.preparePropertys();
		// Both properties are needed so that validate can read the scheme and its dimension id.
		propertys.add("scheme");
		propertys.add("scheme.dimension");
		return propertys;
	}

	/**
	 * Each row missing any role field of the scheme's dimension gets one message with its 1-based
	 * row number. Bills without a scheme are skipped.
	 */
	@Override
	public void validate() {
		for (ExtendedDataEntity data : this.getDataEntities()) {
			DynamicObject archiveApply = data.getDataEntity();
			DynamicObject scheme = archiveApply.getDynamicObject("scheme");
			if (scheme == null) {
				continue;
			}
			DynamicObject dimension = scheme.getDynamicObject("dimension");
			// The dimension is loaded again for each bill. Example: a dimension with two roles
			// gives role0 and role1 to check.
			List<String> roles = new DimensionEntryFieldMapper(dimension.getPkValue()).getRoleFieldKeys();
			DynamicObjectCollection rows = archiveApply.getDynamicObjectCollection("entry");
			for (int i = 0; i < rows.size(); i++) {
				DynamicObject row = rows.get(i);
				for (String role : roles) {
					if (ObjectUtils.isEmpty(row.get(role))) {
						// 请填写第%s行维度成员。
						this.addErrorMessage(data, ResManager.loadKDString("请填写第%s行维度成员。",
								"ArchiveApplyMemberMustInputValidator_0", "scmc-ccm-opplugin", i + 1));
						// Stops at the first empty role, so a row gets one message even if several
						// of its roles are empty.
						break;
					}
				}
			}
		}
	}
}
