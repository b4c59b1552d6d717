package solmerix.target.augmetic.warrior.activity

import aculix.core.base.BaseActivity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebViewClient
import solmerix.target.augmetic.warrior.R
import kotlinx.android.synthetic.main.activity_pdf_viewer.*

class PdfViewerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pdf_viewer)

        setSupportActionBar(toolbarPdfViewer)
        supportActionBar?.apply {
            title = intent.getStringExtra(PDF_NAME)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        loadPdf(
            pdfUrl = intent.getStringExtra(PDF_URL)
        )
    }

    // Up behaves like Back and returns to whichever screen opened the viewer.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Function for loading the pdf passed in the activity using WebView
     */
    private fun loadPdf(pdfUrl: String) {
        // A plain WebViewClient keeps navigation inside this WebView instead of handing it to a
        // browser.
        wvPdfViewer.webViewClient = WebViewClient()
        wvPdfViewer.settings.setSupportZoom(true)
        wvPdfViewer.settings.javaScriptEnabled = true
        // The PDF is rendered by the Google Docs viewer, which fetches pdfUrl itself. The URL is
        // encoded, so that its own query stays part of it.
        wvPdfViewer.loadUrl("https://docs.google.com/gview?embedded=true&url=${Uri.encode(pdfUrl)}")
    }

    companion object {
        const val PDF_NAME = "pdf_name"
        const val PDF_URL = "pdf_url"

        /**
         * The extras are read back in onCreate under the same keys. Nothing starts if context is
         * null.
         */
        fun startActivity(context: Context?, pdfName: String, pdfUrl: String) {
            val intent = Intent(context, PdfViewerActivity::class.java).apply {
                putExtra(PDF_NAME, pdfName)
                putExtra(PDF_URL, pdfUrl)
            }
            context?.startActivity(intent)
        }
    }
}
