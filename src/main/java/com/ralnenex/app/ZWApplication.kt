/*
 * Starts the app: after base setup it initializes MMKV, configures BLE, then calls F.init, whose
 * storage calls need MMKV ready.
 */
package com.ralnenex.app

import android.app.Application
import android.content.Context
import com.clj.fastble.BleManager
import com.tencent.mmkv.MMKV
import com.ralnenex.common.CMApplication

class ZWApplication : CMApplication() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        initBleManager()
        F.init(this)
    }

    private fun initBleManager() {
        // Timeouts are in milliseconds: 60000 to connect, 10000 per operation.
        BleManager.getInstance()
            .enableLog(true)
            .setReConnectCount(1, 5000)
            .setSplitWriteNum(20)
            .setConnectOverTime(60000)
            .setOperateTimeout(10000)
            .init(this)
    }
}
