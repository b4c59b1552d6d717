/*
 * Displays subjects as cards with a name and a drawable icon and reports the tapped subject's
 * display name and database name to the host. Card height follows the device: it is half the
 * screen width in pixels minus a fixed 64 px, recomputed on each bind from display metrics read
 * once at construction. The holder caches its three views, and each bind sets the height, text,
 * icon and a new click listener for the current entry.
 */
package solmerix.target.augmetic.warrior.adapter

import aculix.core.extensions.inflate
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import solmerix.target.augmetic.warrior.R
import solmerix.target.augmetic.warrior.model.Subject
import com.google.android.material.card.MaterialCardView

class SubjectsAdapter(
    private var subjectsList: List<Subject>,
    private val context: Context,
    var listener: SubjectsAdapterActions
) : RecyclerView.Adapter<SubjectsAdapter.SubjectViewHolder>() {

    /**
     * Fixed copy of listener taken at construction; binds use this one.
     */
    private var subjectsListener: SubjectsAdapterActions = listener

    interface SubjectsAdapterActions{
        fun onSubjectClicked(
            subjectAppName: String,
            subjectDbName: String
        )
    }

    /**
     * Read once from the constructor's context and reused by every bind.
     */
    private val displayMetrics = context.resources.displayMetrics


    class SubjectViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var subjectName : AppCompatTextView
        var subjectIcon : AppCompatImageView
        var cardView : MaterialCardView

        init {
            subjectName = view.findViewById(R.id.tvNameSubjectsItem)
            subjectIcon = view.findViewById(R.id.ivIconSubjectsItem)
            cardView = view.findViewById(R.id.cvSubjectsItem)
        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubjectViewHolder {
        val itemView = parent.inflate(R.layout.item_subjects)
        return SubjectViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: SubjectViewHolder, position: Int) {

        val subject = subjectsList[position]

        // Half the display width in pixels.
        val halfScreenWidth = displayMetrics.widthPixels / 2

        // initializing height of the cardview of this subjects item
        holder.cardView.apply {
            // Example: a 720 px wide display gives 360 − 64 = 296 px of height. The value is in
            // pixels, and widths under 130 px give zero or a negative height.
            this.layoutParams.height = halfScreenWidth - 64
        }

        // initializing name and icon of the subject
        holder.subjectName.text = subject.appName
        // subject.icon is a drawable resource id.
        holder.subjectIcon.setImageResource(subject.icon)

        // listener for each subject of the subjects
        holder.cardView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The subject captured at bind time is reported, and rebinding a recycled holder
                // replaces this listener.
                subjectsListener.onSubjectClicked(
                    subject.appName,
                    subject.dbName
                )
            }
        })

    }

    /**
     * The item count is the size of the list passed in.
     */
    override fun getItemCount(): Int = subjectsList.size

}
