/*
 * Wraps a toast purchasable provider behind request methods that run in coroutines and report to a
 * data callback and to registered purchase listeners. Construction creates the provider and sends
 * its purchase updates first to the logger, then to any listener set through
 * registerUpdateListener. Each public request first runs validateState, which re-runs
 * PurchaseState initialization. If that fails, the callback gets the error and the coroutine is
 * cancelled; otherwise the provider is called with the current storeCode. Auth token and
 * system-info events keep the shared PurchaseState login flag and storeCode up to date between
 * requests.
 */
package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.listener.AuthListener
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ProviderNotFoundException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult
import com.pridalio.android.gamebase.base.purchase.PurchaseProvider
import com.pridalio.android.gamebase.base.purchase.data.PurchaseUpdatedListener
import com.pridalio.android.gamebase.event.EventDispatcher
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.internal.CoroutineLauncher
import com.pridalio.android.gamebase.internal.InternalComponent
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoListener
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoStoreCodeChangedResult
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.purchase.PurchaseState
import com.pridalio.android.gamebase.purchase.listener.PurchaseEventListener
import com.pridalio.android.gamebase.purchase.listener.PurchaseListener
import com.pridalio.android.gamebase.purchase.listener.PurchaseReceiptListener
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

/**
 * Toast IAP Manager
 * Handles purchase management functionality
 */
