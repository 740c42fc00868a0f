/*
 * Checks each credit scheme and attaches error messages to the record that fails. Unless the org
 * scope is "GLOBAL", the org entry needs at least one row, and every row must name an org. When
 * the new credit-control parameter is on and the check type number is "KZFW010", a bill strategy
 * whose entity is not "ccm_achive_privilege" is rejected. Last, every pair of entry rows goes
 * through isAddErrorMessage to reject two strategies on the same entity and forward action that
 * share an operation.
 */
package kd.scmc.ccm.opplugin.scheme;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.ccm.common.helper.CcmAppParamHelper;

public class CreditSchemeValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        // Adds the scope and check-type fields to the base property set so validate() can read
        // them.
        Set<String> propertys = super.preparePropertys();
        propertys.add("orgscope");
        propertys.add("checktype");
        return propertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject creditScheme = data.getDataEntity();
            String orgScope = creditScheme.getString("orgscope");

            if (!"GLOBAL".equals(orgScope)) {
                DynamicObjectCollection orgEntry = creditScheme.getDynamicObjectCollection("orgentry");
                // An empty entry gives one message, and the loop below adds one more for each row
                // with no org, so three blank rows give three identical messages.
                if (orgEntry.size() == 0) {
                    this.addErrorMessage(data, ResManager.loadKDString("请填写额度共享范围的组织。", "CreditSchemeValidator_0", "scmc-ccm-opplugin"));
                }

                for (DynamicObject row : orgEntry) {
                    DynamicObject org = row.getDynamicObject("org");
                    if (org == null) {
                        this.addErrorMessage(data, ResManager.loadKDString("请填写额度共享范围的组织。", "CreditSchemeValidator_0", "scmc-ccm-opplugin"));
                    }
                }
            }

            DynamicObjectCollection entries = creditScheme.getDynamicObjectCollection("entry");
            if (entries != null) {
                // The privilege check runs only when this app parameter is on and a check type is
                // chosen.
                boolean useNewCreditCtl = CcmAppParamHelper.useNewCreditCtl();
                DynamicObject checkType = creditScheme.getDynamicObject("checktype");
                if (checkType != null && useNewCreditCtl) {
                    String checkTypeNum = checkType.getString("number");
                    for (DynamicObject entry : entries) {
                        DynamicObject billStrategy = entry.getDynamicObject("billstrategy");
                        // Rows with no strategy, or whose strategy entity is the privilege
                        // application, pass. Under KZFW010 the first other row adds one message,
                        // and the break stops further messages for this scheme. Under any other
                        // check type the loop adds nothing.
                        if (billStrategy != null && !StringUtils.equals("ccm_achive_privilege", billStrategy.getString("entity.number"))) {
                            if (StringUtils.equals("KZFW010", checkTypeNum)) {
                                String message = ResManager.loadKDString("信控形式为“信用总额特权审批”的信控方案，只需要绑定“特权审批申请单”的单据策略。", "CCM-W-302318", "scmc-ccm-opplugin");
                                this.addErrorMessage(data, message);
                                break;
                            }
                        }
                    }
                }

                // Compares each strategy with every later one, so n rows give n(n-1)/2 checks (4
                // rows give 6). Each conflicting pair adds its own message; rows without a strategy are skipped.
                for (int i = 0; i < entries.size(); ++i) {
                    for (int j = i + 1; j < entries.size(); ++j) {
                        // Both strategies are read again for every pair, and the pair is compared
                        // only when both rows have one.
                        DynamicObject billstrategy = entries.get(i).getDynamicObject("billstrategy");
                        DynamicObject otherBillstrategy = entries.get(j).getDynamicObject("billstrategy");

                        if (billstrategy != null && otherBillstrategy != null && isAddErrorMessage(billstrategy, otherBillstrategy)) {
                            this.addErrorMessage(data,
                                    ResManager.loadKDString("存在同一业务单据且操作相同（占用、返还、检查）的多个单据策略，不能提交。",
                                            "CreditSchemeValidator_2",
                                            "scmc-ccm-opplugin"));
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns true when the two strategies have the same entity number and the same forward
     * action, and they also share something. For "reduce" that is an equal reduceops string, for
     * any other action an equal increaseops string, and in either case it can be any common check
     * operation. For example, reduceops "a,b" against "b,a" does not match, since these are
     * compared as whole strings, but checkops "x,y" against "y" still returns true.
     */
    private boolean isAddErrorMessage(DynamicObject billstrategy, DynamicObject otherBillstrategy) {
        // If the entity number or the forward action differs, the method goes straight to false
        // and no operation list is looked at.
        if (billstrategy.getString("entity.number").equals(otherBillstrategy.getString("entity.number")) &&
                billstrategy.getString("forwardaction").equals(otherBillstrategy.getString("forwardaction"))) {
            String forwardAction = billstrategy.getString("forwardaction");
            String reduceOps = billstrategy.getString("reduceops");
            String otherReduceops = otherBillstrategy.getString("reduceops");
            String increaseOps = billstrategy.getString("increaseops");
            String otherIncreaseOps = otherBillstrategy.getString("increaseops");
            boolean isReduceOpsEquals = false;
            boolean isIncreaseOpsEquals = false;
            // Only one list is compared, picked by the first strategy's action, which equals the
            // second's here. An empty list on either side never counts as a match, so two empty
            // lists do not conflict.
            if ("reduce".equals(forwardAction)) {
                if (StringUtils.isNotEmpty(reduceOps) && StringUtils.isNotEmpty(otherReduceops)
                        && Objects.equals(reduceOps, otherReduceops)) {
                    isReduceOpsEquals = true;
                }
            } else {
                if (StringUtils.isNotEmpty(increaseOps) && StringUtils.isNotEmpty(otherIncreaseOps)
                        && Objects.equals(increaseOps, otherIncreaseOps)) {
                    isIncreaseOpsEquals = true;
                }
            }

            // The split drops empty pieces, so ",a,,b" gives [a, b], and an empty string gives a
            // list that overlaps nothing.
            List<String> checkops = Stream.of(billstrategy.getString("checkops").split(","))
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
            List<String> otherCheckOps = Stream.of(otherBillstrategy.getString("checkops")
                            .split(","))
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());

            // disjoint is false when at least one check operation is shared, for example [a, b]
            // and [b, c] share b.
            if (isReduceOpsEquals || isIncreaseOpsEquals || !Collections.disjoint(checkops, otherCheckOps)) {
                return true;
            }
        }
        return false;
    }
}
