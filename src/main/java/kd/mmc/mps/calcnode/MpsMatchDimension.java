/*
 * Matches reservation orders to schedule orders by key strings built from field values.
 * getAllField reads the field-transfer mapping of the plan's match item and gathers the
 * source-bill field names its formulas and conditions use. getDimension and getDimensionByReport
 * join those field values into a key, add up the order quantities per key, and look up schedule
 * orders that have the same key. getDimension stores its results in capacityData, while
 * getDimensionByReport returns the matched quantities. getConditionFormulaVariable resolves
 * condition field names to absolute property names and rewrites trim(EMPTY_TO_TEXT(..)) tests as
 * is null or is not null tests.
 */
package kd.mmc.mps.calcnode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.MapExecuteContext;
import kd.bos.formula.excel.VerifyVisitor;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 匹配维度
 */
public class MpsMatchDimension {

    /**
     * Mappings whose destination is one of these material fields have their formulas passed
     * through transMaterial first.
     */
    private static final String DEST_MT_FIELD = "entryentity.material";
    private static final String DEST_CHILD_MT_FIELD = "entryentity.comboxmateriel";

    /**
     * 查询字段。
     */
    public void getDimension(List<ReduOrderModel> initReduOrder, Map<String, Object> capacityData, DynamicObject plan) {
        //预留字段
        Set<String> allField = getAllField(initReduOrder, plan);
        //源单字段拼接起来与其数量的map
        Map<String, BigDecimal> fieldToNum = new HashMap<>(8);
        //源单字段拼接起来与其单据id的map
        Map<String, Long> fieldToOrderId = new HashMap<>(8);
        //排程单id与其已经分配的排程单的 单据编号,源单分录号 的list的 map
        Map<Long, List<String>> assigedNoAndSeq = new HashMap<>(16);
        //拿到没有过维度的预留的可承载的数量
        if (allField != null && allField.size() != 0) {
            // capacityData must hold "scheduleOrderList" as a list of maps; it is read only when
            // at least one field was found.
            List<Map<String, Object>> scheduleOrderList = (List<Map<String, Object>>) capacityData.get("scheduleOrderList");
            for (ReduOrderModel reduOrderModel : initReduOrder) {
                BigDecimal orderNum = reduOrderModel.getOrderNum();
                Map<String, Object> orderMessge = reduOrderModel.getOrderMessge();
                StringBuilder stringBuilder = new StringBuilder();
                // Order keys and schedule keys are built by walking the same set in the same call,
                // so matching values give equal keys. A missing value is written as 0, so the
                // values 101 and null give the key "101,0".
                for (String field : allField) {
                    Object o = orderMessge.get(field);
                    if(o == null) o = 0;
                    stringBuilder.append(o).append(",");
                }
                String key = "";
                // Dropping the trailing comma needs more than one character, so a single field
                // whose value prints as empty leaves the key as "".
                if(stringBuilder.length() > 1){
                    key = stringBuilder.substring(0,stringBuilder.length() - 1);
                }
                BigDecimal num = fieldToNum.get(key);
                if(num == null ){
                    fieldToNum.put(key,orderNum);
                }else {
                    num = num.add(orderNum);
                    fieldToNum.put(key,num);
                }
                // When several orders share a key, the last one's id is kept for that key.
                fieldToOrderId.put(key,reduOrderModel.getOrderId());
            }
            for (Map<String, Object> mapEntry : scheduleOrderList) {
                StringBuilder stringBuilder = new StringBuilder();
                for (String field : allField) {
                    // Schedule orders keep the source bill id under "sourcebillid_old"; the rename
                    // changes only this lookup, not the set.
                    if(("sourcebillid").equals(field)){
                        field = "sourcebillid_old";
                    }
                    Object o = mapEntry.get(field);
                    if(o == null) o = 0;
                    stringBuilder.append(o).append(",");
                }
                String key = "";
                if(stringBuilder.length() > 1){
                    key = stringBuilder.substring(0,stringBuilder.length() - 1);
                }
                BigDecimal num = fieldToNum.get(key);
                if(num != null){
                    Long orderId = fieldToOrderId.get(key);
                    // Matches whose order id is null or 0 are not recorded.
                    if(orderId != null && orderId != 0) {
                        // A "billno,entryno" string is added for every matching schedule order,
                        // and duplicates are kept.
                        String billnoAndSeq = mapEntry.get("plan_order_billno") + "," + mapEntry.get("sourcebillentryno");
                        List<String> noAndSeqList = new ArrayList<>(16);
                        if(assigedNoAndSeq.containsKey(orderId)){
                            noAndSeqList = assigedNoAndSeq.get(orderId);
                            noAndSeqList.add(billnoAndSeq);
                        }else {
                            noAndSeqList.add(billnoAndSeq);
                            assigedNoAndSeq.put(orderId,noAndSeqList);
                        }
                    }
                }
            }
        }
        // The three entries are written even when no field was found, in which case they are an
        // empty set and empty maps.
        capacityData.put("allField",allField);
        capacityData.put("fieldToNum",fieldToNum);
        capacityData.put("assigedList",assigedNoAndSeq);

    }

