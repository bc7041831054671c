// Stand-in for the host platform: one condition and its value in a field mapping, only the members this module calls.
package kd.bos.entity.botp;

public class CRValByCondition {

    private CRCondition condition;
    private CRFormula formula;

    public CRValByCondition() {
    }

    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }

    /** The value taken when the condition holds. */
    public CRFormula getFormula() {
        return formula;
    }

    public void setFormula(CRFormula formula) {
        this.formula = formula;
    }
}
