/*
 * Shared helpers for the master production scheduling run. They turn order data sets into field
 * maps, match orders to group definitions and then to intensive groups, bucket orders by group,
 * and spread each day's scheduled quantity over shift time slots. Lookups use QueryServiceHelper
 * against the work center, material, configuration code, group definition and intensive group
 * entities. Ids pass through getLongValue, so a null or unparsable id becomes 0 and is skipped.
 * The outputs of getScheduleOrder, getOrderToGroupMap, queryIntensiveColl and
 * getGroupAndGroupDefineRelation fit as inputs to the next step, ending in orderGrouping. The only
 * shared state is one cached Redis client.
 */
package kd.mmc.mps.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.model.CapacityRateModel;
import kd.mmc.mps.common.model.ReduOrderModel;
import redis.clients.jedis.Jedis;

/**
 * 排程计算的公共方法：订单、分组、工作中心、时间段等。
 */
public final class MPSScheduleUtils {

    /**
     * Resource project name passed to ResManager.loadKDString together with the message key of the
     * multiple-match error.
     */
    private static final String PROJECT = "mmc-mps-common";

    /** 工作中心 */
    private static final String WORKCENTRE = "mpdm_workcentre";
    /** 物料 */
    private static final String MATERIAL = "bd_material";
    /** 配置号 */
    private static final String CONFIGUREDCODE = "bd_configuredcode";
    /** 分组定义 */
    private static final String GROUPDEFINE = "mps_groupdefine";
    /** 集约分组 */
    private static final String INTENSIVEGROUP = "mps_intensivegroup";

    /** 一天的毫秒数 */
    private static final long DAY_MILLIS = 24L * 3600L * 1000L;

    /** Redis 客户端，创建一次后重复使用 */
    private static Jedis jedis;

    /**
     * Private constructor, because every member is static and no instances are made.
     */
    private MPSScheduleUtils() {
    }

