/*
 * Shows a paged, newest-first list of PDF entries read from Firestore under the document named by
 * the studyMaterialDbName navigation argument, and lets the user open or download each one.
 * onViewCreated calls fetchPdfs, which builds the query, paging config and lifecycle-bound
 * options, then attaches an anonymous FirestorePagingAdapter to the RecyclerView. The adapter's
 * loading-state callback drives the progress bar and, once paging finishes, the empty-state group.
 * A download tap checks storage write permission through EasyPermissions, and the system
 * permission result is forwarded back to EasyPermissions, which calls onPermissionsGranted or
 * onPermissionsDenied to show a Snackbar.
 */
package solmerix.target.augmetic.warrior.fragment

import aculix.core.base.BaseFragment
import aculix.core.extensions.downloadFile
import aculix.core.extensions.makeGone
import aculix.core.extensions.makeInvisible
import aculix.core.extensions.makeVisible

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.navigation.fragment.navArgs
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.activity.PdfViewerActivity
import solmerix.target.augmetic.warrior.model.Pdf
import solmerix.target.augmetic.warrior.sharedpref.UserPref
import solmerix.target.augmetic.warrior.utils.Constants
import solmerix.target.augmetic.warrior.utils.FirebaseReferences

import com.firebase.ui.firestore.paging.FirestorePagingAdapter
import com.firebase.ui.firestore.paging.FirestorePagingOptions
import com.firebase.ui.firestore.paging.LoadingState
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

import pub.devrel.easypermissions.EasyPermissions

class PdfFragment : BaseFragment(), EasyPermissions.PermissionCallbacks {

    companion object {
        /**
         * Sent with the storage request so EasyPermissions reports its outcome under this code.
         */
        private const val requestCodeStorage = 124
    }

    /**
     * Resolved lazily from the fragment's arguments on first access, which happens inside
     * fetchPdfs.
     */
    private val args: PdfFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pdf, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreateView because fetchPdfs calls requireView() and uses
        // viewLifecycleOwner, and both need the view to exist.
        fetchPdfs()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result lets EasyPermissions decide which of the two callbacks below to
        // invoke.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // The Snackbar is anchored to the root clPdf layout of this fragment's view.
        Snackbar.make(
            requireView().findViewById<ConstraintLayout>(R.id.clPdf),
            resources.getString(R.string.text_pdf_storage_permission_denied),
            Snackbar.LENGTH_LONG
        ).show()
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Snackbar.make(
            requireView().findViewById<ConstraintLayout>(R.id.clPdf),
            resources.getString(R.string.text_pdf_storage_permission_success),
            Snackbar.LENGTH_LONG
        ).show()
    }

    /**
     * Builds the Firestore query and paging adapter, then wires the adapter into rvPdf.
     */
    private fun fetchPdfs() {

        // The path is the pdfs collection, then the document named by studyMaterialDbName, then
        // its files subcollection, sorted by timestamp in descending order so the newest file
        // comes first.
        val query = FirebaseFirestore.getInstance().collection(FirebaseReferences.COLLECTION_PDFS)
            .document(args.studyMaterialDbName)
            .collection(FirebaseReferences.COLLECTION_FILES)
            .orderBy(FirebaseReferences.FIELD_TIMESTAMP, Query.Direction.DESCENDING)

        // Pages hold 20 items, with no placeholder rows for unloaded data.
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPrefetchDistance(Constants.PAGING_PREFETCH_DISTANCE)
            .setPageSize(20)
            .build()

        val options = FirestorePagingOptions.Builder<Pdf>()
            .setLifecycleOwner(viewLifecycleOwner)
            .setQuery(query, config, Pdf::class.java)
            .build()

        val pdfAdapter =
            object : FirestorePagingAdapter<Pdf, PdfViewHolder>(options) {

                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): PdfViewHolder {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_pdf, parent, false)
                    return PdfViewHolder(view)
                }

                // LOADING_INITIAL shows the bar, and LOADED, ERROR and FINISHED hide it.
                // LOADING_MORE leaves the bar as it is, so later pages load without a visible
                // indicator.
                override fun onLoadingStateChanged(state: LoadingState) {
                    when (state) {
                        LoadingState.LOADING_INITIAL -> {
                            requireView().findViewById<ProgressBar>(R.id.pbPdf).makeVisible()
                        }
                        LoadingState.LOADED -> requireView().findViewById<ProgressBar>(R.id.pbPdf)
                            .makeGone()
                        LoadingState.LOADING_MORE -> {}

                        LoadingState.ERROR -> requireView().findViewById<ProgressBar>(R.id.pbPdf)
                            .makeGone()

                        LoadingState.FINISHED -> {
                            requireView().findViewById<ProgressBar>(R.id.pbPdf).makeGone()
                            // When paging reports FINISHED with itemCount 0, showEmptyState(true)
                            // reveals the empty group. With 5 items it is hidden.
                            showEmptyState(itemCount < 1)
                        }
                    }
                }

                override fun onBindViewHolder(
                    holder: PdfViewHolder,
                    position: Int,
                    pdf: Pdf
                ) {
                    holder.pdfName.text = pdf.name
                    // The download icon is hidden unless UserPref.isPremiumUser is true. The name
                    // and icon still open the viewer for everyone.
                    if(!UserPref.isPremiumUser)
                        holder.downloadPdf.makeInvisible()

                    // The name and the icon each open PdfViewerActivity with the same name and
                    // url.
                    holder.pdfName.setOnClickListener {
                        PdfViewerActivity.startActivity(context, pdf.name, pdf.url)
                    }
                    holder.pdfIcon.setOnClickListener {
                        PdfViewerActivity.startActivity(context, pdf.name, pdf.url)
                    }

                    holder.downloadPdf.setOnClickListener {

                        // If WRITE_EXTERNAL_STORAGE is already held, the download starts at once.
                        // Otherwise permission is requested with a rationale, and a later grant
                        // only shows a Snackbar, so the user taps again to download.
                        if (context?.let { it1 ->
                                EasyPermissions.hasPermissions(
                                    it1,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                )
                            }!!) {
                            downloadFile(pdf.url, pdf.name)
                        } else {
                            EasyPermissions.requestPermissions(
                                this@PdfFragment,
                                getString(R.string.text_pdf_storage_permission_rationale),
                                requestCodeStorage,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        }
                    }
                }
            }

        requireView().findViewById<RecyclerView>(R.id.rvPdf).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvPdf).adapter = pdfAdapter
    }

    /**
     * Passes "pdf" as the third argument to the Context extension. If the fragment has no context,
     * nothing happens.
     */
    private fun downloadFile(pdfUrl: String, pdfName: String) {
        context?.downloadFile(pdfUrl, pdfName, "pdf")
    }

    /**
     * Looks up the three item_pdf views once per holder, so onBindViewHolder only sets text and
     * listeners.
     */
    inner class PdfViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var pdfName: AppCompatTextView = view.findViewById(R.id.tvNamePdfItem)
        var pdfIcon: AppCompatImageView = view.findViewById(R.id.ivPdfItem)
        var downloadPdf: AppCompatImageView = view.findViewById(R.id.ivDownloadPdfItem)
    }

   /**
    * Toggles the whole groupEmptyPdf group at once rather than its individual views.
    */
   private fun showEmptyState(empty: Boolean) {
        if (empty) {
            requireView().findViewById<Group>(R.id.groupEmptyPdf).makeVisible()
        } else {
            requireView().findViewById<Group>(R.id.groupEmptyPdf).makeGone()
        }
    }
}
