/*
 * Working replacement for Cloud Firestore (not served by any registry here): an in-memory
 * document store on this device, with collections, documents, sub-collections, get, set, update,
 * orderBy and limit, and toObject honouring @PropertyName and the model's defaults. Its tasks are
 * the served play-services-tasks Task, so await() and the listeners run as they do with the real
 * store. disableNetwork() makes every call fail as unavailable; clearPersistence() empties it.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PropertyName(val value: String)

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { NOT_FOUND, UNAVAILABLE }
}

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()

        /** Stored as the time at which the write reaches the store. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}

class FirebaseFirestore private constructor() {

    /** Document path ("users/uid", "subjects/x/videos/y") to its fields. */
    private val documents = TreeMap<String, Map<String, Any?>>()
    private var networkEnabled = true

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    /**
     * Every later call fails as unavailable in this stub, unlike Firestore, which then serves
     * reads from its local cache and queues writes.
     */
    fun disableNetwork(): Task<Void> {
        networkEnabled = false
        return Tasks.forResult(null)
    }

    fun enableNetwork(): Task<Void> {
        networkEnabled = true
        return Tasks.forResult(null)
    }

    @Synchronized
    fun clearPersistence(): Task<Void> {
        documents.clear()
        return Tasks.forResult(null)
    }

    @Synchronized
    internal fun <T> call(block: () -> T): Task<T> {
        if (!networkEnabled) {
            return Tasks.forException(
                FirebaseFirestoreException("The service is currently unavailable", FirebaseFirestoreException.Code.UNAVAILABLE)
            )
        }
        return try {
            Tasks.forResult(block())
        } catch (e: FirebaseFirestoreException) {
            Tasks.forException(e)
        }
    }

    internal fun read(path: String): Map<String, Any?>? = documents[path]

    internal fun write(path: String, data: Map<String, Any?>) {
        documents[path] = data
    }

    /** The documents directly inside the collection, by id. */
    internal fun list(collectionPath: String): List<Pair<String, Map<String, Any?>>> =
        documents.subMap("$collectionPath/", "$collectionPath/\uffff").entries
            .filter { it.key.indexOf('/', collectionPath.length + 1) < 0 }
            .map { it.key to it.value }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    @JvmOverloads
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(firestore, collectionPath, orders + (field to direction), limit)

    fun limit(limit: Long) = Query(firestore, collectionPath, orders, limit)

    fun get(): Task<QuerySnapshot> = firestore.call {
        var rows = firestore.list(collectionPath)
        // As in Firestore, ordering by a field leaves out the documents that lack it.
        rows = rows.filter { row -> orders.all { row.second[it.first] != null } }
        for ((field, direction) in orders.reversed()) {
            val ascending = rows.sortedWith { a, b -> compareValues(a.second[field], b.second[field]) }
            rows = if (direction == Direction.ASCENDING) ascending else ascending.reversed()
        }
        if (limit != null) rows = rows.take(limit.toInt())
        QuerySnapshot(rows.map { (path, data) -> QueryDocumentSnapshot(DocumentReference(firestore, path), data) })
    }

    /**
     * Values of different kinds fall back to comparing their strings here, unlike Firestore, which
     * orders mixed kinds by a fixed type order.
     */
    private fun compareValues(a: Any?, b: Any?): Int = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is Comparable<*> && a.javaClass == b?.javaClass -> @Suppress("UNCHECKED_CAST") (a as Comparable<Any>).compareTo(b)
        else -> a.toString().compareTo(b.toString())
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {

    fun document(documentPath: String) = DocumentReference(firestore, "$collectionPath/$documentPath")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {

    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = firestore.call { DocumentSnapshot(this, firestore.read(path)) }

    fun set(data: Any): Task<Void?> = firestore.call {
        firestore.write(path, CustomClassMapper.toMap(data))
        null
    }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void?> = firestore.call {
        val current = firestore.read(path)
            ?: throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
        val changes = listOf(field, value) + moreFieldsAndValues
        val updated = LinkedHashMap(current)
        for (i in changes.indices step 2) {
            // Each field name is stored as a literal top-level key, unlike Firestore, where a
            // dotted name updates a field nested inside a map.
            updated[changes[i] as String] = CustomClassMapper.toValue(changes[i + 1])
        }
        firestore.write(path, updated)
        null
    }
}

open class DocumentSnapshot internal constructor(val reference: DocumentReference, private val data: Map<String, Any?>?) {

    fun exists() = data != null

    fun get(field: String): Any? = data?.get(field)

    /** Null when the document does not exist. */
    open fun <T> toObject(valueType: Class<T>): T? = data?.let { CustomClassMapper.toObject(it, valueType) }
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, data: Map<String, Any?>) :
    DocumentSnapshot(reference, data) {
    override fun <T> toObject(valueType: Class<T>): T = super.toObject(valueType)!!
}

class QuerySnapshot internal constructor(val documents: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {

    val isEmpty: Boolean get() = documents.isEmpty()

    override fun iterator() = documents.iterator()
}
