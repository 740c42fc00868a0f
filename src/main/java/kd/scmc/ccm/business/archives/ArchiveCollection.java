/*
 * A plain hash map keyed by dimension value, so keys match on dimension id and value text.
 */
package kd.scmc.ccm.business.archives;

import java.util.HashMap;

import kd.scmc.ccm.business.core.DimensionValue;

/**
 * 按维度值归集的信用档案
 */
public class ArchiveCollection extends HashMap<DimensionValue, CreditArchive> {

	private static final long serialVersionUID = 1L;
}
