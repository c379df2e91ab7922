/*
 * Shows the start page fading in, then opens LoginActivity and finishes itself when the fade ends.
 * The back key is ignored, so the end of the animation is the only way this page moves on.
 */
package com.ralnenex.app.activity

import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.ralnenex.app.R

//功能：项目开始页面
class StartActivity : DataLoadActivity() {

    private lateinit var mContent: View
    private lateinit var mImgLoading: ImageView

    private lateinit var mFadeIn: Animation

    override fun init() {
        initView()
        setListener()
    }

    private fun initView() {
        //全屏显示
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        mContent = findViewById(R.id.start_page)
        mImgLoading = findViewById(R.id.start_img_loading)

        //淡入动画
        mFadeIn = AnimationUtils.loadAnimation(this, R.anim.welcome_fade_in)

        mContent.startAnimation(mFadeIn)
    }

    private fun setListener() {
        // The listener is attached right after initView starts the animation, in the same init
        // call, so it is in place before the animation can end.
        mFadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                switch2Next()
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
    }

    private fun switch2Next() {
        switchActivityAndFinish(LoginActivity::class.java, null)
    }

    override fun getLayoutResID(): Int = R.layout.activity_start


    //屏蔽后退键
    override fun onBackPressed() {
    }
}
