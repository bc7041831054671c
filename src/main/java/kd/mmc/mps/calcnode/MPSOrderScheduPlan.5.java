package kd.mmc.mps.calcnode;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mps.common.util.SaveUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * Builds the detail and result rows of a scheduling run and writes them with batched plain SQL
 * inserts. Each insert's column list also decides which map keys are read, so the SQL text and the
 * maps must agree.
 */
public class MPSOrderScheduPlan {

    private ExecutionEnv env;

    /**
     * Used only to build the per-day key for change-sequence lookups, so its pattern must match
     * the date keys in workCenterDateChangeSeqMap.
     */
    private SimpleDateFormat si = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * save detail to database, together with the detail header
     *
     * @param values         : request detail information
     * @param schedulingScheme: request scheduling scheme
     * @param remessage      : status message
     */
    private void saveDetailDataToDB(List<Map<String, Object>> values, DynamicObject schedulingScheme, StringBuilder remessage) {
        // An empty input still reports a count of 0 and writes no header row.
        if (values.isEmpty()) {
			remessage.append(ResManager.loadKDString("保存明细表数据：", "MPSOrderScheduPlanStep_19", "mmc-mrp-mservice-controlnode", new Object[0])).append(0).append("\n");
            return;
        }
        String insertSql = getInsertSql();
        StringBuilder stringBuilder = new StringBuilder(insertSql);
        // Columns are read from the text between the first "(" and the first ")". A column name
        // must never contain a parenthesis, or the list would be cut short.
        int subfirst = stringBuilder.indexOf("(");
        int subend = stringBuilder.indexOf(")");
        String fileds = stringBuilder.substring(subfirst+1, subend);
        // Each name is trimmed before lookup, so the spaces after the commas do not matter. A name
        // with no matching map key is written as null.
        String[] splits = fileds.split(",");

        int size = values.size();
        long headId = ID.genLongId();
        // All rows share one header id, and each row gets its own entry id from the same batch.
        long[] entryIds = ID.genLongIds(size);
        int i = 0;
        List<Object[]> result = new ArrayList<>(size);
        while (i < size) {
            Map<String, Object> value = values.get(i++);
            value.put("FID", headId);
            value.put("FENTRYID", entryIds[i - 1]);
            // i has already been incremented, so FSEQ is 1-based: the first row gets 1 and
            // entryIds[0].
            value.put("FSEQ", i);
            Object[] objects = new Object[splits.length];
            int j = 0;
            for (String split : splits) {
                String trim = split.trim();
                objects[j++] = value.get(trim);
            }
            result.add(objects);
        }
        // The header is written before the entries, so the entries never point at a missing
        // header.
        saveDetailHead(headId, schedulingScheme);
        if (result.size()>0) {
            SaveUtils.batchSave("scm", insertSql, result);
        }
		remessage.append(ResManager.loadKDString("保存明细表数据：", "MPSOrderScheduPlanStep_19", "mmc-mrp-mservice-controlnode", new Object[0])).append(result.size()).append("\n");
    }

