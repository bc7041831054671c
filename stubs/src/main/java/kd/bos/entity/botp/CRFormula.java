// Stand-in for the host platform: a formula of a field mapping item, only the members this module calls.
package kd.bos.entity.botp;

public class CRFormula {

    private String expression;

    public CRFormula() {
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
