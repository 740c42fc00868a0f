/*
 * Runs BillStrategySaveValidator and, inside the save transaction, syncs each check entry's old
 * description field, checkdesc, with the new one, checkdescnew. For a strategy not loaded from the
 * database with only the old description filled, the old text is copied forward. Then checkdesc is
 * set to the new value whenever the two differ.
 */
package kd.scmc.ccm.opplugin.setting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * @description: 单据策略保存插件
 */
public class BillStrategySaveOp extends AbstractOperationServicePlugIn {
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> keys = e.getFieldKeys();
		keys.add("checktype");
		keys.add("reduceops");
		keys.add("increaseops");
		keys.add("checkops");
		keys.add("closeops");
		keys.add("uncloseops");
		keys.add("forwardaction");
		keys.add("plugintype");
		keys.add("plugin");
		keys.add("recalculateplugintype");
		keys.add("recalculateplugin");
		keys.add("newcheckfilter_tag");
		keys.add("newcheckformula_tag");
		keys.add("checkdesc");
		keys.add("checkdescnew");
	}
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new BillStrategySaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			// Read once per bill and used only to decide whether the old description is copied
			// forward.
			boolean fromDatabase = bill.getDataEntityState().getFromDatabase();
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("checkentry");
			for (DynamicObject entry : entries) {
				String oldRemark = entry.getString("checkdesc");
				String newRemark = entry.getString("checkdescnew");
				// Take old "A" with a blank new value. When the bill is not from the database, the
				// new value becomes "A", the two match, and nothing more is set. When it is from
				// the database, the new value stays blank, so the step below clears the old
				// description.
				if (StringUtils.isNotBlank(oldRemark) && StringUtils.isBlank(newRemark)) {
					// 非数据库加载的数据，将旧版本的检查说明值复制到新版本中。
					if (!fromDatabase) {
						entry.set("checkdescnew", oldRemark);
						newRemark = oldRemark;
					}
				}
				// 两个值是不一致的，一致则不需要再赋值。
				if (!StringUtils.equals(oldRemark, newRemark)) {
					entry.set("checkdesc", newRemark);
				}
			}
		}
	}
}
