/*
 * Hosts the app's one Compose screen, sends incoming intents (USB attach, QR deep links, shared
 * images) to AppViewModel, and shows a crash report saved from a previous run. onCreate installs
 * crash and performance logging and hands any stored crash to the view model. It handles the
 * launch intent only on a fresh start, then draws AppRoot inside UpsPmTheme. onNewIntent runs
 * later intents through the same helpers. The rest of the file builds the theme: two colour
 * schemes, corner shapes scaled by Brand.palette.radius, Barlow font families and a typography
 * builder. UpsPmTheme chooses the scheme and the type and density scale from AppSettings' daylight
 * and largeControls.
 */
package com.rentania.upspm

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.ui.AppRoot
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.Brand
import com.rentania.upspm.util.PerfLog
import com.rentania.upspm.util.SharedImages

class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps this instance across configuration changes, so calls made after a
     * rotation reach the same view model as before it.
     */
    private val vm: AppViewModel by viewModels()

    // A redelivered intent replaces the current one; USB attach, deep links and
    // shared images are handled here as well.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only a USB attach triggers a refresh. The deep-link and shared-image checks still run
        // for every intent, and each one does nothing when the intent doesn't match it.
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) vm.refreshUsb()
        openUnitLink(intent)
        takeShared(intent)
    }

    /** Hands images shared from other apps to the view model. */
    private fun takeShared(intent: Intent) {
        val uris = SharedImages.uris(intent)
        // An empty result skips the view model entirely, so receiveShared is only called with at
        // least one URI.
        if (uris.isNotEmpty()) vm.receiveShared(uris)
    }

    /** Pick up a scanned QR deep link (upspm://unit/{id} or upspm://setup). */
    private fun openUnitLink(intent: Intent?) {
        // A null intent or an intent with no data string returns here, before any action or prefix
        // check.
        val uri = intent?.dataString ?: return
        // Both conditions must hold: a matching prefix under any other action, or a VIEW intent
        // for another scheme, is ignored. The whole URI string is passed on unchanged, not just
        // the id.
        if (intent.action == Intent.ACTION_VIEW &&
            (uri.startsWith("upspm://unit/") || uri.startsWith("upspm://setup"))) {
            vm.handleScannedCode(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before anything else in onCreate, so it is already in place for the rest of
        // setup.
        CrashLog.install(this)
        PerfLog.load(this)
        PerfLog.watch(this)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // Load any crash captured from a previous run; surfaced below.
        val lastCrash = CrashLog.take(this)
        // The same report is also kept in lastCrash, which seeds the dialog state below.
        lastCrash?.let { vm.reportCrash(it) }
        // Don't auto-launch a QR link on rotation/recreation — only fresh starts.
        if (savedInstanceState == null) {
            openUnitLink(intent)
            takeShared(intent)
        }
        setContent {
            UpsPmTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    // The dialog stays up until Share or Dismiss sets this to null. The remembered
                    // value keeps it from reappearing on recomposition.
                    var crash by remember { mutableStateOf(lastCrash) }
                    crash?.let { report ->
                        AlertDialog(
                            onDismissRequest = { crash = null },
                            title = { Text("The app closed unexpectedly") },
                            text = { Text(report.take(1500), style = MaterialTheme.typography.bodySmall) },
                            confirmButton = {
                                TextButton(onClick = {
                                    val send = Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_SUBJECT, "UPS PM app crash")
                                        putExtra(Intent.EXTRA_TEXT, report)
                                    }
                                    startActivity(Intent.createChooser(send, "Send crash details"))
                                    crash = null
                                }) { Text("Share") }
                            },
                            dismissButton = { TextButton(onClick = { crash = null }) { Text("Dismiss") } },
                        )
                    }
                    // AppRoot is always composed, and the crash dialog, when present, is drawn
                    // over it.
                    AppRoot()
                }
            }
        }
    }
}

/**
 * Used only when daylight is on. It mixes TcColors, Brand.palette container colours and fixed
 * light greys.
 */
