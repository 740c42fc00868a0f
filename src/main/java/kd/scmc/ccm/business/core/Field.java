/*
 * Immutable holder of a bill field key, as extracted from formula variables.
 */
package kd.scmc.ccm.business.core;

/**
 * 单据字段
 */
public class Field {

	private final String key;

	public Field(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
