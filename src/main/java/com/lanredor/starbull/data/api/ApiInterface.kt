/*
 * Declares the app's HTTP calls as a Retrofit service: RetrofitClient turns it into an
 * implementation, and each method only builds a Call that the caller enqueues or executes. Most
 * account reads carry the trading account id in the path. Batch actions post a list of forms or
 * ids, so one request can cover several items, while edits PUT a single form. The interface-wide
 * @JvmSuppressWildcards keeps those List parameters free of wildcard types, which Retrofit refuses
 * in method signatures.
 */
package com.lanredor.starbull.data.api

import com.lanredor.starbull.data.model.DataModel
import com.lanredor.starbull.data.model.Server
import com.lanredor.starbull.data.model.response.BaseArrayResponse
import com.lanredor.starbull.data.model.response.BaseResponse
import com.lanredor.starbull.data.model.response.CloseMarketResponse
import com.lanredor.starbull.data.model.response.FinancialStandingResponse
import com.lanredor.starbull.data.model.response.GenericPolicyResponse
import com.lanredor.starbull.data.model.response.GetAlertsResponse
import com.lanredor.starbull.data.model.response.GetBranchesResponse
import com.lanredor.starbull.data.model.response.GetCashRequestsResponse
import com.lanredor.starbull.data.model.response.GetChartResponse
import com.lanredor.starbull.data.model.response.GetCreditLoansResponse
import com.lanredor.starbull.data.model.response.GetCurrencyPolicyResponse
import com.lanredor.starbull.data.model.response.GetHistoryResponse
import com.lanredor.starbull.data.model.response.GetMailResponse
import com.lanredor.starbull.data.model.response.GetMailsResponse
import com.lanredor.starbull.data.model.response.GetSoukItemsResponse
import com.lanredor.starbull.data.model.response.GetSymbolsResponse
import com.lanredor.starbull.data.model.response.GetTradesResponse
import com.lanredor.starbull.data.model.response.GetUserResponse
import com.lanredor.starbull.data.model.response.LoginResponse
import com.lanredor.starbull.data.model.response.NewMailResponse
import com.lanredor.starbull.data.model.response.OperationResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Paths are relative, so they resolve under the base URL's own path. getServers is served by the
 * server directory (AppConfig.serverJsonUrls), everything else by the selected broker
 * (Server.serverUrl).
 */
@JvmSuppressWildcards
interface ApiInterface {

    // Server directory. The time is only there to get past caches.
    @GET("servers.json")
    fun getServers(@Query("t") serverTime: String): Call<List<Server>>

    // Session

    @POST("api/login")
    fun login(@Body loginModel: DataModel.LoginInRequestModel): Call<LoginResponse>

    /**
     * Ends the session on the server only; AppManager.clearData drops the local session cookie
     * through RetrofitClient.clearSession.
     */
    @POST("api/logout")
    fun logout(): Call<LoginResponse>

    /**
     * Sends no body, so the session cookie alone identifies the caller; its reply is a
     * BaseArrayResponse, unlike the other session calls.
     */
    @POST("api/heartbeat")
    fun heartBeat(): Call<BaseArrayResponse>

    @POST("api/accept-terms")
    fun acceptTerms(): Call<BaseResponse>

    @POST("api/change-password")
    fun changePassword(@Body form: DataModel.UserProfileForm): Call<BaseResponse>

    @POST("api/signup")
    fun signUp(@Body form: DataModel.SignUpForm): Call<BaseResponse>

    @POST("api/verify-email")
    fun verifyEmail(@Body form: DataModel.EmailVerificationForm): Call<BaseResponse>

    /**
     * A POST with no body: the email travels in the query string, so it is part of the request
     * URL.
     */
    @POST("api/resend-token")
    fun resendToken(@Query("email") email: String): Call<BaseResponse>

    // Push token of this device for the session
    @POST("api/device-token")
    fun updateDeviceToken(@Query("token") token: String): Call<BaseResponse>

    /**
     * Removes the logged-in user from a body form, unlike the other removals, which post lists of
     * ids.
     */
    @POST("api/users/delete")
    fun deleteMyUser(@Body form: DataModel.DeleteUserModel): Call<BaseResponse>

