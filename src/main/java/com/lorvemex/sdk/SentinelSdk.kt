/*
 * Decides, for each page load in a WebView, whether to inject a script, and reports error records
 * and one-off scan results. Start-up is serialized by a fair one-permit semaphore: initialize
 * publishes an initializing holder, starts the runtime, fetches the config on a single fetch
 * thread, and promotes the instance to active only when that fetch succeeds. reconfigure swaps the
 * config under the instance lock and compares it with the previous one to decide which hooks,
 * script download and refresh timer to add or remove, reporting each step to an
 * IntegrationStateHolder. Error records are serialized to JSON, base64-encoded and posted on a
 * two-thread pool.
 */
package com.lorvemex.sdk

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import com.lorvemex.sdk.JsonSerializers.JsonCodecs
import com.lorvemex.sdk.LorvemexException.AlreadyInitializedException
import com.lorvemex.sdk.LorvemexException.AlreadyInitializingException
import com.lorvemex.sdk.LorvemexException.CacheBreakerCompositionException
import com.lorvemex.sdk.LorvemexException.CacheBreakerDecompositionException
import com.lorvemex.sdk.LorvemexException.DecodingException
import com.lorvemex.sdk.LorvemexException.EncodingException
import com.lorvemex.sdk.LorvemexException.InitializationWaitInterruptedException
import com.lorvemex.sdk.LorvemexException.OneOffScanResultSubmissionException
import com.lorvemex.sdk.LorvemexException.UnexpectedErrorException
import com.lorvemex.sdk.LorvemexException.WerrorSubmissionException
import java.net.MalformedURLException
import java.net.URL
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Per-instance state; config, scriptTransformer, webViewSessions and pendingWebViews are read and
 * written under lock, and each reader copies them out and releases the lock before doing slower
 * work.
 */
class LorvemexSdk (private val settings: Settings) {
	internal var scriptState: WebViewHolder? = null
	internal var scriptTransformer: ConfigText? = null
	internal val lock: ReentrantLock = ReentrantLock()
	internal var timer: ScheduledExecutorService? = null
	/**
	 * Built from settings with no selection until reconfigure replaces it; randomSample is drawn
	 * once per process, so every instance created in the process receives the same value.
	 */
	private var config: SdkConfig = SdkConfig.SdkConfigFactory.create(settings, null, randomSample) // initial config
	/**
	 * An entry marks a WebView as waiting for a one-off scan; resolveInjection reads its presence
	 * as isOneOff, and handleScanResult removes it, so a given entry's callback is answered at
	 * most once from there.
	 */
	private val webViewSessions: MutableMap<WebView, Callback<Result<Boolean, LorvemexException>>> = mutableMapOf()
	/**
	 * Holds a WebView from the moment its scan result arrives until one second later, when a
	 * main-looper task removes it.
	 */
	private val pendingWebViews: MutableSet<WebView> = mutableSetOf()
	private val handler = Handler(Looper.getMainLooper())

	/**
	 * The lock is held only to copy config, transformer and the one-off flag, so URL parsing,
	 * sampling and error posting run unlocked. A null url0 falls back to webView.url, and a
	 * malformed URL becomes null but is still passed on to createDecision.
	 */
	internal fun resolveInjection(webView: WebView, url0: String?): HtmlInjectionOrigin {
		lock.lock()
		val currentConfig = config
		val transformer = scriptTransformer
		val isOneOff = webViewSessions.containsKey(webView)
		lock.unlock()
		if (currentConfig.enabled) {
			val urlWithFallback = url0 ?: webView.url
			val url = urlWithFallback?.let { urlString -> try { URL(urlString) } catch (e: MalformedURLException) { null } }
			val decision = createDecision(currentConfig, url, isOneOff)
			// Only a Sampled decision produces an error record, and sendWerror queues the post
			// without waiting for it.
			val sampled = decision.sampleForSampling as? SamplingDecision.Sampled
			if (sampled != null) {
				val werror = Werror.forSample(config.propertyId, sampled.sampled)
				sendWerror(werror, currentConfig)
			}
			val exclusion = decideExclusion(decision, currentConfig)
			return buildScript(exclusion, currentConfig, transformer)
		}
		else return HtmlInjectionOrigin.NoHtmlInjection
	}

