/*
 * Drives the children screens against the test server: each test logs in, creates children either
 * by posting to the server or through the add screen, and then checks that the server's
 * glassesList and the screen's RecyclerView agree. The list is reached through the main screen's
 * mine tab, so MyChildrenActivity is opened from the intent MainActivity recorded rather than
 * started directly. Region and grade choices go through `choose`, which waits for the wheel dialog
 * that the server's list opens and drags its NumberPicker as a finger would. Server calls run on
 * their own threads, so each check of the screen first waits with `waitFor`.
 */
package com.ralnenex.app

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.ralnenex.app.activity.AddChildActivity
import com.ralnenex.app.activity.ChildDetailActivity
import com.ralnenex.app.activity.MainActivity
import com.ralnenex.app.activity.MyChildrenActivity
import com.ralnenex.app.model.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Issue 8: my children (grid by gender, refresh), adding a child through the pickers, a child's profile with edit and save. */
class ChildrenTest : AppTest() {

    /**
     * Posts a child with fixed Beijing school fields and the given name and sex, as the add screen
     * would, and returns the server's studentId.
     */
    private fun child(token: String, name: String, sex: Int) = post("bindStudent", "token" to token, "province" to "北京市",
        "city" to "北京市", "school" to "实验小学", "grade" to "一年级", "sex" to sex, "glassesName" to name)["studentId"].asString

    /**
     * Reads every child of the token's account from the server, so a test can check what a save
     * stored without relying on the screen.
     */
    private fun children(token: String): List<JsonObject> =
        post("glassesList", "token" to token)["data"].asJsonArray.map { it.asJsonObject }

    /**
     * Reaches the list the way a user does: main screen, then the mine tab, then the children row.
     */
    private fun myChildren(): MyChildrenActivity {
        val main = start(MainActivity::class.java)
        // The idle lets the tab switch settle so that the children row can take the click.
        main.findViewById<View>(R.id.main_tab_mine).performClick(); idle()
        main.findViewById<View>(R.id.mine_ll_children).performClick()
        // Under Robolectric the tap only records an intent, so started(main) must be non-null;
        // open then turns that intent into a running MyChildrenActivity.
        return open(started(main)!!) as MyChildrenActivity
    }

    /**
     * This is the adapter's count, which can be ahead of the laid-out cards, so the tests idle
     * after waiting on it before they read any card.
     */
    private val MyChildrenActivity.count get() = findViewById<RecyclerView>(R.id.my_children_rv_children).adapter!!.itemCount
    /**
     * findViewHolderForAdapterPosition returns null until position i has been laid out, and the !!
     * then fails the test.
     */
    private fun MyChildrenActivity.card(i: Int) =
        findViewById<RecyclerView>(R.id.my_children_rv_children).findViewHolderForAdapterPosition(i)!!.itemView
    private fun View.name() = findViewById<TextView>(R.id.item_children_tv_name).text.toString()
    /**
     * Compares the resource id the gender drawable was created from: item_children_boy_bg for sex
     * 0 and item_children_girl_bg for sex 1 in the tests below.
     */
    private fun View.background() = shadowOf(findViewById<ImageView>(R.id.item_children_img_gender_bg).drawable).createdFromResId

