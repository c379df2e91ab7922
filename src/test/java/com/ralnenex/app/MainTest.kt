/*
 * Drives MainActivity under Robolectric against StubServer, covering tab switching and Back, the
 * headline banner's turns, paged news loading and pull-to-refresh, failures with the server
 * stopped or the network removed, and opening a news item. Each test logs in through main(), then
 * moves the main looper with idle and polls with waitFor for results that depend on the network.
 * Expected titles are fetched from the same server with post, so the list is compared with what
 * the server returns rather than with fixed data.
 */
package com.ralnenex.app

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ralnenex.app.activity.HeadlineDetailActivity
import com.ralnenex.app.activity.MainActivity
import com.ralnenex.app.fragment.DevicesFragment
import com.ralnenex.app.fragment.HeadlinesFragment
import com.ralnenex.app.fragment.MineFragment
import com.ralnenex.common.view.convenientbanner.ConvenientBanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** Issue 7: the main tabs with Back, the headlines (banner, news pages, refresh) and a news item. */
class MainTest : AppTest() {

    /**
     * login() runs before start, so MainActivity opens with a stored login in place.
     */
    private fun main(): MainActivity {
        login()
        return start(MainActivity::class.java)
    }

    private fun MainActivity.tab(id: Int) = findViewById<RadioButton>(id)
    /**
     * single throws unless exactly one fragment is visible, so every call also asserts that only
     * one tab's fragment shows.
     */
    private fun MainActivity.shown() = supportFragmentManager.fragments.single { !it.isHidden }
    private val MainActivity.list get() = findViewById<RecyclerView>(R.id.headlines_rv_headline)
    /**
     * The !! assumes the list already has its adapter.
     */
    private val MainActivity.count get() = list.adapter!!.itemCount

    /** Scrolls the news list to its end, as a finger would. */
    private fun MainActivity.scrollToEnd() {
        // 100000 px is far more than the list's height, so one call reaches the last row. idle
        // then lets the work posted by the scroll run.
        list.scrollBy(0, 100000)
        idle()
    }

