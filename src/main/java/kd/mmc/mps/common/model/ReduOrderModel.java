/*
 * Mutable record of one order that is already scheduled, with its group, group definition,
 * quantity, work center and date. MPSScheduleUtils selects these by work center, optional group
 * and calendar day; there a null group or work center counts as 0 and a record with no date is
 * skipped.
 */
package kd.mmc.mps.common.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * 需求订单模型：一条已排产的订单及其工作中心、分组和排产日期。
 */
public class ReduOrderModel {

    /** 订单分录ID，无分录时为单据ID */
    private Long orderId;

    /** 分组ID，未找到时为0 */
    private Long groupId;

    /** 分组定义ID，可为空 */
    private Long groupDefindId;

    /** 排产数量 */
    private BigDecimal orderNum;

    /** 工作中心ID，未找到时为0 */
    private Long workCenterId;

    /** 排产日期 */
    private Date date;

    /** 订单相关数据 */
    private Map<String, Object> orderMessge;

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getGroupDefindId() {
        return groupDefindId;
    }

    public void setGroupDefindId(Long groupDefindId) {
        this.groupDefindId = groupDefindId;
    }

    public BigDecimal getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(BigDecimal orderNum) {
        this.orderNum = orderNum;
    }

    public Long getWorkCenterId() {
        return workCenterId;
    }

    public void setWorkCenterId(Long workCenterId) {
        this.workCenterId = workCenterId;
    }

    /**
     * Only the calendar day counts when matching, because both dates are cut to local midnight
     * before they are compared.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Returns the stored map itself, which is shared with every holder of this model.
     */
    public Map<String, Object> getOrderMessge() {
        return orderMessge;
    }

    public void setOrderMessge(Map<String, Object> orderMessge) {
        this.orderMessge = orderMessge;
    }
}
