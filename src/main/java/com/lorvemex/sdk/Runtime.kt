/*
 * Checks whether this device may use native method hooking, and gives the native side the data it
 * needs. initialize builds a BuildSpec from the live Build values and requires exactly one release
 * filter to match. It then rejects the device if a Pixel blocklist entry matches, loads the nhook
 * library and passes it the matched code and the primary ABI. swizzle does not check
 * initialization itself; it resolves two declared methods by reflection and asks native code to
 * hook one with the other, and the returned id feeds the other native routines. Environment takes
 * a separate snapshot of build and uname data for serialization and for matching remote config
 * filters.
 */
package com.lorvemex.sdk

import android.os.Build
import android.system.Os
import java.lang.reflect.Method
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * anything swizzling/jni related goes here.
 */
@LorvemexAPIRuntime
internal class Runtime {
    /**
     * The name is a fixed constant, not a constructor argument, so every instance, old side or
     * new, looks up loadDataWithBaseURL in swizzle and only args differs between them.
     */
    class MethodSignature(
        val args: Array<Class<*>>,
    ) {
        val name: String = "loadDataWithBaseURL"
    }

    /**
     * The native getOriginalCallPolicy returns one of these values for a given hook id.
     */
    @LorvemexAPIRuntime
    enum class OriginalCallPolicy {
        @LorvemexAPIRuntime
        Swizzle,
        @LorvemexAPIRuntime
        DirectFromJNI,
    }

    /**
     * The two Missing cases carry the signature whose reflective lookup failed. HookFailed means
     * native code returned id 0, and only HookInstalled carries a nonzero id for the pause,
     * unpause, policy and invoke routines.
     */
    sealed class SwizzleResult {
        class HookInstalled(val hookId: Long): SwizzleResult()
        object HookFailed: SwizzleResult()
        class OldMethodMissing(val methodSignature: MethodSignature): SwizzleResult()
        class NewMethodMissing(val methodSignature: MethodSignature) : SwizzleResult()
    }

