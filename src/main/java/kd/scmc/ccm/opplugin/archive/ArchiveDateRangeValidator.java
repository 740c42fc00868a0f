/*
 * Checks the effective date ranges on the rows of a credit archive application's entry. For each
 * row that has an end date (endrange), validate reports an error when that end date lies before
 * today. It reports another error when the begin date (beginrange) lies after the end date. Both
 * messages carry the 1-based row number, and a row with no end date is not checked at all.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * 信用档案申请单日期起止范围校验器
 */
public class ArchiveDateRangeValidator extends AbstractValidator {
	private static final Log logger = LogFactory.getLog(ArchiveDateRangeValidator.class);
	private static final String KEY_SCHEME = "scheme";
	private static final String KEY_BEGINDATE = "begindate";
	private static final String KEY_ENDDATE = "enddate";
	private static final String KEY_ENTRY = "entry";
	private static final String KEY_BEGINRANGE = "beginrange";
	private static final String KEY_ENDRANGE = "endrange";

	@Override
	public Set<String> preparePropertys() {
		// Adds to the base validator's properties, so the scheme and both range fields are loaded
		// for validate.
		Set<String> propertys = super.preparePropertys();
		propertys.add(KEY_SCHEME);
		propertys.add(KEY_BEGINRANGE);
		propertys.add(KEY_ENDRANGE);
		return propertys;
	}

	@Override
	public void validate() {
		// 获取当前单据
		ExtendedDataEntity[] datas = this.getDataEntities();
		for (ExtendedDataEntity data : datas) {
			// 检查设置日期范围的结束日期是否晚于当前日期
			DynamicObject archiveApply = data.getDataEntity();
			// 获取分录数据
			DynamicObjectCollection entry = archiveApply.getDynamicObjectCollection(KEY_ENTRY);
			for (int i = 0; i < entry.size(); i++) {
				DynamicObject row = entry.get(i);
				// 单据为空或单据对应的信用方案为空则跳过
				if (null == archiveApply || null == archiveApply.getDynamicObject(KEY_SCHEME)) {
					// Rows of a bill without a scheme are skipped.
					continue;
				}
				Date endRange = (Date) row.get(KEY_ENDRANGE);
				// Compared with the start of today, so an end date of today at midnight passes,
				// while any time on yesterday fails.
				if (null != endRange) {
					// 判断日期范围结束日期是否是大于当前日期
					if (DateUtils.getStartOfDay(new Date()).after(endRange)) {
						// Row index i is 0-based, so the first row is reported as row 1.
						String warnMsg = String.format(ResManager.loadKDString("第“%1$s”行分录的“失效日期”应该晚于系统当前日期。", "CCM-W-233155", "scmc-pm-opplugin"), i + 1);
						this.addErrorMessage(data, warnMsg);
					}
					// 增加常规校验，生效日期范围的结束日期与开始日期的校验
					Date beginRange = (Date) row.get(KEY_BEGINRANGE);
					// Equal begin and end dates pass; only a begin date strictly after the end
					// date is an error, and this check runs only when both dates are set.
					if (null != beginRange) {
						// 判断开始日期是否晚于结束日期
						if (beginRange.after(endRange)) {
							String warnMsg = ResManager.loadKDString("“信用档案设置”分录第%s行的生效日期范围的结束日期必须大于等于开始日期。", "ArchiveChangeValidator_6", "scmc-ccm-opplugin", i + 1);
							this.addErrorMessage(data, warnMsg);
						}
					}
				}
			}
		}
	}
}
