/*
 * Holds string key constants for storing and passing values such as user info, device data, the
 * not-disturb list and photo paths. Being const, they are inlined at each use. Each value must
 * stay distinct, since two names sharing one string would read and overwrite the same entry.
 */
package com.ralnenex.app.constants

object Key {
    //缓存用户信息
    const val SP_USER_INFO = "sp_user_info"
    //最后登陆的账号
    const val LAST_LOGIN_ACCOUNT = "last_login_account"
    //设备信息
    const val DEVICE = "device"
    //勿扰列表
    const val NOT_DISTURB_LIST = "not_disturb_list"
    //是否添加勿扰
    const val NOT_DISTURB_ADD = "not_disturb_add"
    //勿扰列表修改的item
    const val NOT_DISTURB_POS = "not_disturb_pos"
    //设备类型
    const val DEVICE_TYPE= "device_type"
    //数据类型,一日，一周，一月，一年
    const val DEVICE_DATA_TYPE = "device_data_type"
    //标题
    const val HEADLINE = "headline"
    //告警主表
    const val ALARM_MAIN_INFO = "alarm_main_info"
    //学生id
    const val STUDENT_ID = "student_id"
    //调用系统相机返回得照片存放的路径
    const val SELECT_PHOTO_PATH = "select_photo_path"
    //调用图片编辑器处理返回照片的路径
    const val SELECT_PHOTO_CODE = "select_photo_code"
    //只选择文件夹路径
    const val SELECT_FOLDER_PATH = "select_folder_path"

}
