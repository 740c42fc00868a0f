/*
 * A single contract: supplying the list of bill field keys a mapper covers.
 */
package kd.scmc.ccm.business.setting;

import java.util.List;

/**
 * 单据字段映射
 */
public interface FieldMapper {

	List<String> getFieldKeys();
}
