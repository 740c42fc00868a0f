/*
 * Before a credit scheme is unaudited, adds the recalculation mutex check and requests the
 * entitykey, reduceops and increaseops fields; the after-transaction hook only calls the base
 * implementation.
 */
package kd.scmc.ccm.opplugin.scheme;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * <h1>信控方案反审核校验
 *
 */
public class CreditSchemeUnauditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys()
                .add("entitykey");
        e.getFieldKeys()
                .add("reduceops");
        e.getFieldKeys()
                .add("increaseops");

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 反审核时，如果该方案的档案正在重算，提示就不给反审核
        e.addValidator(new CreditSchemeReCalMutexValidator());
    }
}
