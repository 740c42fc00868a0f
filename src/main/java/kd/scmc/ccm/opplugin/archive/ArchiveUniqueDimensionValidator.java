/*
 * Rejects credit archive application bills whose dimension members would duplicate another one
 * under the same credit scheme. A dimension member is keyed as a string of role ids joined by "-",
 * built from each entry row through the scheme dimension's field mapping. The first pass of
 * validate builds these keys per bill, flags repeats inside one bill, and collects all schemes and
 * keys for a single query of normal credit archives. The second pass compares each bill against
 * the other bills of the batch and then against those existing archives. Under PERPETUAL validity
 * any shared key conflicts; under YEAR validity a shared key conflicts only when date ranges
 * overlap.
 */
package kd.scmc.ccm.opplugin.archive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * 唯一维度成员校验
 */
public class ArchiveUniqueDimensionValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(ArchiveUniqueDimensionValidator.class);
	private OrmFacade ormFacade = new OrmFacade();
	/**
	 * Collects notes about role values of unsupported types from getDimensionValueDisplayName;
	 * validate writes them to the logger at the end. The builder is never cleared, so notes from
	 * earlier calls on the same instance stay in it.
	 */
	private StringBuilder logStrBuilder = new StringBuilder();

	private static final String KEY_ENTRY = "entry";
	private static final String KEY_BEGINRANGE = "beginrange";
	private static final String KEY_ENDRANGE = "endrange";

	/**
	 * A closed date interval; the setters return this so begin and end can be set in one chained
	 * statement.
	 */
	class DateRange {
		private Date begin;
		private Date end;

		public DateRange() {
		}

		public Date getBegin() {
			return begin;
		}

		public DateRange setBegin(Date begin) {
			this.begin = begin;
			return this;
		}

		public Date getEnd() {
			return end;
		}

		public DateRange setEnd(Date end) {
			this.end = end;
			return this;
		}

	}

	/**
	 * Returns true when any range of comparing overlaps any range of compared, with both ends
	 * inclusive, so a range ending on the day another starts counts as overlapping. A null or
	 * empty list on either side means no overlap, so a bill with no dates at all never conflicts
	 * by date.
	 */
	private boolean overlap(List<DateRange> comparing, List<DateRange> compared) {
		if (comparing == null || comparing.size() == 0)
			return false;
		if (compared == null || compared.size() == 0)
			return false;
		for (DateRange range1 : comparing) {
			for (DateRange range2 : compared) {
				if (range1.getBegin().compareTo(range2.getEnd()) <= 0 &&
						range1.getEnd().compareTo(range2.getBegin()) >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Pools the ranges of all rows into one list, so overlap tests the bill as a whole rather than
	 * per dimension member; rows missing either date are skipped.
	 */
	private List<DateRange> converterBill(DynamicObject archiveApply) {
		DynamicObjectCollection entry = archiveApply.getDynamicObjectCollection(KEY_ENTRY);
		List<DateRange> list = new ArrayList<>(entry.size());
		for (DynamicObject row : entry) {
			Date beginDate = row.getDate(KEY_BEGINRANGE);
			Date endDate = row.getDate(KEY_ENDRANGE);
			if (beginDate != null && endDate != null) {
				DateRange dateRange = new DateRange();
				dateRange.setBegin(beginDate).setEnd(endDate);
				list.add(dateRange);
			}
		}

		// When no row has both dates, the header begindate/enddate are used as the bill's single
		// range, if both are set.
		if (list.size() == 0) {
			Date beginDate = archiveApply.getDate("begindate");
			Date endDate = archiveApply.getDate("enddate");
			if (beginDate != null && endDate != null) {
				DateRange dateRange = new DateRange();
				dateRange.setBegin(beginDate).setEnd(endDate);
				list.add(dateRange);
			}
		}
		return list;
	}

	/**
	 * An existing archive has one validity range, taken from its header dates.
	 */
	private List<DateRange> converterArchive(DynamicObject archive) {
		List<DateRange> list = new ArrayList<>(1);
		Date beginDate = archive.getDate("begindate");
		Date endDate = archive.getDate("enddate");
		DateRange dateRange = new DateRange();
		dateRange.setBegin(beginDate).setEnd(endDate);
		list.add(dateRange);
		return list;
	}

	@Override
	public void validate() {
		//本次所有的维度值
		ExtendedDataEntity[] datas = this.getDataEntities();
		// Keyed by bill primary key; the second pass reads each bill's member keys from here to
		// compare bills with each other and with archives.
		Map<Object, Set<String>> dimensionValueMap = new HashMap<>(datas.length);
		Set<Long> schemeIds = new HashSet<>(datas.length);
		// Gathered from every bill so that getArchives can fetch the matching archives in one
		// query.
		Set<String> allDimensionValues = new HashSet<>(datas.length);
		for (ExtendedDataEntity data : datas) {
			DynamicObject archiveApply = data.getDataEntity();
			// Bills without a scheme are skipped here and again in the second pass, so every bill
			// whose keys are read back from dimensionValueMap has an entry.
			if (archiveApply == null || archiveApply.getDynamicObject("scheme") == null) {
				continue;
			}
			DynamicObject scheme = archiveApply.getDynamicObject("scheme");
			schemeIds.add(scheme.getLong("id"));

			DynamicObjectCollection entry = archiveApply.getDynamicObjectCollection("entry");
			long dimensionId = archiveApply.getDynamicObject("scheme").getDynamicObject("dimension").getLong("id");

			// Maps each role of the scheme's dimension to its entry field key; the order of these
			// keys fixes the order of ids in the member key.
			DimensionEntryFieldMapper dimensionFieldMapper = new DimensionEntryFieldMapper(dimensionId);
			List<String> fieldKeys = dimensionFieldMapper.getRoleFieldKeys();

			Map<String, List<DateRange>> thisBillDimensionValues = new HashMap<>(entry.size());
			Set<String> repeatedValues = new HashSet<>(entry.size());

			for (DynamicObject row : entry) {
				String dimensionValue = this.getDimensionValue(fieldKeys, row);
				allDimensionValues.add(dimensionValue);
				// The second and later rows with the same key mark it as repeated, which
				// hasCoverDataRange needs for keys that carry no dates.
				if (thisBillDimensionValues.containsKey(dimensionValue))
					repeatedValues.add(dimensionValue);

				//如果开始日期有值并且终止日期有值的时候，代表要关注日期范围
				Date beginDate = row.getDate(KEY_BEGINRANGE);
				Date endDate = row.getDate(KEY_ENDRANGE);
				// Only rows with both dates add a range; any other row still registers its key
				// with an empty list, so every distinct key appears in the map.
				if (beginDate != null && endDate != null) {
					DateRange dateRange = new DateRange();
					dateRange.setBegin(beginDate).setEnd(endDate);

					List<DateRange> dateRanges = thisBillDimensionValues.computeIfAbsent(dimensionValue,
							k -> new ArrayList<>(16));
					dateRanges.add(dateRange);
				} else
					thisBillDimensionValues.computeIfAbsent(dimensionValue, k -> new ArrayList<>(16));
			}
			dimensionValueMap.put(data.getBillPkId(), thisBillDimensionValues.keySet());

			// Fewer distinct keys than rows means a key repeats; for example rows keyed A, B, A
			// give a map of size 2 against 3 rows. A validity other than PERPETUAL or YEAR adds no
			// message here.
			if (thisBillDimensionValues.size() != entry.size()) {
				/*
				 * 代表着 和本次单据有重复
				 * 1. 永久档案，百分百重复
				 * 2. 年度档案，存在覆盖的日期范围，则百分百重复
				 */
				String validity = archiveApply.getString("scheme.validity");
				if ("PERPETUAL".equals(validity)) {
					this.addErrorMessage(data, ResManager.loadKDString("存在重复的维度成员，请重新选择。", "ArchiveUniqueDimensionValidator_0",
							"scmc-ccm-opplugin"));
				} else if ("YEAR".equals(validity)) {
					if (this.hasCoverDataRange(thisBillDimensionValues, repeatedValues))
						this.addErrorMessage(data, ResManager.loadKDString("存在重复的维度成员，请重新选择。", "ArchiveUniqueDimensionValidator_0",
								"scmc-ccm-opplugin"));
				}
			}
		}

		// One query for all schemes and keys of the batch; the loop below picks out the rows
		// relevant to each bill.
		DynamicObjectCollection archives = getArchives(schemeIds, allDimensionValues);

		for (ExtendedDataEntity data : datas) {
			DynamicObject archiveApply = data.getDataEntity();
			if (archiveApply == null || archiveApply.getDynamicObject("scheme") == null) {
				continue;
			}

			// Computed once per bill and reused against every other bill and every archive.
			List<DateRange> comparing = converterBill(archiveApply);
			Set<String> dimensionValues = dimensionValueMap.get(data.getBillPkId());
			long schemeId = archiveApply.getDynamicObject("scheme").getLong("id");

			//本次单据之间是否存在相同维度成员，找到第一个即停止
			for (ExtendedDataEntity residueData : datas) {
				DynamicObject residueArchiveApply = residueData.getDataEntity();
				if (residueArchiveApply == null || residueArchiveApply.getDynamicObject("scheme") == null) {
					continue;
				}
				long residueSchemeId = residueArchiveApply.getDynamicObject("scheme").getLong("id");

				// A bill is not compared with itself.
				if (Objects.equals(data.getBillPkId(), residueData.getBillPkId()))
					continue;

				// If either bill is PERPETUAL, dates play no part; only the same scheme and a
				// shared key count.
				if ("PERPETUAL".equals(archiveApply.getString("scheme.validity")) ||
						"PERPETUAL".equals(residueArchiveApply.getString("scheme.validity"))) {
					if (schemeId != residueSchemeId) continue;

					Set<String> residueDimensionValues = dimensionValueMap.get(residueData.getBillPkId());
					// Copying keeps the stored key set intact; removeAll returns true only if at
					// least one key is in both bills, that is, when the sets intersect.
					Set<Object> dmValues = new HashSet<>(datas.length);
					dmValues.addAll(residueDimensionValues);
					if (!dmValues.removeAll(dimensionValues)) {
						continue;
					}
					String errMessage = ResManager.loadKDString("存在与“%s”相同的维度成员，请重新选择。", "ArchiveUniqueDimensionValidator_1",
							"scmc-ccm-opplugin");
					this.addErrorMessage(data, String.format(errMessage, residueData.getBillNo()));
					// Only the first conflicting bill is reported.
					break;
				} else {
					List<DateRange> compared = converterBill(residueArchiveApply);
					// When neither bill is PERPETUAL, they must share the scheme and have
					// overlapping pooled ranges before their keys are compared.
					if (schemeId != residueSchemeId || !overlap(comparing, compared))
						continue;

					Set<String> residueDimensionValues = dimensionValueMap.get(residueData.getBillPkId());
					Set<Object> dmValues = new HashSet<>(datas.length);
					dmValues.addAll(residueDimensionValues);
					if (!dmValues.removeAll(dimensionValues))
						continue;
					String errMessage = ResManager.loadKDString("存在与“%s”相同的维度成员，请重新选择。", "ArchiveUniqueDimensionValidator_1",
							"scmc-ccm-opplugin");
					this.addErrorMessage(data, String.format(errMessage, residueData.getBillNo()));
					break;
				}
			}

			for (DynamicObject archive : archives) {
				long archiveSchemeId = archive.getLong("scheme");
				String validity = archive.getString("scheme.validity");
				String archiveDimensionValue = archive.getString("dimensionvalue");

				// Only archives of this bill's scheme whose key appears in this bill matter.
				if (schemeId != archiveSchemeId
						|| !dimensionValues.contains(archiveDimensionValue))
					continue;

				SchemeReader schemeReader = new SchemeReader();
				CreditScheme scheme = schemeReader.getScheme(schemeId);
				// Without a scheme definition no display name can be built, and the archive is
				// passed over without a message.
				if (scheme == null)
					continue;

				DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
				dimensionValue.setValue(archiveDimensionValue);

				String dimensionValueName = getDimensionValueDisplayName(dimensionValue);
				List<DateRange> compared = converterArchive(archive);

				// The validity here is the archive's own scheme validity from the query, not the
				// bill's.
				if ("PERPETUAL".equals(validity)) {
					this.addErrorMessage(data, String.format(ResManager.loadKDString("“%s”已存在信用档案，请重新选择。",
							"ArchiveUniqueDimensionValidator_2", "scmc-ccm-opplugin"), dimensionValueName));
					break;
				} else if ("YEAR".equals(validity)) {
					/*
					 * 1. 是否存在生效日期内存在相同维度成员
					 */
					Date archiveBeginDate = archive.getDate("begindate");
					Date archiveEndDate = archive.getDate("enddate");
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					// The bill's pooled ranges are compared with the archive's single range, and
					// the message shows the archive's dates as yyyy-MM-dd; the break reports only
					// the first conflicting archive.
					if (overlap(comparing, compared)) {
						String errorMsg = ResManager.loadKDString("“%1$s”已存在生效日期范围是“%2$s - %3$s”的信用档案，请重新选择。",
								"ArchiveUniqueDimensionValidator_3", "scmc-ccm-opplugin");
						this.addErrorMessage(data, String.format(errorMsg, dimensionValueName, format.format(archiveBeginDate),
								format.format(archiveEndDate)));
						break;
					}
				}
			}
		}

		logger.info(logStrBuilder.toString());
	}

	/**
	 * Reports whether any key inside one bill conflicts with itself by date. Keys with two or more
	 * ranges are checked pair by pair with the same inclusive test as overlap, and a repeated key
	 * with no range at all counts as covering. A repeated key where only one of its rows had dates
	 * holds a single range and is not flagged.
	 */
	private boolean hasCoverDataRange(Map<String, List<DateRange>> thisBillDimensionValues, Set<String> repeatedValues) {
		for (Map.Entry<String, List<DateRange>> value : thisBillDimensionValues.entrySet()) {
			List<DateRange> dataRanges = value.getValue();
			if (dataRanges != null && dataRanges.size() > 1) {
				for (int i = 0; i < dataRanges.size(); i++) {
					for (int j = i + 1; j < dataRanges.size(); j++) {
						DateRange range1 = dataRanges.get(i);
						DateRange range2 = dataRanges.get(j);
						if (range1.getBegin().compareTo(range2.getEnd()) <= 0 &&
								range1.getEnd().compareTo(range2.getBegin()) >= 0)
							return true;
					}
				}
			} else if ((dataRanges == null || dataRanges.size() == 0) && repeatedValues.contains(value.getKey()))
				// A value entered more than once, never with dates, covers the bill's range each time.
				return true;
		}
		return false;
	}

	/**
	 * 获取信用方案下指定维度值的正式信用档案
	 *
	 * @param schemeId
	 * @param archiveDimensionValues
	 * @return
	 */
	private DynamicObjectCollection getArchives(Set<Long> schemeId, Set<String> archiveDimensionValues) {
		// Only the fields read in validate are selected; scheme comes back as an id, which
		// validate reads with getLong.
		String selector = "scheme,scheme.validity,dimensionvalue,begindate,enddate";
		// Restricted to the normal archive type, so archives of other types are not treated as
		// duplicates.
		QFilter[] filters = new QFilter[] { new QFilter("scheme", "in", schemeId),
				new QFilter("dimensionvalue", "in", archiveDimensionValues),
				new QFilter("archivetype", "=", "normal") };
		return QueryServiceHelper.query("ccm_archive", selector, filters);
	}

	/**
	 * Builds the member key from the role fields in mapper order, taking masterid when the base
	 * data type has that property and id otherwise. For example roles with ids 101 and 202 give
	 * "101-202"; a role left empty is omitted rather than kept as a blank part.
	 */
	private String getDimensionValue(List<String> fieldKeys, DynamicObject row) {
		List<String> pkValues = new LinkedList<>();
		for (String fieldKey : fieldKeys) {
			DynamicObject roleValue = row.getDynamicObject(fieldKey);
			if (roleValue == null)
				continue;
			DynamicProperty property = roleValue.getDynamicObjectType().getProperty("masterid");
			if (property == null)
				pkValues.add(roleValue.getString("id"));
			else
				pkValues.add(roleValue.getString("masterid"));
		}
		return String.join("-", pkValues);
	}

	/**
	 * Builds text like RoleName:name+RoleName:name for the messages. It stops at the first
	 * CUSUNICODE role whose value is empty, so later roles are left out.
	 */
	private String getDimensionValueDisplayName(DimensionValue dimensionValue) {
		StringBuilder displayNameBuilder = new StringBuilder();
		List<Role> roles = dimensionValue.getDimension().getRoles();
		DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(dimensionValue.getDimension().getId());
		for (int i = 0, length = roles.size(); i < length; i++) {
			Role role = roles.get(i);
			Object roleValue = dimensionValue.getValue(role);
			if ("CUSUNICODE".equals(role.getRoleType()) && ObjectUtils.isEmpty(roleValue)) {
				break;
			}
			DynamicObject roleObj;
			if (roleValue instanceof DynamicObject) {
				roleObj = (DynamicObject) roleValue;
			} else {
				String basedataKey = dimensionEntryFieldMapper.getBaseDataKey(role.getRoleType());
				// Long and String values are loaded from the cache by the role's base data key; a
				// String must parse as a long, otherwise Long.parseLong throws
				// NumberFormatException.
				if (roleValue instanceof Long) {
					roleObj = ormFacade.loadSingleFromCache((Long) roleValue, basedataKey);
				} else if (roleValue instanceof String) {
					roleObj = ormFacade.loadSingleFromCache(Long.parseLong((String) roleValue), basedataKey);
				} else {
					// Any other type prints as "null" in the name and is noted in logStrBuilder.
					roleObj = null;
					logStrBuilder.append("roleValue is not of Long or String : ").append(roleValue)
							.append(".It is not supported roleValueType and we will set current roleOjb is null.");
				}
			}
			displayNameBuilder.append(role.getRoleName()).append(':');
			displayNameBuilder.append(roleObj == null || ObjectUtils.isEmpty(roleObj) ? "null" : roleObj.getString("name"));
			if (i < length - 1) {
				displayNameBuilder.append('+');
			}
		}
		return displayNameBuilder.toString();
	}

	@Override
	public Set<String> preparePropertys() {
		// The scheme's validity and dimension are added so that they can be read in validate.
		Set<String> propertySet = super.preparePropertys();
		propertySet.add("scheme.validity");
		propertySet.add("scheme.dimension");
		return propertySet;
	}
}