    /**
     * initial enter values
     * @param mapEntry : row data
     * @param createtimeMap : source order date Map
     * @return : initial value map
     */
    private Map<String, Object> initValue(Map<String, Object> mapEntry, Map<String, Date> createtimeMap){
        // Fields set explicitly here take priority. The alias loop below only fills keys that are
        // still absent.
        Map<String, Object> mapMessage = new HashMap<>(8);
        Object plan_order_billno = mapEntry.get("plan_order_billno");
        if (plan_order_billno != null) {
            mapMessage.put("FSOURCEBILLNO", plan_order_billno);
            mapMessage.put("FSOURCEORDERBILLNO", plan_order_billno);
        } else {
            mapMessage.put("FSOURCEBILLNO", " ");
            mapMessage.put("FSOURCEORDERBILLNO", " ");
        }
        // These three fields start from sourcebillid. If sourcebillid_old is present, it replaces
        // FSOURCEORDERBILLID and FDATASOURCEID, but FORDERPOOLID keeps sourcebillid.
        mapMessage.put("FSOURCEORDERBILLID", ObjectConverter.convert(mapEntry.get("sourcebillid"), Long.class, false));
        mapMessage.put("FORDERPOOLID", ObjectConverter.convert(mapEntry.get("sourcebillid"), Long.class, false));
        mapMessage.put("FDATASOURCEID", ObjectConverter.convert(mapEntry.get("sourcebillid"), Long.class, false));

        if (mapEntry.containsKey("sourcebillid_old")) {
            mapMessage.put("FSOURCEORDERBILLID", ObjectConverter.convert(mapEntry.get("sourcebillid_old"), Long.class, false));
            mapMessage.put("FDATASOURCEID", ObjectConverter.convert(mapEntry.get("sourcebillid_old"), Long.class, false));
        }
        Object sourcebillentryno = mapEntry.get("sourcebillentryno");
        if (sourcebillentryno != null) {
            // The value's string form must parse as an int, or Integer.valueOf throws
            // NumberFormatException.
            mapMessage.put("FSOURCEENTRYSEQ", Integer.valueOf(sourcebillentryno.toString()));
            mapMessage.put("FSOURCEBILLSEQ", Integer.valueOf(sourcebillentryno.toString()));
        } else {
            mapMessage.put("FSOURCEENTRYSEQ", 0);
            mapMessage.put("FSOURCEBILLSEQ", 0);
        }
        mapMessage.put("FSOURCEBILLTYPEID", ObjectConverter.convert(mapEntry.get("billtype"), Long.class, false));
        mapMessage.put("FORDERTYPE", ObjectConverter.convert(mapEntry.get("billtype"), Long.class, false));
        mapMessage.put("FMATERIEL", ObjectConverter.convert(mapEntry.get("materiel_code"), Long.class, false));
        mapMessage.put("FMATERIELCODE", ObjectConverter.convert(mapEntry.get("materiel_code"), Long.class, false));
        mapMessage.put("FUNIT", ObjectConverter.convert(mapEntry.get("unit"), Long.class, false));
        mapMessage.put("FCONFIGUREDCODE", ObjectConverter.convert(mapEntry.get("configure"), Long.class, false));
        mapMessage.put("FCONFIGURENUM", ObjectConverter.convert(mapEntry.get("configure"), Long.class, false));
        mapMessage.put("FTRACKNUMBER", ObjectConverter.convert(mapEntry.get("tracknumber"), Long.class, false));
        mapMessage.put("FORGID", ObjectConverter.convert(mapEntry.get("production_org"), Long.class, false));
        mapMessage.put("FPRODUCTIONORGID", ObjectConverter.convert(mapEntry.get("production_org"), Long.class, false));
        if (mapEntry.get("remark") != null) {
            String remark = (String) ObjectConverter.convert(mapEntry.get("remark"), String.class, false);
            // Texts longer than 290 characters are cut to 280 characters plus "...", giving 283
            // characters. A 300-character remark becomes 283 in FREMARK, while FREMARK_TAG always
            // keeps the full text.
            if (remark.length() > 290) {
                String remark_sub = remark.substring(0,280) + "...";
                mapMessage.put("FREMARK", remark_sub);
            } else {
                mapMessage.put("FREMARK", remark);
            }
            mapMessage.put("FREMARK_TAG", remark);
        } else {
            mapMessage.put("FREMARK", " ");
            mapMessage.put("FREMARK_TAG", "");
        }

        mapMessage.put("FRESTYPE", ObjectConverter.convert(mapEntry.get("restype"), String.class, false));
        mapMessage.put("FAUXILIARY", ObjectConverter.convert(mapEntry.get("auxiliary"), Long.class, false));
        mapMessage.put("FPRODUCTIONID", ObjectConverter.convert(mapEntry.get("scheduId"), Long.class, false));
        // A plan_order_billno that is not a String throws ClassCastException here. When it is
        // null, the lookup key is null.
        String planOrderBillno = (String) mapEntry.get("plan_order_billno");
        Date saleorderdate = createtimeMap.get(planOrderBillno);
        if (saleorderdate != null) {
            mapMessage.put("FSALEORDERDATE", saleorderdate);
        } else {
            mapMessage.put("FSALEORDERDATE", null);
        }
        Object available_date = mapEntry.get("requiredate");
        if (available_date != null) {
            mapMessage.put("FDEMANDDATE", available_date);
            mapMessage.put("FAVAILABLEDATE", available_date);
        } else {
            mapMessage.put("FDEMANDDATE", null);
            mapMessage.put("FAVAILABLEDATE", null);
        }
        Object mafulldate = mapEntry.get("mafulldate");
        // Only an actual Date is kept. Any other type, such as a String, becomes null.
        if (mafulldate instanceof Date) {
            mapMessage.put("FMAFULLDATE", mafulldate);
        } else {
            mapMessage.put("FMAFULLDATE", null);
        }
        // fill the remaining entry fields by alias, falling back to a default for the field type
        DynamicObject dynamicObject = ORM.create().newDynamicObject("mps_schedulecalcdetail.entryentity");

        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();

        for (IDataEntityProperty dataEntityProperty : properties) {

            String alias = dataEntityProperty.getAlias();
            if (alias == null || alias.isEmpty()) {
                continue;
            }
            // Each alias is matched in upper case against keys already set. It is then looked up
            // in the row without its first character, in lower case. For example, alias
            // "FWORKCENTRE" reads mapEntry "workcentre".
            String aliasKey = alias.toUpperCase();
            if (mapMessage.containsKey(aliasKey)) {
                continue;
            }
            String aliasKey_lower = aliasKey.toLowerCase();
            // A one-character alias has nothing left after its first letter is dropped, so it is
            // skipped and never put in the map.
            if (aliasKey_lower.length() > 1) {
                String substring = aliasKey_lower.substring(1, aliasKey.length());
                Object value = mapEntry.get(substring);
                // Missing row values get a type default, so the insert receives a placeholder
                // instead of null for known property types.
                if (value == null) {
                    value = getMetaDataFieldType(dataEntityProperty);
                }
                mapMessage.put(aliasKey, value);
            }
        }
        return mapMessage;
    }

