/*
 * Builds the error codes that the schedule calculation throws. Each method returns a new ErrorCode
 * that pairs a fixed code string with a message. The message is loaded through ResManager under a
 * resource key of this class and the project held in PROJECT.
 */
package kd.mmc.mps.consts.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 排程计算的错误码。消息中的 %s 由抛出异常时传入的参数填充。
 */
public final class SchedulePlanErrors {

    /**
     * Resource project that every message here is looked up in, together with its own
     * SchedulePlanErrors_n key.
     */
    private static final String PROJECT = "mmc-mps-common";

    /**
     * Only the static factories are used, so the class is never instantiated.
     */
    private SchedulePlanErrors() {
    }

    /** 排程方案没有可参与计算的订单模型 */
    public static ErrorCode orderNoOrderModel() {
        // A fresh ErrorCode is built on each call, so the message is loaded anew every time one of
        // these methods runs.
        return new ErrorCode("mps.schedule.orderNoOrderModel",
                ResManager.loadKDString("排程方案没有可参与计算的订单模型。", "SchedulePlanErrors_0", PROJECT));
    }

    /** 集约分组的生产类型不一致，参数：集约分组编码 */
    public static ErrorCode groupProdTypeError() {
        return new ErrorCode("mps.schedule.groupProdTypeError",
                ResManager.loadKDString("集约分组%s的生产类型不一致。", "SchedulePlanErrors_1", PROJECT));
    }

    /** 找不到排产规则 */
    public static ErrorCode scheduledNoRuleError() {
        return new ErrorCode("mps.schedule.scheduledNoRuleError",
                ResManager.loadKDString("找不到排产规则。", "SchedulePlanErrors_2", PROJECT));
    }

    /** 排产规则的产能定义不存在，参数：排产规则编码 */
    public static ErrorCode capacityDefNotExistError() {
        return new ErrorCode("mps.schedule.capacityDefNotExistError",
                ResManager.loadKDString("排产规则%s的产能定义不存在。", "SchedulePlanErrors_3", PROJECT));
    }

    /** 排程方案没有工作中心 */
    public static ErrorCode noWorkCenterError() {
        return new ErrorCode("mps.schedule.noWorkCenterError",
                ResManager.loadKDString("排程方案没有工作中心。", "SchedulePlanErrors_4", PROJECT));
    }

    /** 订单模型缺少必录字段，参数：必录字段名 */
    public static ErrorCode fieldMustInputError() {
        return new ErrorCode("mps.schedule.fieldMustInputError",
                ResManager.loadKDString("订单模型缺少必录字段：%s。", "SchedulePlanErrors_5", PROJECT));
    }

    /** 排程方案没有班制 */
    public static ErrorCode planNoShift() {
        return new ErrorCode("mps.schedule.planNoShift",
                ResManager.loadKDString("排程方案没有班制。", "SchedulePlanErrors_6", PROJECT));
    }
}
