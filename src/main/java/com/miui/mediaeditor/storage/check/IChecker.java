package com.miui.mediaeditor.storage.check;

/**
 * 校验, 标准化参数对象，就地修改
 */
public interface IChecker<T, R> {
    /**
     * 校验，标准化参数对象
     *
     * @param request 请求
     * @return 校验结果
     */
    R check(T request);
}
