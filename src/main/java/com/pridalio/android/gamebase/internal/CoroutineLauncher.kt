package com.pridalio.android.gamebase.internal

import com.pridalio.android.gamebase.base.log.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs the SDK's background work on Dispatchers.Default. One failing job neither cancels the
 * others nor crashes the app: its exception is logged under the job's name.
 */
internal object CoroutineLauncher {
    private const val TAG = "CoroutineLauncher"

    private val exceptionHandler = CoroutineExceptionHandler { context, throwable ->
        Logger.e(TAG, "${context[CoroutineName]?.name ?: "coroutine"} failed.", throwable)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + exceptionHandler)

    /**
     * Starts the block at once; the returned Job can be cancelled or joined.
     */
    fun launch(name: String, block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(CoroutineName(name), block = block)
}
