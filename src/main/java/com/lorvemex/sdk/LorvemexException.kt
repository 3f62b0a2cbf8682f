/*
 * Defines the SDK's error hierarchy: each failure kind is a subclass that fixes a numeric code and
 * builds a readable description from its constructor arguments. Tasks such as ConfigCdnFetchTask
 * and IntegrationScriptFetchTask pick a subclass and carry it inside Result.Failure, often nesting
 * one exception's description inside another's. Because the class is sealed, a when over it needs
 * no else branch, and any when written without one must be extended when a subclass is added.
 */
package com.lorvemex.sdk

import java.net.URL
import java.net.URLConnection
import kotlin.reflect.KClass

/**
 * Every subclass is either a singleton object or a class, and each has a fixed numeric code that
 * is unique within this file. The codes are not contiguous, because 3, 15, 16, 18, 28, 34 to 36,
 * 56, 57 and 66 to 85 are not used here. The description is built when the exception is
 * constructed. It is passed to Throwable as the message, so the message and description always
 * match.
 */
sealed class LorvemexException(
        open val code: Int,
        open val description: String
) : Throwable(description) {
    /**
     * As an object, this is a single shared instance. Throwable records its stack trace once, when
     * the object is first initialised, not at each throw, and == matches it by identity.
     */
    object AlreadyInitializedException :
            LorvemexException(
                    code = 1,
                    description = "Lorvemex SDK: SDK is already initialized"
            )
    /**
     * Code 2 covers a request made while initialisation is still under way, whereas code 1 covers
     * one made after it has completed.
     */
    object AlreadyInitializingException :
            LorvemexException(
                    code = 2,
                    description = "Lorvemex SDK: SDK is already being initialized"
            )
    /**
     * In these templates, %1\$s is a positional argument, and the backslash stops Kotlin from
     * reading $s as a string template. For example, exceptionDescription "timeout" gives
     * "...initialization wait interrupted with error <timeout>".
     */
    class InitializationWaitInterruptedException(
            exceptionDescription: String
    ) : LorvemexException(
            code = 4,
            description = "Lorvemex SDK: initialization wait interrupted with error <%1\$s>".format(exceptionDescription)
    )
    /**
     * Calling .format() with no arguments returns the text unchanged, because it has no %
     * specifiers. A literal % added here later would need to be written %%.
     */
    object RuntimeAlreadyInitializedException :
            LorvemexException(
                    code = 5,
                    description = "Runtime: runtime already initialized".format()
            )
    /**
     * Codes 6 and 8 take the same build spec description and differ only in reporting unsupported
     * versus blacklisted hardware.
     */
    class HardwareNotSupportedException(
            buildSpecDescription: String
    ) : LorvemexException(
            code = 6,
            description = "Runtime: hardware not supported <%1\$s>".format(buildSpecDescription)
    )
    /**
     * Arguments fill the two slots in order: build spec "A" and specs "[B, C]" give "...build spec
     * <A>; integration specs <[B, C]>".
     */
    class MultipleIntegrationOptionsException(
            buildSpecDescription: String,
            availableIntegrationSpecsDescription: String
    ) : LorvemexException(
            code = 7,
            description = "Runtime: more than 1 integration option available for build spec <%1\$s>; integration specs <%2\$s>".format(
                    buildSpecDescription,
                    availableIntegrationSpecsDescription
            )
    )
    class HardwareBlacklistedException(
            buildSpecDescription: String
    ) : LorvemexException(
            code = 8,
            description = "Runtime: hardware blacklisted <%1\$s>".format(buildSpecDescription)
    )
    /**
     * Like code 5, this is a fixed singleton message formatted with no arguments.
     */
    object IntegrationFailedException :
            LorvemexException(
                    code = 9,
                    description = "Runtime: integration failed error".format()
            )
    class IntegrationLoadFailedException(
            errorDescription: String
    ) : LorvemexException(
            code = 10,
            description = "Runtime: integration load failed with error <%1\$s>".format(errorDescription)
    )
    /**
     * The whole input string is copied into the message, so a long input makes an equally long
     * description.
     */
    class InWebViewConfigBracketException(
            string: String
    ) : LorvemexException(
            code = 11,
            description = "InWebView Config: last closing bracket not found in <%1\$s>".format(string)
    )
    class InWebViewConfigGenerationException(
            string: String
    ) : LorvemexException(
            code = 12,
            description = "InWebView Config: error generating <%1\$s>".format(string)
    )
    /**
     * Codes 13 and 14 share one template that differs only in the digit. taskName fills the first
     * slot and methodName the second.
     */
    class HookZeroParameterException(
            taskName: String,
            methodName: String
    ) : LorvemexException(
            code = 13,
            description = "Hook <%1\$s>: error 0 parameter <%2\$s>".format(
                    taskName,
                    methodName
            )
    )
    class HookOneParameterException(
            taskName: String,
            methodName: String
    ) : LorvemexException(
            code = 14,
            description = "Hook <%1\$s>: error 1 parameter <%2\$s>".format(
                    taskName,
                    methodName
            )
    )
    /**
     * The number in the class name and message is not the code: HookFour is 17, HookSix 19,
     * HookSeven 20 and HookEight 21.
     */
    class HookFourException(
            taskName: String
    ) : LorvemexException(
            code = 17,
            description = "Hook <%1\$s>: error 4".format(taskName)
    )
    class HookSixException(
            taskName: String
    ) : LorvemexException(
            code = 19,
            description = "Hook <%1\$s>: error 6".format(taskName)
    )
    class HookSevenException(
            taskName: String
    ) : LorvemexException(
            code = 20,
            description = "Hook <%1\$s>: error 7".format(taskName)
    )
    class HookEightException(
            taskName: String
    ) : LorvemexException(
            code = 21,
            description = "Hook <%1\$s>: error 8".format(taskName)
    )
    /**
     * ConfigCdnFetchTask builds this when ToInApp decoding fails, and then nests its description
     * inside code 45.
     */
    class DecodingException(
            errorDescription: String
    ) : LorvemexException(
            code = 22,
            description = "Decoding: error <%1\$s>".format(errorDescription)
    )
    class EncodingException(
            errorDescription: String
    ) : LorvemexException(
            code = 23,
            description = "Encoding: error <%1\$s>".format(errorDescription)
    )
    /**
     * This has the same shape as EncodeSingleValueException (code 30); only the "Decoding" prefix
     * and the code differ.
     */
    class DecodeSingleValueException(
            decodeErrorDescription: String,
            requiredType: KClass<*>
    ) : LorvemexException(
            code = 24,
            description = "Decoding: error with single value <%1\$s>; required type <%2\$s>".format(
                    decodeErrorDescription,
                    requiredType.toString()
            )
    )
    /**
     * The full base64 input string is placed in the message ahead of the error text.
     */
    class Base64ToDataException(
            base64EncodedString: String,
            errorDescription: String
    ) : LorvemexException(
            code = 25,
            description = "Decoding: converting base64 string <%1\$s> to data failed with error <%2\$s>".format(
                    base64EncodedString,
                    errorDescription
            )
    )
    /**
     * The first parameter fills the "converting data <...>" slot and is printed exactly as the
     * caller passes it.
     */
    class DataToUtf8Exception(
            base64EncodedString: String,
            errorDescription: String
    ) : LorvemexException(
            code = 26,
            description = "Decoding: converting data <%1\$s> to utf8 string failed with error <%2\$s>".format(
                    base64EncodedString,
                    errorDescription
            )
    )
    class RegexCreationException(
            pattern: String,
            regexErrorDescription: String
    ) : LorvemexException(
            code = 27,
            description = "Decoding: creating regex from pattern <%1\$s> failed with error <%2\$s>".format(
                    pattern,
                    regexErrorDescription
            )
    )
    class PercentEscapingPathException(
            string: String,
            errorDescription: String
    ) : LorvemexException(
            code = 29,
            description = "Percent Escaping Path: failed for string <%1\$s> with error <%2\$s>".format(
                    string,
                    errorDescription
            )
    )
    class EncodeSingleValueException(
            encodeErrorDescription: String,
            requiredType: KClass<*>
    ) : LorvemexException(
            code = 30,
            description = "Encoding: error with single value <%1\$s>; required type <%2\$s>".format(
                    encodeErrorDescription,
                    requiredType.toString()
            )
    )
    /**
     * Codes 31 and 32 carry only the underlying error, not the input, unlike codes 25 and 26.
     */
    class Base64ToStringException(
            errorDescription: String
    ) : LorvemexException(
            code = 31,
            description = "Encoding: converting base64 data to string failed with error <%1\$s>".format(
                    errorDescription
            )
    )
    class Base64ToDataEncodingException(
            errorDescription: String
    ) : LorvemexException(
            code = 32,
            description = "Encoding: converting base64 data to data failed with error <%1\$s>".format(
                    errorDescription
            )
    )
    class Utf8ToDataException(
            string: String,
            errorDescription: String
    ) : LorvemexException(
            code = 33,
            description = "Encoding: converting utf8 string <%1\$s> to data failed with error <%2\$s>".format(
                    string,
                    errorDescription
            )
    )
    class TimeIntervalDecodingException(
            errorDescription: String
    ) : LorvemexException(
            code = 37,
            description = "Time Interval: decoding failed with error <%1\$s>".format(errorDescription)
    )
    class UrlDecodingException(
            errorDescription: String
    ) : LorvemexException(
            code = 38,
            description = "URL: decoding failed with error <%1\$s>".format(errorDescription)
    )
    class PropertyIdDecodingException(
            errorDescription: String
    ) : LorvemexException(
            code = 39,
            description = "Property ID: propertyId decoding failed with error <%1\$s>".format(
                    errorDescription
            )
    )
    class PropertyIdCreationException(
            propertyIdValue: String,
            errorDescription: String
    ) : LorvemexException(
            code = 40,
            description = "Property ID: propertyId creation from string <%1\$s> failed with error <%2\$s>".format(
                    propertyIdValue,
                    errorDescription
            )
    )
    /**
     * Unlike codes 40 and 42, this gives no underlying error, only the rejected value.
     */
    class PropertyIdFormatException(
            propertyIdValue: String
    ) : LorvemexException(
            code = 41,
            description = "Property ID: invalid format <%1\$s>".format(propertyIdValue)
    )
    class PropertyIdCheckException(
            propertyIdValue: String,
            regexErrorDescription: String
    ) : LorvemexException(
            code = 42,
            description = "Property ID: propertyId check for string <%1\$s> failed with error <%2\$s>".format(
                    propertyIdValue,
                    regexErrorDescription
            )
    )
    /**
     * The whole payload is embedded in the description, so the message grows with the payload
     * size; code 44 does the same.
     */
    class WerrorSubmissionException(
            payload: String,
            errorDescription: String
    ) : LorvemexException(
            code = 43,
            description = "Werror: submission of werror with payload <%1\$s> failed with error <%2\$s>".format(
                    payload,
                    errorDescription
            )
    )
    class OneOffScanResultSubmissionException(
            payload: String,
            errorDescription: String
    ) : LorvemexException(
            code = 44,
            description = "OneOff Scan Result: submission of one off scan result with payload <%1\$s> failed with error <%2\$s>".format(
                    payload,
                    errorDescription
            )
    )
    /**
     * URL.toString() gives the full URL. ConfigCdnFetchTask passes the descriptions of other
     * exceptions as exceptionDescription, so messages nest.
     */
    class ConfigCdnRetrievalException(
            url: URL,
            exceptionDescription: String
    ) : LorvemexException(
            code = 45,
            description = "Config CDN Retrieval: retrieval from <%1\$s> failed with error <%2\$s>".format(
                    url.toString(),
                    exceptionDescription
            )
    )
    /**
     * Codes 46 and 47 differ only in the trailing "alternative 1" or "alternative 2", which is the
     * only way to tell them apart by message.
     */
    class ConfigCdnMissingNameException(
            additionalConfigName: String
    ) : LorvemexException(
            code = 46,
            description = "Config CDN Resolution: missing additional config name <%1\$s>, alternative 1".format(
                    additionalConfigName
            )
    )
    class ConfigCdnMissingNameAlternativeException(
            additionalConfigName: String
    ) : LorvemexException(
            code = 47,
            description = "Config CDN Resolution: missing additional config name <%1\$s>, alternative 2".format(
                    additionalConfigName
            )
    )
    /**
     * This has the same shape as code 45. IntegrationScriptFetchTask puts both byte-to-text errors
     * and download errors here.
     */
    class IntegrationScriptRetrievalException(
            url: URL,
            exceptionDescription: String
    ) : LorvemexException(
            code = 48,
            description = "Integration Script: retrieval from <%1\$s> failed with error <%2\$s>".format(
                    url.toString(),
                    exceptionDescription
            )
    )
    /**
     * Codes 49 to 54 all name the URL; only codes 49 and 51 add detail about the failure.
     */
    class DownloadRetrievalException(
            url: URL,
            exceptionDescription: String
    ) : LorvemexException(
            code = 49,
            description = "Download: retrieval from <%1\$s> failed with error <%2\$s>".format(
                    url.toString(),
                    exceptionDescription
            )
    )
    class DownloadNoDataException(
            url: URL
    ) : LorvemexException(
            code = 50,
            description = "Download: <%1\$s> returned no data".format(url.toString())
    )
    /**
     * %2\$d takes the Int responseCode. For example, 404 and "Not Found" give "...responded with
     * failure code <404> and message <Not Found>".
     */
    class DownloadFailureCodeException(
            url: URL,
            responseCode: Int,
            responseMessage: String,
            headerFields: Map<String, List<String>>
    ) : LorvemexException(
            code = 51,
            description = "Download: <%1\$s> responded with failure code <%2\$d> and message <%3\$s>".format(
                    url.toString(),
                    responseCode,
                    responseMessage
            )
    )
    class DownloadConnectionMissingException(
            url: URL
    ) : LorvemexException(
            code = 52,
            description = "Download: <%1\$s> connection missing".format(url.toString())
    )
    /**
     * The <null> in this text is literal, not a formatted argument.
     */
    class DownloadNoContentException(
            url: URL
    ) : LorvemexException(
            code = 53,
            description = "Download: retrieved from <%1\$s> content <null>".format(
                    url.toString()
            )
    )
    class DownloadMissingStreamException(
            url: URL
    ) : LorvemexException(
            code = 54,
            description = "Download: <%1\$s> input stream missing".format(url.toString())
    )
    class UploadFailedException(
            url: URL,
            exceptionDescription: String
    ) : LorvemexException(
            code = 55,
            description = "Upload: <%1\$s> failed with error: <%2\$s>".format(
                    url.toString(),
                    exceptionDescription
            )
    )

    class UploadConnectException(
            url: URL
    ) : LorvemexException(
            code = 58,
            description = "Upload: <%1\$s> could not connect".format(url.toString())
    )
    class UploadOutputStreamMissingException(
            url: URL
    ) : LorvemexException(
            code = 59,
            description = "Upload: <%1\$s> output stream missing".format(url.toString())
    )
    class UploadInputStreamMissingException(
            url: URL
    ) : LorvemexException(
            code = 60,
            description = "Upload: <%1\$s> input stream missing".format(url.toString())
    )

    /**
     * canonicalName is null for local and anonymous classes, and %s then prints the text null in
     * the second slot.
     */
    class UploadUnexpectedConnectionException(
            url: URL,
            connectionType: Class<out URLConnection>
    ) : LorvemexException(
            code = 61,
            description = "Upload: <%1\$s> connection has unexpected class <%2\$s>".format(
                    url.toString(),
                    connectionType.canonicalName
            )
    )
    /**
     * This shows the original url first and then the modified URI string. Code 63 carries only the
     * url.
     */
    class CacheBreakerCompositionException(
            url: URL,
            modifiedURIString: String
    ) : LorvemexException(
            code = 62,
            description = "Cache Breaker: composition error for <%1\$s> from <%2\$s>".format(
                    url.toString(),
                    modifiedURIString
            )
    )
    class CacheBreakerDecompositionException(
            url: URL
    ) : LorvemexException(
            code = 63,
            description = "Cache Breaker: decomposition error for <%1\$s>".format(url.toString())
    )
    class IntegrationScriptVersionDecodingException(
            errorDescription: String
    ) : LorvemexException(
            code = 64,
            description = "Integration Script Version: decoding failed with error <%1\$s>".format(
                    errorDescription
            )
    )
    class EnvironmentMatchingUrlRegexException(
            string: String
    ) : LorvemexException(
            code = 65,
            description = "Environment Matching URL Regex: decoding failed with error <%1\$s>".format(
                    string
            )
    )
    /**
     * Only error.message reaches the description, and a null message gives "Lorvemex: unexpected
     * error <>". The Throwable itself is not passed on as cause, which is why the fetch tasks log
     * it with Log.e before wrapping it.
     */
    class UnexpectedErrorException(error: Throwable) : LorvemexException(
            code = 86,
            description = "Lorvemex: unexpected error <%1\$s>".format(error.message ?: "")
    )

}
