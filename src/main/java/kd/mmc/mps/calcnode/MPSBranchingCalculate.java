/*
 * Turns the rows of an algorithm result DataSet into schedule records, each tied to a group and a
 * work centre. getMpsGenprocessData first builds demand orders from the DataSet through
 * MPSScheduleUtils. getOrderToGroup then maps each order id to a group. getExitSourcebillId
 * indexes the existing mps_scheduledata rows of the creating org, and setScheduleBraningData
 * copies every row of the org into entry and data maps that are collected in one message map.
 * getDataMessageByReport follows the same path through setScheduleBraningDataByReport, with no org
 * filter and no header. Both row loops rename known fields with putDataToMap and copy the
 * remaining fields under their own names.
 */
package kd.mmc.mps.calcnode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * Holds no shared state except the execution environment, so each public method works only from
 * its arguments and the queries it runs.
 */
public class MPSBranchingCalculate {


    /**
     * Read only by setScheduleBraningData, which takes the creating org from its run log; it stays
     * null after the no-argument constructor, so that method needs the one-argument constructor.
     */
    private ExecutionEnv env;

    public MPSBranchingCalculate(ExecutionEnv env){
        this.env = env;
    }
    public MPSBranchingCalculate(){
    }

    /**
     * The orderIdToGroupIdMap argument is replaced by a map rebuilt from the DataSet, so its
     * contents are never read. When sign is true the branched rows are returned, otherwise the
     * demand order list; both are computed either way, and a null sign fails on unboxing.
     */
    public List<Map<String, Object>> getDataMessageByReport(Map<Long, Long> groupToWorkcenter, DataSet dataSet, Map<Long, Long> orderIdToGroupIdMap,Boolean sign) {
        List<Long> sourcebillid = new ArrayList<>(8);
        List<Long> sourceentryid = new ArrayList<>(8);
        List<Long> moreGroupList = new ArrayList(8);
        List<Map<String, Object>> scheduleOrderList = this.getScheduleOrderList(dataSet, sourcebillid, sourceentryid);
        orderIdToGroupIdMap = this.getOrderToGroup(scheduleOrderList, false, moreGroupList);
        List<Map<String, Object>> maps = this.setScheduleBraningDataByReport(orderIdToGroupIdMap, groupToWorkcenter, dataSet);
        if (sign){
            return maps;
        }
        return scheduleOrderList;
    }
    /**
     * The steps run in this order because getScheduleOrderList fills the id lists that
     * getExitSourcebillId uses to size its maps. The returned map ends up holding six keys: three
     * index maps from getExitSourcebillId, then poHeader, entrys and scheduleDatas.
     */
    public Map<String, Object> getMpsGenprocessData(Map<Long, Long> groupToWorkcenter, DataSet dataSet, DynamicObject plan, DynamicObject runlog) {
        Map<String, Object> message = new HashMap<>(8);
        List<Long> sourcebillid = new ArrayList<>(8);
        List<Long> sourceentryid = new ArrayList<>(8);
        List<Long> moreGroupOrderId = new ArrayList<>(8);
        List<Map<String, Object>> scheduleOrderList = this.getScheduleOrderList(dataSet, sourcebillid, sourceentryid);
        Map<Long, Long> orderIdToGroupIdMap = this.getOrderToGroup(scheduleOrderList, false, moreGroupOrderId);
        this.getExitSourcebillId(message, sourcebillid, sourceentryid, runlog);
        this.setScheduleBraningData(orderIdToGroupIdMap, groupToWorkcenter, plan, dataSet, message, runlog);
        return message;
    }

