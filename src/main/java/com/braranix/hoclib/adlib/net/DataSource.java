/*
 * AdHttpClient passes the reply body as a UTF-8 String, and an exception thrown here becomes an
 * error.
 */
package com.braranix.hoclib.adlib.net;

/**
 * 把服务器返回的内容解析成结果对象
 */
public interface DataSource {
    Object parse(Object data);
}