    /**
     * get MetaDataField Type
     * @param dynamicProperty :dynamicProperty Object
     * @return : field initial value.
     */
    public Object getMetaDataFieldType(IDataEntityProperty dynamicProperty){
        // The first matching branch wins, so the order of these checks decides the default for a
        // type that matches more than one. Any type not listed gets the String " ".
        String typeName = " ";
        if (dynamicProperty instanceof LargeTextProp){
            // Text-like and combo types return the Character ' ', not a String.
            return ' ';
        }else if (dynamicProperty instanceof MuliLangTextProp) {
            return ' ';
        } else if (dynamicProperty instanceof TextAreaProp) {
            return ' ';
        } else if (dynamicProperty instanceof TextProp) {
            return ' ';
        } else if (dynamicProperty instanceof BigIntProp) {
            return 0;
        } else if (dynamicProperty instanceof IntegerProp) {
            return 0;
        } else if (dynamicProperty instanceof PriceProp) {
            return 0;
        } else if (dynamicProperty instanceof QtyProp) {
            return 0;
        } else if (dynamicProperty instanceof BooleanProp) {
            // The Boolean default is the Character '0', not a Boolean.
            return '0';
        } else if (dynamicProperty instanceof CreaterProp) {
            // Id-like types default to the Long 0, and numeric types to the Integer 0.
            return 0l;
        } else if (dynamicProperty instanceof ModifierProp) {
            return 0l;
        } else if (dynamicProperty instanceof OrgProp) {
            return 0l;
        } else if (dynamicProperty instanceof MainOrgProp) {
            return 0l;
        } else if (dynamicProperty instanceof MaterielProp) {
            return 0l;
        } else if (dynamicProperty instanceof GroupProp) {
            return 0l;
        } else if (dynamicProperty instanceof UserProp) {
            return 0l;
        } else if (dynamicProperty instanceof BasedataProp) {
            return 0l;
        } else if (dynamicProperty instanceof ItemClassTypeProp) {
            return ' ';
        } else if (dynamicProperty instanceof ComboProp) {
            return ' ';
        } else if (dynamicProperty instanceof LongProp) {
            return 0l;
        }
        return typeName;
    }

