/*
 * Mutable holder for one scheduling run's parameters: the start date, the number of days, the
 * per-work-center settings and the chosen orders. Every field starts null and each setter stores
 * the given reference, so the lists, maps and date stay shared with whoever passed them in.
 */
package kd.mmc.mps.common.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 计划方案模型：排程运行参数，由缓存中的参数经 JSON 转换而来。
 */
public class MPSPlanProgramModel {

    /** 排程开始日期 */
    private Date calDate;

    /** 排程天数 */
    private Integer expectation;

    /** 工作中心信息 */
    private List<MPSPlanProgramWorkCenterModel> workCenterInfoList;

    /** 订单分录ID到指定数据的映射 */
    private Map<Long, Long> sourcebillentryidsToAppointData;

    /** 选中的订单ID，与 sourcebillentryids、scheduId 按下标对应 */
    private List<Long> orderData;

    /** 选中的订单分录ID */
    private List<Long> sourcebillentryids;

    /** 选中订单的排产ID */
    private List<Long> scheduId;

    /**
     * Returns the stored Date itself, so changing that object changes this model's start date.
     */
    public Date getCalDate() {
        return calDate;
    }

    public void setCalDate(Date calDate) {
        this.calDate = calDate;
    }

    public Integer getExpectation() {
        return expectation;
    }

    public void setExpectation(Integer expectation) {
        this.expectation = expectation;
    }

    /**
     * Null until setWorkCenterInfoList is called, because no empty list is created by default.
     */
    public List<MPSPlanProgramWorkCenterModel> getWorkCenterInfoList() {
        return workCenterInfoList;
    }

    public void setWorkCenterInfoList(List<MPSPlanProgramWorkCenterModel> workCenterInfoList) {
        this.workCenterInfoList = workCenterInfoList;
    }

    public Map<Long, Long> getSourcebillentryidsToAppointData() {
        return sourcebillentryidsToAppointData;
    }

    public void setSourcebillentryidsToAppointData(Map<Long, Long> sourcebillentryidsToAppointData) {
        this.sourcebillentryidsToAppointData = sourcebillentryidsToAppointData;
    }

    public List<Long> getOrderData() {
        return orderData;
    }

    /**
     * Nothing here checks that this list has the same length as the entry and schedule id lists,
     * so callers that set one must set the others in step.
     */
    public void setOrderData(List<Long> orderData) {
        this.orderData = orderData;
    }

    public List<Long> getSourcebillentryids() {
        return sourcebillentryids;
    }

    public void setSourcebillentryids(List<Long> sourcebillentryids) {
        this.sourcebillentryids = sourcebillentryids;
    }

    public List<Long> getScheduId() {
        return scheduId;
    }

    public void setScheduId(List<Long> scheduId) {
        this.scheduId = scheduId;
    }
}
