/*
 * Registers the recalculation mutex check for disabling a credit scheme, so a scheme whose
 * archives are being recalculated is refused.
 */
package kd.scmc.ccm.opplugin.scheme;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class CreditSchemeDisableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 信控方案禁用校验
        e.addValidator(new CreditSchemeReCalMutexValidator());
    }
}
