package com.rentania.upspm.core.visit

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/** A material change vs the previous visit. */
sealed interface Change {
    val message: String

    /** A battery jar's impedance rose since the previous visit. */
    data class JarImpedanceRise(
        val string: String, val jar: Int, val before: Double, val after: Double,
    ) : Change {
        /**
         * The change is relative to before, so 4.0 to 5.0 gives 0.25 and prints "rose 25%". A
         * before of 0 gives Infinity or NaN, because Double division does not throw.
         */
        val fraction: Double get() = (after - before) / before
        /**
         * Locale.US keeps a "." decimal point whatever the device locale is.
         */
        override val message: String
            get() = "String $string battery $jar impedance rose ${"%.0f".format(Locale.US, fraction * 100)}% " +
                "(${"%.3f".format(Locale.US, before)} to ${"%.3f".format(Locale.US, after)} mOhm)"
    }

    /** A battery string's recorded jar count changed since last visit. */
    data class JarCountChange(
        val string: String, val before: Int, val after: Int,
    ) : Change {
        override val message: String
            get() = "String $string has $after batteries, previous visit had $before"
    }

    /** A parameter value changed since last visit. */
    data class ParameterChange(
        val parameterId: String, val before: Double, val after: Double, val label: String = parameterId,
    ) : Change {
        val fraction: Double get() = (after - before) / before
        /**
         * For example, 230.0 to 241.5 reads "changed +5% (230 to 241.5)", and the sign is always
         * shown.
         */
        override val message: String
            get() = "$label changed ${"%+.0f".format(Locale.US, fraction * 100)}% " +
                "(${plain(before)} to ${plain(after)})"
        /** Render a value without a spurious ".0" for whole numbers. */
        private fun plain(v: Double): String =
            if (v == floor(v) && abs(v) < 1e9) v.toLong().toString()
            else "%.2f".format(Locale.US, v).trimEnd('0').trimEnd('.')
    }
}
