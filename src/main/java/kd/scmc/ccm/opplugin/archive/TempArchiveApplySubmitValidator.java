/*
 * Validates temporary archive apply bills before submit. The bill's header begin and end dates are
 * checked against each other and then against the range of every row's main archive.
 * loadMainArchives fetches those archives for the whole batch in one query and keys them by id, so
 * validate only does map lookups.
 */
package kd.scmc.ccm.opplugin.archive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *
 * 描述: 临时信用档案申请单提交校验器：结束日期不早于开始日期，每行的主档案存在，且申请日期范围在主档案的生效日期范围内
 *
 */
public class TempArchiveApplySubmitValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("begindate");
        propertys.add("enddate");
        // The entry's main archive id is needed both by loadMainArchives and by the row loop.
        propertys.add("temparchiveentry.mainarchiveid");
        return propertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        // Loaded once before the loop, so the whole batch costs a single query.
        Map<Long, DynamicObject> mainArchives = loadMainArchives(datas);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            Date beginDate = bill.getDate("begindate");
            Date endDate = bill.getDate("enddate");
            // Compared only when both dates are set; equal dates pass.
            if (beginDate != null && endDate != null && endDate.before(beginDate)) {
                this.addErrorMessage(data, ResManager.loadKDString("结束日期必须大于等于开始日期。",
                        "TempArchiveApplySubmitValidator_0", "scmc-ccm-opplugin"));
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("temparchiveentry");
            for (int i = 0; i < rows.size(); i++) {
                // A row whose id matches no archive returned by the query is reported as missing,
                // whatever that id is.
                DynamicObject mainArchive = mainArchives.get(rows.get(i).getLong("mainarchiveid"));
                // Row numbers in messages count from 1.
                if (mainArchive == null) {
                    this.addErrorMessage(data, ResManager.loadKDString("第%s行分录的主档案不存在，请重新选择。",
                            "TempArchiveApplySubmitValidator_1", "scmc-ccm-opplugin", i + 1));
                    // continue skips the range check, which needs the archive's dates.
                    continue;
                }
                Date archiveBeginDate = mainArchive.getDate("begindate");
                Date archiveEndDate = mainArchive.getDate("enddate");
                // Each bound of the bill is compared only when it is set.
                if ((beginDate != null && beginDate.before(archiveBeginDate))
                        || (endDate != null && endDate.after(archiveEndDate))) {
                    // Example: for an archive valid from day 5 to day 25, a bill for days 5 to 30
                    // fails because its end is after day 25, while a bill for days 5 to 25 passes
                    // since equal bounds are allowed. The same header dates are checked against
                    // every row's archive.
                    this.addErrorMessage(data, ResManager.loadKDString("第%1$s行分录：申请的日期范围必须在主档案的生效日期范围“%2$s - %3$s”之内。",
                            "TempArchiveApplySubmitValidator_2", "scmc-ccm-opplugin", i + 1,
                            format.format(archiveBeginDate), format.format(archiveEndDate)));
                }
            }
        }
    }

    /**
     * 一次查询本批单据各行主档案，按档案ID存放
     */
    private Map<Long, DynamicObject> loadMainArchives(ExtendedDataEntity[] datas) {
        Set<Long> mainArchiveIds = new HashSet<>(16);
        for (ExtendedDataEntity data : datas) {
            for (DynamicObject row : data.getDataEntity().getDynamicObjectCollection("temparchiveentry")) {
                mainArchiveIds.add(row.getLong("mainarchiveid"));
            }
        }
        Map<Long, DynamicObject> mainArchives = new HashMap<>(16);
        // An empty id set returns at once, so no query with an empty in filter is made.
        if (mainArchiveIds.isEmpty()) {
            return mainArchives;
        }
        DynamicObjectCollection archives = QueryServiceHelper.query("ccm_archive", "id,begindate,enddate",
                new QFilter[] { new QFilter("id", "in", mainArchiveIds) });
        for (DynamicObject archive : archives) {
            // One archive per id, keyed by the same id that the rows hold.
            mainArchives.put(archive.getLong("id"), archive);
        }
        return mainArchives;
    }
}
