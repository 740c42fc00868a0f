/*
 * Turns credit applications into new ccm_archive records, one per entry row. generate reserves all
 * archive ids in one batch, then walks each bill's rows in the same order, writing each id onto
 * the new archive and back onto the row's archiveid. It fills each archive through
 * setArchiveFields, which reads the checkTypeFieldTempImpl set once per call and the billMapper
 * reset for each bill. After every archive is built, setRelatedId points each one at a stored
 * archive with the same scheme and dimension value, or else at itself.
 */
package kd.scmc.ccm.opplugin.archive;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.archives.IArchiveGenerator;
import kd.scmc.ccm.business.setting.BillFieldAssociatedCheckTypeMapper;
import kd.scmc.ccm.business.setting.CheckTypeFieldTempImpl;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.util.DateUtils;

public class ApplytoArchiveGenerator implements  IArchiveGenerator{
	private CheckTypeFieldTempImpl checkTypeFieldTempImpl;
	/**
	 * Reassigned for each bill in generate before its rows are handled, so setArchiveFields sees
	 * the associated fields of the bill being converted.
	 */
	private BillFieldAssociatedCheckTypeMapper billMapper;
	private final static String KEY_BEGINRANGE="beginrange";
	private final static String KEY_ENDRANGE="endrange";
	
	@Override
	public Collection<DynamicObject> generate(DynamicObject[] archiveApplys) {
		this.checkTypeFieldTempImpl = new CheckTypeFieldTempImpl();
		List<DynamicObject> archives = new LinkedList<>();
		// count indexes this array, which only lines up because genArchiveIds sums rows over the
		// same bills in the same order; with bills of 2 and 3 rows, the second bill's first row
		// takes index 2.
		long[] archiveIds = this.genArchiveIds(archiveApplys);
		int count = 0;
		for(DynamicObject archiveApply : archiveApplys) {
			this.billMapper = new BillFieldAssociatedCheckTypeMapper(archiveApply);
			DynamicObject scheme = archiveApply.getDynamicObject("scheme");
			DynamicObject dimension = scheme.getDynamicObject("dimension");
			DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
			DynamicObjectCollection entry = archiveApply.getDynamicObjectCollection("entry");
			for(DynamicObject row : entry) {
				DynamicObject archive = new DynamicObject(MetadataServiceHelper.getDataEntityType("ccm_archive"));
				archive.set("id", archiveIds[count]);
				// ArchiveApplyUnAuditOp later finds this archive through the row's archiveid.
				row.set("archiveid", archiveIds[count]);
				count++;
				this.setArchiveFields(archive,row, archiveApply,mapper);
				archives.add(archive);
			}
		}
		// Runs after all archives exist, so one query covers every scheme and dimension value in
		// the batch.
		this.setRelatedId(archives);
		return archives;
	}
	
	private long[] genArchiveIds(DynamicObject[] bills) {
		int archiveIdCount = 0;
		for(DynamicObject bill : bills) {
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
			archiveIdCount += entry.size();
		}
		return DB.genLongIds("ccm_archive", archiveIdCount);
	}
	
