package com.open.share.interfaces;

/**
 * 请求完成的回调（主线程）：token为请求类型，obj为解析结果（可能为null）。
 */
public interface IOpenResponse {
	boolean response(int token, Object obj);
}
