/*
 * Runs a document scan from start to export. It installs and starts a native scanning library,
 * lists the devices found on the network, opens one and loads its options. Each scan adds a page
 * image to a grid, and the pages can be written out as PDF, ZIP or JPEG. ScanViewModel holds all
 * state as LiveData and moves ScreenState forward; the activity's screenState observer shows the
 * matching views and also starts the next step on INIT_NONE, INIT_OK, DEVICE_OK and OPTIONS_OK, so
 * picking a device runs open, options and scan job without further input. OptionsSheet edits
 * device options through the same view model, and the companion helpers turn option names, values
 * and units into localized text.
 */
package com.torrofen.printhand

import analytics.Analytics
import analytics.ScanLog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Checkable
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torrofen.scanning.sane.Sane
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.Picasso
import com.torrofen.printhand.services.LibraryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.min

class ScanActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun launch(context: Context) {
            // Passes no extras; every piece of screen state comes from the view model, which
            // starts in NOT_INSTALLED or INIT_NONE depending on whether the library is present.
            context.startActivity(Intent(context, ScanActivity::class.java))
        }

        // Allowed range of a numeric option, with the step when it has one
        private fun getRangeText(option: Sane.Option, context: Context): String? {
            // Returns null when the option has no range, or when quant is missing or not numeric;
            // the options sheet then shows no helper text. With an Int range of 50 to 1200 and
            // quant 0 the result is scan_range filled with "50" and "1200"; with quant 25 it is
            // scan_range_step with "50", "1200" and "25".
            val quant = toInt(option.range?.quant) ?: return null
            return if (quant == 0) {
                // Each bound goes through formatValue, so an Int prints without decimals and a
                // Double keeps its fraction, for example "0.0".
                String.format(
                    context.getString(R.string.scan_range),
                    formatValue(option.range?.min, context),
                    formatValue(option.range?.max, context)
                )
            } else {
                String.format(
                    context.getString(R.string.scan_range_step),
                    formatValue(option.range?.min, context),
                    formatValue(option.range?.max, context),
                    formatValue(option.range?.quant, context)
                )
            }
        }

        /**
         * Maps known option names to localized descriptions. For any other name it falls back to
         * the device's own description when that is non-empty, then to the option name, and
         * finally to an empty string, so the description view always gets a non-null text.
         */
        private fun getOptionDescription(option: Sane.Option, context: Context): String = when (option.name) {
            "green-gamma-table" -> context.getString(R.string.scan_option_green_gamma_table_desc)
            "auto-area-segmentation" -> context.getString(R.string.scan_option_auto_area_segmentation_desc)
            "preview-in-gray" -> context.getString(R.string.scan_option_preview_in_gray_desc)
            "resolution" -> context.getString(R.string.scan_option_resolution_desc)
            "sharpness" -> context.getString(R.string.scan_option_sharpness_desc)
            "threshold" -> context.getString(R.string.scan_option_threshold_desc)
            "analog-gamma" -> context.getString(R.string.scan_option_analog_gamma)
            "auto-eject" -> context.getString(R.string.scan_option_auto_eject_desc)
            "wait-for-button" -> context.getString(R.string.scan_option_wait_for_button_desc)
            "adf-mode" -> context.getString(R.string.scan_option_adf_mode_desc)
            "adf-wait" -> context.getString(R.string.scan_option_adf_wait_desc)
            "film-type" -> context.getString(R.string.scan_option_film_type)
            "calibrate" -> context.getString(R.string.scan_option_calibrate_desc)
            "mirror" -> context.getString(R.string.scan_option_mirror)
            "color-correction" -> context.getString(R.string.scan_option_color_correction_desc)
            "shadow" -> context.getString(R.string.scan_option_shadow_desc)
            "source" -> context.getString(R.string.scan_option_source_desc)
            "custom-gamma" -> context.getString(R.string.scan_option_custom_gamma_desc)
            "highlight" -> context.getString(R.string.scan_option_highlight_desc)
            "red-gamma-table" -> context.getString(R.string.scan_option_red_gamma_table_desc)
            "contrast" -> context.getString(R.string.scan_option_contrast_desc)
            "gamma-correction" -> context.getString(R.string.scan_option_gamma_correction_desc)
            "preview" -> context.getString(R.string.scan_option_preview_desc)
            "threshold-curve" -> context.getString(R.string.scan_option_threshold_curve_desc)
            "bay" -> context.getString(R.string.scan_option_bay_desc)
            "br-x" -> context.getString(R.string.scan_option_br_x_desc)
            "br-y" -> context.getString(R.string.scan_option_br_y_desc)
            "mode" -> context.getString(R.string.scan_option_mode_desc)
            "tl-x" -> context.getString(R.string.scan_option_tl_x_desc)
            "tl-y" -> context.getString(R.string.scan_option_tl_y_desc)
            "button-update" -> context.getString(R.string.scan_option_button_update)
            "depth" -> context.getString(R.string.scan_option_depth_desc)
            "eject" -> context.getString(R.string.scan_option_eject_desc)
            "focus" -> context.getString(R.string.scan_option_focus_desc)
            "gamma" -> context.getString(R.string.scan_option_gamma_desc)
            "button-controlled" -> context.getString(R.string.scan_option_button_controlled_desc)
            "halftoning" -> context.getString(R.string.scan_option_halftoning_desc)
            "blue-gamma-table" -> context.getString(R.string.scan_option_blue_gamma_table_desc)
            "brightness" -> context.getString(R.string.scan_option_brightness_desc)
            "gamma-table" -> context.getString(R.string.scan_option_gamma_table_desc)
            "negative" -> context.getString(R.string.scan_option_negative_desc)
            "autofocus" -> context.getString(R.string.scan_option_autofocus_desc)
            "cct-type" -> context.getString(R.string.scan_option_cct_type_desc)
            "cct-profile" -> context.getString(R.string.scan_option_cct_profile_desc)
            "dropout" -> context.getString(R.string.scan_option_dropout_desc)
            "sharpen" -> context.getString(R.string.scan_option_sharpen_desc)
            else -> option.description?.takeIf { it.isNotEmpty() } ?: option.name ?: ""
        }

        private fun getOptionTitle(option: Sane.Option, context: Context): String {
            // Type 5 is an option group
            if (option.type == 5) {
                // Groups are matched on their English title rather than their name. An unknown
                // title passes through as it is, and a null or empty title yields an empty string
                // instead of falling back to the name.
                return when (option.title) {
                    "Advanced" -> context.getString(R.string.scan_group_advanced)
                    "Optional equipment" -> context.getString(R.string.scan_group_optional_equipment)
                    "Color correction" -> context.getString(R.string.scan_option_color_correction)
                    "Focus" -> context.getString(R.string.scan_group_focus)
                    "Gamma" -> context.getString(R.string.scan_group_gamma)
                    "Scan Mode" -> context.getString(R.string.scan_option_mode)
                    "Enhancement" -> context.getString(R.string.scan_group_enhancement)
                    "Preview" -> context.getString(R.string.scan_option_preview)
                    "Standard" -> context.getString(R.string.scan_group_standard)
                    "Buttons" -> context.getString(R.string.scan_group_buttons)
                    "Geometry" -> context.getString(R.string.scan_group_geometry)
                    "Extras" -> context.getString(R.string.scan_group_extras)
                    else -> option.title?.takeIf { it.isNotEmpty() } ?: ""
                }
            }
            // All other options are matched on their name. The fallback order is the non-empty
            // title, then the name, then an empty string.
            return when (option.name) {
                "green-gamma-table" -> context.getString(R.string.scan_option_green_gamma_table)
                "auto-area-segmentation" -> context.getString(R.string.scan_option_auto_area_segmentation)
                "preview-in-gray" -> context.getString(R.string.scan_option_preview_in_gray)
                "resolution" -> context.getString(R.string.scan_option_resolution)
                "sharpness" -> context.getString(R.string.scan_option_sharpness)
                "threshold" -> context.getString(R.string.scan_option_threshold)
                "analog-gamma" -> context.getString(R.string.scan_option_analog_gamma)
                "auto-eject" -> context.getString(R.string.scan_option_auto_eject)
                "wait-for-button" -> context.getString(R.string.scan_option_wait_for_button)
                "adf-mode" -> context.getString(R.string.scan_option_adf_mode)
                "adf-wait" -> context.getString(R.string.scan_option_adf_wait)
                "film-type" -> context.getString(R.string.scan_option_film_type)
                "calibrate" -> context.getString(R.string.scan_option_calibrate)
                "mirror" -> context.getString(R.string.scan_option_mirror)
                "color-correction" -> context.getString(R.string.scan_option_color_correction)
                "shadow" -> context.getString(R.string.scan_option_shadow)
                "source" -> context.getString(R.string.scan_option_source)
                "custom-gamma" -> context.getString(R.string.scan_option_custom_gamma)
                "highlight" -> context.getString(R.string.scan_option_highlight)
                "red-gamma-table" -> context.getString(R.string.scan_option_red_gamma_table)
                "contrast" -> context.getString(R.string.scan_option_contrast)
                "gamma-correction" -> context.getString(R.string.scan_option_gamma_correction)
                "preview" -> context.getString(R.string.scan_option_preview)
                "threshold-curve" -> context.getString(R.string.scan_option_threshold_curve)
                "bay" -> context.getString(R.string.scan_option_bay)
                "br-x" -> context.getString(R.string.scan_option_br_x)
                "br-y" -> context.getString(R.string.scan_option_br_y)
                "mode" -> context.getString(R.string.scan_option_mode)
                "tl-x" -> context.getString(R.string.scan_option_tl_x)
                "tl-y" -> context.getString(R.string.scan_option_tl_y)
                "button-update" -> context.getString(R.string.scan_option_button_update)
                "depth" -> context.getString(R.string.scan_option_depth)
                "eject" -> context.getString(R.string.scan_option_eject)
                "focus" -> context.getString(R.string.scan_option_focus)
                "gamma" -> context.getString(R.string.scan_option_gamma)
                "button-controlled" -> context.getString(R.string.scan_option_button_controlled)
                "halftoning" -> context.getString(R.string.scan_option_halftoning)
                "blue-gamma-table" -> context.getString(R.string.scan_option_blue_gamma_table)
                "brightness" -> context.getString(R.string.scan_option_brightness)
                "gamma-table" -> context.getString(R.string.scan_option_gamma_table)
                "negative" -> context.getString(R.string.scan_option_negative)
                "autofocus" -> context.getString(R.string.scan_option_autofocus)
                "cct-type" -> context.getString(R.string.scan_option_cct_type)
                "cct-profile" -> context.getString(R.string.scan_option_cct_profile)
                "dropout" -> context.getString(R.string.scan_option_dropout)
                "sharpen" -> context.getString(R.string.scan_option_sharpen)
                else -> option.title?.takeIf { it.isNotEmpty() } ?: option.name ?: ""
            }
        }

        /**
         * Numeric values become Int; a Double is truncated toward zero, so 299.9 becomes 299 and
         * -0.5 becomes 0. Null, String, Boolean and any other type give null, which callers treat
         * as "no number".
         */
        private fun toInt(value: Any?): Int? = when (value) {
            is Int -> value
            is Double -> value.toInt()
            else -> null
        }

        /**
         * Numbers are printed with toString, so the Int 300 gives "300" and the Double 25.0 gives
         * "25.0". Known device strings are swapped for localized resources and unknown strings are
         * returned unchanged. Booleans, null and any other type give null, which makes
         * getValueWithUnit and the list rows show no value.
         */
        private fun formatValue(value: Any?, context: Context): String? = when (value) {
            is Int -> value.toString()
            is Double -> value.toString()
            is String -> when (value) {
                "Low density printing" -> context.getString(R.string.scan_value_low_density_printing)
                "User defined CCT profile" -> context.getString(R.string.scan_value_user_defined_cct_profile)
                "16 bits gray" -> context.getString(R.string.scan_value_16_bits_gray)
                "Text Enhanced Technology" -> context.getString(R.string.scan_value_text_enhanced_technology)
                "Dither C (4x4 Net Screen)" -> context.getString(R.string.scan_value_dither_c)
                "Halftone C (Net Screen)" -> context.getString(R.string.scan_value_halftone_c)
                "User defined (Gamma=1.0)" -> context.getString(R.string.scan_value_user_defined_gamma_10)
                "User defined (Gamma=1.8)" -> context.getString(R.string.scan_value_user_defined_gamma_18)
                "Colour negatives" -> context.getString(R.string.scan_value_colour_negatives)
                "Halftone B (Soft Tone)" -> context.getString(R.string.scan_value_halftone_b)
                "Default" -> context.getString(R.string.scan_value_default)
                "Halftone A (Hard Tone)" -> context.getString(R.string.scan_value_halftone_a)
                "Dither D (8x4 Net Screen)" -> context.getString(R.string.scan_value_dither_d)
                "Positive Film" -> context.getString(R.string.scan_value_positive_film)
                "Automatic" -> context.getString(R.string.scan_value_automatic)
                "Simplex" -> context.getString(R.string.scan_value_simplex)
                "ADF Duplex" -> context.getString(R.string.scan_value_adf_duplex)
                "TPU8x10" -> context.getString(R.string.scan_value_tpu_8x10)
                "Negative Slide" -> context.getString(R.string.scan_value_negative_slide)
                "Negative color" -> context.getString(R.string.scan_value_negative_color)
                "Dither B (4x4 Spiral)" -> context.getString(R.string.scan_value_dither_b)
                "Download pattern A" -> context.getString(R.string.scan_value_download_pattern_a)
                "Download pattern B" -> context.getString(R.string.scan_value_download_pattern_b)
                "ADF", "Automatic Document Feeder" -> context.getString(R.string.scan_value_adf)
                "Red" -> context.getString(R.string.scan_value_red)
                "Blue" -> context.getString(R.string.scan_value_blue)
                "Gray" -> context.getString(R.string.scan_value_gray)
                "None" -> context.getString(R.string.scan_value_none)
                "Once" -> context.getString(R.string.scan_value_once)
                "Halftone" -> context.getString(R.string.scan_value_halftone)
                "Color" -> context.getString(R.string.scan_value_color)
                "Positive Slide" -> context.getString(R.string.scan_value_positive_slide)
                "Green" -> context.getString(R.string.scan_value_green)
                "Never" -> context.getString(R.string.scan_value_never)
                "Negative Film" -> context.getString(R.string.scan_value_negative_film)
                "Negative gray" -> context.getString(R.string.scan_value_negative_gray)
                "Dither A (4x4 Bayer)" -> context.getString(R.string.scan_value_dither_a)
                "Infrared" -> context.getString(R.string.scan_value_infrared)
                "Transparency Unit" -> context.getString(R.string.scan_value_transparency_unit)
                "48 bits color" -> context.getString(R.string.scan_value_48_bits_color)
                "Reflective" -> context.getString(R.string.scan_value_reflective)
                "User defined" -> context.getString(R.string.scan_value_user_defined)
                "Flatbed" -> context.getString(R.string.scan_value_flatbed)
                "Monochrome negatives" -> context.getString(R.string.scan_value_monochrome_negatives)
                "High contrast printing" -> context.getString(R.string.scan_value_high_contrast_printing)
                "High density printing" -> context.getString(R.string.scan_value_high_density_printing)
                "Built in CCT profile" -> context.getString(R.string.scan_value_built_in_cct_profile)
                "Lineart" -> context.getString(R.string.scan_value_lineart)
                "Colour positives" -> context.getString(R.string.scan_value_colour_positives)
                "Always" -> context.getString(R.string.scan_value_always)
                "Duplex" -> context.getString(R.string.scan_value_duplex)
                else -> value
            }
            else -> null
        }

        // Format string that appends the option's unit to a value
        private fun getUnitFormat(option: Sane.Option, context: Context): String = when (option.unit) {
            // Unit codes 1 to 6 each select a format resource that wraps the value; any other
            // code, including 0, gives "%s", which leaves the value text unchanged.
            1 -> context.getString(R.string.scan_unit_pixel)
            2 -> context.getString(R.string.scan_unit_bit)
            3 -> context.getString(R.string.scan_unit_mm)
            4 -> context.getString(R.string.scan_unit_dpi)
            5 -> context.getString(R.string.scan_unit_percent)
            6 -> context.getString(R.string.scan_unit_microsecond)
            else -> "%s"
        }

        /**
         * Null when the option's value is not an Int or Double.
         */
        private fun getIntValue(option: Sane.Option): Int? = toInt(option.value)

        /**
         * Unlike getValueWithUnit this leaves out the unit, which suits the edit field, where the
         * unit is shown as a suffix.
         */
        private fun getValueText(option: Sane.Option, context: Context): String? = formatValue(option.value, context)

        /**
         * Formats the value first and only then applies the unit format, so an option without a
         * printable value yields null rather than a bare unit. For example, an Int 300 with unit 4
         * becomes "300" placed into the scan_unit_dpi format.
         */
        private fun getValueWithUnit(option: Sane.Option, context: Context): String? =
            formatValue(option.value, context)?.let { String.format(getUnitFormat(option, context), it) }
    }

    /**
     * Chosen in showExportDialog and read by exportPages. JPG is only offered when exactly one
     * page exists, and ZIP only when there are several.
     */
    enum class ExportFormat { JPG, ZIP, PDF }

    /**
     * One value per screen; the activity's observer shows the views belonging to the current value
     * and hides all others. The usual forward path is NOT_INSTALLED, INIT_NONE, INIT_PROGRESS,
     * INIT_OK, DEVICES_SEARCH, DEVICES_LIST, DEVICE_OPEN, DEVICE_OK, OPTIONS_GET, OPTIONS_OK and
     * SCAN_JOB. The back handler returns from device and option screens, and from the scan job, to
     * DEVICES_LIST.
     */
    enum class ScreenState {
        NOT_INSTALLED, INIT_NONE, INIT_PROGRESS, INIT_FAILED, INIT_OK,
        DEVICES_SEARCH, DEVICES_FAILED, DEVICES_EMPTY, DEVICES_LIST,
        DEVICE_OPEN, DEVICE_FAILED, DEVICE_OK,
        OPTIONS_GET, OPTIONS_FAILED, OPTIONS_OK,
        SCAN_JOB
    }
    /**
     * Status of a single setOption call, shown in the options sheet as a progress overlay
     * (PROGRESS) or a dismissible error (FAILED).
     */
    enum class OptionsState { NONE, PROGRESS, FAILED }
    /**
     * OK lasts only until the activity's observer shows the snackbar, which then sets the state
     * back to NONE.
     */
    enum class SaveState { NONE, PROGRESS, OK }

    /**
     * Kept in step with the library manager by libraryListener; it only affects the screen while
     * screenState is NOT_INSTALLED.
     */
    enum class InstallState { IDLE, PROCESSING, OK, FAILED }

    /**
     * CANCELLING is set by the cancel button, by leaving the scan job and by onCleared. The
     * running scan's page callback reads it and returns true to stop.
     */
    enum class ScanState { IDLE, PROCESSING, CANCELLING, FAILED }

    /**
     * Scoped to this activity, so OptionsSheet, which uses requireActivity() as the owner, gets
     * the same instance and shares deviceOptions and optionsState.
     */
    private val viewModel by lazy { ViewModelProvider(this@ScanActivity)[ScanViewModel::class.java] }

    /**
     * Empty until the scannedPages observer copies the view model's pages in.
     */
    private val pages = mutableListOf<ScannedPage>()

    /**
     * Non-null while the page selection action mode is shown. onDestroyActionMode sets it back to
     * null so that the next selection starts a new mode.
     */
    private var actionMode: ActionMode? = null

    /**
     * Built on first access against pagesRecycler, so it must not be touched before
     * setContentView. onCreate first reaches it when restoring state, after the page adapter is
     * set. Keys are page file names stored as strings, which lets the selection be saved in the
     * instance state bundle.
     */
    private val selectionTracker by lazy {
        SelectionTracker.Builder("pages", pagesRecycler, PageKeyProvider(), PageItemLookup(), StorageStrategy.createStringStorage())
            .withSelectionPredicate(SelectionPredicates.createSelectAnything()).build().apply { addObserver(SelectionBackCallback()) }
    }

    private val pagesRecycler get() = pagesRecyclerView

    // Passes the window insets to both handlers and leaves them unconsumed.
    private val windowInsetsListener = object : OnApplyWindowInsetsListener {
        // Presumably pads the view for system bars, while the other handler below adjusts margins;
        // both receive the same insets.
        private val paddingHandler = BaseActivity.ListInsetsListener()
        private val marginHandler = BaseActivity.ToolbarInsetsListener()

        override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            paddingHandler.onApplyWindowInsets(v, insets)
            marginHandler.onApplyWindowInsets(v, insets)
            return insets
        }
    }

    /**
     * Width and height are the pixel size reported by the scan. Resolution is the "resolution"
     * option value read when the scan began; exportPages uses it to size PDF pages.
     */
    class ScannedPage(val file: File, val width: Int, val height: Int, val resolution: Int)

    /**
     * Preview
     */

    inner class PageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.page_item, parent, false)
    ) {
        /**
         * The card is only used through Checkable so that onBindViewHolder can mark it selected.
         */
        val cardView: Checkable = itemView.findViewById(R.id.page_card)
        val imageView: ImageView = itemView.findViewById(R.id.page_image)

        init {
            // getOrNull turns NO_POSITION (-1) or a position that no longer exists into null, so a
            // click during a list change does nothing.
            imageView.setOnClickListener { pages.getOrNull(adapterPosition)?.let { ImageViewerActivity.start(this@ScanActivity, it.file) } }
        }
    }

    inner class PageAdapter(private val view: RecyclerView, private val activity: ScanActivity) : RecyclerView.Adapter<PageViewHolder>() {

        /**
         * Converts a dp count to whole pixels with the current display density, truncating any
         * fraction.
         */
        private fun Int.dpToPx() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), view.resources.displayMetrics).toInt()

        /**
         * Computed once per adapter. Example with density 2.0, smallestScreenWidthDp 400,
         * screenWidthDp 400, page_columns 2 and an 8 px padding: maxWidth = 800 / 1 = 800,
         * minWidth = 800 / 2 = 400, width = 400, result 400 - 16 = 384 px.
         */
        private val thumbWidth: Int by lazy {
            val conf = view.resources.configuration
            // On screens whose smallest width is at least 960 dp the cap is halved, so a single
            // thumbnail never takes more than half of that width.
            val maxWidth = conf.smallestScreenWidthDp.dpToPx() / if (conf.smallestScreenWidthDp < 960) 1 else 2
            val minWidth = conf.screenWidthDp.dpToPx() / view.resources.getInteger(R.integer.page_columns)
            val width = min(maxWidth, minWidth)
            val padding = view.resources.getDimensionPixelSize(R.dimen.page_padding)
            return@lazy width - padding * 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            return PageViewHolder(parent)
        }

        override fun getItemCount(): Int {
            return activity.pages.size
        }

        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            val page = activity.pages[position]
            holder.imageView.minimumWidth = thumbWidth
            // Keeps the page's aspect ratio with integer math. A 2480 x 3508 page at a thumbnail
            // width of 384 gets 384 * 3508 / 2480 = 543 px of height. A page width of 0 would
            // divide by zero.
            holder.imageView.minimumHeight = thumbWidth * page.height / page.width
            // fit() makes Picasso wait for the view's measured size and decode the image to that
            // size instead of loading the full scan.
            Picasso.get().load(page.file).fit().into(holder.imageView)
            // Selection is read again on every bind; the selection library notifies the adapter of
            // changed items, which rebinds them and keeps the card state current.
            holder.cardView.isChecked = activity.selectionTracker.isSelected(page.file.name)
        }
    }

    /* *********************************************
     * Selection implementation.
     **********************************************/

    inner class PageKeyProvider : ItemKeyProvider<String>(ItemKeyProvider.SCOPE_MAPPED) {
        /**
         * Gives -1 when no page has this name, for example after the page was deleted, which the
         * selection library treats as an unknown key.
         */
        override fun getPosition(key: String) = pages.indexOfFirst { it.file.name == key }
        /**
         * File names come from random UUIDs in startScan, so each page has its own key.
         */
        override fun getKey(position: Int) = pages[position].file.name
    }

    inner class PageItemLookup() : ItemDetailsLookup<String>() {

        inner class PageItemDetails(private val holder: PageViewHolder) : ItemDetails<String>() {
            /**
             * bindingAdapterPosition is read when asked, so it follows moves and is NO_POSITION
             * while the holder is not bound.
             */
            override fun getPosition(): Int = holder.bindingAdapterPosition
            /**
             * Reads the key through the current position; it relies on the holder still being
             * bound when the selection library calls it.
             */
            override fun getSelectionKey(): String = pages[getPosition()].file.name
        }

        override fun getItemDetails(e: MotionEvent): ItemDetails<String>? {
            // Returns null for touches between or outside items, so the selection library ignores
            // those gestures.
            val view: View? = pagesRecycler.findChildViewUnder(e.x, e.y)
            return if (view != null) {
                // The cast holds because this recycler only ever uses PageAdapter, whose holders
                // are all PageViewHolder.
                PageItemDetails(pagesRecycler.getChildViewHolder(view) as PageViewHolder)
            } else null
        }
    }

    /**
     * Starts the action mode on the first selection, shows the number of
     * selected pages in its title and finishes it when nothing is selected.
     */
    inner class SelectionBackCallback() : SelectionTracker.SelectionObserver<String>() {
        /**
         * Runs on every selection change, including the clear done when the action mode is
         * destroyed.
         */
        override fun onSelectionChanged() {
            super.onSelectionChanged()
            // The mode is started before the selection is checked, so a change that leaves
            // something selected always has a mode to title.
            if (actionMode == null) actionMode = startSupportActionMode(SelectionActionCallback())
            // The title shows the number of selected keys; three selected pages give
            // selected_count filled with 3. With nothing selected the mode is finished instead.
            if (selectionTracker.hasSelection()) actionMode?.title = getString(R.string.selected_count, selectionTracker.selection.size())
            else actionMode?.finish()
        }
    }

    /**
     * Action mode for selected pages: deletes them after confirmation or
     * selects all pages.
     */
    inner class SelectionActionCallback : ActionMode.Callback {

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }

        /**
         * Runs on any exit from the mode, by back press, the close button or finish(), so cards
         * lose their checked state there and a later selection opens a fresh mode.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            selectionTracker.clearSelection()
            actionMode = null
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                // The delete only happens when the dialog is confirmed; cancelling keeps both the
                // pages and the selection.
                R.id.action_delete -> {
                    MaterialAlertDialogBuilder(this@ScanActivity)
                        .setTitle(R.string.delete_pages_title)
                        .setMessage(R.string.delete_pages_message)
                        .setPositiveButton(R.string.delete) { _, _ ->
                            val scannedPages = viewModel.scannedPages.value?.filter { !selectionTracker.isSelected(it.file.name) }
                            // The new list goes through scannedPages, whose activity observer
                            // copies it into pages and refreshes the grid, the empty view and the
                            // save button.
                            viewModel.scannedPages.value = scannedPages
                            // Marking the job unsaved makes back or up navigation ask before
                            // discarding the remaining pages.
                            viewModel.setPagesSaved(false)
                        } // Delete
                        .setNegativeButton(R.string.cancel, null) // Cancel
                        .show()
                }
                // Selects every page currently in the grid using the same file-name keys as
                // PageKeyProvider.
                R.id.action_select_all -> selectionTracker.setItemsSelected(pages.map { it.file.name }, true)
            }
            // Every click counts as handled, including items not matched above.
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The menu holds the delete and select-all items handled in onActionItemClicked.
            mode.menuInflater?.inflate(R.menu.page_selection, menu)
            return true
        }
    }

    /* *********************************************
     * ViewModel for Scan.
     **********************************************/
    class ScanViewModel(application: Application) : AndroidViewModel(application) {

        /**
         * The application context is kept instead of an activity so the view model can outlive
         * configuration changes.
         */
        val appContext: Application = getApplication()

        /**
         * Only reacts to "lib_sane". The first matching condition wins: installed gives OK, a
         * progress of at least 0 gives PROCESSING, a recorded error gives FAILED, and otherwise
         * IDLE. For example, a progress of 40 gives PROCESSING with installProgress 40, and a
         * progress of -1 with an error gives FAILED with installProgress 0.
         */
        private val libraryListener: (String) -> Unit = { libId ->
            if (libId == "lib_sane") {
                installState.value = if (libraryManager.isInstalled(libId)) InstallState.OK
                else if (libraryManager.progress(libId) >= 0) InstallState.PROCESSING
                else if (libraryManager.hasError(libId)) InstallState.FAILED
                else InstallState.IDLE
                installProgress.value = libraryManager.progress(libId).takeIf { it >= 0 } ?: 0
            }
        }
        /**
         * libraryListener is declared above, so it is already set when it is registered here. Its
         * body reads installState, which is declared further down, so it must not run while the
         * constructor is still executing.
         */
        private val libraryManager = LibraryManager(application).also { it.addListener(libraryListener) }

        private val premiumListener: (Boolean) -> Unit = { premium -> premiumState.value = premium }
        /**
         * The listener keeps premiumState current, which drives the premium banner and whether the
         * export asks about the watermark.
         */
        private val billingManager = getApplication<PrintHand>().billingManager().also { it.addListener(premiumListener) }

        /**
         * Starts at INIT_NONE when the library is already installed; the activity's observer then
         * calls initSane at once.
         */
        val screenState = MutableLiveData(
            if (libraryManager.isInstalled("lib_sane")) ScreenState.INIT_NONE
            else ScreenState.NOT_INSTALLED
        )
        /**
         * Mirrors libraryListener's rules except that there is no FAILED case at start; an earlier
         * error shows as IDLE until the listener reports otherwise.
         */
        val installState = MutableLiveData(
            if (libraryManager.isInstalled("lib_sane")) InstallState.OK
            else if (libraryManager.progress("lib_sane") >= 0) InstallState.PROCESSING
            else InstallState.IDLE
        )
        val installProgress = MutableLiveData(0)
        /**
         * Devices from the last search; the activity copies them into its own list for the device
         * grid.
         */
        val discoveredDevices = MutableLiveData<List<Sane.Device>>(emptyList())
        /**
         * Null means the activity shows its default scan title; openDevice sets it to the model
         * after a successful open.
         */
        val title = MutableLiveData<String?>()
        /**
         * Full option list of the open device, replaced as a whole by each load or set call and
         * emptied by closeDevice.
         */
        val deviceOptions = MutableLiveData<List<Sane.Option>>(emptyList())
        val optionsState = MutableLiveData(OptionsState.NONE)
        val scanState = MutableLiveData(ScanState.IDLE)
        /**
         * Page number reported during the current scan, shown in the progress overlay.
         */
        val pageCount = MutableLiveData(0)
        /**
         * Pages of the current scan job in scan order. Each change goes to the activity, which
         * copies the list and refreshes the grid.
         */
        val scannedPages = MutableLiveData<List<ScannedPage>>(emptyList())
        val premiumState = MutableLiveData(billingManager.isPremium())
        val saveState = MutableLiveData(SaveState.NONE)

        /**
         * A plain field rather than LiveData; it is only read when the user leaves the scan job,
         * to decide whether to ask for confirmation.
         */
        var isSaved = false
        /**
         * Set by showExportDialog before the file picker opens and read by exportPages once a
         * destination exists.
         */
        var exportFormat: ExportFormat? = null
        /**
         * Holds the last device passed to openDevice. Calling openDevice() without an argument
         * before any device was opened would fail on the uninitialized property; the retry button
         * that does so only shows in DEVICE_FAILED, which is reached only after an open.
         */
        private lateinit var currentDevice: Sane.Device

        /**
         * Installs on its own when the library was already downloaded but is neither installed nor
         * in progress.
         */
        init {
            if (screenState.value == ScreenState.NOT_INSTALLED &&
                libraryManager.isDownloaded("lib_sane") &&
                installState.value == InstallState.IDLE) {
                installLibrary()
            }
        }

        /**
         * The default argument lets the retry button reopen the last device.
         */
        fun openDevice(device: Sane.Device = currentDevice) {
            currentDevice = device
            screenState.value = ScreenState.DEVICE_OPEN
            viewModelScope.launch {
                val status = Sane.openDevice(device)
                // A result for a screen that was left, or for another device, is dropped.
                if (screenState.value != ScreenState.DEVICE_OPEN || device != currentDevice) return@launch
                // The title is only replaced on success, so a failed open keeps whatever title was
                // shown before.
                if (status == 0) {
                    title.value = device.model
                }
                // DEVICE_OK makes the activity's observer call loadOptions.
                screenState.value = if (status == 0) ScreenState.DEVICE_OK else ScreenState.DEVICE_FAILED
            }
        }

        fun searchDevices() {
            screenState.value = ScreenState.DEVICES_SEARCH
            // The lock is requested so that the device receives multicast traffic while discovery
            // runs; it is null when no WifiManager is available, and then the search runs without
            // it.
            val multicastLock = ContextCompat.getSystemService(appContext, WifiManager::class.java)?.createMulticastLock("PrintHand:multicast")
            multicastLock?.acquire()
            viewModelScope.launch {
                // Both the status and the device list come back together; the list is published
                // even when the status reports an error.
                val (status, devices) = Sane.getDevices()
                multicastLock?.release()
                discoveredDevices.value = devices
                // A non-zero status wins over the list contents, so a failed search shows the
                // failure view even if some devices were found.
                screenState.value = if (status != 0) ScreenState.DEVICES_FAILED
                else if (devices.isEmpty()) ScreenState.DEVICES_EMPTY
                else ScreenState.DEVICES_LIST
            }
        }

        /**
         * Called by the activity's observer on INIT_NONE. Setting INIT_PROGRESS first means the
         * observer does not start a second initialization.
         */
        fun initSane() {
            screenState.value = ScreenState.INIT_PROGRESS
            viewModelScope.launch {
                // Holds the status code, or Unit when the native library failed to load
                val result: Any = try {
                    // Passes the installed library path and the app cache directory. A link error
                    // while loading the native code is caught and its result stored instead of a
                    // status.
                    Sane.initialize(libraryManager.path("lib_sane").absolutePath, appContext.cacheDir.absolutePath, false)
                } catch (e: UnsatisfiedLinkError) {
                    libraryManager.error("lib_sane", e)
                }
                // Only an Int 0 counts as success; any other status and any value returned by the
                // error handler give INIT_FAILED. INIT_OK makes the observer start a device
                // search.
                screenState.value = if (result == 0) ScreenState.INIT_OK else ScreenState.INIT_FAILED
                // Logs "ok" or "failed" with the raw result's text, which is the status number or
                // the value returned by the error handler.
                ScanLog.logInit(appContext, if (result == 0) "ok" else "failed", result.toString())
            }
        }

        fun installLibrary() {
            // Progress and the outcome arrive later through libraryListener, not through this
            // call.
            libraryManager.install("lib_sane")
        }

        /**
         * Shows progress in the options sheet until the call returns. The returned options replace
         * the whole list even when the status is non-zero, so the sheet and the activity subtitle
         * always show what the device reported.
         */
        fun setOption(option: Sane.Option, value: Any) {
            optionsState.value = OptionsState.PROGRESS
            viewModelScope.launch {
                val (status, options) = Sane.setOption(option, value)
                deviceOptions.value = options
                optionsState.value = if (status == 0) OptionsState.NONE else OptionsState.FAILED
            }
        }

        /**
         * Stores the options whether or not loading succeeded. The screen only moves on if it is
         * still OPTIONS_GET, so a back press during loading, which sets DEVICES_LIST, is not
         * overridden. OPTIONS_OK leads the observer to resetScan.
         */
        fun loadOptions() {
            screenState.value = ScreenState.OPTIONS_GET
            viewModelScope.launch {
                val (status, options) = Sane.getOptions()
                deviceOptions.value = options
                if (screenState.value == ScreenState.OPTIONS_GET) {
                    screenState.value = if (status == 0) ScreenState.OPTIONS_OK else ScreenState.OPTIONS_FAILED
                }
            }
        }

        /**
         * Shows the save overlay at once. The rest runs on the IO dispatcher, and the outcome is
         * posted back on the main thread.
         */
        fun exportPages(uri: Uri) {
            saveState.value = SaveState.PROGRESS
            // Taken on the calling thread before any writing; it keeps write access to the chosen
            // document beyond this process.
            appContext.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            viewModelScope.launch(Dispatchers.IO) {
                // Decodes a scanned page, watermarked unless premium
                fun loadBitmap(page: ScannedPage, options: BitmapFactory.Options): Bitmap? {
                    // Decodes with the shared options; inMutable lets the watermark draw directly
                    // into the decoded bitmap.
                    val bitmap = FileInputStream(page.file).use { BitmapFactory.decodeStream(it, null, options) }
                    if (bitmap != null && !billingManager.isPremium()) {
                        val canvas = Canvas(bitmap)
                        val text = appContext.getString(R.string.scan_watermark)
                        val paint = Paint().apply {
                            isAntiAlias = false
                            isLinearText = true
                            isSubpixelText = true
                            isFilterBitmap = true
                            isDither = false
                            style = Paint.Style.FILL
                            // Black at alpha 68 of 255, about 27 % opacity.
                            color = Color.argb(68, 0, 0, 0)
                            textSize = 20f
                            typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                        }
                        // Scales the font so the text is as long as the image is high. If "20f"
                        // text measures 200 px on a 3000 px high page, the size becomes 20 * 3000
                        // / 200 = 300.
                        paint.textSize = paint.textSize * canvas.height / paint.measureText(text)
                        // Moves the baseline down by half the text size before rotating, so the
                        // text starts inside the image instead of above its top edge.
                        canvas.translate(0f, paint.textSize / 2)
                        // Rotates about the top-left corner by the angle of the image diagonal, so
                        // the text runs toward the bottom-right corner. For 2480 x 3508 that angle
                        // is atan2(3508, 2480), about 54.7 degrees.
                        canvas.rotate(Math.toDegrees(Math.atan2(canvas.height.toDouble(), canvas.width.toDouble())).toFloat())
                        canvas.drawText(text, 0f, 0f, paint)
                    }
                    return bitmap
                }

                // I/O errors are caught here.
                var saved = false
                try {
                    // Reads the current list once, so changes made while exporting do not affect
                    // this file.
                    val pages = scannedPages.value
                    if (pages != null) {
                        // openOutputStream may return null, in which case nothing is written and
                        // saved stays false. use closes the stream after every branch.
                        appContext.contentResolver.openOutputStream(uri)?.use { stream ->
                            val options = BitmapFactory.Options().apply {
                                // Full ARGB decoding at sample size 1 keeps the scan at its full
                                // pixel size, which the PDF branch relies on when it maps
                                // page.width and page.height.
                                inPreferredConfig = Bitmap.Config.ARGB_8888
                                inDither = false
                                inMutable = true
                                inSampleSize = 1
                            }
                            when (exportFormat) {
                                ExportFormat.JPG -> {
                                    // Writes only the first page, at JPEG quality 90. The dialog
                                    // offers JPG only when there is exactly one page.
                                    loadBitmap(pages[0], options)?.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                                }
                                ExportFormat.ZIP -> {
                                    // finish() rather than close() writes the ZIP directory but
                                    // leaves the underlying stream open for the outer use block to
                                    // close.
                                    val zip = ZipOutputStream(stream)
                                    pages.forEachIndexed { index, page ->
                                        zip.putNextEntry(ZipEntry((index + 1).toString().padStart(3, '0') + ".jpg"))
                                        // A page that fails to decode still gets its entry, which
                                        // stays empty.
                                        loadBitmap(page, options)?.compress(Bitmap.CompressFormat.JPEG, 90, zip)
                                        zip.closeEntry()
                                    }
                                    zip.finish()
                                }
                                ExportFormat.PDF -> {
                                    // Page size in PostScript points is pixels * 72 / resolution.
                                    // A 2480 x 3508 scan at 300 dpi gives 595 x 841 points. At the
                                    // fallback resolution of 72, one pixel becomes one point.
                                    val document = PdfDocument()
                                    try {
                                    pages.forEachIndexed { index, page ->
                                        val pdfPage = document.startPage(
                                            PdfDocument.PageInfo.Builder(
                                                page.width * 72 / page.resolution,
                                                page.height * 72 / page.resolution,
                                                index + 1
                                            ).create()
                                        )
                                        val bitmap = loadBitmap(page, options)
                                        if (bitmap != null) {
                                            // Draws the whole image stretched onto the whole page
                                            // canvas, so rounding in the page size does not crop
                                            // it.
                                            pdfPage.canvas.drawBitmap(
                                                bitmap,
                                                Rect(0, 0, page.width, page.height),
                                                Rect(0, 0, pdfPage.canvas.width, pdfPage.canvas.height),
                                                null
                                            )
                                        }
                                        // A page is finished even when its bitmap could not be
                                        // decoded, which leaves a blank page in the document.
                                        document.finishPage(pdfPage)
                                    }
                                    document.writeTo(stream)
                                    } finally {
                                        // Always releases the document, including when writing
                                        // throws.
                                        document.close()
                                    }
                                }
                                null -> Unit
                            }
                            saved = true
                        }
                    }
                } catch (e: IOException) {
                    ScanLog.logException(e)
                }
                // LiveData values must be set on the main thread, so the result is handed back
                // there.
                withContext(Dispatchers.Main) {
                    if (saved) {
                        isSaved = true
                        saveState.value = SaveState.OK
                    } else {
                        saveState.value = SaveState.NONE
                    }
                }
            }
        }

        /**
         * Resets the page counter and marks the scan as running, which disables the scan, save and
         * options buttons through the scanState observer.
         */
        fun startScan() {
            scanState.value = ScanState.PROCESSING
            pageCount.value = 0
            viewModelScope.launch {
                // A random UUID without dashes names the output file in the external cache
                // directory, which also gives the selection key its uniqueness.
                val file = File(appContext.externalCacheDir, UUID.randomUUID().toString().replace("-", ""))
                // The resolution is read before scanning and kept with the page; without a numeric
                // resolution option it falls back to 72.
                val resolution = when (val value = deviceOptions.value?.find { it.name == "resolution" }?.value) {
                    is Int -> value
                    is Double -> value.toInt()
                    else -> 72
                }
                // The callback reports the scanned page and returns true to stop the scan
                val (status, width, height) = Sane.scan(file.absolutePath) { page ->
                    if (scanState.value != ScanState.CANCELLING) {
                        // Page updates stop once cancelling, so the progress text keeps the last
                        // value.
                        pageCount.value = page
                    }
                    scanState.value == ScanState.CANCELLING
                }
                // Cancellation is reported before the status, so a cancelled scan logs "cancelled"
                // even if the status is 0.
                val result = if (scanState.value == ScanState.CANCELLING) "cancelled" else if (status == 0) "ok" else "failed"
                // The values from here to the log call only feed ScanLog; missing or non-numeric
                // coordinates count as 0 and an unknown mode as an empty string.
                val mode = deviceOptions.value?.find { it.name == "mode" }?.value as? String ?: ""
                val resolutionText = when (val value = deviceOptions.value?.find { it.name == "resolution" }?.value) {
                    is Int -> value.toString()
                    is Double -> value.toInt().toString()
                    else -> ""
                }
                val brX = when (val value = deviceOptions.value?.find { it.name == "br-x" }?.value) {
                    is Int -> value
                    is Double -> value.toInt()
                    else -> 0
                }
                // Width and height are bottom-right minus top-left in the option's own unit. For
                // example, tl-x 10 and br-x 216 log "206".
                val widthText = (brX - when (val value = deviceOptions.value?.find { it.name == "tl-x" }?.value) {
                    is Int -> value
                    is Double -> value.toInt()
                    else -> 0
                }).toString()
                val brY = when (val value = deviceOptions.value?.find { it.name == "br-y" }?.value) {
                    is Int -> value
                    is Double -> value.toInt()
                    else -> 0
                }
                val heightText = (brY - when (val value = deviceOptions.value?.find { it.name == "tl-y" }?.value) {
                    is Int -> value
                    is Double -> value.toInt()
                    else -> 0
                }).toString()
                // A page is only added when the scan succeeded and was not cancelled; a new list
                // is built so the observer sees the change.
                if (status == 0 && scanState.value != ScanState.CANCELLING) {
                    scannedPages.value = (scannedPages.value ?: emptyList()) + ScannedPage(file, width, height, resolution)
                    isSaved = false
                }
                // Clears CANCELLING as well: a cancelled scan that returned 0 ends IDLE, and any
                // non-zero status ends FAILED, which shows the error view.
                scanState.value = if (status == 0) ScanState.IDLE else ScanState.FAILED
                ScanLog.logScan(appContext, result, status.toString(), mode, resolutionText, widthText, heightText)
            }
        }

        /**
         * Called by the activity's observer on OPTIONS_OK. It starts an empty job and enters
         * SCAN_JOB, where the scan, save and options buttons appear.
         */
        fun resetScan() {
            scannedPages.value = emptyList()
            screenState.value = ScreenState.SCAN_JOB
            scanState.value = ScanState.IDLE
            isSaved = false
        }

        /**
         * Removes both listeners first, so no more callbacks arrive into this instance.
         */
        override fun onCleared() {
            super.onCleared()
            libraryManager.removeListener(libraryListener)
            billingManager.removeListener(premiumListener)
            // A scan still running in viewModelScope is asked to stop through its page callback.
            scanState.value = ScanState.CANCELLING
            // The native library is only shut down when initialization was at least started;
            // before install, before init and after a failed init nothing is released.
            if (screenState.value != ScreenState.NOT_INSTALLED
                && screenState.value != ScreenState.INIT_NONE
                && screenState.value != ScreenState.INIT_FAILED
            ) {
                // Runs in the application scope so the release outlives this view model
                GlobalScope.launch {
                    // The device is closed only in these three states; in every other state that
                    // passed the check above, only exit is called.
                    if (screenState.value in arrayOf(ScreenState.DEVICE_OPEN, ScreenState.OPTIONS_GET, ScreenState.SCAN_JOB)) {
                        Sane.closeDevice()
                    }
                    Sane.exit()
                }
            }
        }

        /**
         * Clearing title and options resets the action bar title and subtitle through their
         * observers, before the device is closed in the background.
         */
        fun closeDevice() {
            title.value = null
            deviceOptions.value = emptyList()
            viewModelScope.launch { Sane.closeDevice() }
        }

        private suspend fun saneStart() {
            Sane.initialize()
        }

        private suspend fun deviceOpen(device: Sane.Device) {
            val status = Sane.openDevice(device.name)
            if (screenState.value != ScreenState.DEVICE_OPEN) return
            if (device != currentDevice) return
            title.value = if (status == 0) device.model else null
            screenState.value = if (status == 0) ScreenState.DEVICE_OK else ScreenState.DEVICE_FAILED
            Analytics.logDeviceOpen(getApplication<Application>(),
                    if (status == 0) "ok" else "failed",
                    status.toString(),
                    device.name.substringBefore(":"),
                    device.model,
                    device.vendor
            )
        }

        private suspend fun deviceList(lock: WifiManager.MulticastLock?) {
            val (result, list) = Sane.getDevices()
            lock?.release()
            discoveredDevices.value = list
            screenState.value = if (result == 0) {
                if (list.any()) {
                    ScreenState.DEVICES_LIST
                } else {
                    ScreenState.DEVICES_EMPTY
                }
            } else {
                ScreenState.DEVICES_FAILED
            }
            Analytics.logDeviceList(getApplication<Application>(), if (result == 0) "ok" else "failed", result.toString(), list.size.toString())
        }

        private suspend fun pageLoad(scanRequest: Sane.Option, serialized: Any?) {
            val status = Sane.setOption(scanRequest.index, serialized)
            // Options are only reloaded when setting the value succeeded.
            val options = if (status != 0) emptyList() else Sane.getOptions().second
            optionsState.value = if (status == 0) OptionsState.NONE else OptionsState.FAILED
            if (options.any()) deviceOptions.value = options
        }

        /**
         * Also called with false after deleting pages, so leaving afterward asks for confirmation.
         */
        fun setPagesSaved(saved: Boolean) {
            isSaved = saved
        }

        private suspend fun scanDone() {
            setPagesSaved(true)
            saveState.value = SaveState.OK
            val format = when (exportFormat) {
                ExportFormat.JPG -> "jpg"
                ExportFormat.ZIP -> "zip"
                ExportFormat.PDF -> "pdf"
                else -> "null"
            }
            Analytics.logScanSave(
                getApplication<Application>(),
                format,
                scannedPages.value?.count() ?: -1
            )
        }
    }

    /**
     * These views are looked up lazily and therefore must not be touched before setContentView in
     * onCreate.
     */
    private val notInstalledView by lazy { findViewById<View>(R.id.not_installed) }
    private val installProgressView by lazy { findViewById<View>(R.id.install_progress) }
    private val countText by lazy { findViewById<TextView>(R.id.install_progress_text) }
    private val installFailedView by lazy { findViewById<View>(R.id.install_failed) }
    private val initProgressView by lazy { findViewById<View>(R.id.init_progress) }
    private val initFailedView by lazy { findViewById<View>(R.id.init_failed) }
    private val devicesSearchView by lazy { findViewById<View>(R.id.devices_search) }
    private val devicesFailedView by lazy { findViewById<View>(R.id.devices_failed) }
    private val devicesEmptyView by lazy { findViewById<View>(R.id.devices_empty) }
    private val devicesRefreshLayout by lazy { findViewById<SwipeRefreshLayout>(R.id.devices_refresh) }
    /**
     * Copy of discoveredDevices backing the device grid; the observer replaces its contents and
     * notifies the adapter.
     */
    private val devices = mutableListOf<Sane.Device>()
    private val deviceList by lazy { findViewById<RecyclerView>(R.id.devices_list) }
    private val deviceOpenView by lazy { findViewById<View>(R.id.device_open) }
    private val deviceFailedView by lazy { findViewById<View>(R.id.device_failed) }
    private val optionsGetView by lazy { findViewById<View>(R.id.options_get) }
    private val optionsFailedView by lazy { findViewById<View>(R.id.options_failed) }
    private val pagesEmptyView by lazy { findViewById<View>(R.id.pages_empty) }
    private val pagesRecyclerView by lazy { findViewById<RecyclerView>(R.id.pages_list) }
    private val scanButton by lazy { findViewById<ExtendedFloatingActionButton>(R.id.scan_button) }
    private val scanErrorView by lazy { findViewById<View>(R.id.scan_error) }
    private val scanProgressView by lazy { findViewById<View>(R.id.scan_progress) }
    private val pageCountText by lazy { findViewById<TextView>(R.id.scan_progress_text) }
    private val scanCancellingView by lazy { findViewById<View>(R.id.scan_cancelling) }
    private val saveButton by lazy { findViewById<FloatingActionButton>(R.id.save_button) }
    /**
     * The empty listener makes the save overlay consume taps, so nothing underneath can be pressed
     * while exporting.
     */
    private val saveProgressView by lazy { findViewById<View>(R.id.save_progress).apply { setOnClickListener { /* stop clicks from going to layers below */ } } }
    private val optionsButton by lazy { findViewById<FloatingActionButton>(R.id.options_button) }
    private val premiumBannerView by lazy { findViewById<View>(R.id.premium_banner) }
    /**
     * Registered while the activity is being constructed, as activity result registration must
     * happen before it is started. A cancelled picker gives a null uri and no export.
     */
    private val pickerLauncher = registerForActivityResult(ExportContract()) { uri -> uri?.let(viewModel::exportPages) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        findViewById<Toolbar>(R.id.toolbar).run {
            // The toolbar gets its inset handling before it becomes the support action bar.
            ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.ToolbarInsetsListener())
            setSupportActionBar(this)
        }
        setupHomeButton()
        // Both install buttons start the same install; progress and the result arrive through
        // installState.
        findViewById<View>(R.id.install).setOnClickListener { viewModel.installLibrary() }
        findViewById<View>(R.id.install_retry).setOnClickListener { viewModel.installLibrary() }
        findViewById<View>(R.id.devices_failed_retry).setOnClickListener { viewModel.searchDevices() }
        findViewById<View>(R.id.devices_empty_retry).setOnClickListener { viewModel.searchDevices() }
        devicesRefreshLayout.run {
            ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.ListInsetsListener())
            // A swipe starts a new search; the widget sets isRefreshing itself, which the
            // screenState observer uses to keep the list visible.
            setOnRefreshListener { viewModel.searchDevices() }
        }
        deviceList.run {
            layoutManager = GridLayoutManager(this@ScanActivity, resources.getInteger(R.integer.scan_grid_columns))
            adapter = object : RecyclerView.Adapter<DeviceViewHolder>() {
                override fun getItemCount() = devices.size
                // Shows the device name as the title and vendor plus model as the subtitle.
                override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) = with (devices[position]) {
                    holder.titleView?.text = name
                    holder.subtitleView?.text = "$vendor $model"
                }
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = DeviceViewHolder(parent)
            }
        }
        // Reopens the last device through openDevice's default argument.
        findViewById<View>(R.id.device_failed_retry).setOnClickListener { viewModel.openDevice() }
        findViewById<View>(R.id.options_failed_retry).setOnClickListener { viewModel.loadOptions() }
        pagesRecyclerView.run {
            ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.ListInsetsListener())
            layoutManager = GridLayoutManager(this@ScanActivity, resources.getInteger(R.integer.scan_grid_columns))
            // The page adapter reads the activity's pages list and selectionTracker directly.
            adapter = PageAdapter(this, this@ScanActivity)
        }
        // Restores the page selection; with a null bundle on first start this does nothing.
        selectionTracker.onRestoreInstanceState(savedInstanceState)
        ViewCompat.setOnApplyWindowInsetsListener(scanButton, BaseActivity.ListInsetsListener())
        scanButton.setOnClickListener { viewModel.startScan() }
        // Going back to IDLE hides the error view and enables the buttons again.
        findViewById<View>(R.id.scan_error_dismiss).setOnClickListener { viewModel.scanState.value = ScanState.IDLE }
        // Only sets the state; the running scan sees it in its page callback and stops.
        findViewById<View>(R.id.scan_cancel).setOnClickListener { viewModel.scanState.value = ScanState.CANCELLING }
        saveButton.setOnClickListener { view -> showSaveFormatDialog(view) }
        optionsButton.setOnClickListener {
            // The sheet reaches the same view model through its activity.
            OptionsSheet().show(supportFragmentManager, "options")
        }
        findViewById<View>(R.id.premium_banner_button).setOnClickListener { PurchaseActivity.start(this, "scan") }
        // Registered as always enabled, so every back press comes here first and only the last
        // branch passes it on.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (viewModel.screenState.value in arrayOf(
                        ScreenState.DEVICE_OPEN, ScreenState.DEVICE_FAILED,
                        ScreenState.OPTIONS_GET, ScreenState.OPTIONS_FAILED
                    )) {
                    // A failed open has nothing to close, so only open or loading devices are
                    // closed before returning to the list. A result of an open still in progress
                    // is then dropped, because the screen is no longer DEVICE_OPEN.
                    if (viewModel.screenState.value != ScreenState.DEVICE_FAILED) {
                        viewModel.closeDevice()
                    }
                    viewModel.screenState.value = ScreenState.DEVICES_LIST
                } else if (viewModel.screenState.value == ScreenState.SCAN_JOB) {
                    // Back is ignored while an export is running.
                    if (viewModel.saveState.value != SaveState.PROGRESS) {
                        // Asks before discarding only when there are pages that were changed since
                        // the last save.
                        if (!viewModel.scannedPages.value.isNullOrEmpty() && !viewModel.isSaved) {
                            showConfirmDialog { leaveScanJob() }
                        } else {
                            leaveScanJob()
                        }
                    }
                } else {
                    passBackPress(this)
                }
            }

            // Sets CANCELLING first so that a running scan stops and does not add its page. The
            // pages stay in the view model until resetScan empties them on the next OPTIONS_OK.
            private fun leaveScanJob() {
                viewModel.scanState.value = ScanState.CANCELLING
                viewModel.screenState.value = ScreenState.DEVICES_LIST
                viewModel.closeDevice()
            }
        })

        // LiveData also delivers the current value to this observer after the activity is
        // recreated. The states that start a step below are left at once, because each called
        // method sets a new screenState before launching its work, so a re-delivered value does
        // not normally start the same step twice.
        viewModel.screenState.observe(this) { state ->
            initProgressView.visibility = if (state == ScreenState.INIT_PROGRESS) View.VISIBLE else View.GONE
            initFailedView.visibility = if (state == ScreenState.INIT_FAILED) View.VISIBLE else View.GONE
            // Hidden during a swipe refresh, so only the swipe indicator shows.
            devicesSearchView.visibility = if (state == ScreenState.DEVICES_SEARCH && !devicesRefreshLayout.isRefreshing) View.VISIBLE else View.GONE
            devicesFailedView.visibility = if (state == ScreenState.DEVICES_FAILED) View.VISIBLE else View.GONE
            devicesEmptyView.visibility = if (state == ScreenState.DEVICES_EMPTY) View.VISIBLE else View.GONE
            devicesRefreshLayout.run {
                // isRefreshing is updated before visibility is computed, so visibility uses the
                // new value. A swipe in DEVICES_LIST gives DEVICES_SEARCH with refreshing on, and
                // the list stays visible. A result of DEVICES_EMPTY turns refreshing off, hides
                // the list and shows the empty view.
                isRefreshing = isRefreshing && state == ScreenState.DEVICES_SEARCH
                visibility = if (state != ScreenState.DEVICES_LIST && !isRefreshing) View.GONE else View.VISIBLE
            }
            deviceOpenView.visibility = if (state == ScreenState.DEVICE_OPEN) View.VISIBLE else View.GONE
            deviceFailedView.visibility = if (state == ScreenState.DEVICE_FAILED) View.VISIBLE else View.GONE
            optionsGetView.visibility = if (state == ScreenState.OPTIONS_GET) View.VISIBLE else View.GONE
            optionsFailedView.visibility = if (state == ScreenState.OPTIONS_FAILED) View.VISIBLE else View.GONE
            // These three depend on both the screen and the pages; the scannedPages observer sets
            // them with the same rules when pages change.
            pagesEmptyView.visibility = if (state == ScreenState.SCAN_JOB && viewModel.scannedPages.value.isNullOrEmpty()) View.VISIBLE else View.GONE
            pagesRecyclerView.visibility = if (state == ScreenState.SCAN_JOB && !viewModel.scannedPages.value.isNullOrEmpty()) View.VISIBLE else View.GONE
            // The banner appears only for non-premium users who have at least one page in the scan
            // job.
            premiumBannerView.visibility = if (state == ScreenState.SCAN_JOB && !viewModel.scannedPages.value.isNullOrEmpty() && viewModel.premiumState.value != true) View.VISIBLE else View.GONE
            scanButton.visibility = if (state == ScreenState.SCAN_JOB) View.VISIBLE else View.GONE
            // The scan overlays repeat the scanState observer's rules, so entering SCAN_JOB after
            // returning shows the right one.
            scanProgressView.visibility = if (state == ScreenState.SCAN_JOB && viewModel.scanState.value == ScanState.PROCESSING) View.VISIBLE else View.GONE
            scanCancellingView.visibility = if (state == ScreenState.SCAN_JOB && viewModel.scanState.value == ScanState.CANCELLING) View.VISIBLE else View.GONE
            scanErrorView.visibility = if (state == ScreenState.SCAN_JOB && viewModel.scanState.value == ScanState.FAILED) View.VISIBLE else View.GONE
            saveButton.visibility = if (state == ScreenState.SCAN_JOB) View.VISIBLE else View.GONE
            optionsButton.visibility = if (state == ScreenState.SCAN_JOB) View.VISIBLE else View.GONE
            // Each step below sets a new screen state, which calls this observer again and moves
            // the chain on.
            if (state == ScreenState.INIT_NONE) {
                viewModel.initSane()
            }
            if (state == ScreenState.INIT_OK) {
                viewModel.searchDevices()
            }
            if (state == ScreenState.DEVICE_OK) {
                viewModel.loadOptions()
            }
            if (state == ScreenState.OPTIONS_OK) {
                viewModel.resetScan()
            }
        }
        // Only matters before installation; OK moves to INIT_NONE, which the screen observer turns
        // into initSane.
        viewModel.installState.observe(this) { state ->
            notInstalledView.visibility = if (viewModel.screenState.value == ScreenState.NOT_INSTALLED && state == InstallState.IDLE) View.VISIBLE else View.GONE
            installProgressView.visibility = if (viewModel.screenState.value == ScreenState.NOT_INSTALLED && state == InstallState.PROCESSING) View.VISIBLE else View.GONE
            installFailedView.visibility = if (viewModel.screenState.value == ScreenState.NOT_INSTALLED && state == InstallState.FAILED) View.VISIBLE else View.GONE
            if (viewModel.screenState.value == ScreenState.NOT_INSTALLED && state == InstallState.OK) {
                viewModel.screenState.value = ScreenState.INIT_NONE
            }
        }
        // Shows the percentage from libraryListener, which is 0 when no progress is known.
        viewModel.installProgress.observe(this) { progress -> countText.text = getString(R.string.scan_install_progress, progress) }
        // Replaces the whole list and redraws every item; a null list leaves the grid empty.
        viewModel.discoveredDevices.observe(this) { list ->
            devices.clear()
            if (list != null) {
                devices.addAll(list)
            }
            deviceList.adapter?.notifyDataSetChanged()
        }
        // A null title from the view model, before a device is open or after it is closed, shows
        // the default scan title.
        viewModel.title.observe(this) { value -> setTitle(value ?: getString(R.string.scan_title)) }
        // Scanning and options stay enabled after a failure so the user can retry or change
        // settings.
        viewModel.scanState.observe(this) { state ->
            scanButton.isEnabled = state == ScanState.IDLE || state == ScanState.FAILED
            scanProgressView.visibility = if (state == ScanState.PROCESSING && viewModel.screenState.value == ScreenState.SCAN_JOB) View.VISIBLE else View.GONE
            scanCancellingView.visibility = if (state == ScanState.CANCELLING && viewModel.screenState.value == ScreenState.SCAN_JOB) View.VISIBLE else View.GONE
            scanErrorView.visibility = if (state == ScanState.FAILED && viewModel.screenState.value == ScreenState.SCAN_JOB) View.VISIBLE else View.GONE
            // Save also needs at least one page; the scannedPages observer applies the same rule
            // when the pages change.
            saveButton.isEnabled = (state == ScanState.IDLE || state == ScanState.FAILED) && !viewModel.scannedPages.value.isNullOrEmpty()
            optionsButton.isEnabled = state == ScanState.IDLE || state == ScanState.FAILED
        }
        viewModel.pageCount.observe(this) { count -> pageCountText.text = getString(R.string.scan_page_progress, count) }
        // The parameter is the page list despite its name.
        viewModel.scannedPages.observe(this) { options ->
            pagesEmptyView.visibility = if (viewModel.screenState.value == ScreenState.SCAN_JOB && options.isNullOrEmpty()) View.VISIBLE else View.GONE
            pagesRecyclerView.visibility = if (viewModel.screenState.value == ScreenState.SCAN_JOB && !options.isNullOrEmpty()) View.VISIBLE else View.GONE
            premiumBannerView.visibility = if (viewModel.screenState.value == ScreenState.SCAN_JOB && !options.isNullOrEmpty() && viewModel.premiumState.value != true) View.VISIBLE else View.GONE
            saveButton.isEnabled = (viewModel.scanState.value == ScanState.IDLE || viewModel.scanState.value == ScanState.FAILED) && !options.isNullOrEmpty()
            // Compared before the copy is replaced, so the grid only scrolls to the last page when
            // pages were added; deleting pages does not scroll.
            val added = (options?.size ?: 0) > pages.size
            pages.clear()
            if (options != null) {
                pages.addAll(options)
            }
            pagesRecyclerView.adapter?.notifyDataSetChanged()
            if (added) {
                pagesRecyclerView.smoothScrollToPosition(pages.size - 1)
            }
        }
        // Sets the state back to NONE right after the snackbar, so recreating the activity does
        // not show it again.
        viewModel.saveState.observe(this) { state ->
            saveProgressView.visibility = if (state == SaveState.PROGRESS) View.VISIBLE else View.GONE
            if (state == SaveState.OK) {
                Snackbar.make(saveButton, R.string.scan_saved, Snackbar.LENGTH_SHORT).setAnchorView(saveButton).show()
                viewModel.saveState.value = SaveState.NONE
            }
        }
        // Builds the action bar subtitle from the mode, resolution and scan area.
        viewModel.deviceOptions.observe(this) { options ->
            var tlX: Int? = null
            var tlY: Int? = null
            var brX: Int? = null
            var brY: Int? = null
            var unitFormat: String? = null
            var mode: String? = null
            var resolution: String? = null
            for (option in options!!) {
                when (option.name) {
                    "resolution" -> resolution = getValueWithUnit(option, this)
                    "br-x" -> brX = getIntValue(option)
                    "br-y" -> brY = getIntValue(option)
                    "mode" -> mode = getValueText(option, this)
                    "tl-x" -> {
                        tlX = getIntValue(option)
                        // The area uses the tl-x unit for both numbers, so the subtitle assumes
                        // all four coordinates share that unit.
                        unitFormat = getUnitFormat(option, this)
                    }
                    "tl-y" -> tlY = getIntValue(option)
                }
            }
            // The area only appears when all four coordinates are numeric and tl-x was found. For
            // tl (0, 0), br (216, 297) and unit 3 it formats "216x297" with the mm format.
            val area = if (tlX != null && tlY != null && brX != null && brY != null && unitFormat != null) {
                String.format(unitFormat, "${brX - tlX}x${brY - tlY}")
            } else {
                null
            }
            supportActionBar?.let { actionBar ->
                actionBar.subtitle = listOfNotNull(mode, resolution, area).joinToString(", ").ifEmpty { null }
            }
        }
        // Same rule as the banner lines in the screen and pages observers, with the new premium
        // value.
        viewModel.premiumState.observe(this) { premium -> premiumBannerView.visibility = if (viewModel.screenState.value == ScreenState.SCAN_JOB && !viewModel.scannedPages.value.isNullOrEmpty() && premium != true) View.VISIBLE else View.GONE }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the page selection before the base class writes the rest of the state.
        selectionTracker.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Up asks before discarding when the scan job holds pages changed since the last save;
     * otherwise the base class handles it.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (viewModel.screenState.value == ScreenState.SCAN_JOB && !viewModel.scannedPages.value.isNullOrEmpty() && !viewModel.isSaved) {
            showConfirmDialog { super.onSupportNavigateUp() }
            return true
        }
        return super.onSupportNavigateUp()
    }

    /**
     * Premium users go straight to the format choice. Others are first told that the export
     * carries a watermark and may go on anyway.
     */
    private fun showSaveFormatDialog(view: View) {
        if (viewModel.premiumState.value == true) {
            showExportDialog()
        } else {
            MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.scan_save_watermark_title)
                    .setMessage(R.string.scan_save_watermark_message)
                    .setPositiveButton(R.string.scan_save_anyway) { _, _ -> showExportDialog() }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
        }
    }

    private fun showExportDialog() {
        // This dialog is only reachable from the save button, which is only enabled with at least
        // one page, so the list is present here.
        val single = viewModel.scannedPages.value!!.size == 1
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.scan_save_format_title)
            .setItems(arrayOf<CharSequence>(
                getString(R.string.scan_format_pdf),
                getString(if (single) R.string.scan_format_jpg else R.string.scan_format_zip)
            )) { _, option ->
                val format = when {
                    option == 0 -> ExportFormat.PDF
                    option == 1 && single -> ExportFormat.JPG
                    else -> ExportFormat.ZIP
                }
                // Stored on the view model so the choice survives recreation while the picker is
                // open.
                viewModel.exportFormat = format
                // The request names the file "Scan" and passes the matching picker format.
                pickerLauncher.launch(ExportContract.ExportRequest("Scan", when (format) {
                    ExportFormat.PDF -> ExportContract.ExportFormat.PDF
                    ExportFormat.ZIP -> ExportContract.ExportFormat.ZIP
                    ExportFormat.JPG -> ExportContract.ExportFormat.JPG
                }))
            }
            .show()
    }

    /**
     * The action runs only on the discard button; cancel just closes the dialog.
     */
    private fun showConfirmDialog(action: () -> Unit) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.scan_discard_title)
            .setMessage(R.string.scan_discard_message)
            .setPositiveButton(R.string.scan_discard) { _, _ -> action() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private inner class DeviceViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_scan_device, parent, false)
    ) {
        val titleView: TextView? = itemView.findViewById(R.id.device_name)
        val subtitleView: TextView? = itemView.findViewById(R.id.device_description)

        init {
            // getOrNull ignores clicks while the holder has no valid position. Opening a device
            // shows DEVICE_OPEN, and on success the chain continues to the options.
            itemView.setOnClickListener { devices.getOrNull(adapterPosition)?.let { viewModel.openDevice(it) } }
        }
    }

    class OptionsSheet : BottomSheetDialogFragment(R.layout.fragment_scan_options) {
        /**
         * Uses the activity as owner, so it shares the activity's ScanViewModel and its
         * deviceOptions.
         */
        private val viewModel by lazy { ViewModelProvider(requireActivity())[ScanViewModel::class.java] }
        /**
         * These lookups go through view, so they give null before the view is created; they are
         * first used in onViewCreated.
         */
        private val toolbar by lazy { view?.findViewById<MaterialToolbar>(R.id.toolbar) }
        private val dragHandle by lazy { view?.findViewById<View>(R.id.drag_handle) }
        private val progressView by lazy { view?.findViewById<View>(R.id.options_progress) }
        private val errorView by lazy { view?.findViewById<View>(R.id.options_error) }
        /**
         * Copy of deviceOptions that backs the list; rows read it by adapter position.
         */
        private val options = mutableListOf<Sane.Option>()
        /**
         * Name of the single option whose editor is open, or null. Only one list or text option is
         * expanded at a time.
         */
        private var expandedOption: String? = null
        private val optionsList by lazy { view?.findViewById<RecyclerView>(R.id.list) }
        /**
         * The error view's own bottom margin, captured once so repeated offset updates add to it
         * rather than stacking.
         */
        private var errorBottomMargin: Int? = null

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            view.findViewById<RecyclerView>(R.id.list).run {
                ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.ListInsetsListener())
                layoutManager = LinearLayoutManager(requireContext())
                adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    override fun getItemCount() = options.size

                    // The layout id serves as the view type. Type 0 becomes a switch and 4 a
                    // button; types 1 and 2 with constraint 0 or 1 become a text field, and with
                    // constraint 2 a list. Type 3 with constraint 0 is a text field and with
                    // constraint 3 a list. Every other combination gives 0, for which
                    // onCreateViewHolder throws.
                    override fun getItemViewType(position: Int): Int {
                        val option = options[position]
                        return when (option.type) {
                            0 -> R.layout.item_scan_option_switch
                            1, 2 -> when (option.constraintType) {
                                0, 1 -> R.layout.item_scan_option_text
                                2 -> R.layout.item_scan_option_list
                                else -> 0
                            }
                            3 -> when (option.constraintType) {
                                0 -> R.layout.item_scan_option_text
                                3 -> R.layout.item_scan_option_list
                                else -> 0
                            }
                            4 -> R.layout.item_scan_option_button
                            5 -> R.layout.item_scan_option_group
                            else -> 0
                        }
                    }

                    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                        val option = options[position]
                        val context = holder.itemView.context
                        when (holder) {
                            is SwitchOptionHolder -> {
                                holder.titleView.text = getOptionTitle(option, context)
                                holder.descriptionView.text = getOptionDescription(option, context)
                                // Any value that is not a Boolean shows as off.
                                holder.switchView.isChecked = option.value as? Boolean ?: false
                                // Inactive options are shown disabled but remain in the list.
                                holder.itemView.isEnabled = option.isActive
                            }
                            is ListOptionHolder -> {
                                holder.titleView.text = getOptionTitle(option, context)
                                holder.descriptionView.text = getOptionDescription(option, context)
                                // The list holder gets the current value for the radio check and
                                // the unit format for each row, then redraws its nested list.
                                holder.valueView.text = getValueWithUnit(option, context)
                                holder.format = getUnitFormat(option, context)
                                holder.value = option.value
                                holder.values.clear()
                                option.constraintValues?.let { holder.values.addAll(it) }
                                holder.listView.adapter?.notifyDataSetChanged()
                                // The arrow icon and the nested list both follow expandedOption.
                                val expanded = option.name == expandedOption
                                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.valueView, 0, 0, if (expanded) R.drawable.ic_collapse else R.drawable.ic_expand, 0)
                                holder.listView.visibility = if (expanded) View.VISIBLE else View.GONE
                                holder.headerView.isEnabled = option.isActive
                            }
                            is TextOptionHolder -> {
                                holder.titleView.text = getOptionTitle(option, context)
                                holder.descriptionView.text = getOptionDescription(option, context)
                                holder.valueView.text = getValueWithUnit(option, context)
                                val expanded = option.name == expandedOption
                                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.valueView, 0, 0, if (expanded) R.drawable.ic_collapse else R.drawable.ic_expand, 0)
                                holder.inputLayout.visibility = if (expanded) View.VISIBLE else View.GONE
                                // The field is reset to the current value on each bind, so an
                                // unsent edit is lost when the row is rebound, for example after
                                // another option changes.
                                holder.inputLayout.editText?.setText(getValueText(option, context))
                                // The keyboard follows the value's type: signed integers for Int,
                                // signed decimals for Double and text for String.
                                holder.inputLayout.editText?.inputType = when (option.value) {
                                    is Int -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                                    is Double -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                                    is String -> InputType.TYPE_CLASS_TEXT
                                    else -> 0
                                }
                                // Formatting an empty string leaves only the unit text as the
                                // suffix; options without a unit get an empty suffix.
                                holder.inputLayout.suffixText = String.format(getUnitFormat(option, context), "")
                                // String options show a character counter limited to the option's
                                // size.
                                holder.inputLayout.isCounterEnabled = option.type == 3
                                holder.inputLayout.counterMaxLength = option.size
                                // Helper text shows the allowed range and is only enabled when the
                                // option has a range.
                                holder.inputLayout.helperText = getRangeText(option, context)
                                holder.inputLayout.isHelperTextEnabled = option.range != null
                                holder.headerView.isEnabled = option.isActive
                            }
                            is ButtonOptionHolder -> {
                                holder.titleView.text = getOptionTitle(option, context)
                                holder.descriptionView.text = getOptionDescription(option, context)
                                holder.itemView.isEnabled = option.isActive
                            }
                            is GroupHolder -> {
                                // A divider separates groups, but none is drawn above a group in
                                // the first row.
                                holder.dividerView.visibility = if (position > 0) View.VISIBLE else View.GONE
                                holder.titleView.text = getOptionTitle(option, context)
                            }
                        }
                    }

                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
                        R.layout.item_scan_option_switch -> SwitchOptionHolder(parent)
                        R.layout.item_scan_option_list -> ListOptionHolder(parent)
                        R.layout.item_scan_option_text -> TextOptionHolder(parent)
                        R.layout.item_scan_option_button -> ButtonOptionHolder(parent)
                        R.layout.item_scan_option_group -> GroupHolder(parent)
                        else -> throw AssertionError("Unknown type")
                    }
                }
            }
            // The error view is padded for system bars like the list, and its bottom offset is
            // recomputed when insets change.
            errorView?.let { error ->
                ViewCompat.setOnApplyWindowInsetsListener(error, object : OnApplyWindowInsetsListener {
                    private val fabInsets = BaseActivity.ListInsetsListener()

                    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                        fabInsets.onApplyWindowInsets(v, insets)
                        updateBottomOffset()
                        return insets
                    }
                })
            }
            // The empty listener makes the progress overlay consume taps, so options cannot be
            // changed while a set call runs.
            progressView?.setOnClickListener { /* stop clicks from going to layers below */ }
            // Dismissing the error returns to NONE, which hides it.
            view.findViewById<View>(R.id.options_error_dismiss).setOnClickListener { viewModel.optionsState.value = OptionsState.NONE }
            val sheetDialog = dialog as BottomSheetDialog
            if (Build.VERSION.SDK_INT >= 29) {
                // On API 29 and above the sheet's navigation bar is made transparent.
                sheetDialog.window?.navigationBarColor = 0
            }
            // Header and offsets are only known once the sheet is laid out, so both are first set
            // when it is shown.
            sheetDialog.setOnShowListener {
                updateHeader()
                updateBottomOffset()
            }
            sheetDialog.behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // The visible part of the sheet changes as it slides, so the overlays are
                    // moved on every slide step.
                    updateBottomOffset()
                }

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    updateHeader()
                }
            })
            // The toolbar's navigation button closes the sheet.
            toolbar?.setNavigationOnClickListener { dismiss() }
            // An option that became inactive after a change is collapsed, so no hidden editor
            // stays open.
            viewModel.deviceOptions.observe(viewLifecycleOwner) { list ->
                options.clear()
                if (list != null) {
                    options.addAll(list)
                }
                val expanded = options.firstOrNull { it.name == expandedOption }
                if (expanded != null && !expanded.isActive) {
                    expandedOption = null
                }
                optionsList?.adapter?.notifyDataSetChanged()
            }
            viewModel.optionsState.observe(viewLifecycleOwner) { state ->
                progressView?.visibility = if (state == OptionsState.PROGRESS) View.VISIBLE else View.GONE
                errorView?.visibility = if (state == OptionsState.FAILED) View.VISIBLE else View.GONE
            }
        }

        // Keeps the overlays above the bottom edge of the screen while the sheet is not fully expanded
        private fun updateBottomOffset() {
            // The parent is the bottom sheet container; its top is how far the sheet sits below
            // the top of the window. With the sheet half open at top 800 px, the progress view
            // gets 800 px of bottom padding and the error view its original margin plus 800 px.
            val parent = view?.parent as View?
            if (parent != null) {
                val top = parent.top
                progressView?.let { it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, top) }
                // Read only on the first run; later calls reuse it so the margin does not grow by
                // top each time.
                if (errorBottomMargin == null) {
                    errorBottomMargin = errorView?.let { (it.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0 }
                }
                errorView?.let {
                    val params = it.layoutParams as ViewGroup.MarginLayoutParams
                    params.bottomMargin = errorBottomMargin!! + top
                    it.layoutParams = params
                }
            }
        }

        // Shows the toolbar when expanded and the drag handle otherwise
        private fun updateHeader() {
            // Read from the behavior on each call, so the header matches after any state change.
            val state = (dialog as BottomSheetDialog).behavior.state
            dragHandle?.visibility = if (state != BottomSheetBehavior.STATE_EXPANDED) View.VISIBLE else View.GONE
            toolbar?.visibility = if (state == BottomSheetBehavior.STATE_EXPANDED) View.VISIBLE else View.GONE
        }

        private inner class TextOptionHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_scan_option_text, parent, false)
        ) {
            val titleView: TextView = itemView.findViewById(R.id.title)
            val descriptionView: TextView = itemView.findViewById(R.id.description)
            val headerView: View = itemView.findViewById(R.id.header)
            val valueView: TextView = itemView.findViewById(R.id.value)
            val inputLayout: TextInputLayout = itemView.findViewById(R.id.input)

            init {
                headerView.setOnClickListener {
                    // Clicks during a list change are ignored.
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    val name = options[adapterPosition].name
                    // Opening one option closes the previously open one. indexOfFirst gives -1
                    // when none was open, and both rows are rebound so their arrows and editors
                    // update.
                    if (name != expandedOption) {
                        val previous = options.indexOfFirst { it.name == expandedOption }
                        expandedOption = name
                        optionsList?.adapter?.notifyItemChanged(previous)
                        optionsList?.adapter?.notifyItemChanged(adapterPosition)
                    } else {
                        expandedOption = null
                        optionsList?.adapter?.notifyItemChanged(adapterPosition)
                    }
                }
                // The end icon behaves like the keyboard's Done key, which sends the value through
                // the listener below.
                inputLayout.setEndIconOnClickListener { inputLayout.editText?.onEditorAction(EditorInfo.IME_ACTION_DONE) }
                inputLayout.editText?.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE && adapterPosition != RecyclerView.NO_POSITION) {
                        val option = options[adapterPosition]
                        val text = inputLayout.editText?.text?.toString()
                        // The text is parsed as the current value's type. "12.5" for an Int option
                        // gives null, so nothing is sent and the field keeps the wrong text until
                        // the next bind.
                        val value: Any? = when (option.value) {
                            is Double -> text?.toDoubleOrNull()
                            is Int -> text?.toIntOrNull()
                            is String -> text
                            else -> ""
                        }
                        // Unchanged values are not sent, so pressing Done twice does not call the
                        // device again.
                        if (value != null && option.value != value) {
                            viewModel.setOption(option, value)
                        }
                    }
                    // Returns false, so the editor action is not marked as handled and the
                    // keyboard's default handling still runs.
                    false
                }
            }
        }

        private inner class ButtonOptionHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_scan_option_button, parent, false)
        ) {
            val titleView: TextView = itemView.findViewById(R.id.title)
            val descriptionView: TextView = itemView.findViewById(R.id.description)

            init {
                // Sends 0 as the value for a button option; the option list returned by the call
                // then replaces the shown options.
                itemView.setOnClickListener { options.getOrNull(adapterPosition)?.let { viewModel.setOption(it, 0) } }
            }
        }

        private inner class GroupHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_scan_option_group, parent, false)
        ) {
            val dividerView: View = itemView.findViewById(R.id.divider)
            val titleView: TextView = itemView.findViewById(R.id.text)
        }

        private inner class ListOptionHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_scan_option_list, parent, false)
        ) {
            /**
             * Current option value; the nested rows compare against it to check the matching radio
             * button.
             */
            var value: Any? = null
            val titleView: TextView = itemView.findViewById(R.id.title)
            val descriptionView: TextView = itemView.findViewById(R.id.description)
            val headerView: View = itemView.findViewById(R.id.header)
            val valueView: TextView = itemView.findViewById(R.id.value)
            val values = mutableListOf<Any>()
            /**
             * Unit format for the nested rows; "%s" leaves values unchanged until the first bind
             * sets the option's format.
             */
            var format: String = "%s"
            val listView: RecyclerView = itemView.findViewById(R.id.list)

            init {
                headerView.setOnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    // Same toggle as in TextOptionHolder: opening this option closes the one that
                    // was open before.
                    val name = options[adapterPosition].name
                    if (name != expandedOption) {
                        val previous = options.indexOfFirst { it.name == expandedOption }
                        expandedOption = name
                        optionsList?.adapter?.notifyItemChanged(previous)
                        optionsList?.adapter?.notifyItemChanged(adapterPosition)
                    } else {
                        expandedOption = null
                        optionsList?.adapter?.notifyItemChanged(adapterPosition)
                    }
                }
                // Each list row owns a nested list of the allowed values, filled from values by
                // onBindViewHolder.
                listView.layoutManager = LinearLayoutManager(requireContext())
                listView.adapter = object : RecyclerView.Adapter<ValueHolder>() {
                    override fun getItemCount() = values.size

                    override fun onBindViewHolder(holder: ValueHolder, position: Int) {
                        val item = values[position]
                        // The radio button is checked by equality with the current value, so only
                        // a value of the same type and content matches.
                        holder.radioButton.isChecked = item == value
                        // Each allowed value is localized and wrapped in the option's unit format,
                        // the same way as the header value.
                        holder.textView.text = formatValue(item, holder.itemView.context)?.let { String.format(format, it) }
                    }

                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ValueHolder(parent)
                }
            }

            inner class ValueHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_scan_option_list_value, parent, false)
            ) {
                val radioButton: RadioButton = itemView.findViewById(R.id.check)
                val textView: TextView = itemView.findViewById(R.id.text)

                init {
                    itemView.setOnClickListener {
                        if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                        val item = values[adapterPosition]
                        if (item != value) {
                            // The option comes from the outer list row's position, while the value
                            // comes from this nested row.
                            viewModel.setOption(options[this@ListOptionHolder.adapterPosition], item)
                        }
                    }
                }
            }
        }

        private inner class SwitchOptionHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_scan_option_switch, parent, false)
        ) {
            val titleView: TextView = itemView.findViewById(R.id.title)
            val descriptionView: TextView = itemView.findViewById(R.id.description)
            val switchView: SwitchCompat = itemView.findViewById(R.id.check)

            init {
                // Sends the opposite of the shown state without flipping the switch itself. The
                // switch changes only when the returned options rebind the row.
                itemView.setOnClickListener { options.getOrNull(adapterPosition)?.let { viewModel.setOption(it, !switchView.isChecked) } }
            }
        }
    }
}
