/*
 * Result codes that Utils.getHttpResponseStatus returns for a service response.
 */
package com.ixnovik.surgiapp;

public class Enums  {

    public enum HttpResponseResult{
        OK,
        FAILED,
        UNKNOWN_HOST,
        RESULT_403,
        UNAUTHORIZED
    }
}
