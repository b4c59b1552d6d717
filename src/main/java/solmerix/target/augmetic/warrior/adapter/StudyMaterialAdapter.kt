/*
 * Lays out study materials as cards, each with a name and a drawable icon. Each card's height is
 * derived from the screen width so cards scale with the device. Tapping a card sends both the
 * material's display name and its database name to the listener. Display metrics are taken once,
 * from the context passed at construction, and every bind recomputes the card height from them
 * before filling the name and icon.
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
import solmerix.target.augmetic.warrior.model.StudyMaterial
import com.google.android.material.card.MaterialCardView

class StudyMaterialAdapter(
    private var studyMaterialList: List<StudyMaterial>,
    private val context: Context,
    var listener: StudyMaterialAdapterActions
) : RecyclerView.Adapter<StudyMaterialAdapter.StudyMaterialViewHolder>() {

    /**
     * Copied from listener at construction; reassigning listener afterwards does not redirect
     * clicks.
     */
    private var studyMaterialsListener: StudyMaterialAdapterActions = listener

    interface StudyMaterialAdapterActions{
        fun onStudyMaterialClicked(
            studyMaterialAppName: String,
            studyMaterialDbName: String
        )
    }

    /**
     * Fetched once here instead of on every bind; its widthPixels is the only value used.
     */
    private val displayMetrics = context.resources.displayMetrics


    class StudyMaterialViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var studyMaterialName : AppCompatTextView
        var studyMaterialIcon : AppCompatImageView
        var cardView : MaterialCardView

        init {
            studyMaterialName = view.findViewById(R.id.tvNameStudyMaterialItem)
            studyMaterialIcon = view.findViewById(R.id.ivIconStudyMaterialItem)
            cardView = view.findViewById(R.id.cvStudyMaterialItem)
        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudyMaterialViewHolder {
        val itemView = parent.inflate(R.layout.item_study_material)
        return StudyMaterialViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: StudyMaterialViewHolder, position: Int) {

        // Position indexes straight into the constructor list, which must be at least as long as
        // getItemCount reports.
        val studyMaterial = studyMaterialList[position]

        // Half the display width in pixels.
        val halfScreenWidth = displayMetrics.widthPixels / 2

        // initializing height of the cardview of this study material item
        holder.cardView.apply {
            // The existing layout params are modified in place. Example: a 1080 px wide display
            // gives 540 − 64 = 476 px. The 64 is in raw pixels, not dp, and widths under 130 px
            // give zero or a negative height.
            this.layoutParams.height = halfScreenWidth - 64
        }

        // initializing name and icon of the study material
        holder.studyMaterialName.text = studyMaterial.appName
        // icon holds a drawable resource id.
        holder.studyMaterialIcon.setImageResource(studyMaterial.icon)

        // listener for each item of the study materials
        holder.cardView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Both the display name and the database name are passed, so the host can show one
                // and query by the other.
                studyMaterialsListener.onStudyMaterialClicked(
                    studyMaterial.appName,
                    studyMaterial.dbName
                )
            }
        })

    }

    /**
     * The count comes from the constructor list, which this adapter never changes.
     */
    override fun getItemCount(): Int = studyMaterialList.size

}