    /**
     * RecyclerView binds only the rows in view, so each position is scrolled into view and the
     * looper idled before its view holder is read. The !! fails if that row was not laid out.
     */
    private fun MainActivity.titles() = (0 until count).map { i ->
        list.scrollToPosition(i)
        idle()
        list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.item_headline_tv_title).text.toString()
    }

    /**
     * Pages are requested in the order given, with an empty title filter, and their titles are
     * flattened. The list grows to 5, 10 and 12 rows, so serverTitles(1, 2, 3) is five, five and
     * two titles.
     */
    private fun serverTitles(vararg pages: Int) = pages.flatMap { page ->
        post("getInformations", "title" to "", "page" to page)["page"].asJsonObject["list"].asJsonArray
            .map { it.asJsonObject["title"].asString }
    }

    @Test
    fun tabsStartOnHeadlinesSwitchOnceCreatedAndBackReturnsThenHints() {
        val main = main()
        assertTrue(main.tab(R.id.main_tab_headlines).isChecked)
        assertTrue(main.shown() is HeadlinesFragment)
        main.tab(R.id.main_tab_devices).performClick(); idle()
        val devices = main.shown()
        assertTrue(devices is DevicesFragment)
        main.tab(R.id.main_tab_mine).performClick(); idle()
        assertTrue(main.shown() is MineFragment)
        main.tab(R.id.main_tab_devices).performClick(); idle()
        // assertSame shows the devices fragment is kept and reshown rather than recreated. A count
        // of 3 shows each tab's fragment was created once.
        assertSame(devices, main.shown())
        assertEquals(3, main.supportFragmentManager.fragments.size)

        // Back on a tab other than headlines returns to headlines instead of leaving.
        main.onBackPressed(); idle()
        assertTrue(main.tab(R.id.main_tab_headlines).isChecked)
        assertTrue(main.shown() is HeadlinesFragment)

        // Back on the headlines tab only shows the hint; the activity stays open.
        main.onBackPressed(); idle()
        assertEquals(main.getString(R.string.press_again_to_exit), toast())
        assertFalse(main.isFinishing)
    }

    /** A second Back after the two seconds is a first press again: the hint, no exit (a press within them exits the process). */
    @Test
    fun backHintLastsTwoSeconds() {
        val main = main()
        main.onBackPressed(); idle()
        Thread.sleep(3000) // MainActivity's java.util.Timer runs on the real clock
        main.onBackPressed(); idle()
        // Both presses showed a toast, so the second counted as a first press.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(main.getString(R.string.press_again_to_exit), toast())
        assertFalse(main.isFinishing)
    }

    @Test
    fun headlinesTurnBannersAndPageNewsToTheEndThenRefresh() {
        val main = main()
        // The banner's first child is taken as its ViewPager.
        val pager = main.findViewById<ConvenientBanner<*>>(R.id.headlines_convenient_banner).getChildAt(0) as ViewPager
        // The adapter appears only once the banner data has arrived from the server.
        waitFor("banners") { pager.adapter != null }
        assertEquals(post("", "type" to 0)["data"].asJsonArray.size(), pager.adapter!!.count)
        assertEquals(0, pager.currentItem)
        // idle(5000) advances looper time, which drives the banner's turns without real waiting.
        idle(5000)
        assertEquals(1, pager.currentItem)
        idle(5000)
        assertEquals(0, pager.currentItem)

        waitFor("first page") { main.count == 5 }
        assertEquals(serverTitles(1), main.titles())
        main.scrollToEnd()
        waitFor("second page") { main.count == 10 }
        main.scrollToEnd()
        waitFor("third page") { main.count == 12 }
        assertEquals(serverTitles(1, 2, 3), main.titles())

        // The list is scrolled to its top first, where a pull gesture starts a refresh.
        main.list.scrollToPosition(0); idle()
        pullToRefresh(main.findViewById(R.id.ptr_frame_layout))
        // The refresh replaces the twelve rows with page 1 instead of appending to them.
        waitFor("first page again") { main.count == 5 }
        assertEquals(serverTitles(1), main.titles())
    }

    /** No request past the server's last page; a failed refresh or a load-more without network keeps the list, and the
     *  next load-more asks for the page that failed. */
    @Test
    fun headlinesStopAtTheLastPageAndKeepTheListOnFailure() {
        val main = main()
        waitFor("first page") { main.count == 5 }
        main.scrollToEnd()
        waitFor("second page") { main.count == 10 }
        main.scrollToEnd()
        waitFor("third page") { main.count == 12 }

        // With the server down after the last page, a further load-more must send nothing. A
        // request would fail and show a toast, so a count of zero shows none was made.
        server.stop()
        main.scrollToEnd()
        // The real-time sleep gives a request on another thread time to fail before the looper
        // runs.
        Thread.sleep(300); idle()
        assertEquals(0, ShadowToast.shownToastCount())

        main.list.scrollToPosition(0); idle()
        pullToRefresh(main.findViewById(R.id.ptr_frame_layout))
        waitFor("error toast") { toast() == main.getString(R.string.request_error) }
        // A failed refresh leaves all twelve rows in place.
        assertEquals(12, main.count)

        // A new server is started on port 18080 and held in server.
        server = StubServer(18080).apply { start() }
        pullToRefresh(main.findViewById(R.id.ptr_frame_layout))
        waitFor("first page again") { main.count == 5 }
        // ShadowToast is cleared so that toast() reports only what follows.
        ShadowToast.reset()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // With no active network, load-more fails at once: the toast is checked without waitFor,
        // and the list stays at page 1.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        main.scrollToEnd()
        assertEquals(main.getString(R.string.request_error), toast())
        assertEquals(serverTitles(1), main.titles())

        shadowOf(connectivity).setActiveNetworkInfo(network)
        // The list is already at its end, so it is moved to the top first to make the next
        // scrollToEnd a real scroll.
        main.list.scrollToPosition(0); idle()
        main.scrollToEnd()
        waitFor("second page") { main.count == 10 }
        // Page 2, the page that failed, is requested rather than page 3.
        assertEquals(serverTitles(1, 2), main.titles())
    }

    @Test
    fun newsItemOpensItsTitleAndHtmlBody() {
        val main = main()
        waitFor("first page") { main.count == 5 }
        // This is the second item of page 1, the same row the click below opens.
        val news = post("getInformations", "title" to "", "page" to 1)["page"].asJsonObject["list"].asJsonArray[1].asJsonObject
        main.list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The intent started by the click is opened as the detail activity.
        val detail = open(started(main)!!) as HeadlineDetailActivity
        assertEquals(news["title"].asString, detail.findViewById<TextView>(R.id.headline_detail_tv_title).text.toString())
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call.
        val html = shadowOf(detail.findViewById<WebView>(R.id.headline_detail_webview)).lastLoadDataWithBaseURL
        assertEquals("text/html", html.mimeType)
        // The content is wrapped in a body element inside a larger HTML page.
        assertTrue(html.data.contains("<body>" + news["content"].asString + "</body>"))
    }
}
