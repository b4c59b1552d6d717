/*
 * Shows the device identifier on the help screen and lets the user copy it to the clipboard.
 * onCreateView inflates the layout. onViewCreated then fills the identifier text view and sets up
 * the copy button, which reads its text back from that same view.
 */
package solmerix.target.augmetic.warrior.fragment

import aculix.core.base.BaseFragment
import aculix.core.extensions.copyTextToClipboard
import aculix.core.extensions.getDeviceId

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView

import solmerix.target.augmetic.warrior.R

import com.google.android.material.button.MaterialButton

class HelpFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_help, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvDeviceId = requireView().findViewById<AppCompatTextView>(R.id.tvDeviceIdValueHelp)
        // If the fragment has no context at this point, the text is set to null and the view shows
        // nothing.
        tvDeviceId.text = context?.let { it.getDeviceId() }


        val btnCopyId = requireView().findViewById<MaterialButton>(R.id.btnCopyHelp)
        btnCopyId.setOnClickListener {
            context?.apply {
                // Copies the text shown on screen, so the copied value matches what the user sees,
                // even if that is empty.
                val textToCopy = tvDeviceId.text.toString()
                copyTextToClipboard(textToCopy, this@HelpFragment.getString(R.string.text_device_id_copied))
            }
        }
    }
}
