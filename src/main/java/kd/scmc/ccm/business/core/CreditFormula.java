/*
 * Holds a formula expression and lists the fields it references, one Field per variable that the
 * platform's formula engine extracts.
 */
package kd.scmc.ccm.business.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.formula.FormulaEngine;

/**
 * 取值公式
 */
public class CreditFormula {

	private final String expression;

	/**
	 * @param entityKey  公式所属的单据实体，变量即该实体的字段
	 * @param expression 公式表达式
	 */
	public CreditFormula(String entityKey, String expression) {
		// The entity key is not kept; only the expression is stored.
		this.expression = expression;
	}

	/**
	 * 公式引用的字段，一个变量一个字段
	 */
	public List<Field> getFields() {
		List<Field> fields = new ArrayList<>();
		// A null or blank expression yields an empty, modifiable list without calling the engine.
		if (StringUtils.isBlank(expression)) {
			return fields;
		}
		for (String variable : FormulaEngine.extractVariables(expression)) {
			fields.add(new Field(variable));
		}
		return fields;
	}
}
