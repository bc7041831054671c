// Stand-in for the host platform: the variables a formula is evaluated with, only the members this module calls.
package kd.bos.formula.excel;

import java.util.HashMap;
import java.util.Map;

public class MapExecuteContext {

    /** The defined variables by name; read by VerifyVisitor. */
    final Map<String, Object> variables = new HashMap<>();

    public MapExecuteContext() {
    }
}
