/*
 * Registers the save-time checks for a credit scheme: duplicate organisations and duplicate pairs
 * of bill entity and check type.
 */
package kd.scmc.ccm.opplugin.scheme;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class CreditSchemeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 重复组织校验
        e.addValidator(new CreditSchemeOrgValidator());

        // 重复业务单据策略校验
        e.addValidator(new CreditSchemeStrategyValidator());

    }
}
