/*
 * Holds one symbol's net position on one side (buy or sell): its size, average open and current
 * prices, commission, profit/loss, hedged amount and the margin it requires. Assigning symbolId
 * also resolves the Symbol object through SymbolsRepository. setNetRequiredMargin reads the
 * opposite-side deal for the same symbol from AppManager and the hedge mode from
 * GenericPolicyRepository, then moves the shared FSRepository.mFs margin by a delta before storing
 * the new margin. The Parcelable support writes a fixed subset of fields that the Parcel
 * constructor reads back in the same order.
 */
package com.lanredor.starbull.data.model

import android.os.Parcel
import android.os.Parcelable
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.R
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.DealsItemType
import com.lanredor.starbull.data.global.PosType
import com.lanredor.starbull.data.repository.FSRepository
import com.lanredor.starbull.data.repository.GenericPolicyRepository
import com.lanredor.starbull.data.repository.SymbolsRepository
import java.math.BigDecimal
import java.util.Locale

/**
 * The defaults describe an empty BUY deal with zero values and no symbol; the Parcel constructor
 * starts from this no-argument form and then fills in the parcelled fields.
 */
data class NetDeal(
        private var mSymbolId: Int = 0,
        private var mSymbolName: String? = null,
        private var mSymbolPipLocation: Int = 0,
        private var mAmount: BigDecimal = BigDecimal(0.0),
        private var mNetHedged: BigDecimal = BigDecimal(0.0),
        private var mType: PosType = PosType.BUY,
        private var mAverageOpenPrice: BigDecimal = BigDecimal(0.0),
        private var mCurrenPrice: BigDecimal = BigDecimal(0.0),
        private var mCommission: BigDecimal = BigDecimal(0.0),
        private var mProfitLoss: BigDecimal = BigDecimal(0.0),
        private var mUserCurrencyBidAvgPrice: BigDecimal = BigDecimal(0.0),
        private var mNetRequiredMargin: Double = 0.0,
        var symbol: Symbol? = null,
        var cellType: DealsItemType = DealsItemType.TYPE_ITEM,
        var isExpanded: Boolean = false,
        var sourcePositions: ArrayList<Trade> = ArrayList()
) : Parcelable {

    constructor(parcel: Parcel) : this() {
        // Assigning through the symbolId property rather than mSymbolId also resolves symbol from
        // the repository.
        symbolId = parcel.readInt()
        mSymbolName = parcel.readString()
        mSymbolPipLocation = parcel.readInt()
        mNetRequiredMargin = parcel.readDouble()
        isExpanded = parcel.readByte() != 0.toByte()
        mType = PosType.from(parcel.readInt())
        // The BigDecimal values were written with toString, so they are rebuilt from strings and
        // keep their exact digits and scale.
        mAmount = BigDecimal(parcel.readString())
        mAverageOpenPrice = BigDecimal(parcel.readString())
        mCurrenPrice = BigDecimal(parcel.readString())
    }

    /**
     * Symbol identity, type, current price and user-currency bid are kept. mNetRequiredMargin is
     * zeroed directly, so fs.margin is not moved the way setNetRequiredMargin would move it.
     */
    fun clearData() {
        sourcePositions.clear()
        mNetRequiredMargin =0.0
        mAmount = BigDecimal(0.0)
        mProfitLoss = BigDecimal(0.0)
        mCommission = BigDecimal(0.0)
        mAverageOpenPrice = BigDecimal(0.0)
        mNetHedged = BigDecimal(0.0)
    }

    var symbolId: Int
        get() = mSymbolId
        set(symbolId) {
            this.mSymbolId = symbolId
            val symbol = SymbolsRepository.getSymbolById(symbolId)
            // An unknown id still leaves symbol non-null, as an empty Symbol, which netDealDetail
            // relies on.
            if (symbol == null) {
                this.symbol = Symbol()
            } else {
                this.symbol = symbol
            }
        }

    var symbolName: String?
        get() = mSymbolName
        set(symbolName) {
            mSymbolName = symbolName
        }

    val amount: BigDecimal
        get() = mAmount

    fun setAmount(amount: BigDecimal?, doCalcReqMargin: Boolean) {
        // A null amount throws NullPointerException here.
        this.mAmount = amount!!
    }

    var netHedged: BigDecimal
        get() = mNetHedged
        set(netHedged) {
            this.mNetHedged = netHedged
        }

    val netRequiredMargin: Double
        get() = mNetRequiredMargin

    val type: PosType
        get() = mType

    fun setType(type: PosType, doCalcReqMargin: Boolean) {
        this.mType = type
    }

    var currenPrice: BigDecimal
        get() = mCurrenPrice
        set(currenPrice) {
            mCurrenPrice = currenPrice
        }

    val averageOpenPrice: BigDecimal
        get() = mAverageOpenPrice

    fun setAverageOpenPrice(averageOpenPrice: BigDecimal?, doCalcReqMargin: Boolean) {
        this.mAverageOpenPrice = averageOpenPrice!!

    }

    var userCurrencyAvgBid: BigDecimal
        get() = mUserCurrencyBidAvgPrice
        set(price) {
            this.mUserCurrencyBidAvgPrice = price
        }

    var commission: BigDecimal
        get() = mCommission
        set(commission) {
            mCommission = commission
        }

    var profitLoss: BigDecimal
        get() = mProfitLoss
        set(profitLoss) {
            mProfitLoss = profitLoss
        }

    var symbolPipLocation: Int
        get() = mSymbolPipLocation
        set(symbolPipLocation) {
            this.mSymbolPipLocation = symbolPipLocation
        }

    fun getPositionTypeText(): String? {
        // BUY and SELL become localized strings from the app context; any other PosType falls back
        // to its enum name.
        return when (mType) {
            PosType.BUY -> ATraderApp.appContext.getString(R.string.trade_Buy)
            PosType.SELL -> ATraderApp.appContext.getString(R.string.trade_Sell)
            else -> mType.toString()
        }
    }

    /** requiredMargin : this should be the margin of only the total absolute net position between deals for one symbol **/
    fun setNetRequiredMargin(requiredMargin : Double){
        if(type == null){
            return
        }

        // Stays 0.0 when no opposite-side deal exists for this symbol, so each formula below
        // reduces to a plain difference against this deal's old margin.
        var oppositeNetDealmargin = 0.0
        if (mType == PosType.BUY) {
            if (AppManager.getInstance().getNtSellPositions().containsKey(symbolId)) {
                val deal = AppManager.getInstance().getNtSellPositions().get(mSymbolId)
                if (deal != null) {
                    oppositeNetDealmargin = deal.netRequiredMargin
                }
            }
        } else if (mType == PosType.SELL) {
            if (AppManager.getInstance().getNtBuyPositions().containsKey(symbolId)) {
                val deal = AppManager.getInstance().getNtBuyPositions().get(mSymbolId)
                if (deal != null) {
                    oppositeNetDealmargin = deal.netRequiredMargin
                }
            }
        }

        // Returning here leaves mNetRequiredMargin unchanged, so the next call computes its delta
        // from the old value.
        val genericPolicy = if (GenericPolicyRepository.isPolicyInitialized()) GenericPolicyRepository.mGenericPolicy else return;
        val hedgeCalculationTypeId = genericPolicy.getHedgeCalculationTypeId();
        var fs = FSRepository.mFs;
        // With no FS object the margin is not adjusted, but requiredMargin is still stored at the
        // end.
        if (fs != null) {
            // Every branch sets fs.margin from fs.usedMargin rather than from the previous
            // fs.margin. Hedge type ids other than 1, 2 and 3 change nothing.
            when (hedgeCalculationTypeId) {
                1 -> {
                    /*Classconstants$_PreferanceForHedgedMargin_Fully*/
                    //If netPosition margin is increasing
                    if (requiredMargin > oppositeNetDealmargin) {
                        val marginToBeUsed : Double
                        // Example with opposite 50 and required 80: old margin 30 gives (30 + 80)
                        // - 100 = 10; old margin 60 takes the else branch and gives 80 - 60 = 20.
                        if(mNetRequiredMargin < oppositeNetDealmargin){
                            //increase it only with difference in unhedged positions
                            marginToBeUsed = ((mNetRequiredMargin + requiredMargin) - (2 * oppositeNetDealmargin))
                        } else {
                            //difference
                            marginToBeUsed =(requiredMargin - mNetRequiredMargin)
                        }
                        fs.margin = fs.usedMargin + marginToBeUsed
                    } else {
                        //If previous net position margin is at Max(abs(diffBuyNetAndSellNet), absOppositeNetDealMargin)
                        if(mNetRequiredMargin > oppositeNetDealmargin){
                            // Example: old 70, opposite 50, required 40 gives 100 - 110 = -10, so
                            // margin ends 10 below usedMargin.
                            val marginToBeUsed = 2 * oppositeNetDealmargin - (requiredMargin + mNetRequiredMargin)
                            fs.margin = fs.usedMargin + marginToBeUsed
                        } else {
                            //This will now only hedge the current position
                            val marginToBeUsed = (requiredMargin - mNetRequiredMargin)
                            // Example: old 20, opposite 50, required 40 gives marginToBeUsed 20,
                            // which is subtracted here.
                            fs.margin = fs.usedMargin - marginToBeUsed
                        }
                    }
                }
                2 ->{
                    // _preferenceForHedgedMargin_Unhedged
                    //When requiredMargin is < mNetRequiredMargin then required margin is only margin of unhedged position exposure
                    if (requiredMargin > oppositeNetDealmargin) {
                        // Only the amount above the larger of the two sides is added. Example:
                        // required 80, opposite 50, old 30 adds 30; old 60 adds 20.
                        val marginToBeIncreased = requiredMargin - Math.max(mNetRequiredMargin,oppositeNetDealmargin)
                        fs.margin = fs.usedMargin + marginToBeIncreased
                    } else {
                        // When both the new and old margins are at or below the opposite side,
                        // fs.margin is left as it was. Example: old 70, opposite 50 gives -20.
                        if (mNetRequiredMargin > oppositeNetDealmargin) {
                            val marginToBeDecreased = oppositeNetDealmargin - mNetRequiredMargin
                            fs.margin = fs.usedMargin + marginToBeDecreased
                        }
                    }
                }
                3 //_preferenceForHedgedMargin_Partial
                -> {
                    // The opposite side is ignored here. Example: required 80, old 30 adds 50.
                    val marginToBeApplied = (requiredMargin-mNetRequiredMargin)
                    fs.margin = fs.usedMargin + marginToBeApplied
                }
            }
        }

        // The same object is written back; if mFs was null it stays null.
        FSRepository.mFs = fs;
        // Stored last because every formula above needs the previous value in mNetRequiredMargin.
        mNetRequiredMargin = requiredMargin;
    }

    fun netDealDetail(): String? {
        var detail = mSymbolName
        // A null symbol name gives text starting with "null". Locale.US keeps a dot as the decimal
        // separator, and the number of lot decimals comes from AppManager.
        detail += ", " + getPositionTypeText() + " " + String.format(Locale.US, "%." + AppManager.getInstance().getValidLotsLocation() + "f", amount)
        // Throws if symbol is null, as it is until symbolId is set.
        detail += " @" + String.format(Locale.US, "%." + symbol!!.decimalDigits + "f", mAverageOpenPrice)
        return detail
    }

    /**
     * Only these nine fields are parcelled, and the constructor above must read them in this same
     * order; every other field comes back at its default, and symbol is looked up again by its id.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // mType is stored as its int value, which the constructor turns back with PosType.from.
        parcel.writeInt(mSymbolId)
        parcel.writeString(mSymbolName)
        parcel.writeInt(mSymbolPipLocation)
        parcel.writeDouble(mNetRequiredMargin)
        parcel.writeByte(if (isExpanded) 1 else 0)
        parcel.writeInt(mType.value)
        parcel.writeString(mAmount.toString())
        parcel.writeString(mAverageOpenPrice.toString())
        parcel.writeString(mCurrenPrice.toString())
    }

    override fun describeContents(): Int {
        // Zero means the parcelled contents carry no file descriptors.
        return 0
    }

    /**
     * A companion named CREATOR is the Parcelable.Creator the platform uses to rebuild NetDeal
     * instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<NetDeal> {
        override fun createFromParcel(parcel: Parcel): NetDeal {
            return NetDeal(parcel)
        }

        override fun newArray(size: Int): Array<NetDeal?> {
            // The array starts with every slot null, for the caller to fill.
            return arrayOfNulls(size)
        }
    }
}