	/**
	 * The session entry is removed under the same lock hold that adds the WebView to
	 * pendingWebViews, so a second result for the same WebView finds no callback.
	 */
	fun handleScanResult(webView: WebView, payload: String) {
		lock.lock()
		pendingWebViews.add(webView)
		val futureLocal = webViewSessions.remove(webView)
		lock.unlock()
		handler.postDelayed({
			try {
				lock.lock()
				pendingWebViews.remove(webView)
				lock.unlock()
			} catch (e: Throwable) {
				Log.e("Sentinel", "Unexpected error $e")
			}
		}, 1000L)
		val callback = futureLocal
		// A result with no waiting callback is not decoded; the raw payload is reported as an
		// unexpected one-off record.
		if (callback == null) {
			val werror = Werror.forUnexpectedOneOff(config.propertyId, payload)
			reportWerror(werror, config)
		}
		else {
			// Base64 to bytes, bytes to text, text to OneOffScanResult; a failure at any stage
			// becomes a failure that the callback receives as OneOffScanResultSubmissionException
			// carrying the original payload, and success delivers only isPassed.
			val decoded = JsonCodecs.decodeBase64(payload)
			val result: Result<OneOffScanResult, LorvemexException> = when (decoded) {
				is Result.Success -> {
					when (val text = JsonCodecs.bytesToString(decoded.value)) {
						is Result.Success -> try {
							val scanResult: OneOffScanResult = JsonSerializers.json.decodeFromString(text.value)
							Result.Success(scanResult)
						} catch (e: Throwable) {
							Result.Failure(DecodingException(e.message ?: ""))
						}
						is Result.Failure -> Result.Failure(DecodingException(text.error.description))
					}
				}
				is Result.Failure -> Result.Failure(decoded.error)
			}

			when (result) {
				is Result.Success -> callback.onResult(Result.Success(result.value.isPassed))
				is Result.Failure -> callback.onResult(Result.Failure(OneOffScanResultSubmissionException(payload, result.error.description)))
			}
		}
	}

	/**
	 * Every call ends in reportWerror: a payload that decodes is sent as the parsed record, and
	 * one that fails at any stage is wrapped with forForwardWebPayload together with the raw
	 * payload and the failure description.
	 */
	fun reportError(webView: WebView, payload: String) {
		val decoded = JsonCodecs.decodeBase64(payload)
		val werror: Werror = when (decoded) {
			is Result.Success -> {
				val parsed: Result<Werror, LorvemexException> = when (val text = JsonCodecs.bytesToString(decoded.value)) {
					is Result.Success -> try {
						val werror: Werror = JsonSerializers.json.decodeFromString(text.value)
						Result.Success(werror)
					} catch (e: Throwable) {
						Result.Failure(DecodingException(e.message ?: ""))
					}
					is Result.Failure -> Result.Failure(DecodingException(text.error.description))
				}
				when (parsed) {
					is Result.Success -> parsed.value
					is Result.Failure -> {
						val e = WerrorSubmissionException(payload, parsed.error.description)
						Werror.forForwardWebPayload(config.propertyId, payload, e)
					}
				}
			}
			is Result.Failure -> {
				val e = WerrorSubmissionException(payload, decoded.error.description)
				Werror.forForwardWebPayload(config.propertyId, payload, e)
			}
		}

		reportWerror(werror, config)
	}

	/**
	 * Yields a hook id only when the stored holder's loadDataWithBaseURL state is HookInstalled;
	 * with no script state, or any other state, it returns null.
	 */
	fun getHookId() : Long? {
		lock.lock()
		val s = scriptState
		lock.unlock()
		return when (val state = s?.webView?.loadDataWithBaseURL) {
			is Runtime.SwizzleResult.HookInstalled -> state.hookId
			else -> null
		}
	}

