package com.norlelor.ms.notification;

/**
 * Simple interface to provide functionality of GET, POST and DELETE http methods, with or without response from server,
 * with or without status code.
 */
public interface HttpMethods {

    /**
     * Returns the response body as well as the status code.
     */
    ResponsePackage getWithResponse(String url);

    ResponsePackage postWithResponse(String url, String obj);

    /**
     * Returns only the status code; the body is discarded.
     */
    ResponsePackage getWithCode(String url);

    ResponsePackage postWithCode(String url, String obj);

    ResponsePackage deleteWithCode(String url);
}
