/*
 * Checks each bill strategy being saved to confirm its credit operation settings fit together. A
 * broken rule adds an error message to that entity and does not throw. Each operation field holds
 * a comma-separated list: its first character is dropped, then it is split. The parsed reduce,
 * increase, close and check lists are then compared in pairs and counted against the forward
 * action and the control type. Every rule runs, so one entity can collect several messages.
 */
package kd.scmc.ccm.opplugin.setting;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BillStrategySaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(BillStrategySaveValidator.class);

    @Override
    public void validate() {
        // Each entity is checked on its own, and messages attach to the entity that broke a rule,
        // so one bad entity does not mark the others in the batch.
        ExtendedDataEntity[] datas = getDataEntities();
        for (ExtendedDataEntity data : datas) {
            // 校验信控类型和操作、信用方向和操作是否合理
            validate(data);
        }
    }

    /**
     * 校验信控类型和操作、信用方向和操作是否合理
     **/
    private void validate(ExtendedDataEntity data) {
        DynamicObject billStrategy = data.getDataEntity();
        // A blank field means no operation was chosen for that role. Its parsing block is then
        // skipped, and its list stays empty for the count rules below.
        String reduceOp = billStrategy.getString("reduceops");
        String increaseOp = billStrategy.getString("increaseops");
        String checkOp = billStrategy.getString("checkops");
        String forwardAction = billStrategy.getString("forwardaction");
        String closeOp = billStrategy.getString("closeops");
        String uncloseOp = billStrategy.getString("uncloseops");
        // The lists keep duplicates, so the sizes used by the count rules count repeated entries.
        // The close operations only need membership tests, so they go in a set.
        List<String> reduceOps = new LinkedList<>();
        List<String> increaseOps = new LinkedList<>();
        List<String> checkOps = new LinkedList<>();
        Set<String> closeOpOps = new HashSet<>(16);
        // 处理信用占用操作和信用返还操作
        if (!StringUtils.isBlank(reduceOp)) {
            // substring(1) drops the leading character before splitting. For example,
            // ",save,audit," becomes "save,audit," and splits into "save" and "audit", because
            // split discards trailing empty strings. Blank pieces are skipped below.
            String[] reduceCreditOps = reduceOp.substring(1).split(",");
            for (String op : reduceCreditOps) {
                if (StringUtils.isNotBlank(op)) {
                    reduceOps.add(op);
                }
            }
        }
        if (!StringUtils.isBlank(increaseOp)) {
            String[] increaseCreditOps = increaseOp.substring(1).split(",");
            // The flag gives one message per entity, however many operations the two lists share.
            boolean isContainSameOp = false;
            for (String op : increaseCreditOps) {
                if (StringUtils.isNotBlank(op)) {
                    increaseOps.add(op);
                    // This overlap test only works because the reduce list is filled above, before
                    // this loop runs.
                    if (reduceOps.contains(op)) {
                        isContainSameOp = true;
                    }
                }
            }
            if (isContainSameOp) {
                addErrorMessage(data, ResManager.loadKDString(
                    "信用占用和信用返还不允许存在相同操作，请重新选择。",
                    "BillStrategySaveValidator_1", "scmc-ccm-opplugin", new Object[0]));
            }
        }
        // 处理信用关闭和信用反关闭操作
        if (!StringUtils.isBlank(closeOp)) {
            String[] closeCreditOps = closeOp.substring(1).split(",");
            for (String op : closeCreditOps) {
                if (StringUtils.isNotBlank(op)) {
                    closeOpOps.add(op);
                }
            }
        }
        if (!StringUtils.isBlank(uncloseOp)) {
            // Unclose operations are only tested against the close set and are not stored, since
            // no later rule counts them.
            String[] uncloseCreditOps = uncloseOp.substring(1).split(",");
            boolean isContainSameOp = false;
            for (String op : uncloseCreditOps) {
                if (StringUtils.isNotBlank(op) && closeOpOps.contains(op)) {
                    isContainSameOp = true;
                }
            }
            if (isContainSameOp) {
                addErrorMessage(data, ResManager.loadKDString(
                    "信用关闭和信用反关闭不允许存在相同操作，请重新选择。",
                    "CCM-W-278402", "scmc-ccm-opplugin", new Object[0]));
            }
        }
        // 信用检查操作
        if (!StringUtils.isBlank(checkOp)) {
            String[] checkCreditOps = checkOp.substring(1).split(",");
            for (String op : checkCreditOps) {
                if (StringUtils.isNotBlank(op)) {
                    checkOps.add(op);
                }
            }
        }
        // 校验 信用占用操作和信用返还操作 要么都不选要么全选
        int reduceOpSize = reduceOps.size(), increaseOpSize = increaseOps.size();
        // Fails when exactly one side is empty. Reduce "save" with no increase operation fails;
        // both empty or both filled passes.
        if ((reduceOpSize == 0 && increaseOpSize > 0) || (reduceOpSize > 0 && increaseOpSize == 0)) {
            addErrorMessage(data, ResManager.loadKDString("“信用占用操作”和“信用返还操作”需同时配置或不配置，请修改。",
                "BillStrategySaveValidator_0", "scmc-ccm-opplugin", new Object[0]));
        }
        // 校验如果是“占用“信用方向，信用占用操作至多选1个
        if (reduceOpSize > 1 && "reduce".equals(forwardAction)) {
            // Duplicates count here: ",save,save," gives reduceOpSize 2, so it fails when the
            // forward action is "reduce".
            addErrorMessage(data, ResManager.loadKDString("信用方向为“占用”时，信用占用操作只允许选择一个。",
                "BillStrategySaveValidator_2", "scmc-ccm-opplugin", new Object[0]));
        }
        // 校验如果是“返还”信用方向，信用返还操作至多选1个
        if (increaseOpSize > 1 && "increase".equals(forwardAction)) {
            // Mirrors the reduce rule for forward action "increase". Any other forward action
            // skips both limits.
            addErrorMessage(data, ResManager.loadKDString("信用方向为“返还”时，信用返还操作只允许选择一个。",
                "BillStrategySaveValidator_3", "scmc-ccm-opplugin", new Object[0]));
        }
        // 校验信控形式为 KZFW002 或 KZFW006 时，至少需要配置一个检查操作
        String checkType = billStrategy.getString("checktype.number");
        if (checkOps.size() == 0 && ("KZFW002".equals(checkType) || "KZFW006".equals(checkType))) {
            addErrorMessage(data, ResManager.loadKDString("当前信用控制形式需要配置“信用检查操作”。",
                "BillStrategySaveValidator_4", "scmc-ccm-opplugin", new Object[0]));
        }
    }

}
