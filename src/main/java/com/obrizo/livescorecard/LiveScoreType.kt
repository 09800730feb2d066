package com.obrizo.livescorecard

import androidx.annotation.Keep

/**
 * Stops code shrinking from removing or renaming these constants.
 */
@Keep
internal enum class LiveScoreType(val value: String) {
    SOCCER("soccer"),
    AUSTRALIAN_FOOTBALL("australian-rules-football"),
    BASKETBALL("basketball"),
    FOOTBALL("football"),
    HOCKEY("hockey"),
    RUGBY("rugby"),
    NONE("none");

    companion object {
        /**
         * Matches ignoring case; null or unrecognised strings return NONE, so callers never
         * receive null.
         */
        fun normalize(provider: String?): LiveScoreType {
            return when(provider?.toLowerCase()) {
                SOCCER.value -> SOCCER
                AUSTRALIAN_FOOTBALL.value -> AUSTRALIAN_FOOTBALL
                BASKETBALL.value -> BASKETBALL
                FOOTBALL.value -> FOOTBALL
                HOCKEY.value -> HOCKEY
                RUGBY.value -> RUGBY
                else -> NONE
            }
        }
    }
}
