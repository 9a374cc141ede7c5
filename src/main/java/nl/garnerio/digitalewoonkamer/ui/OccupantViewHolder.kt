/*
 * Holds one occupant row. It shows the occupant's name on the call button and sends a tap on that
 * button to the adapter's callback with that occupant.
 */
package nl.garnerio.digitalewoonkamer.ui

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import nl.garnerio.digitalewoonkamer.Occupant
import nl.garnerio.digitalewoonkamer.R

class OccupantViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    private var roomKey: String? = null
    private var mCallButton : Button? = view.findViewById(R.id.call_button)
    private var mRemoveButton : Button? = view.findViewById(R.id.remove_button)

    fun setOccupantName(name: String) {
        mCallButton?.text = name
    }

    fun bind(occupant: Occupant, clickListener: (Occupant) -> Unit) {
        mCallButton?.text = occupant.name
        // Each bind replaces the listener, so a recycled row reports its current occupant and not
        // the one it showed before.
        mCallButton?.setOnClickListener { clickListener(occupant) }
    }
}
