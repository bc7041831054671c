// Stand-in for the host platform: a node of a parsed formula, only the members this module calls.
package kd.bos.formula.excel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Expr {

    enum Kind { VALUE, SYMBOL, CALL, OPERATOR }

    private final Kind kind;
    /** The literal, the variable name, the function name or the operator. */
    private final String text;
    /** Operands or arguments, in the order they appear in the formula. */
    private final List<Expr> children;

    Expr(Kind kind, String text, List<Expr> children) {
        this.kind = kind;
        this.text = text;
        this.children = children;
    }

    static Expr leaf(Kind kind, String text) {
        return new Expr(kind, text, Collections.<Expr>emptyList());
    }

    static Expr op(String operator, Expr... operands) {
        return new Expr(Kind.OPERATOR, operator, Arrays.asList(operands));
    }

    /** Walks the tree depth first, left to right, reporting every variable to the visitor. */
    public void accept(VerifyVisitor visitor) {
        if (kind == Kind.SYMBOL) {
            visitor.visitSymbol(text);
        }
        for (Expr child : children) {
            child.accept(visitor);
        }
    }
}
