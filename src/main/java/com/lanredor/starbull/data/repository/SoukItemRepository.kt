package com.lanredor.starbull.data.repository

import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.api.RetrofitClient
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.global.SoukItemType
import com.lanredor.starbull.data.model.SoukItem
import com.lanredor.starbull.data.model.Symbol
import com.lanredor.starbull.data.model.response.GetSoukItemsResponse
import com.lanredor.starbull.utils.NotificationService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The e-Souk catalogue and the local cart. The e-Souk screens move items between catalogueItems
 * and the cart list (getCartItems), switching their type between TYPE_CATALOGUE and TYPE_CART.
 */
object SoukItemRepository {

    private var soukItems: List<SoukItem> = ArrayList()
    var catalogueItems: MutableList<SoukItem> = ArrayList()
    private val cartItems = ArrayList<SoukItem>()

    /**
     * Replaces the catalogue and empties the cart (its items belong to the old catalogue), loads
     * the branches and posts GetSoukItems.
     */
    fun getSoukItems(callback: RequestCallBack? = null) {
        RetrofitClient.apiInterface.getSoukItems()
            .enqueue(object : Callback<GetSoukItemsResponse> {
                override fun onResponse(
                    call: Call<GetSoukItemsResponse>,
                    response: Response<GetSoukItemsResponse>
                ) {
                    if (response.code() == 200 || response.code() == 201) {
                        response.body()?.data?.let { data ->
                            for (item in data) {
                                item.currency = SymbolsRepository.getSymbolById(item.currencyId) ?: Symbol()
                                item.itemType = SoukItemType.TYPE_CATALOGUE
                            }
                            soukItems = ArrayList(data)
                            catalogueItems = ArrayList(data)
                            cartItems.clear()
                        }
                        BranchRepository.getBranches()
                        NotificationService.getInstance()
                            .postNotification(Constants.GETSOUKITEMS_NOTIFICATION, "")
                        callback?.onSuccess()
                    } else {
                        AppManager.instance.showError(response.errorBody()?.string(), callback)
                    }
                }

                override fun onFailure(call: Call<GetSoukItemsResponse>, t: Throwable) {
                    AppManager.instance.showError(t, callback)
                }
            })
    }

    /**
     * True when the catalogue offers goods for this symbol.
     */
    fun availableSouk(symbol: Symbol): Boolean {
        return soukItems.any { it.currencyId == symbol.id }
    }

    /**
     * The cart itself, the same list on every call.
     */
    fun getCartItems(): MutableList<SoukItem> {
        return cartItems
    }
}
