package utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import com.happy2print.premium.R
import com.torrofen.printservice.Option
import com.torrofen.printservice.OptionValue
import com.torrofen.printservice.Printer2

/** How the screens show a printer, a driver's options and their values. */
object PrinterUtils {
    @JvmStatic
    fun getOptionTitle(context: Context, option: Option): String = option.name

    fun getOptionIcon(context: Context, option: Option): Drawable? =
        AppCompatResources.getDrawable(context, R.drawable.icon_settings_printer)

    @JvmStatic
    fun getValueTitle(context: Context, value: OptionValue): String = value.label

    @JvmStatic
    fun getPrinterLabel(context: Context, printer: Printer2): String = context.getString(R.string.settings_printer)

    @JvmStatic
    fun getPrinterValue(context: Context, printer: Printer2): String = printer.name

    /** The printer's paper option; null until its driver's options are loaded. */
    @JvmStatic
    fun getPaperOption(printer: Printer2): Option? = printer.options?.firstOrNull { it.id == "paper" }
}
