package com.lorvemex.sdk

/**
 * The outcome of an SDK step: a value or an error. Both sides are covariant, so a
 * Failure<E> is a Result<S, E> of any S.
 */
sealed class Result<out S, out E> {
    class Success<out S>(val value: S) : Result<S, Nothing>()
    class Failure<out E>(val error: E) : Result<Nothing, E>()
}

internal inline fun <S, E, T> Result<S, E>.map(transform: (S) -> T): Result<T, E> = when (this) {
    is Result.Success -> Result.Success(transform(value))
    is Result.Failure -> this
}

internal inline fun <S, E, F> Result<S, E>.mapError(transform: (E) -> F): Result<S, F> = when (this) {
    is Result.Success -> this
    is Result.Failure -> Result.Failure(transform(error))
}

internal inline fun <S, E, T> Result<S, E>.flatMap(transform: (S) -> Result<T, E>): Result<T, E> = when (this) {
    is Result.Success -> transform(value)
    is Result.Failure -> this
}

internal inline fun <S, E> Result<S, E>.getOrElse(fallback: (E) -> S): S = when (this) {
    is Result.Success -> value
    is Result.Failure -> fallback(error)
}

internal inline fun <S, E, T, F> Result<S, E>.onSuccessWithTransformOrError(
    onSuccess: (S) -> Result<T, F>,
    onError: (E) -> Result<T, F>
): Result<T, F> = when (this) {
    is Result.Success -> onSuccess(value)
    is Result.Failure -> onError(error)
}

/**
 * Downloaded bytes as text; a missing body fails like undecodable bytes.
 */
internal fun ByteArray?.bytesToString(): Result<String, LorvemexException> =
    if (this == null) Result.Failure(LorvemexException.DecodingException("null"))
    else JsonSerializers.JsonCodecs.bytesToString(this)

/**
 * Decodes JSON text with the SDK's Json; decoding errors become DecodingException.
 */
internal inline fun <reified T> String.decodeFromString(): Result<T, LorvemexException> = try {
    Result.Success(JsonSerializers.json.decodeFromString<T>(this))
} catch (e: Throwable) {
    Result.Failure(LorvemexException.DecodingException(e.message ?: ""))
}
