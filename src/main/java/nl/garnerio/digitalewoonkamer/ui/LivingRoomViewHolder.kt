/*
 * Finds a row's call button once, and on each bind labels it with the room name and wires its
 * click to pass that room's key on.
 */
package nl.garnerio.digitalewoonkamer.ui

import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import nl.garnerio.digitalewoonkamer.LivingRoom
import nl.garnerio.digitalewoonkamer.R

class LivingRoomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var mCallButton: Button? = itemView.findViewById(R.id.call_button)
    private var roomKey: String? = null

    fun bind(room: LivingRoom, clickListener: (String) -> Unit) {
        mCallButton?.text = room.name
        // Rebinding replaces the earlier listener, so a recycled row reports its current room's
        // key.
        mCallButton?.setOnClickListener { clickListener(room.key) }
    }

}