    /** Taps [id], picks [label] in the wheel dialog that the server's list opens, and taps its select button. */
    private fun Activity.choose(id: Int, label: String, grade: Boolean = false) {
        // The grade and region dialogs use different picker ids and select-button ids, and grade
        // switches both.
        val pickerId = if (grade) R.id.select_grade_pv else R.id.select_region_pv
        findViewById<View>(id).performClick()
        // The dialog appears only after the server's list arrives, so this waits for a showing
        // dialog that holds the expected picker, not just for any latest dialog.
        waitFor("picker") { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<View>(pickerId) != null } == true }
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        // pick asserts that the picker ends on label, so a label missing from the server's list
        // fails here.
        pick(dialog.findViewById(pickerId), label)
        dialog.findViewById<View>(if (grade) R.id.select_grade_tv_select else R.id.select_region_tv_select).performClick()
    }

    /**
     * Two children exist before the list opens, so the first load shows both; a third is added
     * later and should appear only after the pull refresh.
     */
    @Test
    fun myChildrenShowsTheGridByGenderAndPullRefreshes() {
        val token = login()
        child(token, "小明", 0)
        child(token, "小红", 1)
        val list = myChildren()
        waitFor("children") { list.count == 2 }
        idle()
        assertEquals("小明", list.card(0).name())
        assertEquals(R.mipmap.item_children_boy_bg, list.card(0).background())
        assertEquals("小红", list.card(1).name())
        assertEquals(R.mipmap.item_children_girl_bg, list.card(1).background())

        // This child is added on the server after the list has loaded, so the count stays at 2
        // until the pull reloads the list.
        child(token, "小刚", 0)
        pullToRefresh(list.findViewById(R.id.ptr_frame_layout))
        waitFor("refreshed") { list.count == 3 }
        idle()
        assertEquals("小刚", list.card(2).name())
    }

    @Test
    fun addChildThroughThePickersSavesItAndTheListShowsIt() {
        val token = login()
        val list = myChildren()
        // The visible empty image shows that the first load finished with no children before one
        // is added.
        waitFor("empty list") { list.findViewById<View>(R.id.my_children_img_empty).visibility == View.VISIBLE }
        list.findViewById<View>(R.id.my_children_btn_add_child).performClick()
        val add = open(started(list)!!) as AddChildActivity

        // Girl is chosen, so the server should store sex as "1" and the card should use the girl
        // background.
        add.findViewById<View>(R.id.add_child_rb_girl).performClick()
        // The province comes first because the city picker depends on it; the next test shows that
        // tapping city with no province gives a toast instead of a picker.
        add.choose(R.id.add_child_tv_province, "广东省")
        add.choose(R.id.add_child_tv_city, "深圳市")
        add.findViewById<EditText>(R.id.add_child_et_school).setText("第一小学")
        add.choose(R.id.add_child_tv_grade, "三年级", grade = true)
        add.findViewById<EditText>(R.id.add_child_et_nickname).setText("小花")
        add.findViewById<View>(R.id.add_child_ll_save).performClick()

        // The save is finished when the hint dialog with its confirm button appears; confirming it
        // should close the add screen.
        waitFor("saved") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.new_hint_btn_confirm) != null }
        val hint = ShadowDialog.getLatestDialog()
        assertEquals("添加成功", hint.findViewById<TextView>(R.id.new_hint_tv_title).text.toString())
        hint.findViewById<View>(R.id.new_hint_btn_confirm).performClick()
        assertTrue(add.isFinishing)

        // single() also fails if the save created more than one child.
        val saved = children(token).single()
        assertEquals(listOf("1", "广东省", "深圳市", "第一小学", "三年级", "小花"),
            listOf("sex", "province", "city", "school", "grade", "glassesName").map { saved[it].asString })
        // The list screen is still open behind the add screen and shows the new child without a
        // pull.
        waitFor("listed") { list.count == 1 }
        idle()
        assertEquals("小花", list.card(0).name())
        assertEquals(R.mipmap.item_children_girl_bg, list.card(0).background())
    }

    /** Each missing field is refused with its message, in the screen's order; a new province clears the city. */
    @Test
    fun addChildRefusesEachMissingField() {
        // The refusals are all local: the idle and the empty server list at the end check that no
        // save ever reached the server.
        val token = login()
        val add = start(AddChildActivity::class.java)
        fun save(): String? {
            add.findViewById<View>(R.id.add_child_ll_save).performClick()
            return toast()
        }
        // With nothing filled in, the first refusal is the city message, not the province one.
        assertEquals("请选择城市", save())
        add.findViewById<View>(R.id.add_child_tv_city).performClick()
        // Tapping city before any province gives the province message instead of opening a picker.
        assertEquals("请选择省份", toast())
        add.choose(R.id.add_child_tv_province, "北京市")
        assertEquals("请选择城市", save())
        add.choose(R.id.add_child_tv_city, "北京市")
        assertEquals("请填写学校", save())
        add.findViewById<EditText>(R.id.add_child_et_school).setText("实验小学")
        assertEquals("请选择年级", save())
        add.choose(R.id.add_child_tv_grade, "一年级", grade = true)
        assertEquals("请填写昵称", save())
        add.findViewById<EditText>(R.id.add_child_et_nickname).setText("小明")
        // The nickname is filled in first, so the next refusal can only come from the city that
        // the new province clears.
        add.choose(R.id.add_child_tv_province, "上海市")
        assertEquals("", add.text(R.id.add_child_tv_city))
        assertEquals("请选择城市", save())
        // Half a second lets any request that was wrongly started reach the server before the list
        // is checked.
        idle(500)
        assertTrue(children(token).isEmpty())
        assertFalse(add.isFinishing)
    }

    @Test
    fun childProfileEditsAndSavesToTheServerAndScreen() {
        val token = login()
        child(token, "小红", 1)
        val list = myChildren()
        waitFor("children") { list.count == 1 }
        idle()
        list.card(0).performClick()
        val detail = open(started(list)!!) as ChildDetailActivity
        waitFor("profile") { detail.text(R.id.child_detail_et_nickname) == "小红" }
        assertEquals(listOf("小红", "北京市", "北京市", "实验小学", "一年级"), listOf(R.id.child_detail_tv_glass_name,
            R.id.child_detail_tv_province, R.id.child_detail_tv_city, R.id.child_detail_et_school, R.id.child_detail_tv_grade)
            .map { detail.text(it) })
        assertTrue(detail.findViewById<RadioButton>(R.id.child_detail_rb_girl).isChecked)

        // Edit mode shows the save button and makes the fields focusable; saving should switch
        // both back.
        detail.findViewById<View>(R.id.child_detail_ll_edit).performClick()
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.child_detail_ll_save).visibility)
        assertTrue(detail.findViewById<EditText>(R.id.child_detail_et_nickname).isFocusable)
        detail.findViewById<View>(R.id.child_detail_rb_boy).performClick()
        // The same city is chosen again through its picker, so only the sex, grade and nickname
        // change.
        detail.choose(R.id.child_detail_tv_city, "北京市")
        detail.choose(R.id.child_detail_tv_grade, "初一", grade = true)
        detail.findViewById<EditText>(R.id.child_detail_et_nickname).setText("小草")
        detail.findViewById<View>(R.id.child_detail_ll_save).performClick()

        // The edit button showing again marks the end of the save and the return to view mode.
        waitFor("saved") { detail.findViewById<View>(R.id.child_detail_ll_edit).visibility == View.VISIBLE }
        val saved = children(token).single()
        assertEquals(listOf("0", "北京市", "北京市", "实验小学", "初一", "小草"),
            listOf("sex", "province", "city", "school", "grade", "glassesName").map { saved[it].asString })
        assertEquals("初一", detail.text(R.id.child_detail_tv_grade))
        assertEquals("小草", detail.text(R.id.child_detail_et_nickname))
        assertFalse(detail.findViewById<EditText>(R.id.child_detail_et_nickname).isFocusable)
        // The list screen behind picks up the new name without a pull, so the test waits for it.
        waitFor("list updated") { list.card(0).name() == "小草" }
    }

    /** Locked until edit; an emptied field or a failed save keeps the server as it was and the screen in edit mode. */
    @Test
    fun childProfileIsLockedUntilEditAndKeepsEditingOnARefusedOrFailedSave() {
        val token = login()
        val id = child(token, "小红", 1)
        // The Device parcel carries only studentId, name and sex; the school comes from the
        // server's profile, which the wait on the school field checks.
        val detail = start(ChildDetailActivity::class.java,
            Bundle().apply { putParcelable("device", Device(studentId = id, glassName = "小红", sex = 1)) })
        waitFor("profile") { detail.text(R.id.child_detail_et_school) == "实验小学" }
        // Before edit, tapping the province opens no dialog, and the sex buttons and school field
        // stay locked.
        detail.findViewById<View>(R.id.child_detail_tv_province).performClick()
        idle(500)
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(detail.findViewById<View>(R.id.child_detail_rb_boy).isEnabled)
        assertFalse(detail.findViewById<EditText>(R.id.child_detail_et_school).isFocusable)

        detail.findViewById<View>(R.id.child_detail_ll_edit).performClick()
        assertTrue(detail.findViewById<View>(R.id.child_detail_rb_boy).isEnabled)
        // An emptied school is refused on the screen with a toast, and the server keeps the old
        // school.
        detail.findViewById<EditText>(R.id.child_detail_et_school).setText("")
        detail.findViewById<View>(R.id.child_detail_ll_save).performClick()
        assertEquals("请填写学校", toast())
        assertEquals("实验小学", children(token).single()["school"].asString)

        detail.findViewById<EditText>(R.id.child_detail_et_school).setText("第二小学")
        // With the server stopped the save request fails; the screen shows request_error and stays
        // in edit mode with its fields still editable.
        server.stop()
        detail.findViewById<View>(R.id.child_detail_ll_save).performClick()
        waitFor("error toast") { toast() == detail.getString(R.string.request_error) }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.child_detail_ll_save).visibility)
        assertTrue(detail.findViewById<EditText>(R.id.child_detail_et_school).isFocusable)
    }
}
