/* Stand-in for com.lidroid.xutils (see HttpUtils): a failed request. */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(Throwable cause) {
        super(cause);
    }
}