    /**
     * save results
     * @param resultValues : source order & target order schedule relation
     * @param schedulingSchem :Scheduling Scheme
     * @param orderAndNum : source order id and qty
     * @param configureToFeature : configure code and feature
     * @param workCenterDateChangeSeqMap: work center and date and change number map
     * @param remessage: save status message
     */
    private void saveResultDataToDB(List<Map<String, Object>> resultValues, DynamicObject schedulingSchem,
                                    Map<Long, BigDecimal> orderAndNum, Map<Long, String> configureToFeature,
                                    Map<Long, Map<String, String>> workCenterDateChangeSeqMap,StringBuilder remessage) {
        if (resultValues.isEmpty()) {
			remessage.append(ResManager.loadKDString("保存结果表数据：", "MPSOrderScheduPlanStep_20", "mmc-mrp-mservice-controlnode", new Object[0])).append(0).append("\n");
            return;
        }
        int size = resultValues.size();
        // Ids and bill numbers are taken for every input row, including rows later skipped by
        // isAddRes.
        long[] ids = ID.genLongIds(size);
        List<Object[]> result = new ArrayList<>(size);
        long currUserId = RequestContext.get().getCurrUserId();
        // Bill numbers come from the mps_scheduleplan coding rule in one batch, one per row and in
        // the same order.
        String[] codeRules = getCodeRule(size);
        Date now = new Date();
        String insertSql = getResultInsertSql();

        StringBuilder stringBuilder = new StringBuilder(insertSql);
        int subfirst = stringBuilder.indexOf("(");
        int subend = stringBuilder.indexOf(")");
        String fileds = stringBuilder.substring(subfirst+1, subend);
        String[] splits = fileds.split(",");
        int i = 0;
        while (i < size) {
            // If the coding rule returns nothing, the bill number falls back to the row id in hex.
            // For example, id 255 gives "ff".
            String codeRule = "";
            Map<String, Object> value = resultValues.get(i++);
            // Feature and change sequence are filled before the row is turned into an array,
            // because FEIGENVALUE and FCHANGESEQ are insert columns.
            setFeature(value, configureToFeature);
            setChangeSeq(value, workCenterDateChangeSeqMap);
            Long id = ids[i - 1];
            value.put("FID", id);
            if (codeRules == null || codeRules.length == 0) {
                codeRule = Long.toHexString(id);
            } else {
                codeRule = codeRules[i - 1];
            }
            value.put("FLOCK", false);
            value.put("FBUSSTATUS", "A");
            value.put("FDATASOURCE", "B");
            value.put("FSCHEDULEPLAN", schedulingSchem.get("id"));
            value.put("FPLSOPERATIONNO", env.getRunLog().getString("number"));
            value.put("FBILLNO", codeRule);
            value.put("FCREATORID", currUserId);
            value.put("FBILLSTATUS", "A");
            value.put("FCREATETIME", now);
            BigDecimal num = BigDecimal.ZERO;
            // The quantity is looked up by FSOURCEENTRYID first and by FDATASOURCEID only if that
            // key is absent. The map is keyed by Long, so the row values must be Long to match. A
            // present key mapped to null gives 0 and skips the fallback.
            if (orderAndNum.containsKey(value.get("FSOURCEENTRYID"))) {
                BigDecimal initNum = orderAndNum.get(value.get("FSOURCEENTRYID"));
                if (initNum != null) {
                    num = num.add(initNum);
                }
            } else {
                BigDecimal initNum = orderAndNum.get(value.get("FDATASOURCEID"));
                if (initNum != null) {
                    num = num.add(initNum);
                }
            }
            value.put("FORDERQTY", num);
            // Only rows with a nonzero schedule quantity are written. The reported count is the
            // number of written rows, not input rows.
            if(isAddRes(value)){
                Object[] objects = new Object[splits.length];
                int j = 0;
                for (String split : splits) {
                    String trim = split.trim();
                    objects[j++] = value.get(trim);
                }
                result.add(objects);
            }

        }
        if(result.size()!=0){
            SaveUtils.batchSave("scm", insertSql, result);
        }
		remessage.append(ResManager.loadKDString("保存结果表数据：", "MPSOrderScheduPlanStep_20", "mmc-mrp-mservice-controlnode", new Object[0])).append(result.size()).append("\n");
    }

    /**
     *分配量不为0的数据写入结果表
     * @param value:实体数据
     * @return 分配量不为0时为true
     */
    private boolean isAddRes(Map<String, Object> value){
        // The value's string form is parsed, so any non-numeric text throws NumberFormatException.
        // compareTo treats 0.00 the same as 0.
        Object qtys = value.get("FSCHEDULEQTY");
        BigDecimal qty=BigDecimal.ZERO;
        if(qtys!=null){
            qty =qty.add(new BigDecimal(qtys.toString()));
        }
        if(qty.compareTo(BigDecimal.ZERO)!=0){
            return true;
        }
        return false;
    }

    /**
     * set change sequence value
     * @param value :scheduling plan value
     * @param workCenterDateChangeSeqMap: work center plan and change sequence map
     */
    private void setChangeSeq(Map<String, Object> value, Map<Long, Map<String, String>> workCenterDateChangeSeqMap) {
        // FCHANGESEQ is always set, with "" when the work centre, its date map, the schedule date
        // or the day's entry is missing.
        Object workCenter = value.get("FWORKCENTRE");
        String changeSeq = "";
        if (workCenter != null) {
            // The lookup uses the raw FWORKCENTRE object on a Long-keyed map, so only a Long value
            // can match.
            Map<String, String> dateChangeSeq = workCenterDateChangeSeqMap.get(workCenter);
            if (dateChangeSeq != null) {
                Object date = value.get("FSHEDULEDATE");
                if (date != null) {
                    // The date is turned into a yyyy-MM-dd key to look up that day's change
                    // sequence.
                    String format = si.format(date);
                    changeSeq = dateChangeSeq.get(format);
                    if (changeSeq == null) {
                        changeSeq = "";
                    }
                }
            }
        }
        value.put("FCHANGESEQ", changeSeq);
    }

