/*
 * Checks that LiveScoreType.normalize matches names regardless of case, maps
 * "AUSTRALIAN-RULES-FOOTBALL" to AUSTRALIAN_FOOTBALL, and returns NONE for null or an unknown name
 * such as "cricket".
 */
package com.obrizo.livescorecard

import org.junit.Assert.assertEquals
import org.junit.Test

class LiveScoreTypeTest {
    @Test
    fun normalizeIgnoresCaseAndFallsBackToNone() {
        assertEquals(LiveScoreType.SOCCER, LiveScoreType.normalize("Soccer"))
        assertEquals(LiveScoreType.AUSTRALIAN_FOOTBALL, LiveScoreType.normalize("AUSTRALIAN-RULES-FOOTBALL"))
        assertEquals(LiveScoreType.NONE, LiveScoreType.normalize(null))
        assertEquals(LiveScoreType.NONE, LiveScoreType.normalize("cricket"))
    }
}
