/*
 * Audit operation plugin for credit-limit adjustment bills. It registers the submit validator and
 * the recalculation-mutex validator, and asks for the fields the adjustment journal builder needs.
 * When the transaction begins, it writes journals and updates archives through either the detail
 * processor or the older processor, chosen by an application parameter.
 */
package kd.scmc.ccm.opplugin.journal;

import java.util.List;
import java.util.Set;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.ccm.business.service.journal.builder.AdjustBillJournalBuilder;
import kd.scmc.ccm.common.helper.CcmAppParamHelper;
import kd.scmc.ccm.opplugin.archive.BalanceAdjustReCalMutexValidator;
import kd.scmc.ccm.opplugin.archive.BalanceadjustmentSubmitValidator;

/**
 * 额度调整单审核操作插件
 *
 */
public class BalanceAdjustmentAuditOp extends AbstractOperationServicePlugIn {

  /**
   * 添加校验器
   *
   * @param e 添加校验器事件参数
   */
  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    e.addValidator(new BalanceadjustmentSubmitValidator());
    // 调整单重算与其他业务处理互斥
    e.addValidator(new BalanceAdjustReCalMutexValidator());
  }

  /**
   * 设置加载字段
   *
   * @param e 准备字段事件参数
   */
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    List<String> fieldKeys = e.getFieldKeys();
    // 调整单生成流水需要的字段
    Set<String> selectors = new AdjustBillJournalBuilder().getAdjustBillSelectors();
    // Adds the builder's selector keys, so the loaded bills carry the fields that journal
    // generation reads.
    fieldKeys.addAll(selectors);
  }


  /**
   * 启动事务的方法
   *
   * @param e 启动事务事件参数
   */
  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    // A new processor is created for each operation, so its trace buffer starts empty every time.
    if (CcmAppParamHelper.useNewCreditCtl()) {
      new AdjustBillJournalDetailProcesser().adjustBill2GenerateJournal(e.getDataEntities());
    } else {
      new AdjustBillJournalProcesser().adjustBill2GenerateJournal(e.getDataEntities());
    }
  }
}
