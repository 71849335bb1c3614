/*
 * Wraps an outcome as either returned data or a YesBankErrorResponse.
 */
package one.upswing.sdk

sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Error<out T>(val errorResponse: YesBankErrorResponse) : ApiResult<T>()
}
