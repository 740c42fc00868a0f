/*
 * Maps each dimension value to one credit archive; a repeated key keeps only the last archive put,
 * and lookups depend on DimensionValue's equals and hashCode.
 */
package kd.scmc.ccm.business.service.archive;

import java.util.HashMap;

import kd.scmc.ccm.business.pojo.DimensionValue;

/**
 * 按维度值归集的信用档案
 */
public class ArchiveCollection extends HashMap<DimensionValue, CreditArchive> {

	private static final long serialVersionUID = 1L;
}
