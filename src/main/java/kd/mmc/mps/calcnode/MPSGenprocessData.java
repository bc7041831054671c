/*
 * Saves the outcome of a branching calculation held in a result map. It loads the existing
 * mps_scheduledata rows whose ids are values of sourcebillidToscheduId and keys them by source
 * entry id. It writes one mps_schedulecalcdetail record with one entry per item in "entrys". Each
 * "scheduleDatas" map then becomes either an update of an existing pending row or a new numbered
 * row. Sources not reached by this run are queued for deletion or flagged abnormal, deletions run
 * before the save, and the counts are appended to the caller's StringBuilder.
 */
package kd.mmc.mps.calcnode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MPSGenprocessData {
    public void mpsGenprocessData(Map<String, Object> mpsGenprocessMessage, StringBuilder messageTip) {
        // Maps each source entry id to the id of its existing pending row; entries are removed as
        // the loop below handles them, so afterwards the map holds only sources absent from this
        // run.
        Map<Long, Long> sourceentryidToscheduId = (Map<Long, Long>) mpsGenprocessMessage.get("sourcebillidToscheduId");
        // Holds, per source entry id, the stored material.config.track.aux key that is compared at
        // the consistency check below.
        Map<Long, String> sourceentryidToMessage = (Map<Long, String>) mpsGenprocessMessage.get("sourcebillidToMessage");
        Map<Object, DynamicObject> scheduData = BusinessDataServiceHelper.loadFromCache("mps_scheduledata", new QFilter[]{
                new QFilter("id", "in", sourceentryidToscheduId.values())});
        // Filled by getExitSourcebillId, which skips loaded rows without entries, so a source can
        // be in the id map but missing here.
        Map<Long, DynamicObject> sourceentryidToDyn = new HashMap(sourceentryidToscheduId.size());
        getExitSourcebillId(scheduData,sourceentryidToDyn);
        if (mpsGenprocessMessage.size() != 0) {
            //1.构建计算日志头数据
            ORM orm = ORM.create();
            Map<String, Object> poHeader = (Map<String, Object>) mpsGenprocessMessage.get("poHeader");
            DynamicObject calDetail = orm.newDynamicObject("mps_schedulecalcdetail");
            // Only keys that exist as properties on the entity are copied; other keys in poHeader
            // are ignored.
            setFieldValue(calDetail, poHeader);
            // 2.构建计算日志明细数据
            List<Map<String, Object>> entryList = (List<Map<String, Object>>) mpsGenprocessMessage.get("entrys");
            for (Map<String, Object> entryMap : entryList) {
                // 计算日志明细数据
                DynamicObject calDetailEntry = newDynamicObject(orm, "mps_schedulecalcdetail.entryentity");
                // The parent is set before the fields are copied and the entry is added to the
                // header's collection.
                calDetailEntry.setParent(calDetail);
                setFieldValue(calDetailEntry, entryMap);

                calDetail.getDynamicObjectCollection("entryentity").add(calDetailEntry);
            }

            // 3.保存计算日志
            SaveServiceHelper.save(new DynamicObject[]{calDetail});
            // The count reported is the number of detail entries, not the number of header
            // records.
            messageTip.append(ResManager.loadKDString("明细表数据：", "MPSGenprocessData_4", "mmc-mps-mservice-calcnode"))
                    .append(entryList.size()).append("\n");
        }

        // 4.构建待排产数据
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) mpsGenprocessMessage.get("scheduleDatas");
        // Rows are built, deleted or saved only for a non-empty list; with an empty list, existing
        // pending rows are left untouched even when no source covers them.
        if (dataList.size() != 0) {
            // Collects ids of pending rows, the values of the id map, not source ids.
            List<Long> deleteData = new ArrayList(8);
            //待排产表数据
            ORM orm = ORM.create();
            // A throwaway object that only feeds the code rule when reserving numbers.
            DynamicObject scheduledata_number = newDynamicObject(orm, "mps_scheduledata");
            // As many numbers are reserved as there are incoming rows, but only new rows use one;
            // i counts new rows, so batchNumber[i] stays within the array.
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("mps_scheduledata", scheduledata_number, "", dataList.size());
            List<DynamicObject> sortDetails = new ArrayList(dataList.size());
            int i = 0;
            // Reused for every row and cleared with setLength(0) before each key is built.
            StringBuilder stringBuilder = new StringBuilder();
            for (Map<String, Object> dataMap : dataList) {
                // A fresh object is made on every pass, but it is added to the save list only in
                // the new-row branch.
                DynamicObject scheduledata = newDynamicObject(orm, "mps_scheduledata");
                // The incoming sourcebillid is the lookup key into the maps keyed by source entry
                // id.
                Long sourceentryid = (Long) dataMap.get("sourcebillid");
                // Existing source: the row is updated only while its status is A or C; rows in any
                // other status, and rows without entries or not loaded, are left as they are but
                // still taken off the pending map.
                if (sourceentryidToscheduId.containsKey(sourceentryid)) {
                    //走更新的逻辑
                    DynamicObject dynamicObject = sourceentryidToDyn.get(sourceentryid);
                    // Guards rows that were not loaded or had no entries; their status is null, so
                    // they match neither A nor C.
                    String schedustatus = dynamicObject == null ? null : dynamicObject.getString("schedustatus");
                    BigDecimal plsqty = dynamicObject == null ? null : dynamicObject.getBigDecimal("plsqty");
                    // Updatable rows are reset to status A and have their return reason and date
                    // cleared before their quantities are checked.
                    if ("A".equals(schedustatus)||"C".equals(schedustatus)){
                        dynamicObject.set("schedustatus","A");
                        dynamicObject.set("returnreason","");
                        dynamicObject.set("returndate",null);
                        // A plsqty of zero means nothing is planned yet, so the row is overwritten
                        // from the incoming map. The final arrangedqty is orderqty − plsqty; for
                        // example, orderqty 50 gives 50.
                        if (BigDecimal.ZERO.compareTo(plsqty) == 0) {
                            //正异常
                            //更新异常
                            dynamicObject.set("abnormal", false);
                            dynamicObject.set("exception", "");
                            setFieldValue(dynamicObject, dataMap);
                            dynamicObject.set("arrangedqty", BigDecimal.ZERO.subtract(plsqty));
                            // Read after setFieldValue, so it is the incoming orderqty whenever
                            // the map carries one.
                            BigDecimal orderqty = dynamicObject.getBigDecimal("orderqty");
                            dynamicObject.set("arrangedqty", orderqty.subtract(plsqty));
                            dynamicObject.set("schedustatus", "A");
                            DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
                            for (DynamicObject entryentity : entryentitys) {
                                setEntryFieldValue(entryentity, dataMap);
                            }
                            sortDetails.add(dynamicObject);
                        } else if (BigDecimal.ZERO.compareTo(plsqty) < 0) {
                            //负异常
                            BigDecimal orderqty = dynamicObject.getBigDecimal("orderqty");
                            //1.已排订单的源头在更新数据中是否存在，如果存在更新，如果不存在置为异常
                            stringBuilder.setLength(0);
                            Object materiel_en = dataMap.get("materiel");
                            if (materiel_en==null){
                                materiel_en=0L;
                            }
                            Object configurecode_en = dataMap.get("configurecode");
                            if (configurecode_en==null){
                                configurecode_en=0L;
                            }
                            Object tracknumber_en = dataMap.get("tracknumber");
                            if (tracknumber_en==null){
                                tracknumber_en=0L;
                            }
                            Object auxiliary_en = dataMap.get("auxiliary");
                            if (auxiliary_en==null){
                                auxiliary_en=0L;
                            }
                            stringBuilder.append(materiel_en).append(".").append(configurecode_en).append(".").append(tracknumber_en).append(".").append(auxiliary_en);
                            String message = sourceentryidToMessage.get(sourceentryid);
                            // On a match, the row's fields and entries are refreshed from the
                            // incoming map and the abnormal flag is cleared. On a mismatch, only
                            // the entries are refreshed and the row is flagged.
                            if (message.equals(stringBuilder.toString())) {
                                //更新
                                setFieldValue(dynamicObject, dataMap);
                                dynamicObject.set("abnormal", false);
                                dynamicObject.set("exception", "");
                                DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
                                for (DynamicObject entryentity : entryentitys) {
                                    setEntryFieldValue(entryentity, dataMap);
                                }
                            } else {
                                dynamicObject.set("abnormal", true);
                                dynamicObject.set("exception", ResManager.loadKDString("物料+配置号+跟踪号+辅助属性和分录数据不一致。", "MPSGenprocessData_1", "mmc-mps-mservice"));
                                // The mismatch text is appended to any exception already in the
                                // incoming map, so entries whose type has exception_en carry it
                                // too.
                                Object exception = dataMap.get("exception");
                                if (exception != null) {
                                    exception = exception.toString() + ResManager.loadKDString("物料+配置号+跟踪号+辅助属性和分录数据不一致。", "MPSGenprocessData_1", "mmc-mps-mservice");
                                    dataMap.put("exception", exception);
                                } else {
                                    dataMap.put("exception", ResManager.loadKDString("物料+配置号+跟踪号+辅助属性和分录数据不一致。", "MPSGenprocessData_1", "mmc-mps-mservice"));
                                }
                                DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
                                for (DynamicObject entryentity : entryentitys) {
                                    setEntryFieldValue(entryentity, dataMap);
                                }
                            }
                            //2。当订单数量小于计划数量，置为异常
                            if (dataMap.containsKey("orderqty")) {
                                orderqty = (BigDecimal) dataMap.get("orderqty");
                            }
                            // Demand below the planned quantity lowers the stored orderqty, marks
                            // the row abnormal and appends the shortage text to any exception set
                            // above.
                            if (orderqty.compareTo(plsqty) < 0) {
                                dynamicObject.set("orderqty", orderqty);
                                scheduledata.set("arrangedqty", orderqty.subtract(plsqty));
                                dynamicObject.set("abnormal", true);
                                String exception = dynamicObject.getString("exception");
                                if (exception != null && !exception.isEmpty()) {
                                    exception = exception + ResManager.loadKDString("需求数据小于已排数量。", "MPSGenprocessData_3", "mmc-mps-mservice");
                                } else {
                                    exception = ResManager.loadKDString("需求数据小于已排数量。", "MPSGenprocessData_3", "mmc-mps-mservice");
                                }
                                dynamicObject.set("exception", exception);
                                DynamicObjectCollection entryentitys = scheduledata.getDynamicObjectCollection("entryentity");
                                for (DynamicObject entryentity : entryentitys) {
                                    setEntryFieldValue(entryentity, dataMap);
                                }
                            }
                            // Recomputed from the row's final orderqty; for example, orderqty 30
                            // and plsqty 40 give −10.
                            dynamicObject.set("arrangedqty", dynamicObject.getBigDecimal("orderqty").subtract(plsqty));
                            sortDetails.add(dynamicObject);
                        }
                    }
                    //判断源头在待排产中是否存在？
                    sourceentryidToscheduId.remove(sourceentryid);
                } else {
                    //走新增的逻辑
                    setFieldValue(scheduledata, dataMap);
                    // New rows start in status A and take the next reserved number.
                    scheduledata.set("schedustatus", "A");
                    scheduledata.set("number", batchNumber[i]);
                    // Each new row gets exactly one entry, filled from the same incoming map.
                    DynamicObject entryentity = newDynamicObject(orm, "mps_scheduledata.entryentity");
                    entryentity.setParent(scheduledata);
                    setEntryFieldValue(entryentity, dataMap);
                    scheduledata.getDynamicObjectCollection("entryentity").add(entryentity);
                    //待排产的已排数量 = 订单数量 - 计划数量（剩余需求）
                    BigDecimal plsqty = scheduledata.getBigDecimal("plsqty");
                    BigDecimal orderqty = scheduledata.getBigDecimal("orderqty");
                    scheduledata.set("arrangedqty", orderqty.subtract(plsqty));
                    sortDetails.add(scheduledata);
                    i++;
                }
            }
            //待排产中存在已冲完和冲多的数据，记录待删除的源头。
            for (Map.Entry<Long, Long> mapEntry : sourceentryidToscheduId.entrySet()) {
                Long key = mapEntry.getKey();
                Long value = mapEntry.getValue();
                DynamicObject dynamicObject = sourceentryidToDyn.get(key);
                // Sources with no loaded row are skipped, neither deleted nor flagged.
                if(dynamicObject==null){
                    continue;
                }
                String schedustatus = dynamicObject.getString("schedustatus");
                BigDecimal plsqty = dynamicObject.getBigDecimal("plsqty");
                // In status A, a zero plsqty queues the row for deletion. A positive plsqty keeps
                // the row with orderqty 0, arrangedqty −plsqty (plsqty 20 gives −20), the abnormal
                // flag and orderqty_en 0 on each entry. Status C rows are deleted whatever their
                // plsqty, and rows in other statuses are left alone.
                if ("A".equals(schedustatus)) {
                    if (BigDecimal.ZERO.compareTo(plsqty) == 0) {
                        //如果排程状态为未排产，且正常的待排单据如果本次计算不包含该单据，说明该需求已冲完,记录删除源头id。
                        deleteData.add(value);
                    } else if (BigDecimal.ZERO.compareTo(plsqty) < 0) {
                        //如果排程状态为未排产，且异常的待排单据如果本次计算不包含该单据，该源头异常为源头数据不存在
                        dynamicObject.set("orderqty", BigDecimal.ZERO);
                        dynamicObject.set("arrangedqty", BigDecimal.ZERO.subtract(plsqty));
                        dynamicObject.set("abnormal", true);
                        DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
                        dynamicObject.set("exception", ResManager.loadKDString("需求来源数据不存在。", "MPSGenprocessData_2", "mmc-mps-mservice"));
                        for (DynamicObject entryentity : entryentitys) {
                            entryentity.set("orderqty_en", BigDecimal.ZERO);
                        }
                        sortDetails.add(dynamicObject);
                    }
                } else if ("C".equals(schedustatus)) {
                    //如果排程状态为排产中，且正常的待排单据如果本次计算不包含该单据，说明该需求已冲完,记录删除源头id。
                    deleteData.add(value);
                }
            }
            //5.处理销毁数据
            //删除不用的销毁数据（如果需求变为0，那么直接删除这一条待排产数据即可）
            DeleteServiceHelper.delete("mps_scheduledata", new QFilter[]{new QFilter("id", "in", deleteData)});
            //6.保存数据
            SaveServiceHelper.save(sortDetails.toArray(new DynamicObject[0]));
            // The saved count includes both updated and new rows.
            messageTip.append(ResManager.loadKDString("待排产保存数据量：", "MPSGenprocessData_5", "mmc-mps-mservice-calcnode")).append(sortDetails.size()).append("\n");
            messageTip.append(ResManager.loadKDString("待排产删除数据量：", "MPSGenprocessData_6", "mmc-mps-mservice-calcnode")).append(deleteData.size()).append("\n");
        }

    }


    /**
     * 待排产设置明细数据分录
     *
     * @param dynamicObject 待排产分录
     * @param dataMap       分录数据
     */
    private void setEntryFieldValue(DynamicObject dynamicObject, Map<String, Object> dataMap) {

        // Each map key goes to the entry field named key + "_en" when that property exists; for
        // example, orderqty goes to orderqty_en. When sourcebillid_old is present, its value goes
        // to sourcebillid_en and the plain sourcebillid is skipped.
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();

        for (Map.Entry<String, Object> fieldEntry : dataMap.entrySet()) {
            String filed = fieldEntry.getKey();
            Object value = fieldEntry.getValue();
            if (dataMap.containsKey("sourcebillid_old")) {
                if ("sourcebillid".equals(filed)) {
                    continue;
                }
                if ("sourcebillid_old".equals(filed)) {
                    filed = "sourcebillid";
                }
            }
            if (properties.get(filed + "_en") != null) {
                dynamicObject.set(filed + "_en", value);
            }

        }
    }

    /**
     * 设置字段值
     *
     * @param dynamicObject 待排产表
     * @param fieldMap      数据
     */
    private void setFieldValue(DynamicObject dynamicObject, Map<String, Object> fieldMap) {
        // Uses the same sourcebillid_old renaming as setEntryFieldValue, and copies only keys that
        // exist as properties on the entity.
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
        for (Map.Entry<String, Object> fieldEntry : fieldMap.entrySet()) {
            String filed = fieldEntry.getKey();
            if (fieldMap.containsKey("sourcebillid_old")) {
                if ("sourcebillid".equals(filed)) {
                    continue;
                }
                if ("sourcebillid_old".equals(filed)) {
                    filed = "sourcebillid";
                }
            }
            if (dynamicObjectType.getProperty(filed) != null) {
                // workcentre and totalworkcentre are filled only while empty, so a work center
                // already on an existing row is kept.
                if ("workcentre".equals(filed)) {
                    if (dynamicObject.get(filed) == null) {
                        dynamicObject.set(filed, fieldEntry.getValue());
                    }
                } else if ("totalworkcentre".equals(filed)) {
                    if (dynamicObject.get(filed) == null) {
                        dynamicObject.set(filed, fieldEntry.getValue());
                    }
                } else if ("remark".equals(filed)) {
                    if (dynamicObjectType.getProperty(filed) != null) {
                        //备注字段存在超过30个字符的情况，排产备注30个字符，备注需要特殊处理
                        dynamicObject.set(filed, fieldEntry.getValue());
                        if (fieldEntry.getValue() != null) {
                            String s = fieldEntry.getValue().toString();
                            // A remark longer than 30 characters is cut to 27 plus "..." (30 in
                            // all); the full text always goes to remark_tag.
                            if (s.length() > 30) {
                                String substring = s.substring(0, 27);
                                dynamicObject.set(filed, substring + "...");
                            }
                        }

                        dynamicObject.set(filed + "_tag", fieldEntry.getValue());
                    }
                } else {
                    dynamicObject.set(filed, fieldEntry.getValue());
                }
            }
        }
        //排产日期需要置为null
        if (!fieldMap.containsKey("mafulldate")) {
            // Whenever the map has no mafulldate, the date is cleared, so an update from a map
            // without that key resets any scheduled date.
            DynamicProperty mafulldate = dynamicObjectType.getProperty("mafulldate");
            if (mafulldate != null) {
                dynamicObject.set("mafulldate", null);
            }
        }
    }

    private DynamicObject newDynamicObject(ORM orm, String entityName) {
        return orm.newDynamicObject(entityName);
    }

    /**
     * Keys each loaded row by sourceentryid, or by sourcebillid when that is null or zero. Rows
     * without entries are skipped, and when two rows share a key the last one iterated wins.
     */
    public void getExitSourcebillId(Map<Object, DynamicObject> scheduData, Map<Long, DynamicObject> sourceentryidToDyn) {
        for (DynamicObject dynamicObject : scheduData.values()) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (entryentity == null || entryentity.size() == 0) {
                continue;
            }
            Long sourceentryid = dynamicObject.getLong("sourceentryid");
            if (sourceentryid == null || sourceentryid == 0) {
                sourceentryid = dynamicObject.getLong("sourcebillid");
            }
            sourceentryidToDyn.put(sourceentryid, dynamicObject);
        }
    }
}
