/*
 * Runs a host activity that builds a SimpleLiveScoreCard in code with voting on and a listener
 * that toasts the voted team. It then checks under Robolectric that team B's abbreviation is shown
 * and that tapping team B's vote button reaches that listener.
 */
package com.obrizo.livescorecard

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

// The README's example, but for the shields' URLs, which point at no server here.
class MatchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val card = SimpleLiveScoreCard(this)
        setContentView(card)
        card.teamAPhoto(null)
            .teamAAbbreviation("ARS")
            .teamAScore(2)
            .teamBPhoto(null)
            .teamBAbbreviation("CHE")
            .teamBScore(1)
            .enableVote(true)
            .click { button ->
                val team = if (button.id == R.id.simple_livescore_card_button_vote_team_a) "ARS" else "CHE"
                // Team A's button id picks "ARS"; any other button passed to the listener counts
                // as "CHE".
                Toast.makeText(this, "Voted $team", Toast.LENGTH_SHORT).show()
            }
            .build()
    }
}

@RunWith(RobolectricTestRunner::class)
class ReadmeExampleTest {
    @Test
    fun hostActivityShowsTheMatchAndHearsVotes() {
        // The AppCompat theme is set before setup() because AppCompatActivity needs one when it is
        // created.
        val activity = Robolectric.buildActivity(MatchActivity::class.java)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light) }
            .setup().get()
        assertEquals("CHE", activity.findViewById<TextView>(R.id.simple_livescore_card_text_view_name_team_b).text)
        activity.findViewById<View>(R.id.simple_livescore_card_button_vote_team_b).performClick()
        // ShadowToast records each toast shown, so the latest text shows that the tap went through
        // the listener.
        assertEquals("Voted CHE", ShadowToast.getTextOfLatestToast())
    }
}
