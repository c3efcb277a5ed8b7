package utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import com.happy2print.premium.R
import com.torrofen.printservice.Option
import com.torrofen.printservice.OptionValue

/** How the screens show a driver's options and their values. */
object PrinterUtils {
    fun getOptionTitle(context: Context, option: Option): String = option.name

    fun getOptionIcon(context: Context, option: Option): Drawable? =
        AppCompatResources.getDrawable(context, R.drawable.icon_settings_printer)

    fun getValueTitle(context: Context, value: OptionValue): String = value.label
}