private val LightScheme = lightColorScheme(
    primary = TcColors.blueDeep,
    onPrimary = Color.White,
    primaryContainer = Brand.palette.lightAccentContainer,
    onPrimaryContainer = Brand.palette.lightOnAccentContainer,
    secondary = Color(0xFF4A5261),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE2E6EE),
    onSecondaryContainer = Color(0xFF14181F),
    tertiary = TcColors.redDeep,
    onTertiary = Color.White,
    background = Color(0xFFF6F7FA),
    onBackground = Color(0xFF14181F),
    surface = Color.White,
    onSurface = Color(0xFF14181F),
    surfaceVariant = Color(0xFFEDEFF4),
    onSurfaceVariant = Color(0xFF4A5261),
    error = Color(0xFFB3261E),
    onError = Color.White,
    outline = Color(0xFFB9C0CC),
    outlineVariant = Color(0xFFD5DAE2),
    surfaceContainer = Color(0xFFF0F2F6),
    surfaceContainerHigh = Color(0xFFE6E9EF),
    surfaceContainerHighest = Color(0xFFDDE1E8),
    surfaceContainerLow = Color(0xFFF6F7FA),
    surfaceContainerLowest = Color.White,
)

/**
 * Used whenever daylight is off. It draws almost every role from TcColors, and the inverse roles
 * swap text and background.
 */
private val DarkScheme = darkColorScheme(
    primary = TcColors.blue,
    onPrimary = Color.White,
    primaryContainer = TcColors.blueDeep,
    onPrimaryContainer = Color.White,
    inversePrimary = TcColors.blueDeep,
    secondary = TcColors.textMuted,
    onSecondary = TcColors.background,
    secondaryContainer = TcColors.surfaceHigh,
    onSecondaryContainer = TcColors.text,
    tertiary = TcColors.red,
    onTertiary = Color.White,
    tertiaryContainer = TcColors.redDeep,
    onTertiaryContainer = Color.White,
    background = TcColors.background,
    onBackground = TcColors.text,
    surface = TcColors.surface,
    onSurface = TcColors.text,
    surfaceVariant = TcColors.surfaceRaised,
    onSurfaceVariant = TcColors.textMuted,
    inverseSurface = TcColors.text,
    inverseOnSurface = TcColors.background,
    error = TcColors.errorRed,
    onError = TcColors.background,
    outline = TcColors.control,
    outlineVariant = TcColors.outline,
    surfaceContainer = TcColors.surfaceRaised,
    surfaceContainerHigh = TcColors.surface,
    surfaceContainerHighest = TcColors.surfaceHigh,
    surfaceContainerLow = TcColors.surface,
    surfaceContainerLowest = TcColors.background,
)

/**
 * Each base radius is multiplied by Brand.palette.radius. For example, a factor of 2 turns medium
 * from 14dp into 28dp.
 */
private val TcShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp * Brand.palette.radius),
    small = RoundedCornerShape(10.dp * Brand.palette.radius),
    medium = RoundedCornerShape(14.dp * Brand.palette.radius),
    large = RoundedCornerShape(16.dp * Brand.palette.radius),
    extraLarge = RoundedCornerShape(24.dp * Brand.palette.radius),
)

/**
 * Compose matches a requested weight against these four faces. Text styles that set no weight use
 * the Normal face.
 */
val BarlowFamily = FontFamily(
    Font(R.font.barlow_regular, FontWeight.Normal),
    Font(R.font.barlow_medium, FontWeight.Medium),
    Font(R.font.barlow_semibold, FontWeight.SemiBold),
    Font(R.font.barlow_bold, FontWeight.Bold),
)

/**
 * Only three heavy weights exist here. The typography below uses this family just for displaySmall
 * and headlineSmall, both Bold.
 */
val BarlowCondensedFamily = FontFamily(
    Font(R.font.barlow_condensed_semibold, FontWeight.SemiBold),
    Font(R.font.barlow_condensed_bold, FontWeight.Bold),
    Font(R.font.barlow_condensed_extrabold, FontWeight.ExtraBold),
)

/**
 * s() multiplies font sizes and line heights by scale, but letter spacing stays fixed. At scale
 * 1.15, bodyLarge goes from 16sp on 24sp to 18.4sp on 27.6sp. Only titleSmall, bodyMedium,
 * bodySmall and labelSmall get a colour; the other styles keep the base colour and take theirs
 * from the surrounding content.
 */
