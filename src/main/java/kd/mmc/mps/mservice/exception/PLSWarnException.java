/*
 * Passes an error code and its message arguments unchanged to KDBizException, and adds no state of
 * its own.
 */
package kd.mmc.mps.mservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 排程计算的警告异常：数据不满足计算条件时抛出。
 */
public class PLSWarnException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public PLSWarnException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
