// Stand-in for the host platform: the formula checker that lists undefined names, only the members this module calls.
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;

public class VerifyVisitor {

    private final MapExecuteContext ctx;
    private final List<String> invalidSymbols = new ArrayList<>();

    public VerifyVisitor(MapExecuteContext ctx) {
        this.ctx = ctx;
    }

    /** Called by Expr for each variable name, in the order they appear in the formula. */
    void visitSymbol(String name) {
        if (!ctx.variables.containsKey(name) && !invalidSymbols.contains(name)) {
            invalidSymbols.add(name);
        }
    }

    /** The variable names the formula uses that the context does not define, in order of first use, each once. */
    public List<String> getInvalidSymboList() {
        return new ArrayList<>(invalidSymbols);
    }
}
