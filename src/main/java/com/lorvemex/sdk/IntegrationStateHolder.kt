/*
 * Tracks a batch of asynchronous integration steps and reports one combined completion.
 * incrementCount and decrementAndNotify count outstanding steps, and the notify methods record
 * failures. Each result is then forwarded to a listener that updates the SDK. The first recorded
 * error becomes the batch result, and the callback is posted on the main thread at most once. All
 * counters and the error list are guarded by this holder's own lock.
 */
package com.lorvemex.sdk

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class IntegrationStateHolder constructor(
    private val onUninstallHooksResult: UninstallHooksListener,
    private val onInstallHooksResult: InstallHooksListener,
    private val onRemoveIntegrationScriptResult: RemoveScriptListener,
    private val onDownloadIntegrationScriptResult: DownloadScriptListener,
    private val onStopUpdateTimerResult: StopTimerListener,
    private val onStartUpdateTimerResult: StartTimerListener,
    private val callback: Callback<Result<Done, LorvemexException>>?
) {

    /**
     * Steps started but not yet finished. incrementCount must run before a step can finish, or the
     * count can hit zero early and fire the single notification too soon.
     */
    private var pendingCount: Int = 0
    /**
     * Becomes true once the callback has been scheduled. Every later zero crossing or stop is then
     * ignored.
     */
    private var stopped: Boolean = false
    private val lock: ReentrantLock = ReentrantLock()
    /**
     * Failures gathered from download, hook installation and install results, kept in arrival
     * order.
     */
    private val errors: MutableList<LorvemexException> = mutableListOf()

    /**
     * Example: two increments give 2. The first completion gives 1 and does nothing. The second
     * gives 0, which sets stopped and posts the result. A further call gives -1 and posts nothing.
     */
    fun decrementAndNotify() {
        lock.withLock {
            pendingCount--
            val notify = pendingCount == 0 && !stopped
            stopped = stopped || notify
            // Only the first error is reported; later ones are kept but not surfaced.
            val result = if (errors.count() > 0) Result.Failure(errors[0]) else Result.Success(Done)
            if (notify) {
                callback?.let {
                    MainThreadExecutor.execute(DecrementNotifier(it, result))
                }
            }
        }
    }

    fun incrementCount() {
        lock.withLock {
            pendingCount++
        }
    }

    fun notifyRemoveScriptResult(result: Result.Success<Done>) {
        lock.withLock {
        }
        onRemoveIntegrationScriptResult.accept(result)
    }

    /**
     * The failure is recorded under this lock. The listener is called after the lock is released,
     * so this lock is not held while the listener takes sdk.lock.
     */
    fun notifyDownloadResult(result: Result<ConfigText, LorvemexException>) {
        lock.withLock {
            when (result) {
                is Result.Success -> Unit
                is Result.Failure -> errors.add(result.error)
            }
        }
        onDownloadIntegrationScriptResult.accept(result)
    }

    fun notifyStartTimerResult(result: Result.Success<ScheduledExecutorService>) {
        lock.withLock {
        }
        onStartUpdateTimerResult.accept(result)
    }

    /**
     * Failures are recorded as errors. Every result, including a failure, is then passed to the
     * listener, which only acts on success.
     */
    fun notifyInstallHooksResult(result: Result<WebViewHolder, LorvemexException>) {
        lock.withLock {
            when (result) {
                is Result.Success -> Unit
                is Result.Failure -> errors.add(result.error)
            }
        }
        onInstallHooksResult.accept(result)
    }

    /**
     * Fires immediately when nothing is pending. Otherwise the final decrementAndNotify reports
     * instead. Either way, the stopped flag keeps it to one notification.
     */
    fun notifyStop() {
        lock.withLock {
            val notify = pendingCount == 0 && !stopped
            stopped = stopped || notify
            val result = if (errors.count() > 0) Result.Failure(errors[0]) else Result.Success(Done)
            if (notify) {
                callback?.let {
                    MainThreadExecutor.execute(IncrementNotifier(it, result))
                }
            }
        }
    }

    fun notifyStopTimerResult(result: Result.Success<Done>) {
        lock.withLock {
        }
        onStopUpdateTimerResult.accept(result)
    }

    /**
     * The error is recorded, then the result goes to the listener that clears sdk.scriptState on
     * success.
     */
    fun notifyInstallResult(result: Result<Done, LorvemexException>) {
        lock.withLock {
            when (result) {
                is Result.Success -> Unit
                is Result.Failure -> errors.add(result.error)
            }
        }
        onUninstallHooksResult.accept(result)
    }
}
