/*
 * Hosts three tab fragments, switched through a RadioGroup. All three are created in initView, but
 * only headlines is added at first. Each other tab's fragment is added the first time that tab is
 * chosen and later just shown or hidden, so it keeps its views. mCurrentFragment tracks the
 * visible fragment and mCurrentCheckedId the tab. Back press reads the tab: away from headlines it
 * returns to headlines, and on headlines it needs two presses within two seconds to exit.
 */
package com.ralnenex.app.activity

import android.os.Handler
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import com.ralnenex.app.R
import com.ralnenex.app.fragment.DevicesFragment
import com.ralnenex.app.fragment.HeadlinesFragment
import com.ralnenex.app.fragment.MineFragment
import java.util.Timer
import java.util.TimerTask
import kotlin.system.exitProcess

/**
 * 主页面，承载了头条、设备、我的三个页面
 */
class MainActivity : CheckVersionActivity(), RadioGroup.OnCheckedChangeListener {

    /**
     * Starts at headlines to match the fragment added in initView.
     */
    private var mCurrentCheckedId = R.id.main_tab_headlines

    private lateinit var mRadioGroup: RadioGroup
    private lateinit var mHeadlinesFragment: HeadlinesFragment
    private lateinit var mDevicesFragment: DevicesFragment
    private lateinit var mMineFragment: MineFragment
    private lateinit var mCurrentFragment: Fragment

    /**
     * Set by the first back press and cleared by a Timer after 2000 ms.
     */
    private var isExit = false

    override fun init() {
        initView()
        setListener()
        checkVersion() // 父类中的检测更新接口
    }

    override fun getLayoutResID(): Int {
        return R.layout.activity_main
    }

    private fun initView() {
        mRadioGroup = findViewById<RadioGroup>(R.id.main_tab_rg)

        mHeadlinesFragment = HeadlinesFragment()
        mDevicesFragment = DevicesFragment()
        mMineFragment = MineFragment()

        val ft = supportFragmentManager.beginTransaction()
        // Fragments restored in the frame after a recreation (e.g. rotation) give way to the new ones.
        supportFragmentManager.fragments.filter { it.id == R.id.main_content_frame }.forEach { ft.remove(it) }
        ft.add(R.id.main_content_frame, mHeadlinesFragment).commit()
        mCurrentFragment = mHeadlinesFragment
    }

    private fun setListener() {
        mRadioGroup.setOnCheckedChangeListener(this)
    }

    /**
     * Also runs when switch2Index checks the headlines button, so going back uses the same
     * switchContent path.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.main_tab_headlines -> {
                switchContent(mHeadlinesFragment)
            }

            R.id.main_tab_devices -> {
                switchContent(mDevicesFragment)
            }

            R.id.main_tab_mine -> {
                switchContent(mMineFragment)
            }
        }
        mCurrentCheckedId = checkedId
    }

    /**
     * Picking the current fragment again does nothing. commitAllowingStateLoss lets the switch run
     * even after state is saved, instead of throwing.
     */
    private fun switchContent(to: Fragment) {
        if (mCurrentFragment != to) {
            val transaction = supportFragmentManager.beginTransaction()
            if (to.isAdded) {
                transaction.hide(mCurrentFragment).show(to).commitAllowingStateLoss()
            } else {
                transaction.hide(mCurrentFragment).add(R.id.main_content_frame, to).commitAllowingStateLoss()
            }
            mCurrentFragment = to
        }
    }

    /**
     * 返回键：不在头条页时切回头条页，否则按两次退出
     */
    override fun onBackPressed() {
        if (mCurrentCheckedId == R.id.main_tab_headlines) {
            exitBy2Click()
        } else {
            switch2Index()
        }
    }

    private fun switch2Index() {
        findViewById<RadioButton>(R.id.main_tab_headlines).isChecked = true
    }

    /**
     * 两秒内连按两次返回键退出
     */
    private fun exitBy2Click() {
        if (isExit) {
            exit()
        } else {
            isExit = true

            showToast(R.string.press_again_to_exit)
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    isExit = false
                }
            }, 2000)
        }
    }


    private fun exit() {
        finish()
        // Finishes the activity first, then ends the process with status 0 one second later.
        Handler().postDelayed({
            exitProcess(0)
        }, 1000)
    }


}
