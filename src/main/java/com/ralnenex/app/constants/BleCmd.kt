/*
 * Defines the byte sequences the app writes to the device over Bluetooth, one fixed array per
 * command. Entries commented as getters start with 0x01, and setters, calibration and clearing
 * start with 0x02. A setting's getter and setters share the second byte, and its four-byte setters
 * differ only in the last byte. Some entries carry identical bytes under different names, so the
 * device receives the same command for either.
 */
package com.ralnenex.app.constants

/**
 * 蓝牙控制指令
 */
enum class BleCmd(var byteArray: ByteArray) {
    /**
     * byteArray is a var holding a mutable array shared by every user of the constant, so writing
     * into it or reassigning it alters the command for all later sends.
     */
    POWER_GET(byteArrayOf(0x01, 0x01)),//获取电量
    DISTANCE_GET(byteArrayOf(0x01, 0x02)),//获取距离模式
    DISTANCE_SET_MODE_S(byteArrayOf(0x02, 0x02, 0x01, 0x00)),//设置距离模式-关闭
    DISTANCE_SET_MODE_1(byteArrayOf(0x02, 0x02, 0x01, 0x01)),//设置距离模式-一级
    DISTANCE_SET_MODE_2(byteArrayOf(0x02, 0x02, 0x01, 0x02)),//设置距离模式-二级
    DISTANCE_SET_MODE_3(byteArrayOf(0x02, 0x02, 0x01, 0x03)),//设置距离模式-三级
    DISTANCE_SET_MODE_4(byteArrayOf(0x02, 0x02, 0x01, 0x04)),//设置距离模式-四级

    MOTOR_VIBRATE_GET(byteArrayOf(0x01, 0x05)),//获取马达震动开关
    MOTOR_VIBRATE_SET_ON(byteArrayOf(0x02, 0x05, 0x01, 0x01)),//设置马达震动-开启
    MOTOR_VIBRATE_SET_OFF(byteArrayOf(0x02, 0x05, 0x01, 0x02)),//设置马达震动-关闭

    MOTOR_VIBRATE_MODE_GET(byteArrayOf(0x01, 0x03)),//获取马达震动模式
    MOTOR_VIBRATE_SET_MODE_1(byteArrayOf(0x02, 0x03, 0x01, 0x01)),//设置马达震动模式-模式1
    MOTOR_VIBRATE_SET_MODE_2(byteArrayOf(0x02, 0x03, 0x01, 0x02)),//设置马达震动模式-模式2
    MOTOR_VIBRATE_SET_MODE_3(byteArrayOf(0x02, 0x03, 0x01, 0x03)),//设置马达震动模式-模式3

    SENSITIVITY_EV_GET_NEAR(byteArrayOf(0x01, 0x24)),//获取近视阈值
    /**
     * Modes are listed from 5 down to 1, so MODE_5 has the lowest ordinal of its group, and
     * ordering by ordinal gives the reverse of the numeric level.
     */
    SENSITIVITY_EV_SET_NEAR_MODE_5(byteArrayOf(0x02, 0x24, 0x01, 0x05)),//设置近视阈值模式-模式5
    SENSITIVITY_EV_SET_NEAR_MODE_4(byteArrayOf(0x02, 0x24, 0x01, 0x04)),//设置近视阈值模式-模式4
    SENSITIVITY_EV_SET_NEAR_MODE_3(byteArrayOf(0x02, 0x24, 0x01, 0x03)),//设置近视阈值模式-模式3
    SENSITIVITY_EV_SET_NEAR_MODE_2(byteArrayOf(0x02, 0x24, 0x01, 0x02)),//设置近视阈值模式-模式2
    SENSITIVITY_EV_SET_NEAR_MODE_1(byteArrayOf(0x02, 0x24, 0x01, 0x01)),//设置近视阈值模式-模式1

    SENSITIVITY_EV_GET_BIAS(byteArrayOf(0x01, 0x23)),//获取斜视阈值
    SENSITIVITY_EV_SET_BIAS_MODE_5(byteArrayOf(0x02, 0x23, 0x01, 0x05)),//设置斜视阈值模式-模式5
    SENSITIVITY_EV_SET_BIAS_MODE_4(byteArrayOf(0x02, 0x23, 0x01, 0x04)),//设置斜视阈值模式-模式4
    SENSITIVITY_EV_SET_BIAS_MODE_3(byteArrayOf(0x02, 0x23, 0x01, 0x03)),//设置斜视阈值模式-模式3
    SENSITIVITY_EV_SET_BIAS_MODE_2(byteArrayOf(0x02, 0x23, 0x01, 0x02)),//设置斜视阈值模式-模式2
    SENSITIVITY_EV_SET_BIAS_MODE_1(byteArrayOf(0x02, 0x23, 0x01, 0x01)),//设置斜视阈值模式-模式1

    SENSITIVITY_TD_GET_BOW(byteArrayOf(0x01, 0x26)),//获取脑震荡阈值
    SENSITIVITY_TD_SET_BOW_MODE_5(byteArrayOf(0x02, 0x26, 0x01, 0x05)),//设置脑震荡阈值-模式5
    SENSITIVITY_TD_SET_BOW_MODE_4(byteArrayOf(0x02, 0x26, 0x01, 0x04)),//设置脑震荡阈值-模式4
    SENSITIVITY_TD_SET_BOW_MODE_3(byteArrayOf(0x02, 0x26, 0x01, 0x03)),//设置脑震荡阈值-模式3
    SENSITIVITY_TD_SET_BOW_MODE_2(byteArrayOf(0x02, 0x26, 0x01, 0x02)),//设置脑震荡阈值-模式2
    SENSITIVITY_TD_SET_BOW_MODE_1(byteArrayOf(0x02, 0x26, 0x01, 0x01)),//设置脑震荡阈值-模式1

