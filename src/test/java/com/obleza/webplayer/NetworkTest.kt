/*
 * Tests the network layer through the app's view models against TestApp's stub content server.
 * Before every test the SPUtils preferences are cleared, so each test starts without a token and
 * the first request has to fetch one. server.calls() is a log of requests such as "POST
 * /api/app/check". The tests note its size before an action and compare only the calls made after
 * that point. One test changes the server's limit rule and puts it back in a finally block, so
 * later tests see the rule unchanged.
 */
package com.obleza.webplayer

import androidx.test.core.app.ApplicationProvider
import app.tools.AppConstants
import com.blankj.utilcode.util.SPUtils
import com.google.gson.JsonArray
import com.obleza.webplayer.base.BaseApplication
import com.obleza.webplayer.network.response.RankingResponse
import network.RetrofitUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import viewmodel.OverseasDramasViewModel
import viewmodel.WebViewModel

/** The network layer through the app's own view models, against the content server in stubs/. */
@RunWith(AppTestRunner::class)
class NetworkTest {
    /**
     * A getter, so every use reads TestApp.server afresh.
     */
    private val server get() = TestApp.server

    @Before
    fun firstStart() {
        // Evaluates the server before the preferences are cleared.
        server
        // No token yet: SPUtils keeps its preferences across the tests of a run
        SPUtils.getInstance().clear(true)
    }

    @Test
    fun tokenThenLimitAnswerForAnUnrestrictedAndARestrictedRule() {
        // Under the server's default rule the caller is not restricted.
        assertFalse(limitAnswer())
        val rule = server.data().getAsJsonObject("limit")
        val countries = rule.get("restrictedCountries")
        // The server flags the caller's country (the app's "c" header)
        rule.add("restrictedCountries", JsonArray().apply { add(RetrofitUtils.getInstance().getCountry(ApplicationProvider.getApplicationContext())) })
        try {
            // Clears the token again so the next load repeats both the token check and the limit
            // call under the changed rule.
            SPUtils.getInstance().clear(true)
            assertTrue(limitAnswer())
        } finally {
            // Puts back the original country list and resets the app's flags, so the restricted
            // state does not leak into later tests.
            rule.add("restrictedCountries", countries)
            BaseApplication.resetFlags()
        }
    }

    @Test
    fun expiredTokenLogsInAgainAndRetriesOnce() {
        val viewModel = OverseasDramasViewModel()
        // The first call fetches the token, so the second call below starts with a token the
        // server knows.
        assertNotNull(rankings(viewModel))
        // Expiring every token makes the next ranking call fail on its token.
        server.expireAllTokens()
        val before = server.calls().size
        assertNotNull(rankings(viewModel))
        // Exactly three calls: the failed ranking request, one token check and one retry, so the
        // retry happens once and not in a loop.
        assertEquals(listOf("POST /api/ranking/nav", "POST /api/app/check", "POST /api/ranking/nav"), server.calls().drop(before))
    }

    @Test
    fun serverErrorShowsItsMessage() {
        var error: String? = null
        // Id 999 makes the server answer with an error; a success callback would set "no error"
        // and fail the equality below.
        OverseasDramasViewModel().loadRankingNavDetail(999, { error = "no error" }, { error = it })
        assertTrue(TestApp.waitFor { error != null })
        assertEquals("榜单不存在", error)
    }

    /** WebPlayerActivity's load from a first start: the token, then the limit answer; true when restricted. */
    private fun limitAnswer(): Boolean {
        val before = server.calls().size
        var done = false
        var error: String? = null
        WebViewModel().doHttpMain({ done = true }, { error = it })
        assertTrue(TestApp.waitFor { done || error != null })
        assertNull(error)
        // The token stored under AppConstants.getAppToken() is 32 characters long after the check
        // call.
        assertEquals(32, SPUtils.getInstance().getString(AppConstants.getAppToken()).length)
        // Other requests made during the load are filtered out; only the order of the check and
        // limit calls is compared.
        assertEquals(listOf("POST /api/app/check", "POST /api/app/limit"),
            server.calls().drop(before).filter { it.startsWith("POST /api/app/check") || it.startsWith("POST /api/app/limit") })
        // BaseApplication.isPrivacyAccepted is returned as the restricted answer that the tests
        // assert on.
        return BaseApplication.isPrivacyAccepted
    }

    private fun rankings(viewModel: OverseasDramasViewModel): RankingResponse? {
        var ranking: RankingResponse? = null
        var error: String? = null
        viewModel.loadRankingNavList({ ranking = it }, { error = it })
        // Waits until either callback runs; an error fails the test before null could be returned.
        assertTrue(TestApp.waitFor { ranking != null || error != null })
        assertNull(error)
        return ranking
    }
}
