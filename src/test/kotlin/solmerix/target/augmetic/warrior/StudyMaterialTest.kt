/*
 * Exercises the study-material tab. A free user gets the plan dialog, whose negative button
 * returns to LatestVideoFragment. A premium user opens a subject's PdfFragment, views a PDF
 * through the Google Docs viewer, and downloads after the storage permission, through
 * DownloadManager. Subjects are picked by row index, with bhugol at row 6, and a subject with no
 * seeded PDFs shows the empty text.
 */
package solmerix.target.augmetic.warrior

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import solmerix.target.augmetic.warrior.fragment.LatestVideoFragment
import solmerix.target.augmetic.warrior.fragment.PdfFragment
import solmerix.target.augmetic.warrior.model.Pdf

class StudyMaterialTest : AppTest() {

    private val bhugol = 6

    /**
     * Every field varies with n: for example, pdf(3) is Notes 3 with size 3000 and token t3 in its
     * URL.
     */
    private fun pdf(n: Int) = Pdf("Notes $n", "p$n", "gujarat_bhugol", n * 1000L, "http://localhost/notes$n.pdf?alt=media&token=t$n")

    @Test
    fun freeUserGetsThePlanDialogWhoseLaterGoesBack() {
        val main = openMain()
        main.openTab(R.id.studyMaterialFragment)
        (latestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        idle()

        assertTrue(main.shownFragment() is LatestVideoFragment)
    }

    @Test
    fun premiumUserOpensAndDownloadsThePdfsOfASubject() {
        seed("pdfs/gujarat_bhugol/files", pdf(1), pdf(3), pdf(2))
        val main = becomePremium()
        main.openTab(R.id.studyMaterialFragment).list(R.id.rvStudyMaterial).tapRow(bhugol)
        pickFromDialog(app.getString(R.string.subject_app_gujarat_bhugol))
        val pdfs = main.shownFragment()
        assertTrue(pdfs is PdfFragment)
        val list = pdfs.list(R.id.rvPdf)
        // Seeded as 1, 3, 2 but expected as 3, 2, 1, so the list follows descending n, not
        // insertion order.
        assertEquals(listOf("Notes 3", "Notes 2", "Notes 1"), list.rowTexts().map { it.first() })
        assertFalse(pdfs.isShown(R.id.tvEmptyPdf))

        // the name opens the viewer, whose Up goes back
        list.tapRow(0, R.id.tvNamePdfItem)
        val viewer = next(main) as AppCompatActivity
        assertEquals("Notes 3", viewer.supportActionBar!!.title)
        val web = viewer.findViewById<WebView>(R.id.wvPdfViewer)
        val viewed = Uri.parse(shadowOf(web).lastLoadedUrl)
        // The viewer loads the gview page with the PDF's own URL in its url parameter; clearing
        // the query leaves only that page.
        assertEquals("https://docs.google.com/gview", viewed.buildUpon().clearQuery().build().toString())
        assertEquals("http://localhost/notes3.pdf?alt=media&token=t3", viewed.getQueryParameter("url"))
        viewer.onSupportNavigateUp()
        assertTrue(viewer.isFinishing)

        // download: the storage permission first; denied → snackbar
        list.tapRow(0, R.id.ivDownloadPdfItem)
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // Robolectric records the permission request but does not answer it, so the denial is fed
        // back by hand.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(main.texts().contains(app.getString(R.string.text_pdf_storage_permission_denied)))

        // granted → handed to Android's download manager
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        list.tapRow(1, R.id.ivDownloadPdfItem)
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Exactly one request was made: the denied tap on row 0 enqueued nothing.
        assertEquals(1, downloads.requestCount)
        assertEquals("http://localhost/notes2.pdf?alt=media&token=t2", shadowOf(downloads.getRequest(0)).uri.toString())
    }

    @Test
    fun subjectWithoutPdfsShowsTheEmptyState() {
        val main = becomePremium()
        // Row 1 is a subject with nothing seeded under it in this test.
        main.openTab(R.id.studyMaterialFragment).list(R.id.rvStudyMaterial).tapRow(1)
        val pdfs = main.shownFragment()

        assertEquals(0, pdfs.list(R.id.rvPdf).adapter!!.itemCount)
        assertTrue(pdfs.isShown(R.id.tvEmptyPdf))
    }
}
