/*
 * Mutable settings of one work center inside a plan program; all fields start null and are only
 * stored and returned, with no checks.
 */
package kd.mmc.mps.common.model;

/**
 * 计划方案中的工作中心：首个排产分组、从第几天开始排产及计划类型。
 */
public class MPSPlanProgramWorkCenterModel {

    /** 工作中心ID */
    private Long workCenterId;

    /** 首个排产分组ID，可为空 */
    private Long firstGroupId;

    /** 首个分组从第几天开始排产，可为空 */
    private Integer firstDay;

    /** 计划类型 */
    private String scheduleType;

    public Long getWorkCenterId() {
        return workCenterId;
    }

    public void setWorkCenterId(Long workCenterId) {
        this.workCenterId = workCenterId;
    }

    public Long getFirstGroupId() {
        return firstGroupId;
    }

    public void setFirstGroupId(Long firstGroupId) {
        this.firstGroupId = firstGroupId;
    }

    /**
     * Null when no start day is set, so unboxing it to int without a check throws
     * NullPointerException.
     */
    public Integer getFirstDay() {
        return firstDay;
    }

    public void setFirstDay(Integer firstDay) {
        this.firstDay = firstDay;
    }

    public String getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }
}
