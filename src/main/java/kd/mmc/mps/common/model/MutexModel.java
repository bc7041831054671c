/*
 * Mutable record of one mutual-exclusion rule for a group: the groups or group definitions it
 * excludes, the time period it covers and the work centers it applies to. All fields start null,
 * and the setters keep the caller's references.
 */
package kd.mmc.mps.common.model;

import java.util.List;
import java.util.Map;

/**
 * 互斥模型：一个分组在某种互斥类型下的互斥分组、时间段和工作中心。
 */
public class MutexModel {

    /** 互斥类型，"A" 为层内（按分组）互斥 */
    private String mutexType;

    /** 互斥的分组（类型 "A"）或分组定义 */
    private List<Long> groupIdList;

    /** 时间段 */
    private String timePeriod;

    /** 互斥规则适用的工作中心 */
    private List<Long> workCenterList;

    /** 互斥分组到其工作中心的映射（类型 "A"） */
    private Map<Long, List<Long>> groupIdAndWorkCenterList;

    public void setMutexType(String mutexType) {
        this.mutexType = mutexType;
    }

    public List<Long> getGroupIdList() {
        return groupIdList;
    }

    public void setGroupIdList(List<Long> groupIdList) {
        this.groupIdList = groupIdList;
    }

    /**
     * The period is kept as a raw string; nothing here parses it or checks its format.
     */
    public String getTimePeriod() {
        return timePeriod;
    }

    public void setTimePeriod(String timePeriod) {
        this.timePeriod = timePeriod;
    }

    public List<Long> getWorkCenterList() {
        return workCenterList;
    }

    public void setWorkCenterList(List<Long> workCenterList) {
        this.workCenterList = workCenterList;
    }

    /**
     * Returns the stored map itself, so edits made through it change this model.
     */
    public Map<Long, List<Long>> getGroupIdAndWorkCenterList() {
        return groupIdAndWorkCenterList;
    }

    public void setGroupIdAndWorkCenterList(Map<Long, List<Long>> groupIdAndWorkCenterList) {
        this.groupIdAndWorkCenterList = groupIdAndWorkCenterList;
    }
}
