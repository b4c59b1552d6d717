/*
 * Working replacement for FirebaseUI's FirestorePagingAdapter (not served by any registry here):
 * while its lifecycle owner is started it reads the query from the Cloud Firestore replacement a
 * page at a time, as the PagedList.Config says (the first load of initialLoadSizeHint rows, then
 * pageSize more whenever a row within prefetchDistance of the end is bound), and reports each
 * step through onLoadingStateChanged.
 */
package com.firebase.ui.firestore.paging

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.paging.PagedList
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query

enum class LoadingState { LOADING_INITIAL, LOADING_MORE, LOADED, FINISHED, ERROR }

class FirestorePagingOptions<T> private constructor(
    val query: Query,
    val config: PagedList.Config,
    val modelClass: Class<T>,
    val owner: LifecycleOwner?
) {
    class Builder<T> {
        private var query: Query? = null
        private var config: PagedList.Config? = null
        private var modelClass: Class<T>? = null
        private var owner: LifecycleOwner? = null

        fun setQuery(query: Query, config: PagedList.Config, modelClass: Class<T>) = apply {
            this.query = query
            this.config = config
            this.modelClass = modelClass
        }

        fun setLifecycleOwner(owner: LifecycleOwner?) = apply { this.owner = owner }

        fun build() = FirestorePagingOptions(query!!, config!!, modelClass!!, owner)
    }
}

abstract class FirestorePagingAdapter<T, VH : RecyclerView.ViewHolder>(
    private val options: FirestorePagingOptions<T>
) : RecyclerView.Adapter<VH>(), DefaultLifecycleObserver {

    private val snapshots = ArrayList<DocumentSnapshot>()
    private var loading = false
    private var finished = false

    init {
        options.owner?.lifecycle?.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        if (snapshots.isEmpty() && !finished) load(options.config.initialLoadSizeHint, LoadingState.LOADING_INITIAL)
    }

    override fun onDestroy(owner: LifecycleOwner) = owner.lifecycle.removeObserver(this)

    private fun load(count: Int, state: LoadingState) {
        loading = true
        onLoadingStateChanged(state)
        val loaded = snapshots.size
        // Each page repeats the query from the start with a larger limit and keeps only the rows
        // past those already held: with 20 held and pageSize 10, it asks for 30 and keeps the last
        // 10. FirebaseUI instead starts after the last loaded document, so here rows added or
        // removed in between can shift or repeat.
        options.query.limit((loaded + count).toLong()).get()
            .addOnSuccessListener { result ->
                val page = result.documents.drop(loaded)
                snapshots.addAll(page)
                notifyItemRangeInserted(loaded, page.size)
                loading = false
                onLoadingStateChanged(LoadingState.LOADED)
                if (page.size < count) {
                    finished = true
                    onLoadingStateChanged(LoadingState.FINISHED)
                }
            }
            .addOnFailureListener {
                loading = false
                onLoadingStateChanged(LoadingState.ERROR)
                onError(it)
            }
    }

    open fun onLoadingStateChanged(state: LoadingState) {}

    open fun onError(e: Exception) {}

    fun getItem(position: Int): DocumentSnapshot = snapshots[position]

    override fun getItemCount() = snapshots.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        onBindViewHolder(holder, position, getItem(position).toObject(options.modelClass)!!)
        if (!loading && !finished && position >= itemCount - options.config.prefetchDistance) {
            load(options.config.pageSize, LoadingState.LOADING_MORE)
        }
    }

    protected abstract fun onBindViewHolder(holder: VH, position: Int, model: T)
}
