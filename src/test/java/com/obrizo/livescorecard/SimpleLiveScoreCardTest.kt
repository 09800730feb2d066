/*
 * Exercises SimpleLiveScoreCard under Robolectric. Each test puts a card in a freshly set-up
 * activity, sets values through its chained setters, calls build(), and reads the child views back
 * by id. Small extension helpers turn lists of ids into visibilities, texts, bar colours and bar
 * widths, in team A then team B order. Time is driven by hand: idle() advances the main looper's
 * clock so that posted work and animations run. The image test pairs idle() with real sleeps while
 * Glide fetches from a local HTTP server, and the last test saves and restores hierarchy state
 * between two cards that share one id.
 */
package com.obrizo.livescorecard

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class SimpleLiveScoreCardTest {
    /**
     * Team A's id comes first in each of these lists, so every helper result reads as [team A,
     * team B].
     */
    private val buttons = listOf(
        R.id.simple_livescore_card_button_vote_team_a,
        R.id.simple_livescore_card_button_vote_team_b
    )
    private val bars = listOf(
        R.id.simple_livescore_card_progress_vote_team_a,
        R.id.simple_livescore_card_progress_vote_team_b
    )
    private val percentages = listOf(
        R.id.simple_livescore_card_text_view_progress_vote_team_a,
        R.id.simple_livescore_card_text_view_progress_vote_team_b
    )
    private val checks = listOf(
        R.id.simple_livescore_card_image_view_check_team_a,
        R.id.simple_livescore_card_image_view_check_team_b
    )
    private val shields = listOf(
        R.id.simple_livescore_card_image_view_shield_team_a,
        R.id.simple_livescore_card_image_view_shield_team_b
    )
    /**
     * An IntArray in name, score, name, score order, so it can be spread straight into the vararg
     * texts(); the List fields need toIntArray() for that.
     */
    private val namesAndScores = intArrayOf(
        R.id.simple_livescore_card_text_view_name_team_a,
        R.id.simple_livescore_card_text_view_score_team_a,
        R.id.simple_livescore_card_text_view_name_team_b,
        R.id.simple_livescore_card_text_view_score_team_b
    )

    /**
     * Setting the card as the content of a set-up Activity attaches it to a window, so it is
     * measured and laid out, which barWidths() relies on.
     */
    private fun card(): SimpleLiveScoreCard {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return SimpleLiveScoreCard(activity).also { activity.setContentView(it) }
    }

    /**
     * Advances the main looper's clock by millis and runs every task and animation frame due in
     * that span, without sleeping the thread.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun SimpleLiveScoreCard.visibility(ids: List<Int>) = ids.map { findViewById<View>(it).visibility }

    private fun SimpleLiveScoreCard.texts(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }

    /**
     * Throws ClassCastException if a bar's background is anything but a ColorDrawable, so this
     * helper also pins how the bars are painted.
     */
    private fun SimpleLiveScoreCard.barColors() = bars.map { (findViewById<View>(it).background as ColorDrawable).color }

    private fun SimpleLiveScoreCard.barWidths() = bars.map { findViewById<View>(it).width }

    private fun color(id: Int) = ContextCompat.getColor(RuntimeEnvironment.getApplication(), id)

    @Test
    fun placedInCodeOrByAHostLayoutInEitherKindOfActivity() {
        // Maps each child id to the class it must be an instance of; the bars are checked only as
        // View, so any View subclass passes.
        val views = (shields + checks).associateWith { AppCompatImageView::class.java } +
            (namesAndScores.toList() + percentages).associateWith { AppCompatTextView::class.java } +
            buttons.associateWith { AppCompatButton::class.java } +
            bars.associateWith { View::class.java }
        val plain = Robolectric.buildActivity(Activity::class.java).setup().get()
        val compat = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light) }
            .setup().get()
        for (activity in listOf(plain, compat)) {
            val inCode = SimpleLiveScoreCard(activity)
            // An empty attribute set drives the two-argument constructor that layout inflation
            // calls.
            val byLayout = SimpleLiveScoreCard(activity, Robolectric.buildAttributeSet().build())
            for (card in listOf(inCode, byLayout)) {
                views.forEach { (id, type) -> assertTrue(type.isInstance(card.findViewById(id))) }
                // The card itself must be the click listener of both vote buttons.
                buttons.forEach { assertSame(card, shadowOf(card.findViewById<View>(it)).onClickListener) }
            }
        }
    }

    @Test
    fun showsShieldsFromUrlsNamesAndScores() {
        val png = ByteArrayOutputStream()
            .also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
            .toByteArray()
        // Port 0 lets the system pick a free port on the loopback address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path gets the same PNG with status 200 and its exact length, so both shield URLs
        // resolve.
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            // The URL is built from the address actually bound, since the port is known only after
            // create().
            val url = "http://${server.address.address.hostAddress}:${server.address.port}"
            val card = card().teamAPhoto("$url/a.png").teamAAbbreviation("ARS").teamAScore(2)
                .teamBPhoto("$url/b.png").teamBAbbreviation("CHE").teamBScore(null)
            card.build()
            val images = shields.map { card.findViewById<ImageView>(it) }
            // Glide works on its own threads and delivers on the main looper, so the loop
            // alternates a real sleep with a 20 ms looper advance until both shields have a
            // drawable or 10 s pass.
            val deadline = System.currentTimeMillis() + 10_000
            while (images.any { it.drawable == null } && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                idle(20)
            }
            images.forEach { assertTrue(it.drawable is BitmapDrawable) }
            // A null score is shown as "0", as team B's entry shows.
            assertEquals(listOf("ARS", "2", "CHE", "0"), card.texts(*namesAndScores))

            // An empty or null abbreviation hides its name; a null URL leaves the shield empty.
            card.teamAAbbreviation("").teamBAbbreviation(null).teamAPhoto(null).build()
            // Lets the main-looper work from the second build(), including clearing team A's
            // shield, run before anything is checked.
            idle(100)
            assertEquals(
                listOf(View.GONE, View.GONE),
                card.visibility(
                    listOf(
                        R.id.simple_livescore_card_text_view_name_team_a,
                        R.id.simple_livescore_card_text_view_name_team_b
                    )
                )
            )
            // Only team A's URL was set to null, so only its shield is checked for being empty.
            assertNull(images[0].drawable)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun eachCheckFollowsItsOwnTeamsVote() {
        // The two flags are set opposite and then swapped, so a check tied to the wrong team's
        // flag fails one of the two asserts.
        val card = card().teamAVoted(true).teamBVoted(false)
        card.build()
        assertEquals(listOf(View.VISIBLE, View.GONE), card.visibility(checks))
        card.teamAVoted(false).teamBVoted(true).build()
        assertEquals(listOf(View.GONE, View.VISIBLE), card.visibility(checks))
    }

    @Test
    fun votingOffHidesButtonsAndResultsWhateverWasVoted() {
        val card = card().teamAVoted(true).enableVote(false)
        card.build()
        // Six states: two buttons, two bars and two percentage texts, all GONE even though team A
        // voted.
        assertEquals(List(6) { View.GONE }, card.visibility(buttons + bars + percentages))
    }

    @Test
    fun votingOpenShowsOnlyTheButtons() {
        val card = card().enableVote(true)
        card.build()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), card.visibility(buttons))
        assertEquals(List(4) { View.GONE }, card.visibility(bars + percentages))
    }

    @Test
    fun resultsReplaceTheButtonsAndAnimateOnce() {
        val card = card().enableVote(true).teamAVoted(true).teamAPercentage(0.62F).teamBPercentage(0.38F)
        card.build()
        assertEquals(listOf(View.GONE, View.GONE), card.visibility(buttons))
        assertEquals(List(4) { View.VISIBLE }, card.visibility(bars + percentages))
        // The voted team's bar takes celurean and the other bar river_bed.
        assertEquals(
            listOf(
                color(R.color.simple_livescore_card_celurean),
                color(R.color.simple_livescore_card_river_bed)
            ),
            card.barColors()
        )
        idle(1700)
        val width = card.resources.displayMetrics.widthPixels
        // Each final width is that team's share of the screen width, rounded: on a 480-pixel
        // screen, 0.62 gives 297.6, rounded to 298, and 0.38 gives 182.4, rounded to 182.
        val shares = listOf((width * 0.62F).roundToInt(), (width * 0.38F).roundToInt())
        assertEquals(shares, card.barWidths())
        // Shares show as whole percentages, so 0.62 gives "62%".
        assertEquals(listOf("62%", "38%"), card.texts(*percentages.toIntArray()))

        // A second build() sets the new shares at once, without animating again.
        card.teamAPercentage(0.1F).teamBPercentage(0.9F).build()
        // Only 20 ms of looper time pass, against 1700 ms the first time, so matching widths show
        // that the new shares were applied without a fresh animation.
        idle(20)
        assertEquals(listOf((width * 0.1F).roundToInt(), (width * 0.9F).roundToInt()), card.barWidths())
        assertEquals(listOf("10%", "90%"), card.texts(*percentages.toIntArray()))
    }

    @Test
    fun aTieGivesBothBarsTheOtherColour() {
        // Team B voted, yet with a 0.5 tie both bars get river_bed and neither gets celurean.
        val card = card().enableVote(true).teamBVoted(true).teamAPercentage(0.5F).teamBPercentage(0.5F)
        card.build()
        val riverBed = color(R.color.simple_livescore_card_river_bed)
        assertEquals(listOf(riverBed, riverBed), card.barColors())
    }

    @Test
    fun voteTapsReachTheListenerWithTheirButton() {
        val card = card().enableVote(true)
        card.build()
        val (buttonA, buttonB) = buttons.map { card.findViewById<View>(it) }
        // With no listener the tap is dropped.
        buttonA.performClick()
        val tapped = mutableListOf<View?>()
        // The listener is set after build() and later taps still reach it, so click() takes effect
        // without another build().
        card.click { tapped.add(it) }
        buttonA.performClick()
        buttonB.performClick()
        // Each tap passes its own button view to the listener, in the order tapped.
        assertEquals(listOf(buttonA, buttonB), tapped)
    }

    @Test
    fun savedStateBringsBackValuesAndViewsWithoutAnimatingAgain() {
        // Every setter gets a value so that the saved Bundle holds every field the card saves.
        val card = card().teamAId("a").teamAAbbreviation("ARS").teamAScore(2).teamAVoted(true)
            .teamACount(62).teamAPercentage(0.62F).teamBId("b").teamBPhoto(null)
            .teamBAbbreviation("CHE").teamBScore(1).teamBCount(38).teamBPercentage(0.38F)
            .totalVote(100).enableVote(true)
        // saveHierarchyState stores a view's state under its id, and a view without an id saves
        // nothing, so both cards use 42.
        card.id = 42
        card.build()
        idle(1700)
        // The restored card is a fresh card in a new activity and is never built, so its texts and
        // visibilities come from the restored state alone.
        val restored = card().apply {
            id = 42
            restoreHierarchyState(SparseArray<Parcelable>().also { card.saveHierarchyState(it) })
        }
        // Comparing the value maps of both cards makes any field lost in the round trip show as a
        // map difference.
        assertEquals(savedValues(card), savedValues(restored))
        assertEquals(listOf("ARS", "2", "CHE", "1"), restored.texts(*namesAndScores))
        assertEquals(listOf(View.VISIBLE, View.GONE), restored.visibility(checks))
        assertEquals(listOf(View.GONE, View.GONE), restored.visibility(buttons))
        // 20 ms is enough for the restored bars to match the original widths, so no full animation
        // is replayed.
        idle(20)
        assertEquals(card.barWidths(), restored.barWidths())
        assertEquals(listOf("62%", "38%"), restored.texts(*percentages.toIntArray()))
    }

    // Every value that the card saves, but the nested superclass state.
    private fun savedValues(card: SimpleLiveScoreCard): Map<String, Any?> {
        // The card's entry is read by its id and cast to Bundle, so the test fails if the card
        // saves another Parcelable type.
        val state = SparseArray<Parcelable>().also { card.saveHierarchyState(it) }[card.id] as Bundle
        // Bundle.get(String) is deprecated, hence the suppression; it returns each value whatever
        // its type.
        @Suppress("DEPRECATION")
        return state.keySet().associateWith { state.get(it) }.filterValues { it !is Parcelable }
    }
}