    /**
     * 获得根据报表的数据进行填充
     */
    public Map<String, BigDecimal> getDimensionByReport(List<ReduOrderModel> initReduOrder, DynamicObject plan, List<Map<String, Object>> scheduleOrderList) {
        //预留字段
        Set<String> allField = getAllField(initReduOrder, plan);
        //源单字段拼接起来与其数量的map
        Map<String, BigDecimal> fieldToNum = new HashMap<>(8);
        // Holds the matched quantity per key; keys with no matching schedule order are left out of
        // the result.
        Map<String, BigDecimal> matchToNum = new HashMap<>(8);
        //拿到没有过维度的预留的可承载的数量
        if (allField != null && allField.size() != 0) {
            for (ReduOrderModel reduOrderModel : initReduOrder) {
                BigDecimal orderNum = reduOrderModel.getOrderNum();
                Map<String, Object> orderMessge = reduOrderModel.getOrderMessge();
                StringBuilder stringBuilder = new StringBuilder();
                for (String field : allField) {
                    Object o = orderMessge.get(field);
                    if(o == null) o = 0;
                    stringBuilder.append(o).append(",");
                }
                String key = "";
                if(stringBuilder.length() > 1){
                    key = stringBuilder.substring(0,stringBuilder.length() - 1);
                }
                BigDecimal num = fieldToNum.get(key);
                if(num == null ){
                    fieldToNum.put(key,orderNum);
                }else {
                    num = num.add(orderNum);
                    fieldToNum.put(key,num);
                }
            }
            for (Map<String, Object> mapEntry : scheduleOrderList) {
                StringBuilder stringBuilder = new StringBuilder();
                for (String field : allField) {
                    if(("sourcebillid").equals(field)){
                        field = "sourcebillid_old";
                    }
                    Object o = mapEntry.get(field);
                    if(o == null) o = 0;
                    stringBuilder.append(o).append(",");
                }
                String key = "";
                if(stringBuilder.length() > 1){
                    key = stringBuilder.substring(0,stringBuilder.length() - 1);
                }
                BigDecimal num = fieldToNum.get(key);
                if(num != null){
                    if(matchToNum.containsKey(key)){
                        num = matchToNum.get(key).add(num);
                    }
                    matchToNum.put(key,num);
                }
            }
        }
        return matchToNum;
    }

