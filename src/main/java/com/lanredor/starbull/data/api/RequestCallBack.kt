package com.lanredor.starbull.data.api

/**
 * onSuccess("") means done; a non-empty message is the server's text to show (often a refusal).
 * onFailure is for requests that could not be completed.
 */
interface RequestCallBack {
    fun onSuccess(message: String = "")

    fun onFailure(throwable: Throwable)
}
