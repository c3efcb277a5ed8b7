package settings

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.torrofen.printhand.ui.phone.ActivitySettingsDetails

/**
 * The advanced settings entry of the settings screen. The pane is the built support-library
 * `ui.AdvancedSettingsFragment`, which an AndroidX screen can't hold: it opens in the settings
 * details screen that hosts it, and this entry steps back off the stack.
 */
class AdvancedSettingsFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(requireContext(), ActivitySettingsDetails::class.java).putExtra("type", "advanced"))
        parentFragmentManager.popBackStack()
    }
}