    /**
     * 获取所有字段
     */
    public Set<String> getAllField(List<ReduOrderModel> initReduOrder, DynamicObject plan) {
        Set<String> formulaSrcFields = new HashSet(8);
        // With no orders there is nothing to match, so an empty set is returned without reading
        // the plan.
        if (initReduOrder == null || initReduOrder.size() == 0) {
            return formulaSrcFields;
        }
        // Without a match item the set stays empty, and both dimension methods then skip matching.
        DynamicObject matchitem = plan.getDynamicObject("matchitem");
        if (matchitem != null) {
            // The srcbill number names the source entity, whose metadata is used to resolve field
            // references.
            DynamicObject transferDyn = BusinessDataServiceHelper.loadSingle(matchitem.getLong("id"), "mrp_billfieldtransfer");
            String srcTypeName = transferDyn.getDynamicObject("srcbill").getString("number");
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(srcTypeName);
            Map<String, IDataEntityProperty> allFields = DataSourceFetchDataUtil.getAllEntityProp(mainEntityType);
            DynamicObjectCollection fieldMappingAll = transferDyn.getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> mappingIter = fieldMappingAll.iterator();

            while (mappingIter.hasNext()) {
                DynamicObject mapping = mappingIter.next();
                String destField = mapping.getString("destfieldflag");
                String srcField = mapping.getString("sourcefieldflag");
                String formula = mapping.getString("calculateexc_tag");
                String type = mapping.getString("converttype");
                String formulaStr;
                // There are three paths: conditional values (type "2"), a formula stored as JSON,
                // or a direct source field. Only the field names gathered into formulaSrcFields
                // are returned.
                if (StringUtils.isEmpty(srcField)) {
                    boolean isUnSet;
                    if (Objects.equals(type, "2")) {
                        // Each condition item adds a "WHEN condition THEN value" pair, so every
                        // field used in a condition or a value is collected.
                        CRValByConditions valByConditions = SerializationUtils.fromJsonString(formula, CRValByConditions.class);
                        StringBuilder sb = new StringBuilder(128);
                        sb.append("CASE");
                        Iterator<CRValByCondition> itemIter = valByConditions.getItems().iterator();

                        while (itemIter.hasNext()) {
                            CRValByCondition item = itemIter.next();
                            FilterCondition filterCondition = item.getCondition().getFilterCondition();
                            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
                            String[] strings = filterBuilder.buildFilterScript();
                            String conditionFormula = strings[0];
                            String valFormula = item.getFormula().getExpression();
                            // The source entity prefix is stripped, so "<source>.qty" becomes
                            // "qty" and matches the property names.
                            valFormula = valFormula.replace(srcTypeName + ".", "");
                            if (DEST_MT_FIELD.equalsIgnoreCase(destField) || DEST_CHILD_MT_FIELD.equalsIgnoreCase(destField)) {
                                valFormula = DataSourceFetchDataUtil.transMaterial(null, null, allFields, valFormula);
                            }

                            String upperCase = valFormula.toUpperCase(Locale.ENGLISH);
                            // The results of date functions are wrapped in a cast to Timestamp.
                            if (upperCase.startsWith("NOW(") || upperCase.startsWith("DATE(") || upperCase.startsWith("TO_DATE(") || upperCase.startsWith("DATEADD(")) {
                                valFormula = "cast(" + valFormula + " AS Timestamp)";
                            }

                            valFormula = DataSourceFetchDataUtil.getFormulaVariable(valFormula, formulaSrcFields);
                            conditionFormula = this.getConditionFormulaVariable(conditionFormula, formulaSrcFields, mainEntityType);
                            sb.append(" WHEN ").append(conditionFormula).append(" THEN ").append(valFormula);
                        }

                        String convertFormula = sb.append(" END").toString();
                    } else {
                        // A blank formula, or JSON without an "expression", stops the run with a
                        // KDBizException that names the data source and the destination field.
                        isUnSet = StringUtils.isEmpty(formula);
                        JSONObject jo = isUnSet ? null : JSON.parseObject(formula);
                        formulaStr = jo == null ? null : jo.getString("expression");
                        if (formulaStr == null || StringUtils.isEmpty(formulaStr)) {
                            throw new KDBizException(new ErrorCode("EMPTY_FIELD_CONTENT", String.format(ResManager.loadKDString("数据源【%1$s, id: %2$s】的取数设置【%3$s, id: %4$s】字段【%5$s】未设置。", "DataSourceUtil_0", "mmc-mrp-mservice", new Object[0]), transferDyn.getString("name"), transferDyn.getString("id"), transferDyn.getString("name"), transferDyn.getString("id"), destField)), new Object[0]);
                        }

                        formulaStr = formulaStr.replace(srcTypeName + ".", "");
                        if (DEST_MT_FIELD.equalsIgnoreCase(destField) || DEST_CHILD_MT_FIELD.equalsIgnoreCase(destField)) {
                            formulaStr = DataSourceFetchDataUtil.transMaterial(null, null, allFields, formulaStr);
                        }

                        // A type "3" value is a constant: a non-numeric one is quoted, and neither
                        // branch adds fields for type "3".
                        if (Objects.equals(type, "3") && !NumberUtils.isNumber(formulaStr)) {
                            String convertFormula = String.format("'%s'", formulaStr);
                        } else if (!Objects.equals(type, "3")) {
                            formulaStr = DataSourceFetchDataUtil.getFormulaVariable(formulaStr, formulaSrcFields);
                        }
                    }
                } else {
                    // A direct mapping uses the source field itself as the formula, so that field
                    // is what gets collected.
                    formulaStr = srcField;
                    if (DEST_MT_FIELD.equalsIgnoreCase(destField) || DEST_CHILD_MT_FIELD.equalsIgnoreCase(destField)) {
                        formulaStr = DataSourceFetchDataUtil.transMaterial(null, null, allFields, formulaStr);
                    }

                    formulaStr = DataSourceFetchDataUtil.getFormulaVariable(formulaStr, formulaSrcFields);
                }
            }
        }
        return formulaSrcFields;
    }

