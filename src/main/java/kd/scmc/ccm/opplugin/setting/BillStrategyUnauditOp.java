/*
 * Handles the un-audit operation of bill strategies. It loads the strategy fields and registers
 * BillStrategyUnAuditValidator to run before the operation. Once the operation transaction ends,
 * it refreshes the registered services for the processed entities in a separate new transaction.
 */
package kd.scmc.ccm.opplugin.setting;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scmc.ccm.business.setting.ServerServiceRegister;

/**
 * 单据策略取消审核操作插件
 * <p>
 * 描述：该类是单据策略取消审核操作时的处理插件
 */
public class BillStrategyUnauditOp extends AbstractOperationServicePlugIn {

    /**
     * 在准备属性事件中，添加需要的字段键
     *
     * @param e 准备属性事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The strategy id, bill entity and all operation fields are loaded so that the validator
        // and the service registration can read them.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("entity");
        e.getFieldKeys().add("entity.id");
        e.getFieldKeys().add("checkops");
        e.getFieldKeys().add("reduceops");
        e.getFieldKeys().add("increaseops");
        e.getFieldKeys().add("closeops");
        e.getFieldKeys().add("uncloseops");
    }

    /**
     * 在添加验证器事件中，添加单据策略取消审核验证器
     *
     * @param e 添加验证器事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 取消审核校验
        e.addValidator(new BillStrategyUnAuditValidator());
    }

    /**
     * 在操作事务结束事件中，于新事务内更新注册服务
     *
     * @param e 操作事务结束事件参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The registration update runs in its own transaction; on any exception that transaction
        // is marked for rollback and the exception is rethrown to the caller.
        try (TXHandle requiresNew = TX.requiresNew()) {
            try {
                ServerServiceRegister serverServiceRegister = new ServerServiceRegister();
                serverServiceRegister.updateRegisterService(e.getDataEntities());
            } catch (Exception ex) {
                requiresNew.markRollback();
                throw ex;
            }
        }
    }
}
