// Stand-in for the host platform: a stored value formula, {"expression": "..."}.
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;

    public String getExpression() {
        return expression;
    }
}