    // Full address of a geo-IP service, not the broker
    @GET
    fun getCountry(@Url url: String): Call<DataModel.LocationResponse>

    // Account data

    @GET("api/users")
    fun getUsers(): Call<GetUserResponse>

    @get:GET("api/symbols")
    val symbols: Call<GetSymbolsResponse>

    /**
     * userId is a User.id such as AppManager.loggedInUserId; Retrofit URL-encodes it into the path
     * segment.
     */
    @GET("api/financial-standing/{userId}")
    fun getFinancialStanding(@Path("userId") userId: String): Call<FinancialStandingResponse>

    /**
     * Both strings go out as query parameters, named type and id.
     */
    @GET("api/generic-policy")
    fun getGenericPolicy(
        @Query("type") type: String,
        @Query("id") policyId: String
    ): Call<GenericPolicyResponse>

    @GET("api/currency-policies/{userId}")
    fun getCurrencyPolicies(@Path("userId") userId: String): Call<GetCurrencyPolicyResponse>

    /**
     * Every parameter but withCandle is a string, so callers format numbers and dates themselves;
     * withCandle is sent as true or false.
     */
    @GET("api/chart-data")
    fun getChartData(
        @Query("currencyId") currencyId: String,
        @Query("priceType") priceType: String,
        @Query("period") period: String,
        @Query("offsetDate") offsetDate: String,
        @Query("limit") limit: String,
        @Query("withCandle") withCandle: Boolean
    ): Call<GetChartResponse>

    /**
     * Unlike the other account reads, the account id goes in the query as tradingAccountId rather
     * than in the path.
     */
    @GET("api/histories")
    fun getHistories(
        @Query("tradingAccountId") tradingAccountId: String,
        @Query("fromDate") fromDate: String,
        @Query("toDate") toDate: String,
        @Query("withDeleted") withDeleted: Boolean
    ): Call<GetHistoryResponse>

    // Positions and orders

    @GET("api/positions/{userId}")
    fun getPositions(@Path("userId") userId: String): Call<GetTradesResponse>

    // Entry orders and SL/TP orders together
    @GET("api/orders/{userId}")
    fun getOrders(@Path("userId") userId: String): Call<GetTradesResponse>

    /**
     * Opens one position per call with a single form as the body, whereas the close and SL/TP
     * calls take lists.
     */
    @POST("api/market")
    fun newMarket(@Body form: DataModel.MarketForm): Call<OperationResponse>

    /**
     * Several positions close in one request, one CloseMarketForm each. This overload and the
     * close-all one share a name and differ only by body type, so the argument's type picks the
     * endpoint.
     */
    @POST("api/positions/close")
    fun closeMarket(@Body forms: List<DataModel.CloseMarketForm>): Call<OperationResponse>

    // Closes whole positions at the market, without a price
    @POST("api/positions/close-all")
    fun closeMarket(@Body request: DataModel.CloseAllRequest): Call<CloseMarketResponse>

    /**
     * Takes a list, so several hedge closes travel in one request.
     */
    @POST("api/positions/close-by-hedge")
    fun closeByHedge(@Body forms: List<DataModel.CloseByHedgeForm>): Call<OperationResponse>

    @POST("api/positions/transfer")
    fun transferPosition(@Body forms: List<DataModel.TransferPositionForm>): Call<OperationResponse>

    @POST("api/transfer-money")
    fun transferMoney(@Body form: DataModel.TransferMoneyForm): Call<OperationResponse>

    @POST("api/entry-orders")
    fun newEntry(@Body form: DataModel.EntryOrderForm): Call<OperationResponse>

    /**
     * orderId goes in the path and the changes go in the body; updateSltp below has no id in its
     * path.
     */
    @PUT("api/entry-orders/{orderId}")
    fun updateEntry(
        @Path("orderId") orderId: String,
        @Body form: DataModel.UpdateEntryForm
    ): Call<OperationResponse>

    /**
     * The body is a bare JSON array of order ids; cancelSltp below sends the same shape.
     */
    @POST("api/entry-orders/cancel")
    fun cancelEntry(@Body orderIds: List<Long>): Call<OperationResponse>