    /**
     * 取Long值：数字、数字字符串、基础资料（取其id）；null、空串或无法识别的值为0。
     *
     * @param value 值
     * @return Long值，不为null
     */
    public static Long getLongValue(Object value) {
        if (value == null) {
            return 0L;
        }
        // A Long is returned as it is before the general Number branch below.
        if (value instanceof Long) {
            return (Long) value;
        }
        // Other numeric types are truncated toward zero; for example, a Double of 3.9 gives 3.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // A DynamicObject is reduced to its primary key and converted recursively, so a key held
        // as a string or number still yields a Long.
        if (value instanceof DynamicObject) {
            return getLongValue(((DynamicObject) value).getPkValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        // Parsing through BigDecimal accepts decimals and exponents: "12.7" gives 12 and "1E3"
        // gives 1000. longValue drops the fraction, and for a value beyond the long range it keeps
        // only the low-order 64 bits.
        try {
            return new BigDecimal(s).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 组织下的产线（总工作中心）及其分装工作中心：组织id - 产线id - 分装工作中心id集合。
     * 有上级（parent）的工作中心属于该上级产线，按其所在组织归集。
     *
     * @return 组织/产线/分装工作中心
     */
    public static Map<Long, Map<Long, Set<Long>>> getOrgWorkcenter() {
        Map<Long, Map<Long, Set<Long>>> orgWorkcenter = new HashMap<>(8);
        // Reads every work center with no filter, ordered by id, so each line's set is filled in
        // ascending id order.
        DataSet dataSet = QueryServiceHelper.queryDataSet("MPSScheduleUtils.getOrgWorkcenter", WORKCENTRE,
                "id,org,parent", null, "id");
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long parent = getLongValue(row.get("parent"));
            // Top-level work centers (parent null or 0) are skipped, so a line appears in the map
            // only as the key of its children.
            if (parent == 0L) {
                continue;
            }
            // Grouping uses the child's own org, so a line whose children belong to two orgs
            // appears under both of them.
            Long org = getLongValue(row.get("org"));
            Long id = getLongValue(row.get("id"));
            orgWorkcenter.computeIfAbsent(org, k -> new HashMap<>(8))
                    .computeIfAbsent(parent, k -> new LinkedHashSet<>(8)).add(id);
        }
        return orgWorkcenter;
    }

    /**
     * 工作中心在组织下所属的产线（总工作中心）。
     *
     * @param orgWorkcenter 组织/产线/分装工作中心，见 {@link #getOrgWorkcenter()}
     * @param workcenterId  工作中心
     * @param org           组织
     * @return 产线id；找不到或参数为空、为0时为null
     */
    public static Long getTotalWorkcenter(Map<Long, Map<Long, Set<Long>>> orgWorkcenter, Long workcenterId, Long org) {
        // 0 is treated like null, because getLongValue turns a missing id into 0.
        if (orgWorkcenter == null || workcenterId == null || workcenterId == 0L || org == null || org == 0L) {
            return null;
        }
        Map<Long, Set<Long>> lineToWorkcenters = orgWorkcenter.get(org);
        if (lineToWorkcenters == null) {
            return null;
        }
        // Linear scan of the org's lines that returns the first line whose child set contains the
        // work center.
        for (Map.Entry<Long, Set<Long>> entry : lineToWorkcenters.entrySet()) {
            if (entry.getValue().contains(workcenterId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 需求订单：数据集副本的每一行为一个map（每个字段一个键）。分录id不为0时，分录id替换sourcebillid，
     * 原单据id保存在sourcebillid_old中。数据集本身不被读取，调用方可以再次使用。
     *
     * @param dataSet       订单数据集
     * @param sourcebillid  填入各行的单据id
     * @param sourceentryid 填入各行的分录id
     * @return 订单列表，数据集为null时为空列表
     */
    public static List<Map<String, Object>> getScheduleOrder(DataSet dataSet, List<Long> sourcebillid,
                                                             List<Long> sourceentryid) {
        List<Map<String, Object>> scheduleOrderList = new ArrayList<>(16);
        if (dataSet == null) {
            return scheduleOrderList;
        }
        // Without the copy, this loop would consume the caller's data set, because a DataSet is
        // read forward only once.
        DataSet copy = dataSet.copy();
        // Every field of the row metadata becomes a map key, so each map holds whatever columns
        // the query selected.
        String[] fieldNames = copy.getRowMeta().getFieldNames();
        while (copy.hasNext()) {
            Row row = copy.next();
            Map<String, Object> order = new HashMap<>(fieldNames.length * 2);
            for (String fieldName : fieldNames) {
                order.put(fieldName, row.get(fieldName));
            }
            // A missing or non-numeric id reads as 0, which keeps it out of the id lists below.
            Long billId = getLongValue(order.get("sourcebillid"));
            Long entryId = getLongValue(order.get("sourceentryid"));
            // Each row adds its bill id, so a bill with three entries is added three times; the
            // list is not deduplicated.
            if (billId != 0L && sourcebillid != null) {
                sourcebillid.add(billId);
            }
            // Example: sourcebillid 100 with sourceentryid 501 becomes sourcebillid 501 and
            // sourcebillid_old 100, so later steps keyed by sourcebillid work per entry. A row
            // whose entry id is 0 keeps 100 and gets no sourcebillid_old.
            if (entryId != 0L) {
                if (sourceentryid != null) {
                    sourceentryid.add(entryId);
                }
                // 有订单分录时保留原单据id，并用分录id替换sourcebillid
                order.put("sourcebillid_old", order.get("sourcebillid"));
                // Copies the raw entry value rather than the Long from getLongValue, so the key
                // keeps the type the data set returned.
                order.put("sourcebillid", order.get("sourceentryid"));
            }
            scheduleOrderList.add(order);
        }
        return scheduleOrderList;
    }

    /**
     * 订单匹配分组定义：生产组织下已审核、可用的分组定义，按物料或物料分组匹配。
     * 匹配到多个分组定义的订单取id最小的一个，并记入moreGroupOrderId（isError为true时报错）。
     *
     * @param scheduleOrderList 订单（sourcebillid、materiel_code、production_org）
     * @param orderToMatType    填入订单 - 物料分组
     * @param isError           匹配到多个分组定义时是否报错
     * @param moreGroupOrderId  填入匹配到多个分组定义的订单
     * @return 订单 - 分组定义，未匹配的订单不在其中
     */
    public static Map<Long, Long> getOrderToGroupMap(List<Map<String, Object>> scheduleOrderList,
                                                     Map<Long, Long> orderToMatType, boolean isError,
                                                     List<Long> moreGroupOrderId) {
        Map<Long, Long> orderToGroupDefine = new HashMap<>(16);
        // An empty input skips all queries.
        if (scheduleOrderList == null || scheduleOrderList.isEmpty()) {
            return orderToGroupDefine;
        }
        // Distinct orgs and materials are collected so that each entity is queried once, with a
        // single IN filter.
        Set<Long> orgIds = new LinkedHashSet<>(16);
        Set<Long> materialIds = new LinkedHashSet<>(16);
        for (Map<String, Object> order : scheduleOrderList) {
            Long org = getLongValue(order.get("production_org"));
            if (org != 0L) {
                orgIds.add(org);
            }
            Long material = getLongValue(order.get("materiel_code"));
            if (material != 0L) {
                materialIds.add(material);
            }
        }
        // 物料 - 物料分组
        Map<Long, Long> materialToGroup = new HashMap<>(materialIds.size() * 2 + 1);
        if (!materialIds.isEmpty()) {
            // A material the query does not return has no group entry, so its orders can match
            // only through the material itself.
            DynamicObjectCollection materials = QueryServiceHelper.query(MATERIAL, "id,group",
                    new QFilter[]{new QFilter("id", "in", materialIds)});
            for (DynamicObject material : materials) {
                materialToGroup.put(material.getLong("id"), material.getLong("group"));
            }
        }
        // 组织 - 分组定义（按id升序）
        Map<Long, List<GroupDefine>> orgToDefines = new HashMap<>(8);
        if (!orgIds.isEmpty()) {
            // Only definitions created by the orders' orgs that also pass the status and enable
            // filters are read.
            DynamicObjectCollection defines = QueryServiceHelper.query(GROUPDEFINE,
                    "id,number,createorg,entryentity.material,entryentity.materialgroup",
                    new QFilter[]{new QFilter("createorg", "in", orgIds), new QFilter("status", "=", "C"),
                            new QFilter("enable", "=", "1")});
            // Sorting by id fixes the order of each org's list, which is what makes matched.get(0)
            // below the definition with the smallest id.
            List<DynamicObject> sorted = new ArrayList<>(defines);
            sorted.sort(Comparator.comparingLong(d -> d.getLong("id")));
            for (DynamicObject define : sorted) {
                GroupDefine groupDefine = new GroupDefine(define.getLong("id"), define.getString("number"));
                // Blank entry cells (0) are not stored, so they never count as a match.
                for (DynamicObject entry : define.getDynamicObjectCollection("entryentity")) {
                    long material = entry.getLong("material");
                    if (material != 0L) {
                        groupDefine.materials.add(material);
                    }
                    long materialGroup = entry.getLong("materialgroup");
                    if (materialGroup != 0L) {
                        groupDefine.materialGroups.add(materialGroup);
                    }
                }
                // Definitions are keyed by their creating org, which is compared with the order's
                // production_org below.
                orgToDefines.computeIfAbsent(define.getLong("createorg"), k -> new ArrayList<>(8)).add(groupDefine);
            }
        }
        for (Map<String, Object> order : scheduleOrderList) {
            // sourcebillid holds the entry id where getScheduleOrder replaced it, so in that case
            // the results are per entry.
            Long orderId = getLongValue(order.get("sourcebillid"));
            if (orderId == 0L) {
                continue;
            }
            Long material = getLongValue(order.get("materiel_code"));
            Long materialGroup = materialToGroup.get(material);
            // The material group is recorded for the order even when no definition matches or the
            // org has none.
            if (materialGroup != null && materialGroup != 0L && orderToMatType != null) {
                orderToMatType.put(orderId, materialGroup);
            }
            // Orders of an org with no definitions are left out of the result.
            List<GroupDefine> defines = orgToDefines.get(getLongValue(order.get("production_org")));
            if (defines == null) {
                continue;
            }
            List<GroupDefine> matched = new ArrayList<>(2);
            for (GroupDefine define : defines) {
                // Either the material or the material's group is enough for a match. Example:
                // material 7 in group 3 matches both a definition listing material 7 and another
                // listing group 3, giving two matches.
                if ((material != 0L && define.materials.contains(material))
                        || (materialGroup != null && materialGroup != 0L && define.materialGroups.contains(materialGroup))) {
                    matched.add(define);
                }
            }
            if (matched.isEmpty()) {
                continue;
            }
            // With isError false, matches on definitions 10 and 12 give 10 and add the order to
            // moreGroupOrderId. With isError true, the run stops with an error listing both
            // definition numbers.
            if (matched.size() > 1) {
                if (isError) {
                    List<String> numbers = new ArrayList<>(matched.size());
                    for (GroupDefine define : matched) {
                        numbers.add(define.number);
                    }
                    // The error shows the plan order bill number when the row has one, and the
                    // order id otherwise.
                    Object billno = order.get("plan_order_billno");
                    throw new KDBizException(ResManager.loadKDString("订单%1$s匹配到多个分组定义：%2$s。",
                            "MPSScheduleUtils_0", PROJECT, billno == null ? orderId : billno, String.join(",", numbers)));
                }
                // The contains check records an order only once, even if its id appears in several
                // rows.
                if (moreGroupOrderId != null && !moreGroupOrderId.contains(orderId)) {
                    moreGroupOrderId.add(orderId);
                }
            }
            orderToGroupDefine.put(orderId, matched.get(0).id);
        }
        return orderToGroupDefine;
    }

    /**
     * 集约分组：分录中含有这些分组定义的集约分组（整单，含分录）。
     *
     * @param orderIdToGroupDefineIdMap 订单 - 分组定义
     * @return 集约分组，不为null
     */
    public static DynamicObjectCollection queryIntensiveColl(Map<Long, Long> orderIdToGroupDefineIdMap) {
        Set<Long> defineIds = new LinkedHashSet<>(16);
        if (orderIdToGroupDefineIdMap != null) {
            for (Long defineId : orderIdToGroupDefineIdMap.values()) {
                // Null and 0 definition ids are dropped, and the set removes duplicates because
                // many orders share one definition.
                if (defineId != null && defineId != 0L) {
                    defineIds.add(defineId);
                }
            }
        }
        // With no ids, no query is run and an empty collection typed with the intensive group
        // entity is returned.
        if (defineIds.isEmpty()) {
            return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(INTENSIVEGROUP), null);
        }
        // Filtering on an entry field selects whole intensive groups, including entries that hold
        // other definitions, and getGroupAndGroupDefineRelation maps those entries too.
        return QueryServiceHelper.query(INTENSIVEGROUP, "id,number,group,entryentity.groupdefine",
                new QFilter[]{new QFilter("entryentity.groupdefine", "in", defineIds)});
    }

    /**
     * 分组与分组定义的关系，放入capacityMessage：groupDefineToGroupMap（分组定义 - 分组）和
     * groupToGroupDefineMap（分组 - 分组定义列表），没有数据时为空map。
     *
     * @param intensiveColl   集约分组，见 {@link #queryIntensiveColl(Map)}
     * @param capacityMessage 排程缓存数据
     */
    public static void getGroupAndGroupDefineRelation(DynamicObjectCollection intensiveColl,
                                                      Map<String, Object> capacityMessage) {
        Map<Long, Long> groupDefineToGroupMap = new HashMap<>(16);
        Map<Long, List<Long>> groupToGroupDefineMap = new HashMap<>(16);
        if (intensiveColl != null) {
            for (DynamicObject intensive : intensiveColl) {
                Long groupId = intensive.getLong("group");
                // Intensive groups with no group are ignored, so their definitions map to no
                // group.
                if (groupId == 0L) {
                    continue;
                }
                // Several intensive groups for the same group share one definition list.
                List<Long> defineIds = groupToGroupDefineMap.computeIfAbsent(groupId, k -> new ArrayList<>(8));
                for (DynamicObject entry : intensive.getDynamicObjectCollection("entryentity")) {
                    Long defineId = entry.getLong("groupdefine");
                    if (defineId == 0L) {
                        continue;
                    }
                    // 分组定义属于多个集约分组时取第一个
                    groupDefineToGroupMap.putIfAbsent(defineId, groupId);
                    // Example: intensive groups A and B, both for group 5 and both listing
                    // definition 9, give {5=[9]}, because this check stops the repeat.
                    if (!defineIds.contains(defineId)) {
                        defineIds.add(defineId);
                    }
                }
            }
        }
        // Both maps are put even when they are empty, replacing earlier values, so readers of
        // capacityMessage always find both keys.
        capacityMessage.put("groupDefineToGroupMap", groupDefineToGroupMap);
        capacityMessage.put("groupToGroupDefineMap", groupToGroupDefineMap);
    }

    /**
     * Redis客户端，地址取系统属性 mps.redis.host / mps.redis.port（默认 localhost:6379）。
     * 客户端创建一次后重复使用，调用方不关闭。
     *
     * @return Redis客户端
     */
    public static synchronized Jedis getJedis() {
        // A client marked broken by an earlier failure is closed and dropped here, so a new one is
        // created below.
        if (jedis != null && jedis.isBroken()) {
            jedis.close();
            jedis = null;
        }
        if (jedis == null) {
            // Host and port are read only when a client is created, so later changes to the
            // properties take effect only after the client breaks. Integer.getInteger falls back
            // to 6379 when the property is missing or is not a number.
            String host = System.getProperty("mps.redis.host", "localhost");
            int port = Integer.getInteger("mps.redis.port", 6379);
            jedis = new Jedis(host, port);
        }
        // Every caller receives the same instance.
        return jedis;
    }

    /**
     * 当天零点（00:00:00.000）。
     *
     * @param date 日期
     * @return 当天零点，date为null时为null
     */
    public static Date getNewDate(Date date) {
        if (date == null) {
            return null;
        }
        // Uses the JVM's default time zone, so the result is local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // HOUR_OF_DAY rather than HOUR, so afternoon times also become 00:00; for example,
        // 15:42:10.500 gives 00:00:00.000 on the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 每个排产日期的时间段：排产数量每一个单位一个时间段，均匀分布在当天班次的工作时间上，
     * 每个时间段为 {开始时间毫秒数(Long), 所在班次分录}。
     *
     * @param planDs         排产计划（sheduledate、scheduleqty），会被读完
     * @param timespanByHour 每天工作小时数；为空或0时取班次分录的时长合计
     * @param shiftEntries   班次分录（workstarttime、workendtime，距零点的秒数）
     * @return 排产日期毫秒数 - 时间段列表（按时间先后）
     */
    public static Map<Long, List<Object[]>> parseTimeSlots(DataSet planDs, BigDecimal timespanByHour,
                                                           DynamicObjectCollection shiftEntries) {
        // The TreeMap keeps days in ascending order of their millisecond key.
        Map<Long, List<Object[]>> daySlots = new TreeMap<>();
        if (planDs == null) {
            return daySlots;
        }
        // 每天的排产数量合计
        Map<Long, BigDecimal> dayQty = new TreeMap<>();
        // Rows with no date are skipped and a null quantity counts as 0. Keys are the raw
        // timestamps, so rows on the same day with different time parts stay separate entries.
        while (planDs.hasNext()) {
            Row row = planDs.next();
            Date sheduledate = row.getDate("sheduledate");
            if (sheduledate == null) {
                continue;
            }
            BigDecimal qty = row.getBigDecimal("scheduleqty");
            dayQty.merge(sheduledate.getTime(), qty == null ? BigDecimal.ZERO : qty, BigDecimal::add);
        }
        // Windows come sorted by start, and their lengths are summed; for example, 08:00-12:00 and
        // 13:00-17:00 give 28,800,000 ms.
        List<ShiftWindow> windows = getShiftWindows(shiftEntries);
        long windowMillis = 0L;
        for (ShiftWindow window : windows) {
            windowMillis += window.endMillis - window.startMillis;
        }
        long workMillis = windowMillis;
        // A positive timespanByHour overrides the shift total; for example, 7.5 hours gives
        // 27,000,000 ms. A value of zero or below keeps the shift total.
        if (timespanByHour != null && timespanByHour.compareTo(BigDecimal.ZERO) > 0) {
            workMillis = timespanByHour.multiply(BigDecimal.valueOf(3600000L)).longValue();
        }
        for (Map.Entry<Long, BigDecimal> entry : dayQty.entrySet()) {
            Long day = entry.getKey();
            // The day's quantity is rounded up to whole units, so 2.1 gives 3 slots, and zero or a
            // negative quantity gives none.
            int units = Math.max(0, entry.getValue().setScale(0, RoundingMode.UP).intValue());
            List<Object[]> slots = new ArrayList<>(units);
            // Slots are measured from the local midnight of the day's timestamp, so a date with a
            // time part still starts at 00:00.
            long midnight = getNewDate(new Date(day)).getTime();
            for (int i = 0; i < units; i++) {
                // With no shift windows, every slot is midnight with no shift entry.
                if (windows.isEmpty()) {
                    slots.add(new Object[]{midnight, null});
                    continue;
                }
                // Multiplying before dividing keeps each offset exact to the millisecond:
                // 28,800,000 ms over 4 units gives offsets 0, 7,200,000, 14,400,000 and
                // 21,600,000.
                long offset = workMillis * i / units;
                // These defaults are always overwritten, because the loop's last pass breaks
                // unconditionally.
                ShiftWindow window = windows.get(windows.size() - 1);
                long start = window.startMillis + offset;
                // 超过一个班次的结束时间，则从下一个班次的开始时间接着排
                for (int w = 0; w < windows.size(); w++) {
                    ShiftWindow current = windows.get(w);
                    long length = current.endMillis - current.startMillis;
                    // With windows 08:00-12:00 and 13:00-17:00, an offset of 6 h passes the first
                    // 4 h, leaves 2 h, and lands at 15:00 in the second window. An offset beyond
                    // all windows stays in the last window and may fall after its end.
                    if (offset < length || w == windows.size() - 1) {
                        window = current;
                        start = current.startMillis + offset;
                        break;
                    }
                    offset -= length;
                }
                // Each slot is {absolute start in ms, shift entry}; for example, 15:00 is midnight
                // plus 54,000,000.
                slots.add(new Object[]{midnight + start, window.entry});
            }
            daySlots.put(day, slots);
        }
        return daySlots;
    }

    /**
     * 排产计划的id过滤条件：id in (各行id)；没有行时也返回（不匹配任何数据的）过滤条件。
     *
     * @param planDs 排产计划（id），会被读完
     * @return 过滤条件
     */
    public static QFilter parseDetailFilters(DataSet planDs) {
        Set<Long> ids = new LinkedHashSet<>(16);
        // Null and 0 ids are dropped and duplicates removed, keeping the order in which ids first
        // appear.
        if (planDs != null) {
            while (planDs.hasNext()) {
                Long id = getLongValue(planDs.next().get("id"));
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        // The IN filter gets a list copy of the set; with no rows that list is empty.
        return new QFilter("id", "in", new ArrayList<>(ids));
    }

    /**
     * 工作中心在期间内已审核、未作废、未锁排的排产计划的过滤条件。
     *
     * @param workCenterId 工作中心
     * @param from         开始时间毫秒数
     * @param to           结束时间毫秒数
     * @return 过滤条件
     */
    public static QFilter[] getQFilter(Long workCenterId, Long from, Long to) {
        // Both date bounds are inclusive and built as Timestamps from the given milliseconds; a
        // null from or to throws NullPointerException on unboxing.
        return new QFilter[]{
                new QFilter("workcentre", "=", workCenterId),
                new QFilter("billstatus", "=", "C"),
                new QFilter("cancel", "=", '0'),
                new QFilter("lock", "=", '0'),
                new QFilter("sheduledate", ">=", new Timestamp(from)),
                new QFilter("sheduledate", "<=", new Timestamp(to))};
    }

    /**
     * 工作中心下以该分组为子分组的产能比例（即该分组的父分组）。
     *
     * @param capacityRateMap 工作中心 - 产能比例
     * @param workCenter      工作中心
     * @param group           分组
     * @return 产能比例，不为null
     */
    public static List<CapacityRateModel> getCapacityRate(Map<Long, List<CapacityRateModel>> capacityRateMap,
                                                          Long workCenter, Long group) {
        return filterCapacityRate(capacityRateMap, workCenter, group, true);
    }

    /**
     * 工作中心下以该分组为父分组的产能比例（即该分组的子分组）。
     *
     * @param capacityRateMap 工作中心 - 产能比例
     * @param workCenter      工作中心
     * @param group           分组
     * @return 产能比例，不为null
     */
    public static List<CapacityRateModel> getGroupToCapacityRate(Map<Long, List<CapacityRateModel>> capacityRateMap,
                                                                 Long workCenter, Long group) {
        return filterCapacityRate(capacityRateMap, workCenter, group, false);
    }

    /**
     * Shared filter for both lookups. It scans the work center's links and keeps those whose
     * target group (byTarget) or source group equals group. A null map, a null group or an unknown
     * work center gives a new empty list that the caller may change.
     */
    private static List<CapacityRateModel> filterCapacityRate(Map<Long, List<CapacityRateModel>> capacityRateMap,
                                                              Long workCenter, Long group, boolean byTarget) {
        List<CapacityRateModel> result = new ArrayList<>(4);
        if (capacityRateMap == null || group == null) {
            return result;
        }
        List<CapacityRateModel> models = capacityRateMap.get(workCenter);
        if (models != null) {
            for (CapacityRateModel model : models) {
                // equals is used because the ids are boxed Longs; a link with a null id simply
                // does not match.
                if (group.equals(byTarget ? model.getTargetGroupId() : model.getSourceGroupId())) {
                    result.add(model);
                }
            }
        }
        return result;
    }

    /**
     * 订单配置号的特征值。
     *
     * @param scheduleOrderList 订单（configure）
     * @return 配置号id - 特征值
     */
    public static Map<Long, String> getConfigure(List<Map<String, Object>> scheduleOrderList) {
        Map<Long, String> configureToFeature = new HashMap<>(16);
        Set<Long> configureIds = new LinkedHashSet<>(16);
        if (scheduleOrderList != null) {
            for (Map<String, Object> order : scheduleOrderList) {
                // Orders with no configuration code (null or 0) are left out of the query.
                Long configure = getLongValue(order.get("configure"));
                if (configure != 0L) {
                    configureIds.add(configure);
                }
            }
        }
        if (configureIds.isEmpty()) {
            return configureToFeature;
        }
        DynamicObjectCollection configures = QueryServiceHelper.query(CONFIGUREDCODE, "id,feature",
                new QFilter[]{new QFilter("id", "in", configureIds)});
        for (DynamicObject configure : configures) {
            // Ids the query does not return are missing from the map, so callers get null for
            // them.
            configureToFeature.put(configure.getLong("id"), configure.getString("feature"));
        }
        return configureToFeature;
    }

    /**
     * 工作中心、分组在某天（同一日历日）的预留订单。
     *
     * @param reduOrderMananger 预留订单
     * @param workCenter        工作中心
     * @param group             分组，0为工作中心级
     * @param date              日期
     * @return 预留订单，不为null
     */
    public static List<ReduOrderModel> getReduOrderModel(List<ReduOrderModel> reduOrderMananger, Long workCenter,
                                                         Long group, Date date) {
        List<ReduOrderModel> result = getReduOrderModelByWorkAndDate(reduOrderMananger, workCenter, date);
        // A null group becomes 0, which matches records whose group is null or 0.
        Long groupId = getLongValue(group);
        // The day filter runs first and builds a new list, so this removal never changes the
        // caller's list.
        result.removeIf(model -> !groupId.equals(getLongValue(model.getGroupId())));
        return result;
    }

    /**
     * 工作中心在某天（同一日历日）的预留订单，不论分组。
     *
     * @param reduOrderMananger 预留订单
     * @param workCenter        工作中心
     * @param date              日期
     * @return 预留订单，不为null
     */
    public static List<ReduOrderModel> getReduOrderModelByWorkAndDate(List<ReduOrderModel> reduOrderMananger,
                                                                      Long workCenter, Date date) {
        List<ReduOrderModel> result = new ArrayList<>(8);
        // A null list or date gives an empty result, and a null workCenter is treated as 0.
        if (reduOrderMananger == null || date == null) {
            return result;
        }
        Long workCenterId = getLongValue(workCenter);
        long day = getNewDate(date).getTime();
        for (ReduOrderModel model : reduOrderMananger) {
            // Both dates are cut to local midnight, so 02:00 and 23:00 on the same day match,
            // while 23:59 and 00:01 the next day do not.
            if (model.getDate() != null && workCenterId.equals(getLongValue(model.getWorkCenterId()))
                    && getNewDate(model.getDate()).getTime() == day) {
                result.add(model);
            }
        }
        return result;
    }

    /**
     * 工作中心的计划员。
     *
     * @param workCenterIdList 工作中心
     * @return 工作中心 - 计划员，只含有计划员的工作中心
     */
    public static Map<Long, Long> getWorkCenterToPlanerMap(List<Long> workCenterIdList) {
        Map<Long, Long> workCenterToPlaner = new HashMap<>(16);
        if (workCenterIdList == null || workCenterIdList.isEmpty()) {
            return workCenterToPlaner;
        }
        DynamicObjectCollection workCenters = QueryServiceHelper.query(WORKCENTRE, "id,planner",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(workCenterIdList))});
        for (DynamicObject workCenter : workCenters) {
            long planner = workCenter.getLong("planner");
            // Work centers with no planner (0) are left out rather than mapped to 0, so callers
            // must handle missing keys.
            if (planner != 0L) {
                workCenterToPlaner.put(workCenter.getLong("id"), planner);
            }
        }
        return workCenterToPlaner;
    }

    /**
     * 订单分组：分组 - 订单id列表（按订单列表的顺序，列表可修改），没有分组的订单在键null下。
     *
     * @param scheduleOrderList         订单
     * @param orderIdToGroupDefineIdMap 订单 - 分组定义
     * @param groupDefineToGroupMap     分组定义 - 分组
     * @param orderAndNum               填入订单 - 订单数量（排程前）
     * @param orderAndOrderMessage      填入订单 - 订单数据（同一个map）
     * @return 分组 - 订单id列表
     */
    public static Map<Long, List<Long>> orderGrouping(List<Map<String, Object>> scheduleOrderList,
                                                      Map<Long, Long> orderIdToGroupDefineIdMap,
                                                      Map<Long, Long> groupDefineToGroupMap,
                                                      Map<Long, BigDecimal> orderAndNum,
                                                      Map<Long, Map<String, Object>> orderAndOrderMessage) {
        // The LinkedHashMap keeps groups in the order in which their first order appears.
        Map<Long, List<Long>> groupAndOrder = new LinkedHashMap<>(16);
        if (scheduleOrderList == null) {
            return groupAndOrder;
        }
        for (Map<String, Object> order : scheduleOrderList) {
            Long orderId = getLongValue(order.get("sourcebillid"));
            // An order with no definition, or whose definition has no group, falls under the null
            // key, which LinkedHashMap accepts.
            Long groupDefineId = orderIdToGroupDefineIdMap == null ? null : orderIdToGroupDefineIdMap.get(orderId);
            Long groupId = groupDefineId == null || groupDefineToGroupMap == null ? null
                    : groupDefineToGroupMap.get(groupDefineId);
            List<Long> orderIds = groupAndOrder.computeIfAbsent(groupId, k -> new ArrayList<>(16));
            // A duplicate order id is listed only once, but the number and message maps below keep
            // the values of the last row for that id.
            if (!orderIds.contains(orderId)) {
                orderIds.add(orderId);
            }
            if (orderAndNum != null) {
                Object orderNum = order.get("order_num");
                // order_num is parsed from its string form, so a non-numeric value throws
                // NumberFormatException, while null becomes 0.
                orderAndNum.put(orderId, orderNum == null ? BigDecimal.ZERO : new BigDecimal(orderNum.toString()));
            }
            if (orderAndOrderMessage != null) {
                orderAndOrderMessage.put(orderId, order);
            }
        }
        return groupAndOrder;
    }

    /**
     * 班次分录的工作时间段，按开始时间排序；结束时间早于开始时间的视为跨零点，时长为0的略过。
     */
    private static List<ShiftWindow> getShiftWindows(DynamicObjectCollection shiftEntries) {
        List<ShiftWindow> windows = new ArrayList<>(4);
        if (shiftEntries == null) {
            return windows;
        }
        for (DynamicObject shiftEntry : shiftEntries) {
            // Times are seconds after midnight and are turned into milliseconds here; for example,
            // 28800 becomes 28,800,000 (08:00).
            long start = shiftEntry.getLong("workstarttime") * 1000L;
            long end = shiftEntry.getLong("workendtime") * 1000L;
            if (end == start) {
                continue;
            }
            // An end before the start runs past midnight, so one day is added: 22:00-06:00 becomes
            // 79,200,000 to 108,000,000 ms.
            if (end < start) {
                end += DAY_MILLIS;
            }
            windows.add(new ShiftWindow(start, end, shiftEntry));
        }
        // Sorting by start lets parseTimeSlots fill windows in time order, whatever the order of
        // the entries.
        Collections.sort(windows, Comparator.comparingLong(w -> w.startMillis));
        return windows;
    }

    /** 一个分组定义及其物料、物料分组 */
    private static final class GroupDefine {
        private final Long id;
        private final String number;
        /**
         * Sets make the contains checks in getOrderToGroupMap fast and ignore repeated entries.
         */
        private final Set<Long> materials = new LinkedHashSet<>(16);
        private final Set<Long> materialGroups = new LinkedHashSet<>(16);

        private GroupDefine(Long id, String number) {
            this.id = id;
            this.number = number;
        }
    }

    /** 班次的一个工作时间段（距零点的毫秒数） */
    private static final class ShiftWindow {
        /**
         * For a shift that crosses midnight, endMillis may exceed one day's 86,400,000 ms.
         */
        private final long startMillis;
        private final long endMillis;
        private final DynamicObject entry;

        private ShiftWindow(long startMillis, long endMillis, DynamicObject entry) {
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.entry = entry;
        }
    }
}
