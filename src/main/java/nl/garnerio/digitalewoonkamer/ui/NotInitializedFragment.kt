/*
 * Shows the not-initialized screen. Its dismiss button stops the ForegroundService and closes the
 * hosting activity, and newInstance creates the fragment.
 */
package nl.garnerio.digitalewoonkamer.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import nl.garnerio.digitalewoonkamer.ForegroundService
import nl.garnerio.digitalewoonkamer.R

class NotInitializedFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_not_initialized, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after onCreateView, so requireView returns the inflated layout.
        val view = requireView()

        val btnDismiss = view.findViewById<MaterialButton>(R.id.btn_dismiss_not_initialized)
        btnDismiss.setOnClickListener {
            // If the fragment is no longer attached when the button is clicked, nothing happens.
            val hostActivity = activity ?: return@setOnClickListener
            ForegroundService.stopService(hostActivity)
            hostActivity.finish()
        }
    }
    companion object {
        @JvmStatic
        fun newInstance() = NotInitializedFragment()
    }
}