	private void setArchiveFields(DynamicObject archive, DynamicObject row, 
			DynamicObject archiveApply,DimensionEntryFieldMapper mapper) {
		DynamicObject scheme = archiveApply.getDynamicObject("scheme");
		String checkType = scheme.getDynamicObject("checktype").getString("number");
		String validity = scheme.getString("validity");
		DynamicObject dimension = scheme.getDynamicObject("dimension");
		
		// 设置档案分录引用字段
		List<String> fieldKeys = mapper.getRoleFieldKeys();
		List<String> fieldTypeKeys = mapper.getFieldTypeKeys();
		for(String fieldKey : fieldKeys) {
			DynamicObject roleValue = row.getDynamicObject(fieldKey);
			DynamicProperty property = roleValue.getDynamicObjectType().getProperty("masterid");
			// Uses masterid when the referenced type has that property, else id; getDimensionValue
			// makes the same choice, so stored references and the dimension value agree. Every
			// role field the mapper returns must be filled on the row.
			String pk = property == null ? "id" : "masterid";
			archive.set(fieldKey, roleValue.getLong(pk));
		}
		
		for(String fieldTypeKey : fieldTypeKeys) {
			archive.set(fieldTypeKey, mapper.getBaseDataKey(fieldTypeKey));
		}
		
		archive.set("scheme", scheme);
		archive.set("dimension", dimension.getLong("id"));
		
		String dimensionValue = this.getDimensionValue(fieldKeys, row);
		archive.set("dimensionvalue", dimensionValue);	
		
		Date rowDateRangeBegin = row.getDate(KEY_BEGINRANGE);
		Date rowDateRangeEnd = row.getDate(KEY_ENDRANGE);
		// Row ranges take priority over the header dates; if either row bound is missing, the
		// header begindate and enddate are used.
		if(rowDateRangeBegin != null && rowDateRangeEnd != null) {
			//分录时间范围在当前时间之前
			if(rowDateRangeBegin.before(DateUtils.getStartOfDay(new Date())) && rowDateRangeEnd.before(DateUtils.getEndOfDay(new Date()))) {
				// The whole range lies in the past: begin 10 days ago and end 5 days ago keeps the
				// start of the day 10 days ago.
				archive.set("begindate", DateUtils.getStartOfDay(rowDateRangeBegin));
			} 
			//分录时间范围跨当前时间
			else if(rowDateRangeBegin.before(new Date()) && rowDateRangeEnd.after(DateUtils.getEndOfDay(new Date()))) {
				// The range spans now: begin 10 days ago and end 5 days ahead starts the archive
				// at the start of today.
				archive.set("begindate", DateUtils.getStartOfDay(new Date()));
			}
			//分录时间范围在当前时间之后
			else {
				// Reached when begin lies in the future, or begin is today with end no later than
				// tonight.
				archive.set("begindate", DateUtils.getStartOfDay(rowDateRangeBegin));
			}
			archive.set("enddate", DateUtils.getEndOfDay(rowDateRangeEnd));
		}else {
			// 设置授信开始时间
			archive.set("begindate", DateUtils.getStartOfDay(archiveApply.getDate("begindate")));
			// 设置授信结束时间
			archive.set("enddate", DateUtils.getEndOfDay(archiveApply.getDate("enddate")));
		}
		// 有效期为永久
		if("PERPETUAL".equals(validity)) {
			// 直接设置生效
			archive.set("effectstate", "ISEFFECT");
		}else {
			// enddate is already pushed to its end of day, so an archive ending today is not yet
			// expired.
			if(archive.getDate("enddate").before(new Date())) {
				// 设置失效
				archive.set("effectstate", "EXPRIED");
			}else {
				// 设置未生效
				archive.set("effectstate", "NOEFFECT");
			}
		}
		// 授信档案类型设置为正常
		archive.set("archivetype", "normal");
		
		String fieldName = checkTypeFieldTempImpl.getFieldKey(checkType);
		// Balance starts equal to quota; ArchiveApplyUnAuditOp deletes only archives where the two
		// are still equal.
		archive.set("quota", row.get(fieldName));
		archive.set("balance", row.get(fieldName));
		
		String relatedMark = checkTypeFieldTempImpl.getRelatedFieldMark(checkType);
		archive.set("quotatype", relatedMark);
		
		archive.set("grade", row.get("grade"));
		// 设置币种
		if("KZFW001".equals(checkType) 
				|| "KZFW006".equals(checkType)
				|| "KZFW010".equals(checkType)) {
			// These check types take the scheme currency as unit; a filled measureunit_qty below
			// overrides it.
			archive.set("unit", scheme.getLong("currency.id"));
		}
		
		List<String> associatedFieldList = billMapper.getAssociatedFieldList();
		if(associatedFieldList.contains("measureunit_qty")) {
			DynamicObject measureUnit = row.getDynamicObject("measureunit_qty");
			if(measureUnit != null) {
				archive.set("unit",measureUnit.getLong("id"));
			}
		}
		
		
	}
	
	/**
	 * 将各维度字段的主键（有masterid时取masterid）以"-"连接为维度值
	 */
	private String getDimensionValue(List<String> fieldKeys, DynamicObject row) {
		// With two role fields whose values have ids 100 and 200 and no masterid, the result is
		// "100-200".
		List<String> pkValues = new LinkedList<>();
		for(String fieldKey : fieldKeys) {
			DynamicProperty property = row.getDynamicObject(fieldKey).getDynamicObjectType().getProperty("masterid");
			if(property == null) {
				pkValues.add(row.getDynamicObject(fieldKey).getString("id"));
			}else {
				pkValues.add(row.getDynamicObject(fieldKey).getString("masterid"));
			}
		}
		return String.join("-", pkValues);
	}
	
	private void setRelatedId(List<DynamicObject> archives) {
		Set<String> dimensionValues = new HashSet<>(archives.size());
		Set<Long> schemeIds = new HashSet<>(archives.size());
		for(DynamicObject archive : archives) {
			schemeIds.add(archive.getDynamicObject("scheme").getLong("id"));
			dimensionValues.add(archive.getString("dimensionvalue"));
		}
		// Filters by scheme and dimension value separately, so rows may pair a scheme with another
		// archive's dimension value; the map key keeps only exact pairs.
		DynamicObjectCollection existingArchives = QueryServiceHelper.query("ccm_archive", "scheme,dimensionvalue,relatedid",
				new QFilter[] {
						new QFilter("scheme" , "in", schemeIds),
						new QFilter("dimensionvalue" , "in", dimensionValues)});
		Map<String,Long> existingArchiveRelatedIdMap = this.recordArchiveRelatedIdMap(existingArchives);
		for(DynamicObject archive : archives) {
			String schemeId = archive.getDynamicObject("scheme").getString("id");
			String dimensionValue = archive.getString("dimensionvalue");
			// The key is the scheme id text followed directly by the dimension value: scheme 12
			// with "100-200" gives "12100-200", built as in recordArchiveRelatedIdMap.
			Long relatedId = existingArchiveRelatedIdMap.get(schemeId + dimensionValue);
			if(relatedId == null) {
				archive.set("relatedid", archive.getLong("id"));
			}else {
				archive.set("relatedid", relatedId);
			}
			
		}
	}
	
	private Map<String,Long> recordArchiveRelatedIdMap(DynamicObjectCollection archives){
		Map<String,Long> archiveRelatedIdMap = new HashMap<>();
		for(DynamicObject archive : archives) {
			String schemeId = archive.getString("scheme");
			String dimensionValue = archive.getString("dimensionvalue");
			// If several stored archives share a key, the last row read wins.
			archiveRelatedIdMap.put(schemeId + dimensionValue,archive.getLong("relatedid"));
		}
		return archiveRelatedIdMap;
	}
	
	
}
