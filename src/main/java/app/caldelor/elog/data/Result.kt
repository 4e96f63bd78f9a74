/*
 * Holds either a failure with its exception or a success with a code string.
 */
package app.caldelor.elog.data

sealed class Result {
    class Error(val e: Exception) : Result()
    class Success(val code: String) : Result()
}