    /**
     * set result data feature value
     * @param value :result data
     * @param configureToFeature : configure code and feature map
     */
    private void setFeature(Map<String, Object> value, Map<Long, String> configureToFeature) {
        // Both feature columns are always set, with "" when there is no configure code or no
        // mapped feature.
        Object config = value.get("FCONFIGUREDCODE");
        if (config != null) {
            String s = configureToFeature.get(config);
            if (s == null) {
                value.put("FEIGENVALUE", "");
                value.put("FEIGENVALUE_TAG", "");
            } else {
                // Features longer than 2000 characters are cut to their first 1900 in FEIGENVALUE.
                // For example, 2500 characters become 1900. FEIGENVALUE_TAG always keeps the full
                // text.
                if (s.length() > 2000) {
                    value.put("FEIGENVALUE", s.substring(0,1900));
                } else {
                    value.put("FEIGENVALUE", s);
                }
                value.put("FEIGENVALUE_TAG", s);
            }
        } else {
            value.put("FEIGENVALUE", "");
            value.put("FEIGENVALUE_TAG", "");
        }
    }

    /**
     * get code rule
     * @param size : code rule size
     * @return: code rule
     */
    private String[] getCodeRule(int size) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("mps_scheduleplan");
        // A fresh, empty mps_scheduleplan object is passed only as the context for the coding
        // rule. The returned array may be null or empty, and the caller handles both.
        String[] mps_scheduleplans = CodeRuleServiceHelper.getBatchNumber("mps_scheduleplan", dynamicObject, "", size);
        return mps_scheduleplans;
    }

    /**
     * detail entity insert sql
     * @return : insert sql
     */
    private String getInsertSql() {
        // There are 27 columns and 27 placeholders, and the counts must stay equal. FID, FENTRYID
        // and FSEQ are filled by saveDetailDataToDB; the rest come from the row maps.
        return "INSERT INTO T_MPS_CALDETAILENTRY ("
                + "FSOURCEORDERBILLNO, "
                + "FSOURCEORDERBILLID, "
                + "FSOURCEBILLSEQ, "
                + "FSOURCEENTRYID, "
                + "FORDERTYPE,"
                + "FMATERIELCODE, "
                + "FUNIT, FMAFULLDATE, FAUXILIARY,"
                + "FCONFIGURENUM, FTRACKNUMBER, FPRODUCTIONORGID, "
                + "FAVAILABLEDATE, FWORKCENTRE, FTOTALWORKCENTER, "
                + "FGROUPID, FPLSDATE, "
                + "FORDERINITIALQTY, FORDERCALCULATEQTY, FORDERREMAININGQTY, FASSIGED, "
                + "FENABLEPRODUCT, FEXCEPTION, FWORKSURPLUS, "
                + "FID, FENTRYID, FSEQ) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * result entity insert sql
     * @return : insert sql
     */
    private String getResultInsertSql() {
        // There are 36 columns and 36 placeholders. The names must match the keys set in initValue
        // and saveResultDataToDB exactly; for example, FSHEDULEDATE is spelled this way in both
        // places.
        return "INSERT INTO T_MPS_SCHEDULEPLAN ("
                + "FSOURCEBILLNO, "
                + "FORDERPOOLID, "
                + "FSOURCEENTRYSEQ, "
                + "FSOURCEENTRYID, "
                + "FDATASOURCEID, "
                + "FSOURCEBILLTYPEID, "
                + "FMATERIEL, "
                + "FUNIT, FMAFULLDATE, FCONFIGUREDCODE, "
                + "FTRACKNUMBER, FORGID, FREMARK, FREMARK_TAG, "
                + "FDEMANDDATE, FWORKCENTRE, FAUXILIARY,"
                + "FTOTALWORKCENTER, FGROUP, FPRODUCTIONID,"
                + "FSHEDULEDATE, FORDERQTY, FSCHEDULEQTY, "
                + "FEIGENVALUE, FEIGENVALUE_TAG, FCHANGESEQ,"
                + "FID, FLOCK, FBUSSTATUS,"
                + " FDATASOURCE, FSCHEDULEPLAN, FPLSOPERATIONNO,"
                + " FBILLNO, FCREATORID, FBILLSTATUS,"
                + " FCREATETIME)"
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

}
