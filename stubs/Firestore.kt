// Stand-in for Cloud Firestore (a Google server): one in-memory document store for the whole
// process, with just the members that the app and FirebaseUI Firestore call. Writes complete
// their tasks at once; task and snapshot listeners run on the main thread, as Firebase's do.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

private fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

/** A write to one document: its new fields from its old ones (null where it doesn't exist yet). */
internal typealias Write = Pair<DocumentReference, (Map<String, Any?>?) -> Map<String, Any?>>

class FirebaseFirestore private constructor() {
    internal val documents = mutableMapOf<String, Map<String, Any?>>()
    internal val listeners = mutableListOf<SnapshotListener>()

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }

    fun document(path: String) = DocumentReference(this, segments(path).joinToString("/"))

    fun collection(path: String) = CollectionReference(this, segments(path).joinToString("/"))

    fun runBatch(function: (WriteBatch) -> Unit): Task<Void> {
        val batch = WriteBatch()
        function(batch)
        return commit(batch.writes)
    }

    /** Applies the writes all together, then tells every listener whose results changed. */
    internal fun commit(writes: List<Write>): Task<Void> {
        for ((ref, write) in writes) documents[ref.path] = write(documents[ref.path])
        Handler(Looper.getMainLooper()).post { listeners.toList().forEach { it.update() } }
        return Tasks.forResult(null)
    }
}

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge() = SetOptions()
    }
}

private fun writeOf(data: Map<String, Any?>, options: SetOptions?): (Map<String, Any?>?) -> Map<String, Any?> =
    { old -> if (options == null || old == null) data.toMap() else old + data }

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    fun collection(path: String) = db.collection(this.path + "/" + path)

    fun set(data: Map<String, Any?>): Task<Void> = db.commit(listOf(this to writeOf(data, null)))

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = db.commit(listOf(this to writeOf(data, options)))
}

class WriteBatch internal constructor() {
    internal val writes = mutableListOf<Write>()

    fun set(ref: DocumentReference, data: Map<String, Any?>) = apply { writes += ref to writeOf(data, null) }

    fun set(ref: DocumentReference, data: Map<String, Any?>, options: SetOptions) =
        apply { writes += ref to writeOf(data, options) }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>>,
    private val order: List<String>
) {
    /**
     * Values match by Kotlin equality, so 1 and 1.0 differ here, while Firestore compares numbers
     * by value.
     */
    fun whereEqualTo(field: String, value: Any?) = Query(db, path, filters + (field to value), order)

    /**
     * Documents without the field stay in the results and sort first, while Firestore leaves them
     * out of a query ordered on that field.
     */
    fun orderBy(field: String) = Query(db, path, filters, order + field)

    /** The documents directly in this collection that pass the filters, in the query's order. */
    internal fun results(): List<QueryDocumentSnapshot> =
        db.documents.filterKeys { it.substringBeforeLast('/') == path }
            .filter { (_, data) -> filters.all { (field, value) -> data[field] == value } }
            .map { (key, data) -> QueryDocumentSnapshot(key.substringAfterLast('/'), data) }
            .sortedWith { a, b ->
                order.asSequence().map { compareValues(a.data[it] as Comparable<Any>?, b.data[it] as Comparable<Any>?) }
                    .firstOrNull { it != 0 } ?: a.id.compareTo(b.id)
            }

    /**
     * The metadata option is ignored and no error is ever sent, while Firestore with INCLUDE also
     * reports changes that touch only metadata.
     */
    fun addSnapshotListener(changes: MetadataChanges, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val registration = SnapshotListener(this, listener)
        db.listeners += registration
        Handler(Looper.getMainLooper()).post { registration.update() }
        return registration
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) :
    Query(db, path, emptyList(), emptyList()) {
    fun document(id: String) = db.document("$path/$id")
}

internal class SnapshotListener(private val query: Query, private val listener: EventListener<QuerySnapshot>) :
    ListenerRegistration {
    private var last: List<QueryDocumentSnapshot>? = null

    /** Hands the listener the changes from the results it saw last, if there are any or it saw none. */
    fun update() {
        if (query.db.listeners.none { it === this }) return
        val now = query.results()
        val before = last
        val ids = before.orEmpty().map { it.id }.toMutableList()
        val changes = mutableListOf<DocumentChange>()
        for (old in before.orEmpty()) if (now.none { it.id == old.id }) {
            val index = ids.indexOf(old.id)
            ids.removeAt(index)
            changes += DocumentChange(DocumentChange.Type.REMOVED, old, index, -1)
        }
        now.forEachIndexed { index, doc ->
            val oldIndex = ids.indexOf(doc.id)
            if (oldIndex < 0) {
                ids.add(index, doc.id)
                changes += DocumentChange(DocumentChange.Type.ADDED, doc, -1, index)
            } else if (oldIndex != index || before!!.first { it.id == doc.id }.data != doc.data) {
                ids.add(index, ids.removeAt(oldIndex))
                changes += DocumentChange(DocumentChange.Type.MODIFIED, doc, oldIndex, index)
            }
        }
        last = now
        if (before == null || changes.isNotEmpty()) listener.onEvent(QuerySnapshot(changes), null)
    }

    override fun remove() {
        query.db.listeners.removeAll { it === this }
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

enum class MetadataChanges { EXCLUDE, INCLUDE }

open class DocumentSnapshot internal constructor(val id: String, internal val data: Map<String, Any?>) {
    /** A new object of the class, made with its no-argument constructor, whose fields take the stored values. */
    fun <T> toObject(type: Class<T>): T? {
        val instance = type.getDeclaredConstructor().newInstance()
        for (field in type.declaredFields) if (data.containsKey(field.name)) {
            field.isAccessible = true
            // Stored values are set as they are, with no type conversion and no setters or
            // annotations, unlike Firestore's mapper.
            field.set(instance, data[field.name])
        }
        return instance
    }
}

class QueryDocumentSnapshot internal constructor(id: String, data: Map<String, Any?>) : DocumentSnapshot(id, data)

class QuerySnapshot internal constructor(private val changes: List<DocumentChange>) {
    fun getDocumentChanges(metadataChanges: MetadataChanges) = changes
}

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot, val oldIndex: Int, val newIndex: Int) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class FirebaseFirestoreException(message: String) : FirebaseException(message)