    /**
     * Queries every mps_scheduledata row of the run log's creating org; the passed lists only set
     * the initial map sizes and do not filter the query. Each row is indexed under one key, its
     * source entry id when that is nonzero, else its source bill id; when two rows share a key the
     * later one wins.
     */
    public void getExitSourcebillId(Map<String, Object> message, List<Long> sourcebillidList, List<Long> sourceentryidList, DynamicObject runlog) {
        long createorg = runlog.getDynamicObject("createorg").getLong("id");
        Map<Long, Long> sourcebillidToscheduId = new HashMap<>(sourcebillidList.size());
        Map<Long, Long> sourceentryidTosourcebillid = new HashMap<>(sourcebillidList.size());
        Map<Long, String> sourcebillidToMessage = new HashMap<>(sourcebillidList.size());
        String selectFiled = "id,plsqty,sourcebillid,sourceentryid,materiel,configurecode,tracknumber,schedustatus,auxiliary,entryentity.sourcebillid_en,entryentity.sourceentryid_en,entryentity.materiel_en,entryentity.configurecode_en,entryentity.tracknumber_en,entryentity.auxiliary_en";
        DataSet scheduledata = QueryServiceHelper.queryDataSet("MPSBranchingCalculate", "mps_scheduledata", selectFiled, new QFilter[]{new QFilter("org", "=", createorg)}, "");

        StringBuilder stringBuilder = new StringBuilder();
        while (scheduledata.hasNext()) {
            // Cleared per row so the key string describes only the current row rather than
            // accumulating earlier ones.
            stringBuilder.setLength(0);
            Row next = scheduledata.next();
            Long sourcebillid = next.getLong("sourcebillid");
            Long sourceentryid = next.getLong("sourceentryid");
            Long materiel_en = next.getLong("materiel");
            Long configurecode_en = next.getLong("configurecode");
            Long tracknumber_en = next.getLong("tracknumber");
            Long auxiliary_en = next.getLong("auxiliary");
            stringBuilder.append(materiel_en).append(".").append(configurecode_en).append(".").append(tracknumber_en).append(".").append(auxiliary_en);

            Long id = next.getLong("id");
            // Example: sourcebillid 100 with sourceentryid 200 is keyed as 200; with sourceentryid
            // 0 or null it is keyed as 100.
            if (sourceentryid != null && sourceentryid != 0L){
                sourcebillid = sourceentryid;
            }
            // A nonzero entry id therefore maps to itself here; rows without an entry id all share
            // one key, so only the last of them is kept.
            sourceentryidTosourcebillid.put(sourceentryid, sourcebillid);
            sourcebillidToscheduId.put(sourcebillid, id);
            sourcebillidToMessage.put(sourcebillid, stringBuilder.toString());
        }
        // Closed after the loop so the query's cursor is released before the maps are published.
        scheduledata.close();
        message.put("sourcebillidToscheduId", sourcebillidToscheduId);
        message.put("sourceentryidTosourcebillid", sourceentryidTosourcebillid);
        message.put("sourcebillidToMessage", sourcebillidToMessage);
    }

    /**
     * 将算法报告的结果拆分成需求订单和维护到排产计划数据里面
     *
     * @param orderIdToGroupIdMap 需求订单集合
     * @param groupToWorkcentre   排产计划中关联的工作中心集合
     * @param dataSet             算法报告结果result的dataSet
     */