    @POST("api/sltp-orders")
    fun createSltp(@Body forms: List<DataModel.SltpOrderForm>): Call<OperationResponse>

    @PUT("api/sltp-orders")
    fun updateSltp(@Body form: DataModel.UpdateSltpForm): Call<OperationResponse>

    @POST("api/sltp-orders/cancel")
    fun cancelSltp(@Body orderIds: List<Long>): Call<OperationResponse>

    // Alerts (price and frequency alerts come in one list)

    @GET("api/alerts/{userId}")
    fun getAlerts(@Path("userId") userId: String): Call<GetAlertsResponse>

    /**
     * Price alerts are created in batches; the update takes one form and the delete a list of ids,
     * the same shape the frequent alerts use.
     */
    @POST("api/alerts/price")
    fun newPriceAlert(@Body forms: List<DataModel.PriceAlertForm>): Call<OperationResponse>

    @PUT("api/alerts/price")
    fun updatePriceAlert(@Body form: DataModel.UpdatePriceForm): Call<OperationResponse>

    @POST("api/alerts/price/delete")
    fun deletePriceAlerts(@Body alertIds: List<Long>): Call<OperationResponse>

    @POST("api/alerts/frequent")
    fun newFreqAlert(@Body forms: List<DataModel.FrequentAlertForm>): Call<OperationResponse>

    @PUT("api/alerts/frequent")
    fun updateFreqAlert(@Body form: DataModel.UpdateFreqAlertForm): Call<OperationResponse>

    @POST("api/alerts/frequent/delete")
    fun deleteFreqAlerts(@Body alertIds: List<Long>): Call<OperationResponse>

    // Withdrawal requests

    @GET("api/cash-requests/{userId}")
    fun getCashRequests(@Path("userId") userId: String): Call<GetCashRequestsResponse>

    /**
     * Withdrawal requests, and the credit loans below, follow the alert pattern: a list to create,
     * one form to update, a list of ids to delete.
     */
    @POST("api/cash-requests")
    fun newCashRequest(@Body forms: List<DataModel.CashRequestForm>): Call<OperationResponse>

    @PUT("api/cash-requests")
    fun updateCashRequest(@Body form: DataModel.UpdateCashRequestForm): Call<OperationResponse>

    @POST("api/cash-requests/delete")
    fun deleteCashRequests(@Body requestIds: List<Long>): Call<OperationResponse>

    // Credit loan requests

    @GET("api/credit-loans/{userId}")
    fun getCreditLoans(@Path("userId") userId: String): Call<GetCreditLoansResponse>

    @POST("api/credit-loans")
    fun newLoanRequest(@Body forms: List<DataModel.CreditLoanForm>): Call<OperationResponse>

    @PUT("api/credit-loans")
    fun updateLoanRequest(@Body form: DataModel.UpdateCreditLoanForm): Call<OperationResponse>

    @POST("api/credit-loans/delete")
    fun deleteLoanRequests(@Body requestIds: List<Long>): Call<OperationResponse>

    // Mails

    @GET("api/mails")
    fun getMails(
        @Query("fromDate") fromDate: String,
        @Query("toDate") toDate: String
    ): Call<GetMailsResponse>

    /**
     * Fetches one mail at a time, separately from the list that getMails returns.
     */
    @GET("api/mails/{mailId}")
    fun getMailBody(@Path("mailId") mailId: String): Call<GetMailResponse>

    /**
     * A POST with no body: the mail id in the path is all the request carries.
     */
    @POST("api/mails/{mailId}/read")
    fun readMail(@Path("mailId") mailId: String): Call<OperationResponse>

    @POST("api/mails")
    fun newMail(@Body form: DataModel.NewMailForm): Call<NewMailResponse>

    /**
     * The only DELETE in the interface; it answers with the same NewMailResponse as newMail.
     */
    @DELETE("api/mails/{mailId}")
    fun deleteMail(@Path("mailId") mailId: String): Call<NewMailResponse>

    // e-Souk

    @GET("api/souk-items")
    fun getSoukItems(): Call<GetSoukItemsResponse>

    @GET("api/branches")
    fun getBranches(): Call<GetBranchesResponse>
}
