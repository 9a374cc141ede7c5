/*
 * Shows a list of LivingRoom items in a RecyclerView: each row is inflated from the room layout,
 * wrapped in a LivingRoomViewHolder and bound to the room at its position.
 */
package nl.garnerio.digitalewoonkamer.ui

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import nl.garnerio.digitalewoonkamer.LivingRoom
import nl.garnerio.digitalewoonkamer.R

/**
 * Every row gets the same clickListener, which receives the key of the tapped room rather than its
 * position.
 */
class LivingRoomAdapter(var rooms: List<LivingRoom>, val clickListener: (String) -> Unit) : RecyclerView.Adapter<LivingRoomViewHolder>() {
    override fun onBindViewHolder(livingViewHolder: LivingRoomViewHolder, position: Int) {
        val room = rooms[position]
        livingViewHolder.bind(room, clickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LivingRoomViewHolder {
        // attachToRoot is false because the RecyclerView adds the row view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_view_livingroom, parent, false)
        return LivingRoomViewHolder(view)
    }

    override fun getItemCount(): Int {
        return rooms.size
    }

}
