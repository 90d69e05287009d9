package com.evvator.sign.exception

/**
 * 校验到调试状态时抛出该异常
 */
class IllegalDebugException : RuntimeException {
    /**
     * Constructs an [RuntimeException] with `null`
     * as its error detail message.
     */
    constructor() : super() {}

    /**
     * Constructs an [RuntimeException] with the specified detail message.
     *
     * @param message The detail message (which is saved for later retrieval
     * by the [Throwable.getMessage] method).
     */
    constructor(message: String?) : super(message) {}

    /**
     * Constructs a new runtime exception with the specified detail message and
     * cause.
     *
     *
     * Note that the detail message associated with `cause` is *not*
     * automatically incorporated into this runtime exception's detail
     * message.
     *
     * @param message The detail message (which is saved for later retrieval
     * by the [Throwable.getMessage] method).
     * @param cause The cause (which is saved for later retrieval by the
     * [Throwable.getCause] method). (A null value is permitted,
     * and indicates that the cause is nonexistent or unknown.)
     */
    constructor(message: String?, cause: Throwable?) : super(message, cause) {}

    /**
     * Constructs a new runtime exception with the specified cause and a
     * detail message of `(cause==null ? null : cause.toString())`
     * (which typically contains the class and detail message of `cause`).
     * This constructor is useful for runtime exceptions
     * that are little more than wrappers for other throwables.
     *
     * @param cause The cause (which is saved for later retrieval by the
     * [Throwable.getCause] method). (A null value is permitted,
     * and indicates that the cause is nonexistent or unknown.)
     */
    constructor(cause: Throwable?) : super(cause) {}
}
