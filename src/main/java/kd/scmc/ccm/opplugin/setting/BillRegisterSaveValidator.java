/*
 * Rejects a bill registration save when no business entity is chosen. When the new credit-control
 * parameter is on, it also rejects a blank date field.
 */
package kd.scmc.ccm.opplugin.setting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.ccm.common.helper.CcmAppParamHelper;

/**
 * 单据登记的保存操作校验
 *
 */
public class BillRegisterSaveValidator extends AbstractValidator {

	@Override
	public void validate() {

		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();

			// 需要校验业务单据是否存在
			DynamicObject entity = bill.getDynamicObject("entity");
			if (entity == null) {
				String message = ResManager.loadKDString("保存失败，请先选择单据。",
						"BillRegisterSaveValidator_1",
						"scmc-ccm-opplugin");
				// A missing entity is an ordinary error. A blank date under new credit control is
				// reported with addFatalErrorMessage below.
				addErrorMessage(dataEntity, message);
			}

			if (CcmAppParamHelper.useNewCreditCtl()) {
				String dateField = bill.getString("billdate");
				if (StringUtils.isBlank(dateField)) {
					String message = ResManager.loadKDString("请先维护“日期”字段，再保存。",
							"CCM-W-283165",
							"scmc-ccm-opplugin");
					addFatalErrorMessage(dataEntity, message);
				}
			}
		}
	}
}
