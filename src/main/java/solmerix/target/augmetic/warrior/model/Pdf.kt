/*
 * Value holder for a PDF entry, tagged with subject name, timestamp and URL.
 */
package solmerix.target.augmetic.warrior.model

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor.
 */
data class Pdf  (
        val name: String = "",
        val pdf_id: String = "",
        val subject_name: String = "",
        val timestamp: Long = 0,
        val url: String = "") {
}