private fun tcTypography(textColor: Color, mutedColor: Color, scale: Float = 1f): Typography {
    val base = Typography()
    fun s(value: Float): TextUnit = (value * scale).sp
    return base.copy(
        displaySmall = base.displaySmall.copy(fontWeight = FontWeight.Bold, fontFamily = BarlowCondensedFamily, fontSize = s(34f), lineHeight = s(38f), letterSpacing = (-0.5).sp),
        headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.Bold, fontFamily = BarlowCondensedFamily, fontSize = s(22f), lineHeight = s(28f), letterSpacing = (-0.2).sp),
        titleLarge = base.titleLarge.copy(fontWeight = FontWeight.SemiBold, fontFamily = BarlowFamily, fontSize = s(20f), lineHeight = s(26f), letterSpacing = (-0.2).sp),
        titleMedium = base.titleMedium.copy(fontWeight = FontWeight.Bold, fontFamily = BarlowFamily, fontSize = s(20f), lineHeight = s(24f), letterSpacing = 0.sp),
        titleSmall = base.titleSmall.copy(fontWeight = FontWeight.SemiBold, fontFamily = BarlowFamily, fontSize = s(14f), lineHeight = s(20f), letterSpacing = 0.sp, color = textColor),
        bodyLarge = base.bodyLarge.copy(fontFamily = BarlowFamily, fontSize = s(16f), lineHeight = s(24f), letterSpacing = 0.sp),
        bodyMedium = base.bodyMedium.copy(fontFamily = BarlowFamily, fontSize = s(16f), lineHeight = s(22f), letterSpacing = 0.sp, color = mutedColor),
        bodySmall = base.bodySmall.copy(fontFamily = BarlowFamily, fontSize = s(13f), lineHeight = s(18f), letterSpacing = 0.sp, color = mutedColor),
        labelLarge = base.labelLarge.copy(fontWeight = FontWeight.SemiBold, fontFamily = BarlowFamily, fontSize = s(14f), lineHeight = s(20f), letterSpacing = 0.1.sp),
        labelMedium = base.labelMedium.copy(fontWeight = FontWeight.Normal, fontFamily = BarlowFamily, fontSize = s(14f), lineHeight = s(18f), letterSpacing = 0.sp),
        labelSmall = base.labelSmall.copy(fontWeight = FontWeight.Medium, fontFamily = BarlowFamily, fontSize = s(12f), lineHeight = s(16f), letterSpacing = 0.3.sp, color = mutedColor),
    )
}

@Composable
fun UpsPmTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Remembered so the settings object is created once per composition of the theme, not on every
    // recomposition.
    val settings = remember { AppSettings(context) }
    val daylight = settings.daylight
    val largeControls = settings.largeControls
    // The colours passed to tcTypography below repeat the light scheme's onBackground and
    // onSurfaceVariant values, so text colours match the chosen scheme.
    val scheme = if (daylight) LightScheme else DarkScheme

    // Comfort controls: daylight switches the scheme; large controls scale type
    // (+15%) and density (+15%), so the whole app follows.
    val typography = tcTypography(
        textColor = if (daylight) Color(0xFF14181F) else TcColors.text,
        mutedColor = if (daylight) Color(0xFF4A5261) else TcColors.textMuted,
        scale = if (largeControls) 1.15f else 1f,
    )
    // MaterialTheme sits outside the density override, but the content inside reads the bumped
    // density.
    MaterialTheme(colorScheme = scheme, typography = typography, shapes = TcShapes) {
        val base = LocalDensity.current
        // On a device with density 2.0, large controls give 2.3, so every dp size grows by 15%. sp
        // text converts through this density as well as through the 1.15 typography scale, so type
        // grows about 1.32 times overall. fontScale is passed through unchanged.
        val bump = if (largeControls) 1.15f else 1f
        CompositionLocalProvider(
            LocalDensity provides Density(base.density * bump, base.fontScale),
            content = content,
        )
    }
}
