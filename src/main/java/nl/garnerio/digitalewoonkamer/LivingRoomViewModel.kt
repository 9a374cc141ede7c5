/*
 * Holds Firestore and FirebaseAuth handles, an in-memory list of Occupant entries and the sign-in
 * state.
 */
package nl.garnerio.digitalewoonkamer

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

class LivingRoomViewModel : ViewModel() {

    val db: FirebaseFirestore = Firebase.firestore
    val auth: FirebaseAuth = FirebaseAuth.getInstance()

    val rooms = mutableListOf<Occupant>()

    val signedIn by lazy { MutableLiveData<Boolean>() }
    /**
     * Gives Java callers getIsSigningIn/setIsSigningIn instead of Kotlin's default
     * isSigningIn/setSigningIn accessor names.
     */
    @get:JvmName("getIsSigningIn")
    @set:JvmName("setIsSigningIn")
    var isSigningIn = false


}
