/*
 * For each bill strategy in the batch, one existence query on ccm_creditscheme decides whether to
 * refuse it. The query keeps only schemes with status C whose entry billstrategy field equals the
 * strategy's primary key. Strategies are checked one by one, and each refused strategy gets its
 * own error message.
 */
package kd.scmc.ccm.opplugin.setting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据策略反审核校验器
 * <p>
 * 描述：已审核的信控方案绑定了该单据策略时，不允许反审核
 */
public class BillStrategyUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.getDataEntities()) {
            DynamicObject billStrategy = data.getDataEntity();
            // The strategy is bound when any row of an audited scheme's strategy entry names it.
            QFilter[] filters = new QFilter[] { new QFilter("status", "=", "C"),
                    new QFilter("entry.billstrategy", "=", billStrategy.getPkValue()) };
            if (QueryServiceHelper.exists("ccm_creditscheme", filters)) {
                this.addErrorMessage(data, ResManager.loadKDString("单据策略已被已审核的信控方案引用，不允许反审核。",
                        "BillStrategyUnAuditValidator_0", "scmc-ccm-opplugin"));
            }
        }
    }
}
