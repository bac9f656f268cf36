/*
 * Collects game user data, level-ups and completed purchases for the signed-in user, sends each as
 * a request over the shared web socket, and reports every outcome to registered listeners.
 * initialize must run first to build the base info. onAuthToken then supplies the user id, access
 * token and member id that the three update methods check before sending anything. The stored game
 * user data is shared by all three requests: user-data updates merge into it, level-ups overwrite
 * its level, and purchase completion attaches it as it stands. Each reply goes first to a logging
 * callback and then to the listeners whose callback interface matches the event.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.analytics.callback.Callback
import com.pridalio.android.gamebase.analytics.callback.ErrorCallback
import com.pridalio.android.gamebase.analytics.callback.LevelUpCallback
import com.pridalio.android.gamebase.analytics.callback.PurchaseCallback
import com.pridalio.android.gamebase.analytics.callback.StringCallback
import com.pridalio.android.gamebase.analytics.callback.UserDataCallback
import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.analytics.request.AnalyticsBaseInfo
import com.pridalio.android.gamebase.analytics.request.LevelUpRequest
import com.pridalio.android.gamebase.analytics.request.UserDataRequest
import com.pridalio.android.gamebase.auth.listener.AuthListener
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.socket.GamebaseSocket
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.socket.SocketCallback
import com.pridalio.android.gamebase.socket.SocketRequest
import com.pridalio.android.gamebase.socket.SocketResponse
import com.pridalio.android.gamebase.internal.InternalComponent
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.purchase.listener.PurchaseEventListener
import com.pridalio.android.gamebase.purchase.listener.PurchaseReceiptListener
import com.pridalio.android.gamebase.purchase.request.CompletePurchaseRequest
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements the auth and purchase listener interfaces, so login tokens and store purchase results
 * reach this class through the overridden methods below rather than through direct calls.
 */
