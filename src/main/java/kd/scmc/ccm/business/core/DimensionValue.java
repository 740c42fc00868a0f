/*
 * Holds one dimension's value as a single joined string and finds a role's piece by the role's
 * position in the dimension.
 */
package kd.scmc.ccm.business.core;

import java.util.List;
import java.util.Objects;

/**
 * 维度值：各角色值的主键以"-"连接，如 "100-200"
 */
public class DimensionValue {

	private static final String SEPARATOR = "-";

	private final Dimension dimension;
	private String value;

	public DimensionValue(Dimension dimension) {
		this.dimension = dimension;
	}

	public Dimension getDimension() {
		return dimension;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * 角色在维度中对应位置的值，没有时为 null
	 */
	public Object getValue(Role role) {
		if (value == null) {
			return null;
		}
		List<Role> roles = dimension.getRoles();
		// Limit -1 keeps empty pieces, so "100--300" gives three pieces with an empty middle one
		// rather than dropping it.
		String[] pieces = value.split(SEPARATOR, -1);
		// Bounding by both sizes makes a role past the last piece yield null; for example, roles
		// A, B, C with value "100-200" give null for C.
		for (int i = 0; i < roles.size() && i < pieces.length; i++) {
			if (roles.get(i).getId() == role.getId()) {
				return pieces[i];
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DimensionValue)) {
			return false;
		}
		DimensionValue other = (DimensionValue) obj;
		// Equality uses the dimension id, not the Dimension object, plus the value text; hashCode
		// uses the same two, so map lookups agree.
		return dimension.getId() == other.dimension.getId() && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dimension.getId(), value);
	}
}
