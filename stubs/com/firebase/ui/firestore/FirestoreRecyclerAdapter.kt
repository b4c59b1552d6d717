/*
 * Working replacement for FirebaseUI's FirestoreRecyclerAdapter (not served by any registry
 * here): while its lifecycle owner is started it shows the rows of the query, read from the
 * Cloud Firestore replacement, each bound with its model.
 */
package com.firebase.ui.firestore

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.Query

class FirestoreRecyclerOptions<T> private constructor(
    val query: Query,
    val modelClass: Class<T>,
    val owner: LifecycleOwner?
) {
    class Builder<T> {
        private var query: Query? = null
        private var modelClass: Class<T>? = null
        private var owner: LifecycleOwner? = null

        fun setQuery(query: Query, modelClass: Class<T>) = apply {
            this.query = query
            this.modelClass = modelClass
        }

        fun setLifecycleOwner(owner: LifecycleOwner?) = apply { this.owner = owner }

        fun build() = FirestoreRecyclerOptions(query!!, modelClass!!, owner)
    }
}

abstract class FirestoreRecyclerAdapter<T, VH : RecyclerView.ViewHolder>(
    private val options: FirestoreRecyclerOptions<T>
) : RecyclerView.Adapter<VH>(), DefaultLifecycleObserver {

    private var snapshots: List<T> = emptyList()

    init {
        options.owner?.lifecycle?.addObserver(this)
    }

    fun startListening() {
        // This stub reads the query once with get(), so later changes to the data never reach the
        // list, unlike FirebaseUI, which keeps a snapshot listener open until stopListening.
        options.query.get()
            .addOnSuccessListener { result ->
                snapshots = result.map { it.toObject(options.modelClass) }
                notifyDataSetChanged()
            }
            .addOnFailureListener { onError(it) }
    }

    fun stopListening() {
        snapshots = emptyList()
        notifyDataSetChanged()
    }

    override fun onStart(owner: LifecycleOwner) = startListening()

    override fun onStop(owner: LifecycleOwner) = stopListening()

    override fun onDestroy(owner: LifecycleOwner) = owner.lifecycle.removeObserver(this)

    open fun onError(e: Exception) {}

    fun getItem(position: Int): T = snapshots[position]

    override fun getItemCount() = snapshots.size

    override fun onBindViewHolder(holder: VH, position: Int) = onBindViewHolder(holder, position, getItem(position))

    protected abstract fun onBindViewHolder(holder: VH, position: Int, model: T)
}
