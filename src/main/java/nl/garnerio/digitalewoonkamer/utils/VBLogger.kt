/*
 * Sends each log message to an SLF4J logger and to the Crashlytics log, prefixed as "tag - msg".
 * The object fetches both backends once, in init, on first use. A runtime flag can silence debug
 * output, and reset reloads the logback configuration.
 */
package nl.garnerio.digitalewoonkamer.utils

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.util.ContextInitializer
import ch.qos.logback.core.joran.spi.JoranException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object VBLogger {

    /**
     * Starts as true, so debug messages go out until setDebugLogging(false) is called.
     */
    private var mDebug: Boolean = true
    private var mLogger: Logger
    private var mCrashlytics: FirebaseCrashlytics

    init
    {
        mLogger = LoggerFactory.getLogger("VBLogger")
        mLogger.warn("VBLogger","First instance created !!!")
        mCrashlytics = FirebaseCrashlytics.getInstance()
    }

    fun setDebugLogging(enable: Boolean) {
        mDebug = enable
    }

    fun debug(tag: String, msg: String, vararg args: Any?) {
        // When the flag is off, neither backend gets the message.
        if (mDebug) {
            val logmsg = "$tag - $msg"
            // The args fill SLF4J {} placeholders, but Crashlytics gets the unfilled pattern, such
            // as "Net - got {}".
            mLogger.debug(logmsg, *args)
            mCrashlytics.log(logmsg)
        }
    }

    fun info(tag: String, msg: String, vararg args: Any?) {
        val logmsg = "$tag - $msg"
        mLogger.info(logmsg, *args)
        mCrashlytics.log(logmsg)
    }

    fun warn(tag: String, msg: String, vararg args: Any?) {
        val logmsg = "$tag - $msg"
        mLogger.warn(logmsg, *args)
        mCrashlytics.log(logmsg)
    }

    fun error(tag: String, msg: String, vararg args: Any?) {
        val logmsg = "$tag - $msg"
        mLogger.error(logmsg, *args)
        mCrashlytics.log(logmsg)
    }

    // Clears the logback context and loads its configuration again
    fun reset() {
        // This cast only succeeds when logback is the bound SLF4J implementation.
        val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
        loggerContext.reset()
        val ci = ContextInitializer(loggerContext)
        try {
            ci.autoConfig()
        } catch (e: JoranException) {
            e.printStackTrace()
        }
    }
}
