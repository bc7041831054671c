// Stand-in for the host platform: data source helpers of the planning service, only the members this module calls.
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.MapExecuteContext;
import kd.bos.formula.excel.VerifyVisitor;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

public final class DataSourceFetchDataUtil {

    private static final String MATERIAL_PLAN = "mpdm_materialplan";

    private DataSourceFetchDataUtil() {
    }

    /** Every property of the entity and of its entries, keyed by its lower-case absolute name. */
    public static Map<String, IDataEntityProperty> getAllEntityProp(MainEntityType type) {
        Map<String, IDataEntityProperty> all = new HashMap<>();
        collect(type, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty prop : type.getProperties()) {
            all.put(BillFieldEntityHelper.getAbsolutePropertyName(prop).toLowerCase(Locale.ENGLISH), prop);
            if (prop instanceof EntryProp && ((EntryProp) prop).getItemType() != null) {
                collect(((EntryProp) prop).getItemType(), all);
            }
        }
    }

    /**
     * Turns material plan references into the material itself: every variable of the formula that
     * names a basedata field referencing the material plan becomes "variable.masterid". The first two
     * parameters are not used by this stand-in (callers pass null).
     */
    public static String transMaterial(MainEntityType srcEntityType, String destField,
                                       Map<String, IDataEntityProperty> allFields, String formula) {
        List<String> symbols = variables(formula);
        StringBuilder sb = new StringBuilder(formula.length() + 16);
        int n = formula.length();
        int i = 0;
        while (i < n) {
            char c = formula.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"') {
                // a string literal (the quote doubled inside it), copied unchanged
                while (end < n && (formula.charAt(end) != c || end + 1 < n && formula.charAt(end + 1) == c)) {
                    end += formula.charAt(end) == c ? 2 : 1;
                }
                end = Math.min(end + 1, n);
                sb.append(formula, i, end);
            } else if (Character.isJavaIdentifierStart(c) || Character.isDigit(c)) {
                // a name (dots kept) or a number
                while (end < n && (Character.isJavaIdentifierPart(formula.charAt(end)) || formula.charAt(end) == '.')) {
                    end++;
                }
                String name = formula.substring(i, end);
                sb.append(name);
                IDataEntityProperty prop = allFields.get(name.toLowerCase(Locale.ENGLISH));
                if (symbols.contains(name) && !formula.substring(end).trim().startsWith("(")
                        && prop instanceof BasedataProp && MATERIAL_PLAN.equals(((BasedataProp) prop).getBaseEntityId())) {
                    sb.append(".masterid");
                }
            } else {
                sb.append(c);
            }
            i = end;
        }
        return sb.toString();
    }

    /** Adds the lower-case names of the variables the formula uses to vars; returns the formula unchanged. */
    public static String getFormulaVariable(String formula, Set<String> vars) {
        for (String name : variables(formula)) {
            vars.add(name.toLowerCase(Locale.ENGLISH));
        }
        return formula;
    }

    private static List<String> variables(String formula) {
        VerifyVisitor visitor = new VerifyVisitor(new MapExecuteContext());
        ExprParser.parse(formula).accept(visitor);
        return visitor.getInvalidSymboList();
    }
}