    companion object {
        /**
         * Set to true only after nativeInitialize succeeds and never reset, so a second initialize
         * call fails.
         */
        private var initialized = false
        /**
         * Serializes initialize so two callers cannot both pass the initialized check and run the
         * native load and setup twice.
         */
        private val lock = ReentrantLock()

        val isInitialized get() = initialized
        private fun markInitialized() { initialized = true }

        /**
         * Runs its checks in a fixed order under the lock, each returning early: already
         * initialized, no release match, several matches, blocklisted, library load failure,
         * native setup false. For example, a device reporting SDK_INT 28 and codename REL matches
         * only the code 28 entry. Since it is not a Pixel 2 on level 26, it goes on to load nhook
         * and calls nativeInitialize with 28.
         */
        fun initialize(): Result<Done, LorvemexException> {
            lock.withLock {
                if (isInitialized) {
                    return Result.Failure(LorvemexException.RuntimeAlreadyInitializedException)
                }

                // The same device values feed both filter lists and every failure description
                // below.
                val buildSpec = BuildSpec(
                    manufacturer = Build.MANUFACTURER,
                    model = Build.MODEL,
                    versionCodename = Build.VERSION.CODENAME,
                    versionIncremental = Build.VERSION.INCREMENTAL,
                    versionSdkInt = Build.VERSION.SDK_INT,
                    versionRelease = Build.VERSION.RELEASE,
                )
                // Release entries leave manufacturer and model null, so only codename, SDK level
                // and, for some entries, the release string decide a match.
                val possibleReleaseSpecs: List<CodedBuildSpec> = BuildSpecList.BuildSpecLists.getReleaseSpecs().filter(buildSpec)
                val releaseSpec: CodedBuildSpec? = possibleReleaseSpecs.firstOrNull()
                if (releaseSpec == null) {
                    return Result.Failure(
                        LorvemexException.HardwareNotSupportedException(
                            buildSpecDescription = buildSpec.describe()
                        )
                    )
                } else {
                    // More than one match is rejected instead of taking the first, because only
                    // one code can be passed to nativeInitialize. The two code 30 entries differ
                    // in codename, so one device cannot satisfy both.
                    if (possibleReleaseSpecs.size != 1) {
                        return Result.Failure(
                            LorvemexException.MultipleIntegrationOptionsException(
                                buildSpecDescription = buildSpec.describe(),
                                availableIntegrationSpecsDescription = BuildSpecList.BuildSpecLists.describe(possibleReleaseSpecs.toTypedArray())
                            )
                        )
                    } else {
                        // The blocklist is checked only after a unique release match. A Pixel 2 on
                        // level 26 matches release code 26 and is then refused here.
                        val possiblePixelSpecs: List<PixelBuildSpec> = BuildSpecList.BuildSpecLists.getPixelSpecs().filter(buildSpec)
                        if (possiblePixelSpecs.isNotEmpty()) {
                            return Result.Failure(
                                LorvemexException.HardwareBlacklistedException(
                                    buildSpecDescription = buildSpec.describe()
                                )
                            )
                        } else {
                            try {
                                // The library is loaded only after all filtering passes, so
                                // unsupported or blocklisted devices never load it. A load failure
                                // arrives as UnsatisfiedLinkError, which is caught below.
                                System.loadLibrary("nhook")
                                // SUPPORTED_ABIS lists ABIs in order of preference, so this takes
                                // the first entry; an empty array gives the placeholder string
                                // instead.
                                val arch = Build.SUPPORTED_ABIS.firstOrNull() ?: "<unknown>"
                                // The flag is set only when native setup reports true. A false
                                // result leaves the runtime uninitialized, so a later initialize
                                // call runs every check again.
                                return if (nativeInitialize(releaseSpec.code, arch)) {
                                    markInitialized()
                                    Result.Success(Done)
                                } else {
                                    Result.Failure(LorvemexException.IntegrationFailedException)
                                }
                            } catch (e: UnsatisfiedLinkError) {
                                return Result.Failure(
                                    LorvemexException.IntegrationLoadFailedException(
                                        e.message ?: ""
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }

        /**
         * The new method is looked up only if the old one was found. getDeclaredMethod searches
         * only methods declared on the given class itself, not inherited ones. If either lookup
         * fails, the matching Missing result is returned without calling native code. Otherwise
         * the id from nativeInstallHook chooses between HookFailed and HookInstalled.
         */
        fun swizzle(
            oldMethod: MethodSignature,
            oldClass: Class<*>,
            newMethod: MethodSignature,
            newClass: Class<*>,
        ): SwizzleResult {
            // NoSuchMethodException and SecurityException both become null, so the result does not
            // tell a missing method from a denied lookup.
            val oldReflectionMethod = try {
                oldClass.getDeclaredMethod(oldMethod.name, *oldMethod.args)
            } catch (e: NoSuchMethodException) {
                null
            } catch (e: SecurityException) {
                null
            }
            return if (oldReflectionMethod == null) SwizzleResult.OldMethodMissing(oldMethod) else {
                val newReflectionMethod = try {
                    newClass.getDeclaredMethod(newMethod.name, *newMethod.args)
                } catch (e: NoSuchMethodException) {
                    null
                } catch (e: SecurityException) {
                    null
                }
                if (newReflectionMethod == null) SwizzleResult.NewMethodMissing(newMethod) else {
                    val hookId = nativeInstallHook(oldReflectionMethod, newReflectionMethod)
                    // Zero is the failure value; any other id, negative ones included, counts as
                    // installed.
                    if (hookId == 0L) SwizzleResult.HookFailed
                    else SwizzleResult.HookInstalled(hookId)
                }
            }
        }

        /**
         * Maps a result to an integer and, for an installed hook, calls nativeUninstallHook as a
         * side effect. Every failure case gives 1, a successful uninstall gives 2 and a failed one
         * gives 3. Calling it twice on the same HookInstalled result asks native code to uninstall
         * the same id twice.
         */
        fun toStatusCode(swizzleResult: SwizzleResult): Int {
            return when (swizzleResult) {
                is SwizzleResult.OldMethodMissing -> 1
                is SwizzleResult.NewMethodMissing -> 1
                is SwizzleResult.HookFailed -> 1
                is SwizzleResult.HookInstalled -> if (nativeUninstallHook(swizzleResult.hookId)) 2 else 3
            }
        }

        // Native backed runtime routines.
        private external fun nativeInitialize(apiLevel: Int, abi: String): Boolean
        /**
         * swizzle treats a return of 0 as failure; any other value is the id passed to the
         * routines below.
         */
        private external fun nativeInstallHook(originalMethod: Method, anotherMethod: Method): Long
        private external fun nativeUninstallHook(hookId: Long): Boolean
        /**
         * These public routines take the id carried by HookInstalled. Nothing on the Kotlin side
         * checks that the id is still installed or that initialize succeeded.
         */
        external fun pauseHook(hookId: Long)
        external fun unpauseHook(hookId: Long)
        external fun getOriginalCallPolicy(hookId: Long): OriginalCallPolicy
        external fun nativeInvokeCallOriginalVoidMethod(hookId: Long, receiver: Any?, args: Array<Any?>)
    }

    /**
     * A serializable snapshot of the SDK version string and the device identity, compared field by
     * field with remote filter entries. sdkVersionString is nullable in the primary constructor,
     * and the secondary constructor always fills it with the SDK's own version string.
     */
    @Serializable
    class Environment(
        val sdkVersionString: String?,
        val android: Android
    ) {
        /**
         * The SDK level is serialized under the key versionSDKInt; every other field uses its
         * Kotlin name. The uts fields hold the uname values read in create.
         */
        @Serializable
        class Android(
            val manufacturer: String,
            val model: String,
            val versionCodename: String,
            val versionIncremental: String,
            @SerialName("versionSDKInt")
            val versionSdkInt: Int,
            val versionRelease: String,
            val utsSysname: String,
            val utsMachine: String,
            val utsRelease: String,
            val utsVersion: String
        )

        constructor(android: Android): this(sdkVersionString = "5.0.4", android = android)

        companion object {
            /**
             * Reads the Build constants and Os.uname once, when called. It always goes through the
             * secondary constructor, so the SDK version string is never null here.
             */
            fun create(): Environment {
                val utsname = Os.uname()
                return  Environment(
                    android = Android(
                        manufacturer = Build.MANUFACTURER,
                        model = Build.MODEL,
                        versionCodename = Build.VERSION.CODENAME,
                        versionIncremental = Build.VERSION.INCREMENTAL,
                        versionSdkInt = Build.VERSION.SDK_INT,
                        versionRelease = Build.VERSION.RELEASE,
                        utsSysname = utsname.sysname,
                        utsMachine = utsname.machine,
                        utsRelease = utsname.release,
                        utsVersion = utsname.version
                    )
                )
            }
        }

        /**
         * A null filter field matches anything, and every other field needs exact, case-sensitive
         * equality, unlike BuildFilter.matches, which lowercases. A filter with android null
         * checks only the SDK version string. For example, a filter manufacturer of Samsung fails
         * against a device reporting samsung.
         */
        fun matchesFilter(filter: ConfigCDN.AdditionalConfigsDistributionEntryFilter): Boolean {
            val sdkVersionStringMatches = if (filter.sdkVersionString != null) sdkVersionString == filter.sdkVersionString else true
            if (filter.android == null) {
                return sdkVersionStringMatches
            } else {
                val manufacturerMatches = if (filter.android.manufacturer != null) android.manufacturer == filter.android.manufacturer else true
                val modelMatches = if (filter.android.model != null) android.model == filter.android.model else true
                val versionCodenameMatches = if (filter.android.versionCodename != null) android.versionCodename == filter.android.versionCodename else true
                val versionIncrementalMatches = if (filter.android.versionIncremental != null) android.versionIncremental == filter.android.versionIncremental else true
                // The flag named versionRelease holds the SDK level comparison and the one named
                // versionSdkInt holds the release string comparison. Both are ANDed into the
                // result below.
                val versionRelease = if (filter.android.versionSdkInt != null) android.versionSdkInt == filter.android.versionSdkInt else true
                val versionSdkInt = if (filter.android.versionRelease != null) android.versionRelease == filter.android.versionRelease else true
                val utsSysnameMatches = if (filter.android.utsSysname != null) android.utsSysname == filter.android.utsSysname else true
                val utsMachineMatches = if (filter.android.utsMachine != null) android.utsMachine == filter.android.utsMachine else true
                val utsReleaseMatches = if (filter.android.utsRelease != null) android.utsRelease == filter.android.utsRelease else true
                val utsVersionMatches = if (filter.android.utsVersion != null) android.utsVersion == filter.android.utsVersion else true

                return sdkVersionStringMatches &&
                    manufacturerMatches &&
                    modelMatches &&
                    versionCodenameMatches &&
                    versionIncrementalMatches &&
                    versionRelease &&
                    versionSdkInt &&
                    utsSysnameMatches &&
                    utsMachineMatches &&
                    utsReleaseMatches &&
                    utsVersionMatches
            }
        }

        /**
         * A null include matches everything and a null exclude matches nothing, and a match on
         * exclude wins over include. For example, include manufacturer A with exclude model B
         * accepts a device from A unless its model is B.
         */
        fun matchesFilters(filters: ConfigCDN.AdditionalConfigsDistributionEntryFilters): Boolean {
            val include = if (filters.include != null) matchesFilter(filters.include) else true
            val exclude = if (filters.exclude != null) matchesFilter(filters.exclude) else false

            return include && !exclude
        }
    }

    /**
     * Null fields match anything. versionIncremental defaults to null, and neither subclass sets
     * it, so release and Pixel entries never test it.
     */
    open class BuildFilter(
        val manufacturer: String?,
        val model: String?,
        val versionCodename: String?,
        val versionIncremental: String? = null,
        val versionSdkInt: Int?,
        val versionRelease: String?
    ) {
        open fun describe(): String {
            return "manufacturer: <${manufacturer}> model <${model}> versionCodename <${versionCodename}> versionIncremental <${versionIncremental}> versionSDKInt <${versionSdkInt}> versionRelease <${versionRelease}>"
        }

        /**
         * Returns false at the first non-null field that differs. String fields are compared after
         * lowercase(), and the SDK level must be equal. So the Pixel entry's manufacturer google
         * matches a Build.MANUFACTURER of Google.
         */
        fun matches(buildSpec: BuildSpec): Boolean {
            if (manufacturer != null && manufacturer.lowercase() != buildSpec.manufacturer.lowercase()) return false
            if (model != null && model.lowercase() != buildSpec.model.lowercase()) return false
            if (versionCodename != null && versionCodename.lowercase() != buildSpec.versionCodename.lowercase()) return false
            if (versionIncremental != null && versionIncremental.lowercase() != buildSpec.versionIncremental.lowercase()) return false
            if (versionSdkInt != null && versionSdkInt != buildSpec.versionSdkInt) return false
            if (versionRelease != null && versionRelease.lowercase() != buildSpec.versionRelease.lowercase()) return false

            return true
        }
    }

    /**
     * The device side of a match: every field is non-null and read from Build, and describe uses
     * the same layout as BuildFilter.describe.
     */
    class BuildSpec(
        val manufacturer: String,
        val model: String,
        val versionCodename: String,
        val versionIncremental: String,
        val versionSdkInt: Int,
        val versionRelease: String
    ) {
        fun describe(): String {
            return "manufacturer: <${manufacturer}> model <${model}> versionCodename <${versionCodename}> versionIncremental <${versionIncremental}> versionSDKInt <${versionSdkInt}> versionRelease <${versionRelease}>"
        }
    }

    /**
     * manufacturer and model are fixed to null, so release entries match any vendor. code is the
     * value passed to nativeInitialize when this entry is the only match, and describe puts it
     * first.
     */
    class CodedBuildSpec(
        val code: Int,
        versionCodename: String?,
        versionSdkInt: Int?,
        versionRelease: String?
    ) : BuildFilter(
        manufacturer = null,
        model = null,
        versionCodename = versionCodename,
        versionSdkInt = versionSdkInt,
        versionRelease = versionRelease
    ) {
        override fun describe(): String {
            return "code: <${code}> ${super.describe()}"
        }
    }

    /**
     * Fixes manufacturer and model, so only the SDK level can be set. A null level would match
     * that model on every version.
     */
    class PixelBuildSpec(versionSdkInt: Int?, ) :
        BuildFilter(
            manufacturer = "google",
            model = "Pixel 2",
            versionCodename = null,
            versionSdkInt = versionSdkInt,
            versionRelease = null
        )

    /**
     * The generic type lets filter return the subclass, so release matches still expose code.
     * filter keeps array order, so firstOrNull in initialize takes the earliest matching entry.
     */
    class BuildSpecList<TypeIntegrationSpec : BuildFilter>(private val specs: Array<TypeIntegrationSpec>) {
        fun filter(buildSpec: BuildSpec): List<TypeIntegrationSpec> {
            return specs.filter { it.matches(buildSpec) }
        }

        object BuildSpecLists {
            fun getReleaseSpecs() = RELEASE_SPECS

            fun getPixelSpecs() = PIXEL_SPECS

            /**
             * Each element is rendered as "<description>, " with no separator between them, so the
             * text ends with a comma and space inside the closing bracket.
             */
            fun describe(specs: Array<out BuildFilter>): String {
                return "List: <${specs.joinToString(separator = "") { "<${it.describe()}>, " }}>"
            }
        }

        /**
         * Entries match on codename, SDK level and sometimes the release string. A device
         * reporting codename R at level 29 with release 10 matches the first code 30 entry, while
         * the plain level 29 entry needs REL. The last entry also needs release 13 exactly, so a
         * level 33 device with another release string matches nothing and is reported as
         * unsupported.
         */
        companion object {
            // Always double check for consistency codes in `nhook.c` file:
            //   - Always append list
            //   - Don't decrease list size
            val RELEASE_SPECS = BuildSpecList(
                arrayOf(
                    CodedBuildSpec(
                        code = 21,
                        versionCodename = "REL",
                        versionSdkInt = 21,
                        versionRelease = null
                    ),// API 21, Android 5.0 (Lollipop)
                    CodedBuildSpec(
                        code = 22,
                        versionCodename = "REL",
                        versionSdkInt = 22,
                        versionRelease = null
                    ),// API 22, Android 5.1
                    CodedBuildSpec(
                        code = 23,
                        versionCodename = "REL",
                        versionSdkInt = 23,
                        versionRelease = null
                    ),// API 23, Android 6.0 (Marshmallow)
                    CodedBuildSpec(
                        code = 24,
                        versionCodename = "REL",
                        versionSdkInt = 24,
                        versionRelease = null
                    ),// API 24, Android 7.0 (Nougat)
                    CodedBuildSpec(
                        code = 25,
                        versionCodename = "REL",
                        versionSdkInt = 25,
                        versionRelease = null
                    ),// API 25, Android 7.1 (Nougat)
                    CodedBuildSpec(
                        code = 26,
                        versionCodename = "REL",
                        versionSdkInt = 26,
                        versionRelease = null
                    ),// API 26, Android 8.0 (Oreo)
                    CodedBuildSpec(
                        code = 27,
                        versionCodename = "REL",
                        versionSdkInt = 27,
                        versionRelease = null
                    ),// API 27, Android 8.1 (Oreo)
                    CodedBuildSpec(
                        code = 28,
                        versionCodename = "REL",
                        versionSdkInt = 28,
                        versionRelease = null
                    ),// API 28, Android 9.0 (Pie)
                    CodedBuildSpec(
                        code = 29,
                        versionCodename = "REL",
                        versionSdkInt = 29,
                        versionRelease = null
                    ),// API 29, Android 10
                    CodedBuildSpec(
                        code = 30,
                        versionCodename = "R",
                        versionSdkInt = 29,
                        versionRelease = "10"
                    ),// API 30, Android 11
                    CodedBuildSpec(
                        code = 30,
                        versionCodename = "REL",
                        versionSdkInt = 30,
                        versionRelease = null
                     ),// API 30, Android 11
                    CodedBuildSpec(
                        code = 31,
                        versionCodename = "REL",
                        versionSdkInt = 31,
                        versionRelease = null
                    ),// API 31, Android 12
                    CodedBuildSpec(
                        code = 32,
                        versionCodename = "REL",
                        versionSdkInt = 32,
                        versionRelease = null
                    ),// API 32, Android 12L
                    CodedBuildSpec(
                        code = 33,
                        versionCodename = "REL",
                        versionSdkInt = 33,
                        versionRelease = "13"
                    ),// API 33, Android 13
                )
            )

            /**
             * A single blocklist entry, Pixel 2 at SDK level 26. A device matching it is refused
             * in initialize even though release code 26 also matched.
             */
            val PIXEL_SPECS = BuildSpecList(
                arrayOf(
                    PixelBuildSpec(
                        versionSdkInt = 26
                    )
                )
            )
        }
    }
}