    public List<Map<String, Object>> setScheduleBraningDataByReport(Map<Long, Long> orderIdToGroupIdMap,
                                                                    Map<Long, Long> groupToWorkcentre,
                                                                    DataSet dataSet) {

        // Returns only the data maps; a null DataSet yields an empty list rather than null.
        List<Map<String, Object>> scheduleDatas = new ArrayList<>(16);
        if (dataSet == null) {
            return scheduleDatas;
        }
        // Loaded once per call and consulted for every row to resolve the total work centre.
        Map<Long, Map<Long, Set<Long>>> orgWorkcenter = MPSScheduleUtils.getOrgWorkcenter();
//        所有算法传进参数的字段
        String[] fields = dataSet.getRowMeta().getFieldNames();
        // Keeps the full field list, because the per-row copy shrinks as fields are consumed; the
        // id and work centre checks below must see every field.
        List<String> initFiled = new ArrayList(Arrays.asList(fields));
        while (dataSet.hasNext()) {
            // Rebuilt for each row since putDataToMap removes each name it handles.
            ArrayList<String> fieldsList = new ArrayList<>(fields.length);
            Collections.addAll(fieldsList,fields);
            Row scheduleRowData = dataSet.next();
            Map<String, Object> entryMap = new HashMap(16);
            Map<String, Object> dataMap = new HashMap(16);

            //1.排产单据核心字段
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "production_org", "production_org", "org");
            // The three names are the row field, the entry key and the data key, e.g. row
            // "materiel_code" becomes data "materiel".
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "materiel_code", "materiel_code", "materiel");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "unit", "unit", "unit");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "sourcebillid", "source_order_billid", "sourcebillid");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "plan_order_billno", "source_order_billno", "sourcebillno");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "sourceentryid", "sourceentryid", "sourceentryid");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "sourcebillentryno", "sourcebillseq", "entryseq");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "billtype", "source_order_type", "sourcebilltype");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "requiredate", "demanddate", "demanddate");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "configure", "configurecode", "configurecode");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "tracknumber", "tracknumber", "tracknumber");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "order_num", "order_initial_qty", "orderqty");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "auxiliary", "auxiliary", "auxiliary");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "remark", "remark", "remark");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "orderpoolid", "orderpoolid", "orderpoolid");

            //2.其他字段
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "production_org", "production_org", "org");

            // Copies every field not yet consumed under its own name. It iterates a clone because
            // putDataToMap removes from fieldsList, which would break iteration over that same
            // list.
            if (fieldsList.size() != 0) {
                List<String> fieldsList_clone = new ArrayList<>(fieldsList);
                for (String filed : fieldsList_clone) {
                    putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, filed, filed, filed);
                }
            }

            Long groupId = null;

            // A nonzero sourceentryid is the order key. If sourcebillid is also set, e.g. bill 100
            // and entry 200, the data gets sourcebillid 200 and sourcebillid_old 100, and the
            // group is looked up under 200. The null checks run first so getLong is never unboxed
            // on a missing value.
            if (initFiled.contains("sourceentryid") && (scheduleRowData.get("sourceentryid") != null && scheduleRowData.getLong("sourceentryid") != 0)) {
                long billId = MPSScheduleUtils.getLongValue(scheduleRowData.get("sourceentryid"));
                if (initFiled.contains("sourcebillid") && (scheduleRowData.get("sourcebillid") != null && scheduleRowData.getLong("sourcebillid") != 0)) {
                    long billId_old = MPSScheduleUtils.getLongValue(scheduleRowData.get("sourcebillid"));
                    dataMap.put("sourcebillid_old", billId_old);
                    dataMap.put("sourcebillid", scheduleRowData.get("sourceentryid"));
                    entryMap.put("sourcebillid", scheduleRowData.get("sourceentryid"));
                }
                groupId = orderIdToGroupIdMap.get(billId);
            }else if (initFiled.contains("sourcebillid") && (scheduleRowData.get("sourcebillid") != null && scheduleRowData.getLong("sourcebillid") != 0)){
                long billId = MPSScheduleUtils.getLongValue(scheduleRowData.get("sourcebillid"));
                groupId = orderIdToGroupIdMap.get(billId);
            }
            //  维护排产数据的工作中心
            if (groupToWorkcentre != null && groupToWorkcentre.size() != 0) {
                Long workCentreId = null;
                // A work centre already present in the row overrides the group mapping; otherwise
                // a missing group or unmapped group leaves it null.
                if (initFiled.contains("workcenter") && scheduleRowData.get("workcenter") != null) {
                    workCentreId = MPSScheduleUtils.getLongValue(scheduleRowData.get("workcenter"));
                } else {
                    workCentreId = groupToWorkcentre.get(groupId);
                }
                Long org = MPSScheduleUtils.getLongValue(scheduleRowData.get("production_org"));
                Long totalWorkcenter = MPSScheduleUtils.getTotalWorkcenter(orgWorkcenter, workCentreId, org);
                entryMap.put("workcentre", workCentreId);
                dataMap.put("workcentre", workCentreId);
                // The total work centre defaults to the work centre itself and is replaced
                // whenever MPSScheduleUtils resolves one, even when the work centre came from the
                // row.
                entryMap.put("totalworkcentre", workCentreId);
                dataMap.put("totalworkcentre", workCentreId);
                if (totalWorkcenter != null) {
                    entryMap.put("totalworkcentre", totalWorkcenter);
                    dataMap.put("totalworkcentre", totalWorkcenter);
                }
                entryMap.put("group", groupId);
                dataMap.put("group", groupId);

                if (workCentreId == null) {
                    // The row is still added with this message, so callers must check "exception"
                    // rather than rely on the row being left out.
                    entryMap.put("exception", ResManager.loadKDString("不存在分组或者工作中心，分线失败。", "MPSBranchingCalculate_1", "mmc-mrp-mservice-controlnode", new Object[0]));
                    dataMap.put("exception", ResManager.loadKDString("不存在分组或者工作中心，分线失败。", "MPSBranchingCalculate_1", "mmc-mrp-mservice-controlnode", new Object[0]));
                }
            } else {
                entryMap.put("exception", ResManager.loadKDString("找不到分线规则。", "MPSBranchingCalculate_2", "mmc-mrp-mservice-controlnode", new Object[0]));
                dataMap.put("exception", ResManager.loadKDString("找不到分线规则。", "MPSBranchingCalculate_2", "mmc-mrp-mservice-controlnode", new Object[0]));
            }
            scheduleDatas.add(dataMap);
        }
        return scheduleDatas;
    }

    /**
     * 将算法报告的结果拆分成需求订单和维护到排产计划数据里面
     *
     * @param orderIdToGroupIdMap 需求订单集合
     * @param groupToWorkcentre   排产计划中关联的工作中心集合
     * @param plan                排产计划
     * @param dataSet             算法报告结果result的dataSet
     * @param message             返回的数据
     * @param runlog              运行日志
     */
    public void setScheduleBraningData(Map<Long, Long> orderIdToGroupIdMap, Map<Long, Long> groupToWorkcentre,
                                       DynamicObject plan, DataSet dataSet, Map<String, Object> message, DynamicObject runlog) {

        // The header carries the plan id, the run log number and the creation time, and is shared
        // by every entry produced in this call.
        Map<String, Object> poHeader = new HashMap<>(16);
        poHeader.put("scheduleplan", plan.getLong("id"));
        poHeader.put("pls_operationno", runlog.getString("number"));
        poHeader.put("createtime", new Date());

        List<Map<String, Object>> entrys = new ArrayList<>(16);
        // The org filter uses the run log from env, not the runlog parameter, which only supplies
        // the header number.
        DynamicObject runLog = env.getRunLog();
        Long createorg = runLog.getDynamicObject("createorg").getLong("id");

        // 排产单据
        List<Map<String, Object>> scheduleDatas = new ArrayList<>(16);
        Map<Long, Map<Long, Set<Long>>> orgWorkcenter = MPSScheduleUtils.getOrgWorkcenter();
        // Even with no DataSet the message gets all three keys with empty lists, so consumers can
        // read them without null checks.
        if (dataSet == null) {
            message.put("poHeader", poHeader);
            message.put("entrys", entrys);
            message.put("scheduleDatas", scheduleDatas);
            return;
        }
//        所有算法传进参数的字段
        String[] fields = dataSet.getRowMeta().getFieldNames();
        List<String> initFiled = new ArrayList(Arrays.asList(fields));

        while (dataSet.hasNext()) {
            ArrayList<String> fieldsList = new ArrayList<>(fields.length);
            Collections.addAll(fieldsList,fields);
            Row scheduleRowData = dataSet.next();
            Map<String, Object> entryMap = new HashMap(16);
            // 维护数据中心字段
            Map<String, Object> dataMap = new HashMap(16);

            // 跳过非当前创建组织的数据
            if (scheduleRowData.get("production_org") != null) {
                // Rows of another org are skipped entirely; rows with no production_org are kept.
                Long org = MPSScheduleUtils.getLongValue(scheduleRowData.get("production_org"));
                if (!createorg.equals(org)) {
                    continue;
                }
            }
            //1.排产单据核心字段
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "production_org", "production_org", "org");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "materiel_code", "materiel_code", "materiel");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "unit", "unit", "unit");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "sourcebillid", "source_order_billid", "sourcebillid");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "plan_order_billno", "source_order_billno", "sourcebillno");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "sourceentryid", "sourceentryid", "sourceentryid");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "sourcebillentryno", "sourcebillseq", "entryseq");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "billtype", "source_order_type", "sourcebilltype");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "requiredate", "demanddate", "demanddate");
            // Unlike the report variant, the configuration goes to the entry key "configurenum"
            // while the data key stays "configurecode".
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "configure", "configurenum", "configurecode");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "tracknumber", "tracknumber", "tracknumber");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "order_num", "order_initial_qty", "orderqty");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "auxiliary", "auxiliary", "auxiliary");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "remark", "remark", "remark");
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "orderpoolid", "orderpoolid", "orderpoolid");

            //2.计算数据
            putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, "mafulldate", "mafulldate", "mafulldate");

            // 其余字段按原字段名放入
            if (fieldsList.size() != 0) {
                List<String> fieldsList_clone = new ArrayList<>(fieldsList);
                for (String filed : fieldsList_clone) {
                    putDataToMap(entryMap, dataMap, fieldsList, scheduleRowData, filed, filed, filed);
                }
            }

            Long groupId = null;

            // Same key choice as the report variant: entry 200 over bill 100, with the bill id
            // kept as sourcebillid_old.
            if (initFiled.contains("sourceentryid") && (scheduleRowData.get("sourceentryid") != null && scheduleRowData.getLong("sourceentryid") != 0)) {
                long billId = MPSScheduleUtils.getLongValue(scheduleRowData.get("sourceentryid"));
                if (initFiled.contains("sourcebillid") && (scheduleRowData.get("sourcebillid") != null && scheduleRowData.getLong("sourcebillid") != 0)) {
                    long billId_old = MPSScheduleUtils.getLongValue(scheduleRowData.get("sourcebillid"));
                    dataMap.put("sourcebillid_old", billId_old);
                    dataMap.put("sourcebillid", scheduleRowData.get("sourceentryid"));
                    entryMap.put("sourcebillid", scheduleRowData.get("sourceentryid"));
                }
                groupId = orderIdToGroupIdMap.get(billId);
            }else if (initFiled.contains("sourcebillid") && (scheduleRowData.get("sourcebillid") != null && scheduleRowData.getLong("sourcebillid") != 0)){
                long billId = MPSScheduleUtils.getLongValue(scheduleRowData.get("sourcebillid"));
                groupId = orderIdToGroupIdMap.get(billId);
            }
            //  维护排产数据的工作中心
            if (groupToWorkcentre != null && groupToWorkcentre.size() != 0) {
                Long workCentreId = null;
                // A work centre given in the row wins over the group mapping.
                if (initFiled.contains("workcenter") && scheduleRowData.get("workcenter") != null){
                    workCentreId = MPSScheduleUtils.getLongValue(scheduleRowData.get("workcenter"));
                }else {
                    workCentreId = groupToWorkcentre.get(groupId);
                }
                Long org = MPSScheduleUtils.getLongValue(scheduleRowData.get("production_org"));
                Long totalWorkcenter = MPSScheduleUtils.getTotalWorkcenter(orgWorkcenter, workCentreId,org);
                entryMap.put("workcentre", workCentreId);
                dataMap.put("workcentre", workCentreId);
                entryMap.put("totalworkcentre", workCentreId);
                dataMap.put("totalworkcentre", workCentreId);
                // The resolved total work centre is applied only when the work centre came from
                // the group, so a work centre read from the row keeps itself as its total.
                if ((!initFiled.contains("workcenter") || scheduleRowData.get("workcenter") == null) && totalWorkcenter != null) {
                    entryMap.put("totalworkcentre", totalWorkcenter);
                    dataMap.put("totalworkcentre", totalWorkcenter);
                }
                entryMap.put("group", groupId);
                dataMap.put("group", groupId);

                // A null work centre, from an absent group or an unmapped one, marks the row but
                // does not drop it.
                if (workCentreId == null) {
                    entryMap.put("exception", ResManager.loadKDString("不存在分组或者工作中心，分线失败。", "MPSBranchingCalculate_1", "mmc-mrp-mservice-controlnode", new Object[0]));
                    dataMap.put("exception", ResManager.loadKDString("不存在分组或者工作中心，分线失败。", "MPSBranchingCalculate_1", "mmc-mrp-mservice-controlnode", new Object[0]));
                }
            } else {
                // Unlike the report variant, a missing rule set is recorded with the same message
                // as a missing work centre.
                entryMap.put("exception", ResManager.loadKDString("不存在分组或者工作中心，分线失败。", "MPSBranchingCalculate_1", "mmc-mrp-mservice-controlnode", new Object[0]));
                dataMap.put("exception", ResManager.loadKDString("不存在分组或者工作中心，分线失败。", "MPSBranchingCalculate_1", "mmc-mrp-mservice-controlnode", new Object[0]));
            }

            // 将剩余字段的值，放入数据中
            for (String s : fieldsList) {
                // Copies any field still left in the per-row list under its own name into both
                // maps.
                entryMap.put(s, scheduleRowData.get(s));
                dataMap.put(s,  scheduleRowData.get(s));
            }

            // 每一条需求组的数据为一排产数据
            entrys.add(entryMap);
            // Stored as Character values, not strings; every row gets the same status, enable flag
            // and the plan id as planprogram.
            dataMap.put("status",'C');
            dataMap.put("enable",'1');
            dataMap.put("planprogram", plan.getLong("id"));
            scheduleDatas.add(dataMap);
        }

        message.put("poHeader", poHeader);
        message.put("entrys", entrys);
        message.put("scheduleDatas", scheduleDatas);
    }

    /**
     * Acts only while the field is still in the per-row list and then removes it, so each field is
     * copied once and any later call for the same name does nothing. A null value is still stored
     * under both keys.
     */
    private void putDataToMap(Map<String, Object> entryMap, Map<String, Object> dataMap, List<String> fieldsList, Row scheduleRowData, String filed, String entryMapKey, String dataMapKey) {
        if (fieldsList.contains(filed)) {
            Object value = scheduleRowData.get(filed);

            entryMap.put(entryMapKey, value);
            dataMap.put(dataMapKey, value);
            fieldsList.remove(filed);
        }
    }

    /**
     * 需求订单
     *
     * @param dataSet
     * @param sourcebillid
     * @param sourceentryid
     * @return List<Map<String, Object>>
     */
    public List<Map<String, Object>> getScheduleOrderList(DataSet dataSet,List<Long> sourcebillid , List<Long> sourceentryid) {
        // Hands the DataSet and both id lists to MPSScheduleUtils.getScheduleOrder and returns its
        // order list as is.
        return MPSScheduleUtils.getScheduleOrder(dataSet,sourcebillid,sourceentryid);
    }

    /**
     * 源数据汇总到需求组（或 分组定义）
     *
     * @param scheduleOrderList 需求订单
     * @param isError
     * @param moreGroupOrderId
     * @return Map<Long, Long> 需求组
     */
    public Map<Long, Long> getOrderToGroup(List<Map<String, Object>> scheduleOrderList, boolean isError, List<Long> moreGroupOrderId) {
        Map<Long, Long> orderToMatType = new HashMap<>(scheduleOrderList.size());
        // Resolves each order id to a group definition id; isError and moreGroupOrderId are passed
        // through unchanged.
        Map<Long, Long> orderIdToGroupDefindIdMap = MPSScheduleUtils.getOrderToGroupMap(scheduleOrderList, orderToMatType, isError,moreGroupOrderId);

        Map<Long, Long> orderIdToGroupIdMap = new HashMap<>(orderIdToGroupDefindIdMap.size());
        // 需求组查询
        DynamicObjectCollection intensiveColl = MPSScheduleUtils.queryIntensiveColl(orderIdToGroupDefindIdMap);
        Map<String, Object> capacityMessage = new HashMap<>(8);
        MPSScheduleUtils.getGroupAndGroupDefineRelation(intensiveColl, capacityMessage);
        // 获取分组定义对应的分组
        Map<Long, Long> groupDefineToGroupMap = (Map<Long, Long>) capacityMessage.get("groupDefineToGroupMap");

        //3.根据订单与分组明细的关系获取订单对应的分组id
        for (Map.Entry<Long, Long> mapEntry : orderIdToGroupDefindIdMap.entrySet()) {
            Long key = mapEntry.getKey();
            Long value = mapEntry.getValue();
            // Example: order 7 with definition 30 and 30 mapped to group 500 gives 7 to 500; a
            // definition with no group gives a null value, which later leaves the work centre
            // unresolved.
            orderIdToGroupIdMap.put(key, groupDefineToGroupMap.get(value));
        }

        return orderIdToGroupIdMap;
    }
}
