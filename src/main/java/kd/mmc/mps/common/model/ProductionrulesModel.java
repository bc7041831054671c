/*
 * Immutable production rule for one group under a work center: its percentage share, how that
 * share is capped, and its parent in the group hierarchy. Values are fixed at construction and are
 * not validated.
 */
package kd.mmc.mps.common.model;

/**
 * 生产规则模型：工作中心下一个分组的生产比例及上限。
 */
public class ProductionrulesModel {

    /** 分组ID */
    private final Long groupId;

    /** 生产比例（百分比） */
    private final int rate;

    /** 上限类型，"A" 为按数量封顶，其余按比例封顶 */
    private final String upType;

    /** 上限值，0 表示不限 */
    private final int upValue;

    /** 子分组的约束类型，顶层分组为空字符串 */
    private final String subType;

    /** 父分组ID，顶层分组为0 */
    private final Long parentGroupId;

    public ProductionrulesModel(Long groupId, int rate, String upType, int upValue, String subType,
            Long parentGroupId) {
        this.groupId = groupId;
        this.rate = rate;
        this.upType = upType;
        this.upValue = upValue;
        this.subType = subType;
        this.parentGroupId = parentGroupId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public int getRate() {
        return rate;
    }

    public String getUpType() {
        return upType;
    }

    public int getUpValue() {
        return upValue;
    }

    public String getSubType() {
        return subType;
    }

    /**
     * Boxed Long: compare it with equals or after unboxing, because == on two Long objects
     * compares references outside the small cached range.
     */
    public Long getParentGroupId() {
        return parentGroupId;
    }
}
