/*
 * Immutable link from a parent group to one child group, with the child's share of the parent's
 * capacity; MPSScheduleUtils filters lists of these per work center by source or target group id.
 */
package kd.mmc.mps.common.model;

import java.math.BigDecimal;

/**
 * 产能比例模型：子分组占父分组产能的比例。
 */
public class CapacityRateModel {

    /** 父分组ID */
    private final Long sourceGroupId;

    /** 子分组ID */
    private final Long targetGroupId;

    /** 比例，如 0.3 */
    private final BigDecimal rate;

    public CapacityRateModel(Long sourceGroupId, Long targetGroupId, BigDecimal rate) {
        this.sourceGroupId = sourceGroupId;
        this.targetGroupId = targetGroupId;
        this.rate = rate;
    }

    public Long getSourceGroupId() {
        return sourceGroupId;
    }

    public Long getTargetGroupId() {
        return targetGroupId;
    }
}
