/*
 * Value subtype whose constructor accepts only the pojo Dimension.
 */
package kd.scmc.ccm.business.pojo;

/**
 * 维度值
 */
public class DimensionValue extends kd.scmc.ccm.business.core.DimensionValue {

	public DimensionValue(Dimension dimension) {
		super(dimension);
	}
}
