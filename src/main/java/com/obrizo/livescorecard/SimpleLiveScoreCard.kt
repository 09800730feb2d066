/*
 * Lays out a two-team live score card inside a ConstraintLayout: team shields, abbreviations,
 * scores, vote check marks and an optional voting area. Callers chain the setter methods, which
 * only store values in fields, and then call build() to push those values into the inflated child
 * views; onRestoreInstanceState also calls build(). The voting area takes one of three states,
 * chosen from enableVote and the two voted flags. The first time results are shown, each bar and
 * percentage label fades in and then counts up; alreadyAnimate, saved in the Bundle with the other
 * fields, makes later builds jump straight to the final values.
 */
package com.obrizo.livescorecard

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.annotation.Keep
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import im.arena.commons.gone
import im.arena.commons.goneViews
import im.arena.commons.load
import im.arena.commons.visible
import im.arena.commons.visibleViews
import kotlin.math.roundToInt

/**
 * Keeps the class name and members from being removed or renamed by code shrinking, so the view
 * can still be found by name from XML layouts.
 */
@Keep
class SimpleLiveScoreCard
/**
 * Generates the one-, two- and three-argument constructors, so the view can be built in code or
 * inflated from XML, which uses the two-argument form.
 */
@JvmOverloads
constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr), View.OnClickListener {

    // Each key names one field in the Bundle written by onSaveInstanceState and read back by
    // onRestoreInstanceState, so both methods must use the same keys.
    companion object {
        private const val INSTANCE_STATE_KEY = "instanceState"
        private const val INSTANCE_STATE_TEAM_A_ID = "instanceStateTeamAId"
        private const val INSTANCE_STATE_TEAM_A_PHOTO = "instanceStateTeamAPhoto"
        private const val INSTANCE_STATE_TEAM_A_ABBREVIATION = "instanceStateTeamAAbbreviation"
        private const val INSTANCE_STATE_TEAM_A_SCORE = "instanceStateTeamAScore"
        private const val INSTANCE_STATE_TEAM_A_VOTED = "instanceStateTeamAVoted"
        private const val INSTANCE_STATE_TEAM_A_COUNT = "instanceStateTeamACount"
        private const val INSTANCE_STATE_TEAM_A_PERCENTAGE = "instanceStateTeamAPercentage"
        private const val INSTANCE_STATE_TEAM_B_ID = "instanceStateTeamBId"
        private const val INSTANCE_STATE_TEAM_B_PHOTO = "instanceStateTeamBPhoto"
        private const val INSTANCE_STATE_TEAM_B_ABBREVIATION = "instanceStateTeamBAbbreviation"
        private const val INSTANCE_STATE_TEAM_B_SCORE = "instanceStateTeamBScore"
        private const val INSTANCE_STATE_TEAM_B_VOTED = "instanceStateTeamBVoted"
        private const val INSTANCE_STATE_TEAM_B_COUNT = "instanceStateTeamBCount"
        private const val INSTANCE_STATE_TEAM_B_PERCENTAGE = "instanceStateTeamBPercentage"
        private const val INSTANCE_STATE_TOTAL_VOTE = "instanceStateTotalVote"
        private const val INSTANCE_STATE_ENABLE_VOTE = "instanceStateEnableVote"
        private const val INSTANCE_STATE_ALREADY_ANIMATED = "instanceStateAlreadyAnimated"
        /**
         * AnimatorSet applies its duration to each child animator, so the fade and the growth that
         * follows it each take 800 ms, 1600 ms in all.
         */
        private const val ANIMATION_TIME = 800L
    }

    private var teamAId: String? = null
    private var teamAPhoto: String? = null
    private var teamAAbbreviation: String? = null
    private var teamAScore: Int = 0
    private var teamAVoted: Boolean = false
    private var teamACount: Int = 0
    // Read as a fraction from 0 to 1, not as a whole percent: builderValueAnimatorText multiplies
    // it by 100, and builderValueAnimatorSize multiplies it by the screen width.
    private var teamAPercentage: Float = 0F
    private var teamBId: String? = null
    private var teamBPhoto: String? = null
    private var teamBAbbreviation: String? = null
    private var teamBScore: Int = 0
    private var teamBVoted: Boolean = false
    private var teamBCount: Int = 0
    private var teamBPercentage: Float = 0F
    private var totalVote: Int = 0
    // When false, build() hides all six vote controls, whatever the voted flags hold.
    private var enableVote: Boolean = false
    // Set after the first animated build of the results and restored from saved state, so the bars
    // animate at most once per card.
    private var alreadyAnimate: Boolean = false
    // Gets the clicks from both vote buttons; while it is null, those clicks are dropped.
    private var clickListener: View.OnClickListener? = null

    // The layout must be inflated before the animators below look up their target views.
    init {
        inflate(
            context,
            R.layout.simple_livescore_card,
            this
        )
        // Both vote buttons report to this view's onClick, which passes them on, so a listener
        // tells the two apart by view id.
        findViewById<AppCompatButton>(R.id.simple_livescore_card_button_vote_team_a).setOnClickListener(
            this
        )
        findViewById<AppCompatButton>(R.id.simple_livescore_card_button_vote_team_b).setOnClickListener(
            this
        )
    }

    // Read once when the view is built; bar widths are shares of the whole screen width, not of
    // this card's own width.
    private val displayWidth: Int = resources.displayMetrics.widthPixels
    private val colorWinner = ContextCompat.getColor(context, R.color.simple_livescore_card_celurean)
    private val colorLoser = ContextCompat.getColor(
        context,
        R.color.simple_livescore_card_river_bed
    )
    // A single ALPHA 0 to 1 holder is shared by the four animators below, and each applies it to
    // its own target view.
    private val alphaAnimation = PropertyValuesHolder.ofFloat(View.ALPHA, 0F, 1F)
    private val objectAnimatorVoteA: ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
        findViewById<View>(R.id.simple_livescore_card_progress_vote_team_a),
        alphaAnimation
    )
    private val objectAnimatorVoteB: ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
        findViewById<View>(R.id.simple_livescore_card_progress_vote_team_b),
        alphaAnimation
    )
    private val objectAnimatorPercentageA: ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
        findViewById<AppCompatTextView>(R.id.simple_livescore_card_text_view_progress_vote_team_a),
        alphaAnimation
    )
    private val objectAnimatorPercentageB: ObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
        findViewById<AppCompatTextView>(R.id.simple_livescore_card_text_view_progress_vote_team_b),
        alphaAnimation
    )

    // The parent's state is nested under INSTANCE_STATE_KEY so that onRestoreInstanceState can
    // hand it back to super; as with any Android view, the framework saves this only when the view
    // has an id.
    override fun onSaveInstanceState(): Bundle {
        return Bundle().apply {
            putParcelable(INSTANCE_STATE_KEY, super.onSaveInstanceState())
            putString(INSTANCE_STATE_TEAM_A_ID, teamAId)
            putString(INSTANCE_STATE_TEAM_A_PHOTO, teamAPhoto)
            putString(INSTANCE_STATE_TEAM_A_ABBREVIATION, teamAAbbreviation)
            putBoolean(INSTANCE_STATE_TEAM_A_VOTED, teamAVoted)
            putInt(INSTANCE_STATE_TEAM_A_SCORE, teamAScore)
            putInt(INSTANCE_STATE_TEAM_A_COUNT, teamACount)
            putFloat(INSTANCE_STATE_TEAM_A_PERCENTAGE, teamAPercentage)
            putString(INSTANCE_STATE_TEAM_B_ID, teamBId)
            putString(INSTANCE_STATE_TEAM_B_PHOTO, teamBPhoto)
            putString(INSTANCE_STATE_TEAM_B_ABBREVIATION, teamBAbbreviation)
            putBoolean(INSTANCE_STATE_TEAM_B_VOTED, teamBVoted)
            putInt(INSTANCE_STATE_TEAM_B_SCORE, teamBScore)
            putInt(INSTANCE_STATE_TEAM_B_COUNT, teamBCount)
            putFloat(INSTANCE_STATE_TEAM_B_PERCENTAGE, teamBPercentage)
            putInt(INSTANCE_STATE_TOTAL_VOTE, totalVote)
            putBoolean(INSTANCE_STATE_ENABLE_VOTE, enableVote)
            putBoolean(INSTANCE_STATE_ALREADY_ANIMATED, alreadyAnimate)
        }
    }

    // If the state is not a Bundle, the fields stay as they are and super is not called, but
    // build() still runs with the current values.
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            teamAId = state.getString(INSTANCE_STATE_TEAM_A_ID)
            teamAPhoto = state.getString(INSTANCE_STATE_TEAM_A_PHOTO)
            teamAAbbreviation = state.getString(INSTANCE_STATE_TEAM_A_ABBREVIATION)
            teamAVoted = state.getBoolean(INSTANCE_STATE_TEAM_A_VOTED)
            teamAScore = state.getInt(INSTANCE_STATE_TEAM_A_SCORE)
            teamACount = state.getInt(INSTANCE_STATE_TEAM_A_COUNT)
            teamAPercentage = state.getFloat(INSTANCE_STATE_TEAM_A_PERCENTAGE)
            teamBId = state.getString(INSTANCE_STATE_TEAM_B_ID)
            teamBPhoto = state.getString(INSTANCE_STATE_TEAM_B_PHOTO)
            teamBAbbreviation = state.getString(INSTANCE_STATE_TEAM_B_ABBREVIATION)
            teamBVoted = state.getBoolean(INSTANCE_STATE_TEAM_B_VOTED)
            teamBScore = state.getInt(INSTANCE_STATE_TEAM_B_SCORE)
            teamBCount = state.getInt(INSTANCE_STATE_TEAM_B_COUNT)
            teamBPercentage = state.getFloat(INSTANCE_STATE_TEAM_B_PERCENTAGE)
            totalVote = state.getInt(INSTANCE_STATE_TOTAL_VOTE)
            enableVote = state.getBoolean(INSTANCE_STATE_ENABLE_VOTE)
            alreadyAnimate = state.getBoolean(INSTANCE_STATE_ALREADY_ANIMATED)
            // The parent gets back only the state it saved itself, not the Bundle that wraps it.
            super.onRestoreInstanceState(state.getParcelable(INSTANCE_STATE_KEY))
        }
        // Redraws the card from the restored fields; with alreadyAnimate restored as true, the
        // bars are set at once instead of animating again.
        build()
    }

    // The view argument is the button that was pressed, passed through unchanged.
    override fun onClick(view: View?) {
        clickListener?.onClick(view)
    }

    // Like every setter below, it only stores the value and returns this for chaining; nothing on
    // screen changes until build() runs.
    fun teamAId(teamAId: String?): SimpleLiveScoreCard {
        this.teamAId = teamAId
        return this
    }

    fun teamAPhoto(teamAPhoto: String?): SimpleLiveScoreCard {
        this.teamAPhoto = teamAPhoto
        return this
    }

    fun teamAAbbreviation(teamAAbbreviation: String?): SimpleLiveScoreCard {
        this.teamAAbbreviation = teamAAbbreviation
        return this
    }

    // A null argument is stored as false, and the number setters likewise store null as 0 or 0F.
    fun teamAVoted(teamAVoted: Boolean?): SimpleLiveScoreCard {
        this.teamAVoted = teamAVoted ?: false
        return this
    }

    fun teamAScore(teamAScore: Int?): SimpleLiveScoreCard {
        this.teamAScore = teamAScore ?: 0
        return this
    }

    fun teamACount(teamACount: Int?): SimpleLiveScoreCard {
        this.teamACount = teamACount ?: 0
        return this
    }

    fun teamAPercentage(teamAPercentage: Float?): SimpleLiveScoreCard {
        this.teamAPercentage = teamAPercentage ?: 0F
        return this
    }

    fun teamBId(teamBId: String?): SimpleLiveScoreCard {
        this.teamBId = teamBId
        return this
    }

    fun teamBPhoto(teamBPhoto: String?): SimpleLiveScoreCard {
        this.teamBPhoto = teamBPhoto
        return this
    }

    fun teamBAbbreviation(teamBAbbreviation: String?): SimpleLiveScoreCard {
        this.teamBAbbreviation = teamBAbbreviation
        return this
    }

    fun teamBVoted(teamBVoted: Boolean?): SimpleLiveScoreCard {
        this.teamBVoted = teamBVoted ?: false
        return this
    }

    fun teamBScore(teamBScore: Int?): SimpleLiveScoreCard {
        this.teamBScore = teamBScore ?: 0
        return this
    }

    fun teamBCount(teamBCount: Int?): SimpleLiveScoreCard {
        this.teamBCount = teamBCount ?: 0
        return this
    }

    fun teamBPercentage(teamBPercentage: Float?): SimpleLiveScoreCard {
        this.teamBPercentage = teamBPercentage ?: 0F
        return this
    }

    fun totalVote(totalVote: Int?): SimpleLiveScoreCard {
        this.totalVote = totalVote ?: 0
        return this
    }

    fun enableVote(enableVote: Boolean?): SimpleLiveScoreCard {
        this.enableVote = enableVote ?: false
        return this
    }

    // Replaces any listener set earlier; only one listener is kept.
    fun click(clickListener: View.OnClickListener): SimpleLiveScoreCard {
        this.clickListener = clickListener
        return this
    }

    // Pushes the stored fields into the child views; it can be called again at any time to redraw
    // from the current field values.
    fun build() {
        findViewById<AppCompatImageView>(R.id.simple_livescore_card_image_view_shield_team_a).apply {
            load(teamAPhoto)
            visible()
        }
        findViewById<AppCompatTextView>(R.id.simple_livescore_card_text_view_name_team_a).apply {
            // An abbreviation that is null or empty hides the name view instead of showing blank
            // text.
            if (!teamAAbbreviation.isNullOrEmpty()) {
                text = teamAAbbreviation
                visible()
            } else {
                gone()
            }
        }
        findViewById<AppCompatTextView>(R.id.simple_livescore_card_text_view_score_team_a).apply {
            text = teamAScore.toString()
            visible()
        }
        findViewById<AppCompatImageView>(R.id.simple_livescore_card_image_view_shield_team_b).apply {
            load(teamBPhoto)
            visible()
        }
        findViewById<AppCompatTextView>(R.id.simple_livescore_card_text_view_name_team_b).apply {
            if (!teamBAbbreviation.isNullOrEmpty()) {
                text = teamBAbbreviation
                visible()
            } else {
                gone()
            }
        }
        findViewById<AppCompatTextView>(R.id.simple_livescore_card_text_view_score_team_b).apply {
            text = teamBScore.toString()
            visible()
        }
        // Each check mark shows only for a team whose voted flag is true, and both may show at
        // once.
        findViewById<AppCompatImageView>(R.id.simple_livescore_card_image_view_check_team_a).apply {
            visibility =
                    if (teamAVoted) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
        }
        findViewById<AppCompatImageView>(R.id.simple_livescore_card_image_view_check_team_b).apply {
            visibility =
                    if (teamBVoted) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
        }

        if (!enableVote) {
            goneViews(
                arrayOf(
                    findViewById<View>(R.id.simple_livescore_card_button_vote_team_a),
                    findViewById<View>(R.id.simple_livescore_card_progress_vote_team_a),
                    findViewById<View>(R.id.simple_livescore_card_text_view_progress_vote_team_a),
                    findViewById<View>(R.id.simple_livescore_card_button_vote_team_b),
                    findViewById<View>(R.id.simple_livescore_card_progress_vote_team_b),
                    findViewById<View>(R.id.simple_livescore_card_text_view_progress_vote_team_b)
                )
            )
        } else {
            // Neither team voted yet: the vote buttons show and the result bars and labels are
            // hidden.
            if (!teamAVoted && !teamBVoted) {
                goneViews(
                    arrayOf(
                        findViewById<View>(R.id.simple_livescore_card_progress_vote_team_a),
                        findViewById<View>(R.id.simple_livescore_card_text_view_progress_vote_team_a),
                        findViewById<View>(R.id.simple_livescore_card_progress_vote_team_b),
                        findViewById<View>(R.id.simple_livescore_card_text_view_progress_vote_team_b)
                    )
                )
                visibleViews(
                    arrayOf(
                        findViewById<View>(R.id.simple_livescore_card_button_vote_team_a),
                        findViewById<View>(R.id.simple_livescore_card_button_vote_team_b)
                    )
                )
            } else {
                // At least one team voted: the buttons are hidden and the result bars and
                // percentage labels are shown in their place.
                goneViews(
                    arrayOf(
                        findViewById<View>(R.id.simple_livescore_card_button_vote_team_a),
                        findViewById<View>(R.id.simple_livescore_card_button_vote_team_b)
                    )
                )
                visibleViews(
                    arrayOf(
                        findViewById<View>(R.id.simple_livescore_card_progress_vote_team_a),
                        findViewById<View>(R.id.simple_livescore_card_text_view_progress_vote_team_a),
                        findViewById<View>(R.id.simple_livescore_card_progress_vote_team_b),
                        findViewById<View>(R.id.simple_livescore_card_text_view_progress_vote_team_b)
                    )
                )
                // Only a strictly larger share gets colorWinner; with 0.5 and 0.5, both bars use
                // colorLoser.
                findViewById<View>(R.id.simple_livescore_card_progress_vote_team_a).setBackgroundColor(
                    if (teamAPercentage > teamBPercentage) {
                        colorWinner
                    } else {
                        colorLoser
                    }
                )
                findViewById<View>(R.id.simple_livescore_card_progress_vote_team_b).setBackgroundColor(
                    if (teamBPercentage > teamAPercentage) {
                        colorWinner
                    } else {
                        colorLoser
                    }
                )
                // Restoring alreadyAnimate from saved state keeps the bars and percentages from
                // animating again after the view is recreated; they are set to their shares at once.
                if (!alreadyAnimate) {
                    // First display of results: each target fades in, then grows or counts up to
                    // its share.
                    animateSet(
                        objectAnimator = objectAnimatorVoteA,
                        valueAnimator = builderValueAnimatorSize(
                            view = findViewById<View>(R.id.simple_livescore_card_progress_vote_team_a),
                            percentage = teamAPercentage
                        )
                    )
                    animateSet(
                        objectAnimator = objectAnimatorVoteB,
                        valueAnimator = builderValueAnimatorSize(
                            view = findViewById<View>(R.id.simple_livescore_card_progress_vote_team_b),
                            percentage = teamBPercentage
                        )
                    )
                    animateSet(
                        objectAnimator = objectAnimatorPercentageA,
                        valueAnimator = builderValueAnimatorText(
                            textView = findViewById<AppCompatTextView>(R.id.simple_livescore_card_text_view_progress_vote_team_a),
                            percentage = teamAPercentage
                        )
                    )
                    animateSet(
                        objectAnimator = objectAnimatorPercentageB,
                        valueAnimator = builderValueAnimatorText(
                            textView = findViewById<AppCompatTextView>(R.id.simple_livescore_card_text_view_progress_vote_team_b),
                            percentage = teamBPercentage
                        )
                    )
                    // Later build() calls skip the animations.
                    alreadyAnimate = true
                } else {
                    // Ending an animator that never ran applies its end value at once.
                    builderValueAnimatorSize(
                        view = findViewById<View>(R.id.simple_livescore_card_progress_vote_team_a),
                        percentage = teamAPercentage
                    ).end()
                    builderValueAnimatorSize(
                        view = findViewById<View>(R.id.simple_livescore_card_progress_vote_team_b),
                        percentage = teamBPercentage
                    ).end()
                    builderValueAnimatorText(
                        textView = findViewById<AppCompatTextView>(R.id.simple_livescore_card_text_view_progress_vote_team_a),
                        percentage = teamAPercentage
                    ).end()
                    builderValueAnimatorText(
                        textView = findViewById<AppCompatTextView>(R.id.simple_livescore_card_text_view_progress_vote_team_b),
                        percentage = teamBPercentage
                    ).end()
                }
            }
        }
    }

    // Builds and starts a new set on each call, applying the shared duration and easing to both
    // animators.
    private fun animateSet(objectAnimator: ObjectAnimator, valueAnimator: ValueAnimator) {
        AnimatorSet().apply {
            duration = ANIMATION_TIME
            interpolator = AccelerateDecelerateInterpolator()
            // before() makes the fade-in finish before the width or number starts to change.
            play(objectAnimator).before(valueAnimator)
            start()
        }
    }

    // Animates an integer width from 0 to the team's share of the screen, for example a 1080 px
    // wide screen and 0.6 give a range of 0 to 648 px.
    private fun builderValueAnimatorSize(view: View, percentage: Float): ValueAnimator {
        return ValueAnimator.ofInt(
            0,
            (displayWidth * percentage)
                .roundToInt()
        ).apply {
            // Grows the progress bar width to its share of the screen width
            addUpdateListener {
                // The params are assigned back to the view because setLayoutParams is what
                // requests a new layout; changing the width field alone would not redraw the bar.
                val layoutParams = view.layoutParams
                layoutParams.width = it.animatedValue as Int
                view.layoutParams = layoutParams
            }
        }
    }

    // The final value is the fraction as a rounded whole percent, for example 0.456 times 100 is
    // 45.6, which rounds to 46.
    private fun builderValueAnimatorText(textView: TextView, percentage: Float): ValueAnimator {
        return ValueAnimator.ofInt(
            (percentage * 100)
                .roundToInt()
        ).apply {
            addUpdateListener {
                // Each frame formats the current whole number into the percentage string resource.
                textView.text = context.getString(
                    R.string.simple_live_score_text_view_percentage,
                    it.animatedValue as Int
                )
            }
        }
    }
}