    /**
     * Same bytes as SENSITIVITY_EV_GET_BIAS, and each SET_BIAS_MODE_n below matches its EV
     * counterpart byte for byte, so the device cannot tell the TD and EV entries apart.
     */
    SENSITIVITY_TD_GET_BIAS(byteArrayOf(0x01, 0x23)),//获取脑震荡高低频阈值
    SENSITIVITY_TD_SET_BIAS_MODE_5(byteArrayOf(0x02, 0x23, 0x01, 0x05)),//设置脑震荡高低频阈值-模式5
    SENSITIVITY_TD_SET_BIAS_MODE_4(byteArrayOf(0x02, 0x23, 0x01, 0x04)),//设置脑震荡高低频阈值-模式4
    SENSITIVITY_TD_SET_BIAS_MODE_3(byteArrayOf(0x02, 0x23, 0x01, 0x03)),//设置脑震荡高低频阈值-模式3
    SENSITIVITY_TD_SET_BIAS_MODE_2(byteArrayOf(0x02, 0x23, 0x01, 0x02)),//设置脑震荡高低频阈值-模式2
    SENSITIVITY_TD_SET_BIAS_MODE_1(byteArrayOf(0x02, 0x23, 0x01, 0x01)),//设置脑震荡高低频阈值-模式1

    /**
     * Calibration commands are two bytes with no level byte, unlike the four-byte setters.
     */
    CALIBRATION_BOW(byteArrayOf(0x02, 0x25)),//近视校正
    CALIBRATION_BIAS(byteArrayOf(0x02, 0x22)),//斜视校正

    ALARM_GET(byteArrayOf(0x01, 0x06)),//获取震动开关
    ALARM_SET_ON(byteArrayOf(0x02, 0x06, 0x01, 0x01)),//设置震动开关-开启
    ALARM_SET_OFF(byteArrayOf(0x02, 0x06, 0x01, 0x02)),//设置震动开关-关闭

    SYSTEM_TIME_GET(byteArrayOf(0x01, 0x08)),//获取系统时间
    /**
     * 0xD0 is 208, above Byte's range of -128 to 127, so toByte() is needed and stores it as -48.
     * The array holds nine bytes, and any index past 8 throws.
     */
    SYSTEM_TIME_SET(byteArrayOf(0x02, 0x08, 0x07, 0xD0.toByte(), 0x00, 0x00, 0x00, 0x00, 0x00)),//设置系统时间

    SYSTEM_ALARM(byteArrayOf(0x01, 0x09)),//系统报警
    DAILY_STUDY(byteArrayOf(0x01, 0x0A)),//获取每日学习时间
    DAILY_ILLU(byteArrayOf(0x01, 0x0B)),//获取每日光照强度
    STEP_STAT(byteArrayOf(0x01, 0x0C)),//获取步数统计
    WAKE_TIME(byteArrayOf(0x01, 0x0D)),//获取起床时间
    BED_TIME(byteArrayOf(0x01, 0x0E)),//获取就寝时间
    DAILY_USE(byteArrayOf(0x01, 0x21)),//获取每日使用时长
    CLEAR_RECORD(byteArrayOf(0x02, 0x0F)),//清空时间记录
    HARDWARE_VERSION(byteArrayOf(0x01, 0x10)),//获取硬件版本
    FIRMWARE_VERSION(byteArrayOf(0x01, 0x11)),//获取固件版本

    BIAS_ALARM(byteArrayOf(0x01, 0x29)),//斜视报警
    BOW_EV_ALARM(byteArrayOf(0x01, 0x2A)),//脑震荡报警
    BOW_TD_ALARM(byteArrayOf(0x01, 0x2B)),//脑震荡高低频报警

    //勿扰模式
    NOT_DISTURB_PERIOD_GET_1(byteArrayOf(0x01, 0x20, 0x00, 0x01)),
    NOT_DISTURB_PERIOD_GET_2(byteArrayOf(0x01, 0x20, 0x00, 0x02)),
    /**
     * This array is 16 bytes while NOT_DISTURB_PERIOD_SET_2 is 12, though both begin 0x02, 0x20,
     * 0x00; code writing into them must stay within each length.
     */
    NOT_DISTURB_PERIOD_SET_1(byteArrayOf(0x02, 0x20, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)),
    NOT_DISTURB_PERIOD_SET_2(byteArrayOf(0x02, 0x20, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)),

    /**
     * Same bytes as MOTOR_VIBRATE_MODE_GET, and the setter below equals MOTOR_VIBRATE_SET_MODE_1,
     * so these pairs send identical commands.
     */
    MOTOR_VIBRATE_TIME_GET(byteArrayOf(0x01, 0x03)),//获取马达震动时长
    MOTOR_VIBRATE_TIME_SET(byteArrayOf(0x02, 0x03, 0x01, 0x01)),//设置马达震动时长
}
