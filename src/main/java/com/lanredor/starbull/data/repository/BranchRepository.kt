/*
 * Caches pickup branches fetched from the server. getBranches starts the load, and getBranchList
 * returns whatever the last successful load stored, which is empty until then. No notification is
 * posted, so readers only see the new list on their next call.
 */
package com.lanredor.starbull.data.repository

import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.model.Branch
import com.lanredor.starbull.data.model.response.GetBranchesResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Branches where e-Souk goods can be collected, loaded with the catalogue.
 */
object BranchRepository {

    private var mBranches: List<Branch> = ArrayList()

    fun getBranches() {
        RetrofitClient.apiInterface.getBranches()
            .enqueue(object : Callback<GetBranchesResponse> {
                override fun onResponse(
                    call: Call<GetBranchesResponse>,
                    response: Response<GetBranchesResponse>
                ) {
                    if (response.code() == 200 || response.code() == 201) {
                        // Null data keeps the previous list.
                        response.body()?.data?.let { mBranches = ArrayList(it) }
                    } else {
                        AppManager.instance.showError(response.errorBody()?.string())
                    }
                }

                override fun onFailure(call: Call<GetBranchesResponse>, t: Throwable) {
                    AppManager.instance.showError(t, null)
                }
            })
    }

    /**
     * Returns the cached list itself, which may still be empty while a load is running.
     */
    fun getBranchList(): List<Branch> {
        return mBranches
    }
}
