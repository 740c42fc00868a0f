/*
 * Checks each submitted adjustment bill that has a scheme. The bill needs at least one entry row,
 * and every row must fill all role fields of the scheme's dimension. The rows' dimension values
 * must resolve to credit archives, and every archive found must have a main archive.
 * Dimension-value strings are gathered while rows are checked. They are then turned into
 * DimensionValue objects of the scheme's dimension and loaded together in one facade call, and
 * each row is matched against the result. A bill can collect several errors, but an empty entry
 * list or an empty archive result ends the checks for that bill.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;

/**
 * 描述: 校验分录维度成员及对应的信用档案
 *
 */
public class BalanceadjustmentSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject adjustBill = data.getDataEntity();
            DynamicObject scheme = adjustBill.getDynamicObject("scheme");
            // A bill without a scheme gets no checks at all.
            if (scheme != null) {
                DynamicObject dimension = scheme.getDynamicObject("dimension");
                // The role field keys come from the dimension set on the bill's scheme, so the
                // required fields differ per scheme.
                DimensionEntryFieldMapper dimensionFieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
                List<String> roles = dimensionFieldMapper.getRoleFieldKeys();
                DynamicObjectCollection rows = adjustBill.getDynamicObjectCollection("entry");
                // With no rows there is nothing to match, so one error is added and the rest of
                // this bill is skipped.
                if (ObjectUtils.isEmpty(rows)) {
                    this.addErrorMessage(data, ResManager.loadKDString("请先新增一行分录。", "BalanceadjustmentSubmitValidator_0", "scmc-ccm-opplugin"));
                    continue;
                }
                // 对分录的“维度值”逐行校验
                List<String> dimensionValueList = new LinkedList<>();
                // The counter is 1-based and feeds the message, so a gap in the third row yields
                // "请填写第3行维度成员。".
                int rowCount = 0;
                for (DynamicObject row : rows) {
                    rowCount++;
                    for(String role:roles) {
                        if (ObjectUtils.isEmpty(row.get(role))) {
                            // 请填写第%s行维度成员。
                            String errMessage = ResManager.loadKDString("请填写第%s行维度成员。", "BalanceadjustmentSubmitValidator_1", "scmc-ccm-opplugin");
                            this.addErrorMessage(data, String.format(errMessage, rowCount));
                            // At most one error per row, but later rows are still checked, so two
                            // incomplete rows give two messages.
                            break;
                        }
                    }
                    String dimensionValueStr = row.getString("dimensionvalue");
                    // A row's dimension value is collected even if its role fields were missing,
                    // so the archive lookup below still runs.
                    dimensionValueList.add(dimensionValueStr);
                }
                CreditServiceFacade facade = new CreditServiceFacade();
                // The scheme is loaded again through the facade by ID to get the CreditScheme and
                // its Dimension.
                CreditScheme creScheme = facade.getScheme(scheme.getLong("id"));
                // 提交时校验维度值是否存在信用档案
                ArchiveCollection archives = getArchive(facade, dimensionValueList, creScheme);
                // A null or empty result gets one error and skips the per-row and main-archive
                // checks.
                if (archives == null || archives.isEmpty()) {
                    // 请选择存在的信用档案。
                    this.addErrorMessage(data, ResManager.loadKDString("请选择存在的信用档案。", "BalanceadjustmentSubmitValidator_2", "scmc-ccm-opplugin"));
                    continue;
                }
                // Each row's string is rebuilt into a DimensionValue the same way getArchive
                // builds it, so the lookup uses the same form. The first unmatched row ends the
                // loop with one error.
                for (DynamicObject newRow : rows) {
                    String dimensionValueStr = newRow.getString("dimensionvalue");
                    DimensionValue dimensionValue = new DimensionValue(creScheme.getDimension());
                    dimensionValue.setValue(dimensionValueStr);
                    CreditArchive archive = archives.get(dimensionValue);
                    if (archive == null) {
                        // 请选择存在的信用档案。
                        this.addErrorMessage(data, ResManager.loadKDString("请选择存在的信用档案。", "BalanceadjustmentSubmitValidator_2", "scmc-ccm-opplugin"));
                        break;
                    }
                }

                // Only the first archive lacking a main archive is reported. The message names the
                // bill's scheme, not the archive, and null entries are skipped.
                for (CreditArchive archive : archives.values()) {
                    if (archive != null && !archive.hasMainArchive()) {
                        String message = ResManager.loadKDString("信用管理的信控方案“%s”找不到主档案。", "CreditArchive_0", "scmc-ccm-business");
                        this.addErrorMessage(data, String.format(message, scheme.getString("name")));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 获取维度值对应的信用档案
     */
    private ArchiveCollection getArchive(CreditServiceFacade facade, List<String> dimensionValueList, CreditScheme scheme) {
        // Builds one DimensionValue per string in list order, duplicates included, all on the
        // scheme's dimension, and hands the whole list to a single loadArchives call.
        List<DimensionValue> dimensionValues = new LinkedList<>();
        Dimension dimension = scheme.getDimension();
        for(String dimensionValueStr:dimensionValueList) {
            DimensionValue dimensionValue = new DimensionValue(dimension);
            dimensionValue.setValue(dimensionValueStr);
            dimensionValues.add(dimensionValue);
        }
        return facade.loadArchives(scheme, dimensionValues);
    }

}
