package com.rentania.upspm.ui

import androidx.compose.ui.graphics.Color
import com.rentania.upspm.core.report.OhmeeReport

/** The app's identity: which brand this build is, and what follows from it. */
object Brand {
    // The brand this build is.
    val id: String = "ohmee"

    /**
     * Holds the same values as RentaNia.
     */
    val Ohmee = Palette(
        Color(0xFF35C7E8), Color(0xFF2B3C46), Color(0xFFE0282E),
        Color(0xFFB71C1C), Color(0xFF212328), Color(0xFF2B2D33),
        Color(0xFF2B2D33), Color(0xFF343A46), Color(0xFF343A46),
        Color(0xFF737C8C), Color(0xFFF1F3F7), Color(0xFFA5ADBC),
        Color(0xFF3B414C), Color(0xFF0E1014), Color(0xFFCCF3FB),
        Color(0xFF06343F), 1f,
    )

    val RentaNia = Palette(
        Color(0xFF35C7E8), Color(0xFF2B3C46), Color(0xFFE0282E),
        Color(0xFFB71C1C), Color(0xFF212328), Color(0xFF2B2D33),
        Color(0xFF2B2D33), Color(0xFF343A46), Color(0xFF343A46),
        Color(0xFF737C8C), Color(0xFFF1F3F7), Color(0xFFA5ADBC),
        Color(0xFF3B414C), Color(0xFF0E1014), Color(0xFFCCF3FB),
        Color(0xFF06343F), 1f,
    )

    /** The Lab shares the Ohmee palette. */
    val Lab = Ohmee

    /** An unknown brand falls back to the RentaNia palette. */
    val palette: Palette by lazy {
        // Lab resolves to the Ohmee palette. Any other id, including rentania, gets
        // RentaNia.
        when (id) { "ohmee" -> Ohmee; "lab" -> Lab; else -> RentaNia }
    }

    /**
     * Exact, case-sensitive match, so an unknown id makes all three flags false.
     */
    val isRentaNia get() = id == "rentania"
    val isOhmee get() = id == "ohmee"
    val isLab get() = id == "lab"

    /** Whether the Ohmee wordmark is shown: true for Ohmee and The Lab. */
    val wordmark get() = isOhmee || isLab

    /**
     * Empty for rentania and for unknown ids.
     */
    val defaultCompanyName get() = when {
        isOhmee -> "Ohmee"
        isLab -> "Ohmee Lab"
        else -> ""
    }

    /** The version file the self-updater checks for this build. */
    val versionFile get() = when {
        // Unknown ids share the rentania file here and in apkFile.
        isOhmee -> "version-ohmee.json"
        isLab -> "version-lab.json"
        else -> "version.json"
    }

    /** The file the self-updater downloads and installs. */
    val apkFile get() = when {
        isOhmee -> "Ohmee.apk"
        isLab -> "Ohmee-Lab.apk"
        else -> "UPS-PM-App.apk"
    }

    /**
     * Follows wordmark, so true for Ohmee and The Lab.
     */
    val printsOhmeeByDefault get() = wordmark

    /**
     * Uses this build's id, while demoCompanyNameFor accepts any id.
     */
    val demoCompanyName get() = demoCompanyNameFor(id)

    val demoVariant get() = demoVariantFor(id)

    val demoUsesOwnTemplate get() = isRentaNia

    /**
     * Every id other than rentania, lab included, gets Ohmee.
     */
    fun demoCompanyNameFor(id: String): String = if (id == "rentania") "Tech Connect" else "Ohmee"

    /** The RentaNia variant for RentaNia, null otherwise. */
    fun demoVariantFor(id: String): OhmeeReport.Variant? =
        if (id == "rentania") OhmeeReport.Variant.RENTANIA else null
}
