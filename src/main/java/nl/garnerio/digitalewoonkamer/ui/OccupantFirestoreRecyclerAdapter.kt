/*
 * Turns Firestore query results, delivered as Occupant objects, into RecyclerView rows. Each row
 * inflates recycler_view_family into an OccupantViewHolder. Binding passes the row's occupant
 * together with the one click callback, so a tap tells the caller which occupant was chosen.
 */
package nl.garnerio.digitalewoonkamer.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.firebase.ui.firestore.FirestoreRecyclerAdapter
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import nl.garnerio.digitalewoonkamer.Occupant
import nl.garnerio.digitalewoonkamer.R

class OccupantFirestoreRecyclerAdapter(
    options: FirestoreRecyclerOptions<Occupant>,
    val clickListener: (Occupant) -> Unit)
    : FirestoreRecyclerAdapter<Occupant, OccupantViewHolder>(options) {

    override fun onBindViewHolder(occupantViewHolder: OccupantViewHolder, position: Int, occupant: Occupant) =
        occupantViewHolder.bind(occupant, clickListener)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OccupantViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.recycler_view_family, parent, false)
        return OccupantViewHolder(view)
    }
}