internal class GamebaseAnalytics(private val gamebaseWebSocket: GamebaseWebSocket) : InternalComponent(),
    AuthListener,
    PurchaseEventListener,
    PurchaseReceiptListener {

    /**
     * These logging-only callbacks receive every outcome. When a precondition fails, they are
     * called directly with a null response and an error.
     */
    @JvmField
    val gameUserDataCallback: ResultCallback
    @JvmField
    val levelUpDataCallback: ResultCallback
    @JvmField
    val completePurchaseCallback: ResultCallback

    /**
     * Set by initialize. Every update method and onAuthToken returns early while it is false.
     */
    private val initialized: AtomicBoolean = AtomicBoolean(false)
    /**
     * One set holds listeners of every callback kind, and each dispatch method filters by
     * interface. Because it is a set, adding the same listener twice registers it once.
     */
    private val listeners: CopyOnWriteArraySet<Callback> = CopyOnWriteArraySet()
    /**
     * Becomes true once gameUserData holds an object. It is read and set in one getAndSet, so the
     * first update stores data and later updates modify it. It is cleared together with
     * gameUserData when the user changes.
     */
    private val userDataSet: AtomicBoolean = AtomicBoolean(false)

    private lateinit var baseInfo: AnalyticsBaseInfo
    /**
     * Null until the first user-data or level-up update, and null again after a user switch in
     * onAuthToken.
     */
    private var gameUserData: GameUserData? = null

    init {
        this.gameUserDataCallback = SetGameUserDataCallback()
        this.levelUpDataCallback = SetLevelUpDataCallback()
        this.completePurchaseCallback = CompletePurchaseCallback()
    }

    fun initialize(configuration: GamebaseConfiguration) {
        // A repeated call only logs and then still replaces baseInfo, which drops any user id,
        // token and member id stored by earlier onAuthToken calls.
        if (!initialized.compareAndSet(false, true)) {
            Logger.d("GamebaseAnalytics", "GamebaseAnalytics was already initialized. Initialize again.")
        }

        baseInfo = AnalyticsBaseInfo(configuration.appId, configuration.appVersion, configuration.serverApiVersion)
    }

    fun updateGameUserData(userData: GameUserData) {
        Logger.d("GamebaseAnalytics", "setGameUserData called.")

        // Failures of these checks reach only the logging callback. No listener is dispatched for
        // them.
        if (!initialized.get()) {
            val error = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAnalytics",
                GamebaseError.NOT_INITIALIZED
            )
            gameUserDataCallback.onResult(null, error)
            return
        }

        if (baseInfo.getUserId() == null) {
            val error = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAnalytics",
                GamebaseError.NOT_LOGGED_IN
            )
            gameUserDataCallback.onResult(null, error)
            return
        }

        // Merging happens before the request is built, so the request carries all data accumulated
        // for this user, not just this call's fields.
        mergeGameUserData(userData)

        // The non-null assertion holds because mergeGameUserData always leaves gameUserData set.
        val request = UserDataRequest(gameUserData!!, baseInfo)

        sendRequest(request, object : ResultCallback() {
            override fun onResult(response: SocketResponse?, exception: GamebaseException?) {
                gameUserDataCallback.onResult(response, exception)
                // The level and data are read when the reply arrives, not when the request was
                // built, so any change made in between shows here, including a reset to null by
                // onAuthToken.
                dispatchGameUserData(gameUserData?.userLevel, gameUserData, exception)
            }
        })
    }

    fun updateLevelUpData(levelUpData: LevelUpData) {
        Logger.d("GamebaseAnalytics", "setLevelUpData called.")

        if (!initialized.get()) {
            val error = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAnalytics",
                GamebaseError.NOT_INITIALIZED
            )
            levelUpDataCallback.onResult(null, error)
            return
        }

        if (baseInfo.getUserId() == null) {
            val error = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAnalytics",
                GamebaseError.NOT_LOGGED_IN
            )
            levelUpDataCallback.onResult(null, error)
            return
        }

        // Creates or updates the stored data, so the assertion on the next request line holds.
        applyLevelUpData(levelUpData)

        val request = LevelUpRequest(levelUpData, gameUserData!!, baseInfo)

        sendRequest(request, object : ResultCallback() {
            override fun onResult(response: SocketResponse?, exception: GamebaseException?) {
                levelUpDataCallback.onResult(response, exception)
                dispatchLevelUpData(gameUserData?.userLevel, levelUpData, exception)
            }
        })
    }

    /**
     * storeCode appears only in the log message. The request is built from paymentSeq, the stored
     * user data and baseInfo.
     */
    fun completePurchase(storeCode: String, paymentSeq: String) {
        Logger.d("GamebaseAnalytics", "completePurchase called.($storeCode)")

        if (!initialized.get()) {
            val error = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAnalytics",
                GamebaseError.NOT_INITIALIZED
            )
            completePurchaseCallback.onResult(null, error)
            return
        }

        if (baseInfo.getUserId() == null) {
            val error = GamebaseError.newError(
                "com.pridalio.android.gamebase.GamebaseAnalytics",
                GamebaseError.NOT_LOGGED_IN
            )
            completePurchaseCallback.onResult(null, error)
            return
        }

        // gameUserData may still be null here if no user-data or level-up update has been made for
        // the current user.
        val request = CompletePurchaseRequest(paymentSeq, gameUserData, baseInfo)

        sendRequest(request, object : ResultCallback() {
            override fun onResult(response: SocketResponse?, exception: GamebaseException?) {
                completePurchaseCallback.onResult(response, exception)
                dispatchPurchaseComplete(gameUserData?.userLevel, paymentSeq, exception)
            }
        })
    }

    fun addListener(listener: Callback) {
        listeners.add(listener)
    }

    fun removeListener(listener: Callback) {
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    private fun dispatchGameUserData(userLevel: Int?, userData: GameUserData?, exception: GamebaseException?) {
        // Matching listeners are copied into a list first and then invoked. A listener that
        // implements several callback interfaces receives each matching kind of event.
        val callbacks = ArrayList<UserDataCallback>()

        listeners.forEach {
            if (it is UserDataCallback) {
                callbacks.add(it)
            }
        }

        callbacks.forEach {
            it.onUserDataResult(userLevel, userData, exception)
        }
    }

    private fun dispatchLevelUpData(userLevel: Int?, levelUpData: LevelUpData?, exception: GamebaseException?) {
        val callbacks = ArrayList<LevelUpCallback>()

        listeners.forEach {
            if (it is LevelUpCallback) {
                callbacks.add(it)
            }
        }

        callbacks.forEach {
            it.onLevelUpResult(userLevel, levelUpData, exception)
        }
    }

    private fun dispatchPurchaseComplete(userLevel: Int?, paymentSeq: String, exception: GamebaseException?) {
        val callbacks = ArrayList<ErrorCallback>()

        listeners.forEach {
            if (it is ErrorCallback) {
                callbacks.add(it)
            }
        }

        callbacks.forEach {
            it.onErrorResult(userLevel, paymentSeq, exception)
        }
    }

    /**
     * The only caller is onAuthToken, which uses it to announce a change of user id.
     */
    private fun dispatchMessage(message: String?) {
        val callbacks = ArrayList<StringCallback>()

        listeners.forEach {
            if (it is StringCallback) {
                callbacks.add(it)
            }
        }

        callbacks.forEach {
            it.onStringResult(message)
        }
    }

    private fun dispatchPurchase(productId: String?, storeCode: String?, timestamp: Long?,
                                 transactionId: String?, receipt: PurchasableReceipt?,
                                 userLevel: Int?, exception: GamebaseException?) {
        val callbacks = ArrayList<PurchaseCallback>()

        listeners.forEach {
            if (it is PurchaseCallback) {
                callbacks.add(it)
            }
        }

        callbacks.forEach {
            it.onPurchaseResult(productId, storeCode, timestamp, transactionId, receipt, userLevel, exception)
        }
    }

    private fun sendRequest(request: SocketRequest, callback: SocketCallback) {
        gamebaseWebSocket.request(request, CallbackWrapper(callback))
    }

    private fun mergeGameUserData(userData: GameUserData) {
        // getAndSet returns the previous flag. On the first call it sees false and stores the
        // passed object itself, so the caller's instance becomes the shared data. Later calls
        // merge into that stored instance.
        if (userDataSet.getAndSet(true)) {
            gameUserData!!.mergeWith(userData)
        } else {
            gameUserData = userData
        }
    }

    private fun applyLevelUpData(levelUpData: LevelUpData) {
        // On later calls only the level is replaced and the other fields are kept. On the first
        // call, new data is created that holds just the level.
        if (userDataSet.getAndSet(true)) {
            gameUserData!!.userLevel = levelUpData.userLevel
        } else {
            gameUserData = GameUserData(levelUpData.userLevel)
        }
    }

    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        // do nothing
    }

    override fun onAuthToken(authToken: AuthToken, memberId: String?) {
        if (!initialized.get()) {
            return
        }

        // Data is reset only when an earlier non-empty id differs from the token's id. For
        // example, stored "u1" with token "u2" clears the data and sends "u2 != u1". A first login
        // with a null id clears nothing.
        val userId = baseInfo.getUserId()
        if (userId != null && userId.isNotEmpty()
            && authToken.userId != baseInfo.getUserId()) {
            gameUserData = null
            userDataSet.set(false)

            // The message is built before setUserId runs, so its right side is still the old id.
            dispatchMessage("${authToken.userId} != ${baseInfo.getUserId()}")
        }

        // These values are overwritten on every token, whether or not the user changed.
        baseInfo.setUserId(authToken.userId)
        baseInfo.setAccessToken(authToken.accessToken)
        baseInfo.setMemberId(memberId)
    }

    override fun onPurchase(productId: String?, storeCode: String?, timestamp: Long?,
                            transactionId: String?, receipt: PurchasableReceipt?, exception: GamebaseException?) {
        // Listeners hear about every purchase outcome, failures included, before the code decides
        // whether to complete it.
        dispatchPurchase(productId, storeCode, timestamp, transactionId, receipt, gameUserData?.userLevel, exception)

        // Completion is sent only for a successful purchase that has both a store code and a
        // receipt.
        if (storeCode == null || receipt == null || exception != null) {
            return
        }

        completePurchase(storeCode, receipt.paymentSeq)
    }

    /**
     * Receipts arriving here go straight to completion, without a purchase dispatch to listeners.
     */
    override fun onPurchaseReceipt(storeCode: String, purchasableReceipt: PurchasableReceipt) {
        completePurchase(storeCode, purchasableReceipt.paymentSeq)
    }

    /**
     * Adapts the socket callback by dropping the socket argument, so subclasses handle only the
     * response and the exception.
     */
    abstract class ResultCallback : SocketCallback {
        override fun onResponse(webSocket: GamebaseSocket, response: SocketResponse?, exception: GamebaseException?) {
            onResult(response, exception)
        }

        abstract fun onResult(response: SocketResponse?, exception: GamebaseException?)
    }

    /**
     * Logs transport exceptions and server replies that report failure. If both are present, both
     * are logged. It has no other effect.
     */
    class SetGameUserDataCallback : ResultCallback() {
        override fun onResult(response: SocketResponse?, exception: GamebaseException?) {
            if (exception != null) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSetGameUserData is failed.")
                Logger.w("GamebaseAnalytics", "$exception")
            }

            if (response != null && !response.isSuccess()) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSetGameUserData is failed.")
                Logger.w("GamebaseAnalytics", response.getMessage())
            }
        }
    }

    class SetLevelUpDataCallback : ResultCallback() {
        override fun onResult(response: SocketResponse?, exception: GamebaseException?) {
            if (exception != null) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSetLevelUpData is failed.")
                Logger.w("GamebaseAnalytics", "$exception")
            }

            if (response != null && !response.isSuccess()) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSetLevelUpData is failed.")
                Logger.w("GamebaseAnalytics", response.getMessage())
            }
        }
    }

    class CompletePurchaseCallback : ResultCallback() {
        override fun onResult(response: SocketResponse?, exception: GamebaseException?) {
            if (exception != null) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSendPurchaseComplete is failed.")
                Logger.w("GamebaseAnalytics", "$exception")
            }

            if (response != null && !response.isSuccess()) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSendPurchaseComplete is failed.")
                Logger.w("GamebaseAnalytics", response.getMessage())
            }
        }
    }

    /**
     * Forwards each response unchanged to the wrapped callback.
     */
    private class CallbackWrapper(private val callback: SocketCallback) : SocketCallback {
        override fun onResponse(webSocket: GamebaseSocket, response: SocketResponse?, exception: GamebaseException?) {
            callback.onResponse(webSocket, response, exception)
        }
    }
}
