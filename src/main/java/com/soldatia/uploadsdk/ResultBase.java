/*
 * Base of task results, carrying the HTTP status code, or 0 when no response arrived.
 */
package com.soldatia.uploadsdk;

class ResultBase {
    protected transient int resultCode;

    public int getResultCode() {
        return resultCode;
    }
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