    public String getConditionFormulaVariable(String formula, Set<String> vars, MainEntityType mainEntityType) {
        // The expression is parsed with an empty context, so every field reference shows up as an
        // invalid symbol, and these are the names processed below.
        Expr expr = ExprParser.parse(formula);
        VerifyVisitor visitor = new VerifyVisitor(new MapExecuteContext());
        expr.accept(visitor);
        List<String> invalidSymboList = visitor.getInvalidSymboList();

        for (String s : invalidSymboList) {
            s = s.toLowerCase(Locale.ENGLISH);
            String absoluteFieldName = s;
            String[] str = s.split("\\.");
            // For a dotted name whose first part is a property, only that first part becomes its
            // absolute name. For example, "material.number" becomes the material's absolute path
            // followed by ".number".
            if (str.length > 1 && mainEntityType.findProperty(str[0]) != null) {
                StringBuilder sb = new StringBuilder(BillFieldEntityHelper.getAbsolutePropertyName(mainEntityType.findProperty(str[0])).toLowerCase(Locale.ENGLISH));

                for (int i = 1; i < str.length; ++i) {
                    sb.append('.').append(str[i]);
                }

                absoluteFieldName = sb.toString();
            } else {
                // A name that is not a property of the entity is skipped and neither collected nor
                // rewritten.
                if (mainEntityType.findProperty(s) == null) {
                    continue;
                }

                absoluteFieldName = BillFieldEntityHelper.getAbsolutePropertyName(mainEntityType.findProperty(s)).toLowerCase(Locale.ENGLISH);
            }

            vars.add(absoluteFieldName);
            // The name is used as a regular expression and is replaced only between "(" or a space
            // and a space or ")", so occurrences elsewhere in the formula stay unchanged.
            if (!absoluteFieldName.equals(s)) {
                formula = formula.replaceAll("\\(" + s + " ", "(" + absoluteFieldName + " ");
                formula = formula.replaceAll(" " + s + "\\)", " " + absoluteFieldName + ")");
                formula = formula.replaceAll(" " + s + " ", " " + absoluteFieldName + " ");
            }
        }

        // 19 is the length of "trim(EMPTY_TO_TEXT(". Each pass of the loop removes one such
        // wrapper until none is left.
        int firstIdx = formula.indexOf("trim(EMPTY_TO_TEXT(");
        String nullStr = " is not null";
        StringBuilder sb = new StringBuilder();

        while (firstIdx >= 0) {
            sb.setLength(0);
            int comIdx = -1;
            int bracketIdx = -1;
            int countBracket = 0;

            int nullIdx;
            // The scan stops at the second ")", which closes both EMPTY_TO_TEXT and trim; comIdx
            // is the last comma before it and ends the field argument.
            for (nullIdx = firstIdx + 19; nullIdx < formula.length(); ++nullIdx) {
                if (formula.charAt(nullIdx) == ',') {
                    comIdx = nullIdx;
                } else if (formula.charAt(nullIdx) == ')') {
                    ++countBracket;
                }

                if (countBracket == 2) {
                    bracketIdx = nullIdx;
                    break;
                }
            }

            // The search for "!= ''" runs first, because "= ''" would also match inside it; it
            // counts only when it is the first "= ''" after this test, not a later test's. If
            // neither appears, the index becomes 3, and the substring keeps text from near the
            // start of the formula.
            nullIdx = formula.indexOf("!= ''", bracketIdx);
            if (nullIdx < 0 || nullIdx + 1 != formula.indexOf("= ''", bracketIdx)) {
                nullIdx = formula.indexOf("= ''", bracketIdx);
                nullIdx += 4;
                nullStr = " is null";
            } else {
                // Skipping 5 characters passes over "!= ''", just as skipping 4 above passes over
                // "= ''".
                nullIdx += 5;
                nullStr = " is not null";
            }

            // For example, "trim(EMPTY_TO_TEXT(f1,'')) = ''" becomes "f1 is null": the text before
            // the wrapper, then the first argument, then the null test, then the text after the
            // comparison.
            sb.append(formula.substring(0, firstIdx)).append(formula.substring(firstIdx + 19, comIdx)).append(nullStr).append(formula.substring(nullIdx, formula.length()));
            formula = sb.toString();
            firstIdx = formula.indexOf("trim(EMPTY_TO_TEXT(");
        }

        return formula;
    }
}
