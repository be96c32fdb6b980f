/*
 * Exception that carries a numeric code alongside its message, built from a message or a wrapped
 * exception.
 */
package info.jalralor.bankservice.web.config

class ConfigException : Exception {
    val code: Int

    constructor(e: Exception, code: Int) : super(e.message, e) {
        this.code = code
    }

    constructor(message: String?, code: Int) : super(message) {
        this.code = code
    }
}
