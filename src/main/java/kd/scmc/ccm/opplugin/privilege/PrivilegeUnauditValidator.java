/*
 * Blocks unauditing a privilege bill whose source bill has already taken a reduction of an
 * amount-type quota. For each bill with a complete source entity, number and id, it checks whether
 * any REDUCE journal with quota type amount exists for that source bill. With the new credit
 * control parameter on, it reads journal details; otherwise it reads the older journal entity. The
 * two branches differ only in the entity queried and the field that holds the bill type. A match
 * adds an error naming the source bill number.
 */
package kd.scmc.ccm.opplugin.privilege;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.ccm.common.helper.CcmAppParamHelper;

public class PrivilegeUnauditValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject privilegeBill = data.getDataEntity();
            DynamicObject srcBillEntity = privilegeBill.getDynamicObject("srcbillentity");
            String srcBillNo = privilegeBill.getString("srcbillno");
            long srcBillId = privilegeBill.getLong("srcbillid");
            // A bill with incomplete source data is skipped without an error, so it passes this
            // check.
            if (srcBillEntity == null || StringUtils.isEmpty(srcBillNo) || srcBillId == 0) {
                continue;//源单信息不完整时不处理
            }
            // Journals identify the bill type by this entity number, so it is matched against
            // entityid or entitykey below.
            String srcEntityName = srcBillEntity.getString("number");

            // The application parameter decides which journal store records reductions, so only
            // one of the two queries runs per bill.
            if (CcmAppParamHelper.useNewCreditCtl()) {
                // 构造查询条件，查询是否存在扣减信息
                QFilter entityNameFilter = new QFilter("entityid", "=", srcEntityName);
                QFilter billNoFilter = new QFilter("billno", "=", srcBillNo);
                QFilter billIdFilter = new QFilter("billid", "=", srcBillId);
                QFilter directionFilter = new QFilter("direction", "=",
                        "REDUCE");
                QFilter quotaType = new QFilter("quotatype", "=", "amount");
                // Only existence matters, so the number of matching journal rows has no effect on
                // the result.
                boolean exists = QueryServiceHelper.exists("ccm_journaldetail", new QFilter[]{entityNameFilter, billNoFilter,
                        billIdFilter, directionFilter,quotaType});

                // 检查是否可以反审核
                if (exists) {
                    addErrorMessage(data,
                            ResManager.loadKDString("源单“%s”已使用，请先反向操作源单。",
                                    "PrivilegeUnauditValidator_0",
                                    "scmc-ccm-opplugin", srcBillNo));
                }
            } else {
                // 构造查询条件，查询是否存在扣减信息
                QFilter entityNameFilter = new QFilter("entitykey", "=", srcEntityName);
                QFilter billNoFilter = new QFilter("billno", "=", srcBillNo);
                QFilter billIdFilter = new QFilter("billid", "=", srcBillId);
                QFilter directionFilter = new QFilter("direction", "=",
                        "REDUCE");
                QFilter quotaType = new QFilter("quotatype", "=", "amount");
                boolean exists = QueryServiceHelper.exists("ccm_journal", new QFilter[]{entityNameFilter, billNoFilter,
                        billIdFilter, directionFilter,quotaType});

                // 检查是否可以反审核
                if (exists) {
                    addErrorMessage(data,
                            ResManager.loadKDString("源单“%s”已使用，请先反向操作源单。",
                                    "PrivilegeUnauditValidator_0",
                                    "scmc-ccm-opplugin", srcBillNo));
                }
            }
        }
    }

}