	companion object {
		/**
		 * Both draws are taken once when the companion is initialized and stay fixed for the life
		 * of the process.
		 */
		private val randomSample: Double = Random().nextDouble()
		private val randomThreshold: Double = Random().nextDouble()
		internal val environment: Runtime.Environment = Runtime.Environment.create()
		/**
		 * activeInstance is set only after a successful config fetch; initInstance is set while
		 * starting up and cleared only when the fetch fails.
		 */
		private var activeInstance: InstanceHolder? = null
		private var initInstance: InstanceHolder? = null
		private val mainHandler = Handler(Looper.getMainLooper())
		/**
		 * Config and script downloads share this thread, so they run one at a time in the order
		 * they were queued.
		 */
		private val singleThreadExecutor = Executors.newSingleThreadExecutor()
		private val workerPool = Executors.newFixedThreadPool(2)
		/**
		 * The single permit is held from acquire until the config fetch answers. A second
		 * initialize blocks here meanwhile, then finds activeInstance set and fails with
		 * AlreadyInitializedException.
		 */
		private val initSemaphore = Semaphore(1, true)
		private val stateLock = ReentrantLock()
		private val configKey = SdkVersion()
		private val userAgentProvider = ApiVersion()

		internal fun getRandomThreshold(): Double = randomThreshold

		/**
		 * Failures are delivered synchronously on the calling thread at the end; success is
		 * delivered later through MainThreadExecutor once the config fetch completes.
		 */
		fun initialize(settings: Settings, callback: Callback<Result<LorvemexSdk, LorvemexException>>?) {
			val result: Result<Done, LorvemexException> = try {
				// An interrupted wait holds no permit, so that branch reports
				// InitializationWaitInterruptedException without releasing.
				val interruption: Throwable? = try {
					initSemaphore.acquire()
					null
				} catch (e: InterruptedException) {
					e
				}
				if (interruption == null) {
					stateLock.lock()
					val current = activeInstance
					stateLock.unlock()
					// Each early exit releases the permit it acquired before returning its
					// failure.
					if (current != null) {
						initSemaphore.release()
						Result.Failure(AlreadyInitializedException)
					}
					else {
						stateLock.lock()
						val pending = initInstance
						stateLock.unlock()
						if (pending == null) {
							val env = environment
							val android = env.android
							val sdkVersion = env.sdkVersionString ?: "none"
							Log.d("Sentinel", "Environment: sdkVersionString <$sdkVersion>, android.manufacturer <${android.manufacturer}>, android.model <${android.model}>, android.versionCodename <${android.versionCodename}>, android.versionIncremental <${android.versionIncremental}>, android.versionSDKInt <${android.versionSdkInt}>, android.versionRelease <${android.versionRelease}>, android.utsSysname <${android.utsSysname}>, android.utsMachine <${android.utsMachine}>, android.utsRelease <${android.utsRelease}>, android.utsVersion <${android.utsVersion}>")
							Log.d("Sentinel", "Additional Configs Random: <$randomThreshold>")
							val sdk = LorvemexSdk(settings)
							val instance = InstanceHolder(sdk)
							stateLock.lock()
							initInstance = instance
							stateLock.unlock()
							// initInstance is published before the runtime starts, so
							// getInitInstance can see an instance that is still initializing.
							// A retry after a failed config fetch finds the runtime already up.
							when (val runtime = if (Runtime.isInitialized) Result.Success(Done) else Runtime.initialize()) {
								is Result.Success -> {
									// From here the permit belongs to this callback, which
									// releases it on both the success and the failure branch.
									fetchConfigAsync(sdk, object : Callback<Result<Done, LorvemexException>> {
										override fun onResult(value: Result<Done, LorvemexException>) {
											val finalOut: Result<LorvemexSdk, LorvemexException> = try {
												when (value) {
													is Result.Success -> {
														stateLock.lock()
														activeInstance = InstanceHolder(sdk)
														stateLock.unlock()
														initSemaphore.release()
														Result.Success(sdk)
													}
													is Result.Failure -> {
														// initInstance is cleared after a failed fetch, so a
														// later initialize call can try again.
														stateLock.lock()
														initInstance = null
														stateLock.unlock()
														initSemaphore.release()
														Result.Failure(value.error)
													}
												}
											} catch (e: Throwable) {
												Log.e("Sentinel", "Unexpected error $e")
												Result.Failure(UnexpectedErrorException(e))
											}
											if (callback != null) MainThreadExecutor.execute(ResultDelivery(callback, finalOut))
										}
									})
									// Success here means only that the fetch was queued; it is not
									// passed to the callback, because only failures are delivered
									// at the end of initialize.
									Result.Success(Done)
								}
								is Result.Failure -> {
									initSemaphore.release()
									Result.Failure(runtime.error)
								}
							}
						}
						else {
							initSemaphore.release()
							Result.Failure(AlreadyInitializingException)
						}
					}
				}
				else {
					Result.Failure(InitializationWaitInterruptedException(interruption.localizedMessage ?: ""))
				}
			} catch (e: Throwable) {
				Log.e("Sentinel", "Unexpected error $e")
				Result.Failure(UnexpectedErrorException(e))
			}

			if (result is Result.Failure && callback != null) {
				callback.onResult(Result.Failure(result.error))
			}
		}

		fun getActiveInstance(): InstanceHolder? {
			stateLock.lock()
			val instance = activeInstance
			stateLock.unlock()
			return instance
		}

		/**
		 * Every step reports through the context built here, and notifyStop is called after every
		 * step has been started.
		 */
		internal fun reconfigure(sdk: LorvemexSdk, sel: ConfigSelection, isReset: Boolean, callback: Callback<Result<Done, LorvemexException>>?) {
			val context = IntegrationStateHolder(
				UninstallHooksListener(sdk),
				InstallHooksListener(sdk),
				RemoveScriptListener(sdk),
				DownloadScriptListener(sdk),
				StopTimerListener(sdk),
				StartTimerListener(sdk),
				callback
			)

			Log.d("Sentinel", "Additional Configs Selected: <${sel.additionalConfigsSelected}>")
			val newConfig = SdkConfig.SdkConfigFactory.create(sdk.settings, sel, randomSample)
			// The config is swapped under sdk.lock so resolveInjection sees either the old or the
			// new config in full.
			sdk.lock.lock()
			val oldConfig = sdk.config
			val oldScriptState = sdk.scriptState
			sdk.config = newConfig
			sdk.lock.unlock()

			val scriptUri = newConfig.buildWrapUrl(userAgentProvider).toURI()
			val interval = newConfig.adTimeout
			val enabled = newConfig.enabled
			val scriptEnabled = newConfig.sampled
			val scanning = newConfig.sampleRate > 0.0
			// For a full reset these flags are applied as they are. Example: enabled, sampled and
			// a 30 s adTimeout give fetchScript, startTimer and swizzle all true.
			var fetchScript = enabled && scriptEnabled
			var startTimer = enabled && interval.seconds != 0.0
			var swizzle = enabled && (scriptEnabled || scanning)
			var stopTimer = false
			var dropScript = false
			var unswizzle = false
			// compare with the previous config so only the changed parts are applied
			if (!isReset) {
				val oldEnabled = oldConfig.enabled
				val oldScriptEnabled = oldConfig.sampled
				val oldScanning = oldConfig.sampleRate > 0.0
				val oldScriptUri = oldConfig.buildWrapUrl(userAgentProvider).toURI()
				val oldInterval = oldConfig.adTimeout
				val oldFetchScript = oldEnabled && oldScriptEnabled
				dropScript = oldFetchScript && !fetchScript
				// The script is fetched again only when it was off before or its URL has changed.
				fetchScript = fetchScript && (!oldFetchScript || oldScriptUri != scriptUri)
				val oldTimer = oldEnabled && oldInterval.seconds != 0.0
				// Example: old interval 30 s and new 60 s, both enabled, set stopTimer and
				// startTimer, so the old timer is shut down and a new one is started; 30 s to 30 s
				// leaves both false.
				stopTimer = oldTimer && (!startTimer || oldInterval.seconds != interval.seconds)
				startTimer = startTimer && (!oldTimer || oldInterval.seconds != interval.seconds)
				val oldSwizzle = oldEnabled && (oldScriptEnabled || oldScanning)
				unswizzle = oldSwizzle && !swizzle
				// Hooks are installed only on an off-to-on change, so an already hooked setup is
				// not hooked a second time.
				swizzle = !oldSwizzle && swizzle
			}

			if (unswizzle) {
				if (oldScriptState == null) {
					context.notifyInstallResult(Result.Success(Done))
				}
				else {
					when (val checked = WebViewSwizzler.checkSwizzle(oldScriptState.webView)) {
						is Result.Success -> context.notifyInstallResult(Result.Success(Done))
						is Result.Failure -> context.notifyInstallResult(Result.Failure(checked.error))
					}
				}
			}
			if (swizzle) {
				val attempt = WebViewSwizzler.swizzle()
				when (val swizzled = attempt.result) {
					is Result.Success -> {
						val wvh = WebViewHolder(attempt.swizzleInfo)
						context.notifyInstallHooksResult(Result.Success(wvh))
					}
					is Result.Failure -> context.notifyInstallHooksResult(Result.Failure(swizzled.error))
				}
			}
			if (dropScript) {
				context.notifyRemoveScriptResult(Result.Success(Done))
			}
			// The download is the only step here that completes later; the count is raised before
			// it is queued, and its result arrives through StateResultForwarder.
			if (fetchScript) {
				context.incrementCount()
				val url = scriptUri.toURL()
				loadIntegrationScript(url, StateResultForwarder(context))
			}
			if (stopTimer) {
				sdk.timer?.shutdown()
				context.notifyStopTimerResult(Result.Success(Done))
			}
			if (startTimer) {
				// With scheduleWithFixedDelay the first refresh runs one period after start.
				// toLong truncates fractional seconds, so 2.5 becomes 2.
				val timer = Executors.newScheduledThreadPool(1)
				val period = interval.seconds.toLong()
				timer.scheduleWithFixedDelay(StateUpdateRunnable(sdk), period, period, TimeUnit.SECONDS)
				context.notifyStartTimerResult(Result.Success(timer))
			}
			context.notifyStop()
		}

		/**
		 * The config URL is read under sdk.lock; the forwarder flag is true for the start-up fetch
		 * and false for the timer refresh.
		 */
		private fun fetchConfigAsync(sdk: LorvemexSdk, result: Callback<Result<Done, LorvemexException>>) {
			sdk.lock.lock()
			val url = sdk.config.buildConfigUrl(configKey)
			sdk.lock.unlock()
			loadUrlNoCache(url, InstallResultForwarder(sdk, true, result))
		}

		internal fun refreshConfig(sdk: LorvemexSdk) {
			sdk.lock.lock()
			val url = sdk.config.buildConfigUrl(configKey)
			sdk.lock.unlock()
			loadUrlNoCache(url, InstallResultForwarder(sdk, false, null))
		}

		private fun reportWerror(werror: Werror, config: SdkConfig) {
			sendWerror(werror, config)
		}

		// appends a random "cb" query parameter so the config is not served from a cache
		private fun loadUrlNoCache(url: URL, result: InstallResultForwarder) {
			val uri = Uri.parse(url.toString())
			val result1: Result<URL, LorvemexException> = if (uri == null) {
				Result.Failure(CacheBreakerDecompositionException(url))
			}
			else {
				val builder = uri.buildUpon()
				// The value lies in 0 to 99,999,999 and is drawn fresh on each load.
				builder.appendQueryParameter("cb", Random().nextInt(100_000_000).toString())
				val nextUrl = builder.build().toString()
				try {
					Result.Success(URL(nextUrl))
				} catch (e: MalformedURLException) {
					Result.Failure(CacheBreakerCompositionException(url, nextUrl))
				}
			}

			// The task keeps the unmodified URL while the fetcher uses the cache-breaking one; a
			// failure to build that URL is delivered through MainThreadExecutor and nothing is
			// fetched.
			when (result1) {
				is Result.Success -> {
					val task = ConfigCdnFetchTask(result, url)
					singleThreadExecutor.execute(UrlFetcher(result1.value, task))
				}
				is Result.Failure -> MainThreadExecutor.execute(ResultDelivery(result, Result.Failure(result1.error)))
			}
		}

		private fun loadIntegrationScript(url: URL, result: StateResultForwarder) {
			val task = IntegrationScriptFetchTask(url, result)
			singleThreadExecutor.execute(UrlFetcher(url, task))
		}

		/**
		 * If JSON or byte encoding fails, the record is dropped without any report.
		 */
		private fun sendWerror(werror: Werror, config: SdkConfig) {
			val result1: Result<ByteArray, LorvemexException> = try {
				val serialized = JsonSerializers.json.encodeToString(werror)
				when (val bytes = JsonCodecs.stringToBytes(serialized)) {
					is Result.Success -> Result.Success(bytes.value)
					is Result.Failure -> Result.Failure(EncodingException(bytes.error.description))
				}
			} catch (e: Throwable) {
				Result.Failure(EncodingException(e.message ?: ""))
			}
			if (result1 is Result.Success) {
				handleEncoded(result1.value, config)
			}
		}

		/**
		 * A base64 failure also drops the record; otherwise the post runs on the two-thread pool
		 * and the caller does not wait.
		 */
		private fun handleEncoded(bytes: ByteArray, config: SdkConfig) {
			val result2 = JsonCodecs.encodeBase64(bytes)
			if (result2 is Result.Success) {
				val url = config.werrorUrl
				val poster = HttpPoster(url, result2.value)
				workerPool.execute(poster)
			}
		}

		/**
		 * Makes two independent choices: a fresh random draw below sampleRate selects sampling (0
		 * never, 1 always, since nextDouble is below 1), and config.sampled alone selects the URL
		 * script source.
		 */
		private fun createDecision(config: SdkConfig, url: URL?, isOneOff: Boolean): SamplingConfig {
			return when (config.enabled) {
				true -> {
					val eligibleSample = Random().nextDouble() < config.sampleRate
					val exclusionsEnabled = config.sampled
					val decision = when (eligibleSample) {
						true -> {
							val sampled = Sampled.create(
								url,
								isOneOff,
								configKey.version,
								userAgentProvider.version,
								randomThreshold,
								config.additionalConfigs,
								environment
							)
							SamplingDecision.Sampled(sampled)
						}
						else -> SamplingDecision.NotSampled
					}
					val scripted = when (exclusionsEnabled) {
						true -> ScriptSource.UrlScriptSource(url, isOneOff)
						else -> ScriptSource.NoScriptSource
					}
					SamplingConfig(decision, scripted)
				}
				else -> SamplingConfig(SamplingDecision.NotSampled, ScriptSource.NoScriptSource)
			}
		}

		/**
		 * A cached source gets the bridge script created with true, without any matching.
		 * Otherwise the exclusion policy decides which matcher has to match and which must not.
		 */
		private fun decideExclusion(d: SamplingConfig, config: SdkConfig): ScriptOrigin {
			val source = d.sampleForIntegration
			if (source is ScriptSource.UrlScriptSource) {
				if (source.isCached) {
					val scriptSource = NativeScriptBuilder.BridgeScriptFactory.create(true)
					return ScriptOrigin.NativeInterfaceOrigin(scriptSource)
				}
				val input = source.url
				val mode = config.exclusionPolicy.ordinal
				val (first, second) = when (mode) {
					0 -> Pair(config.environmentMatching, config.environmentMatchingPolicy)
					1 -> Pair(config.environmentMatchingPolicy, config.environmentMatching)
					else -> throw NoWhenBranchMatchedException()
				}
				// the first mode injects unless excluded, the second only when included
				val injectByDefault = mode == 0
				// Example: in mode 0 a URL that matches environmentMatching but not
				// environmentMatchingPolicy gives matched true and therefore no injection; in mode
				// 1 the same roles are swapped and a match is required for injection.
				val matched = first.matches(input) && !second.matches(input)
				val inject = if (matched) !injectByDefault else injectByDefault

				if (inject) {
					val scriptSource = NativeScriptBuilder.BridgeScriptFactory.create(false)
					return ScriptOrigin.NativeInterfaceOrigin(scriptSource)
				}
			}
			return ScriptOrigin.NoScriptOrigin
		}

		/**
		 * Injection needs both a NativeInterfaceOrigin and a transformer; if getNativeScript
		 * fails, or applySettings returns null, the result is NoHtmlInjection.
		 */
		private fun buildScript(exclusion: ScriptOrigin,
		                        b: SdkConfig,
		                        t: ConfigText?
		): HtmlInjectionOrigin {
			if (exclusion is ScriptOrigin.NativeInterfaceOrigin && t != null) {
				val script = when (val built = b.getNativeScript(exclusion.nativeInterface)) {
					is Result.Success -> t.applySettings(built.value)
					is Result.Failure -> null
				}
				if (script != null) {
					return HtmlInjectionOrigin.HtmlInjectionSource(HtmlInjection(script))
				}
			}
			return HtmlInjectionOrigin.NoHtmlInjection
		}

		internal fun setScriptState(sdk: LorvemexSdk, s: WebViewHolder) {
			sdk.scriptState = s
		}

		internal fun setScriptTransformer(sdk: LorvemexSdk, t: ConfigText) {
			sdk.scriptTransformer = t
		}

		/**
		 * The stored timer is what reconfigure shuts down when stopTimer is set.
		 */
		internal fun setTimer(sdk: LorvemexSdk, timer: ScheduledExecutorService) {
			sdk.timer = timer
		}

		internal fun getMainHandler(): Handler = mainHandler

		/**
		 * Stays set after a successful start, since only the failure branch of initialize clears
		 * it.
		 */
		fun getInitInstance(): InstanceHolder? {
			stateLock.lock()
			val instance = initInstance
			stateLock.unlock()
			return instance
		}

	}

	/**
	 * The constructor is internal, so holders are created only within this module, as initialize
	 * does.
	 */
	class InstanceHolder internal constructor(val instance: LorvemexSdk)
}