internal class ToastIapManager(
    activity: Activity,
    private val iapConfiguration: GamebaseToastIapConfiguration
) : InternalComponent(), AuthListener, GamebaseSystemInfoListener {
    
    /**
     * Stays null if the provider is not found in init, and then every purchasable?. call below
     * does nothing and its callback never fires.
     */
    private var purchasable: GamebaseToastPurchasable? = null
    /**
     * Because this is a set, adding the same listener twice has no effect. Notification loops
     * iterate over a snapshot, so listeners may be added or removed while a notification is
     * running.
     */
    private val listeners = CopyOnWriteArraySet<PurchaseListener>()
    private val purchaseState = PurchaseState()
    /**
     * Starts from the configuration and is replaced by onSystemInfoChanged. Each request reads the
     * value current when its coroutine runs.
     */
    var storeCode: String = iapConfiguration.storeCode
    private val purchaseUpdateLogger = PurchaseUpdateLogger()
    /**
     * Read by the provider callback set in init, so updates arriving before registerUpdateListener
     * reach only the logger.
     */
    private var updateListener: PurchaseUpdatedListener? = null
    
    companion object {
        @JvmStatic
        fun registerUpdateListener(manager: ToastIapManager?, listener: PurchaseUpdatedListener) {
            // A null manager makes this a no-op, so no listener is stored and no readiness check
            // is launched.
            manager?.apply {
                updateListener = listener
                purchaseState.setListenerRegistered(true)
                
                // Readiness is rechecked asynchronously, and this returns before initialization
                // finishes.
                CoroutineLauncher.launch("GamebaseToastIap.COMPANION.setPurchaseUpdateListener") {
                    checkReady()
                }
            }
        }
        
        private val isLoggedIn: Boolean
            get() {
                val userId = Gamebase.getUserID()
                // A null, empty or whitespace-only user ID such as "  " counts as logged out.
                return !userId.isNullOrBlank()
            }
        
        /**
         * Sends a purchaseUpdated event for the latest not consumed promo purchase.
         */
        fun restorePurchases() {
            if (!isLoggedIn) {
                return
            }
            
            // A logged-in user with no cached activity cannot query the store, so the case is
            // reported and dropped.
            val activity = GamebaseCore.getInstance().getCachedActivity()
            if (activity == null) {
                GamebaseCore.getInstance()
                    .getInternalReport()
                    ?.report(
                        "GamebaseToastIap.onReceivedBroadcast",
                        "Logged in Gamebase, but cachedActivity is null!",
                        null
                    )
                return
            }
            
            val iapManager = GamebaseCore.getInstance().getToastIapManager()
            // If the manager or its provider is null, nothing is requested and no event is sent.
            iapManager?.purchasable?.requestConsumablePurchases(activity, iapManager.storeCode) { purchases, exception ->
                if (Gamebase.isSuccess(exception) && purchases != null) {
                    // Only purchases of type "Promo" are considered, and the one with the latest
                    // purchaseTime is picked. With promos at times 100 and 200, only the one at
                    // 200 is dispatched. If there is no promo, an error occurs, or purchases is
                    // null, no event is sent.
                    val recentPromoPurchase = purchases
                        .filter { "Promo" == it.purchaseType }
                        .maxByOrNull { it.purchaseTime }
                    
                    if (recentPromoPurchase != null) {
                        EventDispatcher.dispatch(GamebaseEventMessage(
                            "purchaseUpdated",
                            recentPromoPurchase.toJsonString())
                        )
                    }
                }
            }
        }
    }

    init {
        Logger.d("GamebaseToastIap", "GamebaseToastIap.init($iapConfiguration)")
        try {
            purchasable = PurchaseProvider.newToastPurchasable()
            // Each update is logged before it is forwarded, and forwarding uses whatever
            // updateListener holds when the update arrives.
            purchasable?.setPurchaseUpdateListener { storeCode, result ->
                purchaseUpdateLogger.onPurchaseUpdated(storeCode, result)
                updateListener?.onPurchaseUpdated(storeCode, result)
            }
            // Reached only when provider creation succeeded, so a missing provider leaves the
            // module marked as not loaded.
            purchaseState.setModuleLoaded(true)
        } catch (ignored: ProviderNotFoundException) {
            // Silently handle initialization exceptions
        }
    }
    
    override fun <T> onSystemInfoChanged(result: T) {
        // Only store-code changes are handled; any other result type is ignored.
        when (result) {
            is GamebaseSystemInfoStoreCodeChangedResult -> {
                storeCode = result.newStoreCode
            }
        }
    }
    
    private suspend fun checkReady(beforeRecoverTransaction: Boolean = false): Boolean {
        // Passes the current provider (possibly null) and configuration. The result is read back
        // from PurchaseState rather than returned by initialize.
        purchaseState.initialize(purchasable, iapConfiguration, beforeRecoverTransaction)
        return purchaseState.isInitialized()
    }

    override fun onAuthToken(authToken: AuthToken, memberId: String?) {
        CoroutineLauncher.launch("GamebaseToastIap.onAuthTokenUpdate") {
            // The login flag must be set before checkReady so that initialization sees the new
            // login state.
            purchaseState.setLoggedIn(isLoggedIn)
            checkReady(false)
        }
    }
    
    /**
     * Add a purchase listener
     */
    fun addPurchaseListener(listener: PurchaseListener) {
        listeners.add(listener)
    }
    
    /**
     * Remove a purchase listener
     */
    fun removePurchaseListener(listener: PurchaseListener) {
        listeners.remove(listener)
    }
    
    /**
     * Clear all purchase listeners
     */
    fun clearPurchaseListeners() {
        listeners.clear()
    }
    
    private fun notifyPurchaseListeners(
        storeCode: String,
        purchasableReceipt: PurchasableReceipt?,
        exception: GamebaseException?
    ) {
        // Listeners hear only successes: on failure no one is notified, and a null receipt is
        // skipped for every listener.
        if (Gamebase.isSuccess(exception)) {
            // Only listeners that implement PurchaseReceiptListener receive receipts; other
            // listener types are skipped.
            listeners.filterIsInstance<PurchaseReceiptListener>()
                .forEach { receiptHandler ->
                    purchasableReceipt?.let { receipt ->
                        receiptHandler.onPurchaseReceipt(storeCode, receipt)
                    }
                }
        }
    }
    
    private fun notifyPurchaseResult(
        appKey: String,
        storeCode: String,
        itemSeq: Long?,
        productId: String?,
        purchasableReceipt: PurchasableReceipt?,
        exception: GamebaseException?
    ) {
        // The receipt's productId is preferred over the requested one. On a failed purchase with a
        // null receipt, listeners get the requested productId with a null purchase time and
        // paymentSeq.
        listeners.filterIsInstance<PurchaseEventListener>()
            .forEach { eventHandler ->
                eventHandler.onPurchase(purchasableReceipt?.productId ?: productId, storeCode, purchasableReceipt?.purchaseTime, purchasableReceipt?.paymentSeq, purchasableReceipt, exception)
            }
    }
    
    /**
     * Returns null when ready. Not being logged in takes precedence and gives NOT_LOGGED_IN; any
     * other not-ready state gives NOT_INITIALIZED.
     */
    private suspend fun validateState(purchaseState: PurchaseState): GamebaseException? {
        var exception: GamebaseException? = null
        // Passes true, unlike the false used by onAuthToken and registerUpdateListener.
        // Initialization therefore runs on every request rather than only once.
        if (!checkReady(true)) {
            // Login is checked first, so a state that is both logged out and uninitialized reports
            // NOT_LOGGED_IN.
            exception = if (!purchaseState.isLoggedIn()) {
                Logger.w("GamebaseToastIap", "Not logged in.")
                GamebaseError.newError("com.pridalio.android.gamebase.toastiap.GamebaseToastIap", GamebaseError.NOT_LOGGED_IN)
            } else {
                Logger.w("GamebaseToastIap", "not initialized!")
                GamebaseError.newError("com.pridalio.android.gamebase.toastiap.GamebaseToastIap", GamebaseError.NOT_INITIALIZED)
            }
        }
        return exception
    }
    
    /**
     * Request purchasable items list
     */
    fun requestPurchasableItems(activity: Activity, callback: GamebaseDataCallback<List<PurchasableItem>>): Job {
        return CoroutineLauncher.launch("GamebaseToastIap.requestItemListPurchasable") {
            val validationException = validateState(purchaseState)
            if (!Gamebase.isSuccess(validationException)) {
                callback.onCallback(null, validationException)
                // Cancels the coroutine this block runs in after the error has been delivered, so
                // the returned Job ends cancelled.
                cancel()
            } else {
                // The second value from the provider is discarded; only the items and the
                // exception reach the caller.
                purchasable?.requestProductDetails(activity, storeCode) { items, _, exception ->
                    callback.onCallback(items, exception)
                }
            }
        }
    }
    
    /**
     * Request item list at IAP console
     */
    fun requestItemListAtConsole(activity: Activity, callback: GamebaseDataCallback<List<PurchasableItem>>): Job {
        return CoroutineLauncher.launch("GamebaseToastIap.requestItemListAtIAPConsole") {
            val validationException = validateState(purchaseState)
            if (!Gamebase.isSuccess(validationException)) {
                callback.onCallback(null, validationException)
                cancel()
            } else {
                purchasable?.requestProductDetails(activity, storeCode) { items, _, exception ->
                    callback.onCallback(items, exception)
                }
            }
        }
    }
    
    /**
     * Request purchase
     */
    fun requestPurchase(
        activity: Activity,
        itemSeq: Long?,
        productId: String?,
        additionalInfo: Map<String, Any>?,
        callback: GamebaseDataCallback<PurchasableReceipt>
    ): Job {
        return CoroutineLauncher.launch("GamebaseToastIap.requestPurchase") {
            val validationException = validateState(purchaseState)
            if (!Gamebase.isSuccess(validationException)) {
                callback.onCallback(null, validationException)
                cancel()
            } else {
                purchasable?.purchase(activity, storeCode, itemSeq, productId, additionalInfo) { receipt, exception ->
                    notifyPurchaseResult(iapConfiguration.appKey, storeCode, itemSeq, productId, receipt, exception)
                    callback.onCallback(receipt, exception)
                }
            }
        }
    }
    
    /**
     * Request not consumed purchases
     */
    fun requestNotConsumedPurchases(
        activity: Activity,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>
    ): Job {
        return CoroutineLauncher.launch("GamebaseToastIap.requestItemListOfNotConsumed") {
            val validationException = validateState(purchaseState)
            if (!Gamebase.isSuccess(validationException)) {
                callback.onCallback(null, validationException)
                cancel()
            } else {
                purchasable?.requestConsumablePurchases(activity, storeCode) { purchases, exception ->
                    purchases?.forEach { purchase ->
                        notifyPurchaseListeners(storeCode, purchase, exception)
                    }
                    callback.onCallback(purchases, exception)
                }
            }
        }
    }
    
    /**
     * Request activated purchases
     */
    fun requestActivatedPurchases(
        activity: Activity,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>
    ): Job {
        return CoroutineLauncher.launch("GamebaseToastIap.requestActivatedPurchases") {
            val validationException = validateState(purchaseState)
            if (!Gamebase.isSuccess(validationException)) {
                callback.onCallback(null, validationException)
                cancel()
            } else {
                purchasable?.requestActivatedPurchases(activity, storeCode) { purchases, exception ->
                    purchases?.forEach { purchase ->
                        notifyPurchaseListeners(storeCode, purchase, exception)
                    }
                    callback.onCallback(purchases, exception)
                }
            }
        }
    }
    
    /**
     * Retry transaction; reports empty result lists once the state is valid
     */
    fun retryTransaction(
        activity: Activity,
        callback: GamebaseDataCallback<PurchasableRetryTransactionResult>
    ): Job {
        return CoroutineLauncher.launch("GamebaseToastIap.requestRetryTransaction") {
            val validationException = validateState(purchaseState)
            if (!Gamebase.isSuccess(validationException)) {
                callback.onCallback(null, validationException)
                cancel()
            } else {
                // No provider call is made; once validation passes, the caller always gets empty
                // success and fail lists with no error.
                val result = PurchasableRetryTransactionResult()
                result.successList = emptyList()
                result.failList = emptyList()
                callback.onCallback(result, null)
            }
        }
    }
    
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        // No additional handling required
    }
}
