/*
 * Names every server operation the app calls, pairing the command string sent to the server with
 * the HTTP style used to send it; every entry here uses POST. Several entries share one command
 * string: the trailing-underscore twins, GET_PROVINCE and GET_CITIES, and the week and month step
 * and sleep entries. A command string therefore cannot be mapped back to a single entry, and such
 * requests differ only by which constant the caller passes.
 */
package com.ralnenex.app.constants

/**
 * Both properties are var, and each enum constant exists once per process, so assigning cmd or
 * httpMethod on an entry changes it for every later request that uses that entry.
 */
enum class API(var cmd: String, var httpMethod: HttpMethod) {
    /**
     * Entry order sets ordinal and the order of values(), so inserting an entry shifts the ordinal
     * of every entry after it.
     */
    GET_CAPTCHA("getVerificationCode", HttpMethod.POST),
    REGISTER_BY_PHONE("registeByPhone", HttpMethod.POST),
    GET_USER_INFO("getUserInfo", HttpMethod.POST),
    UPDATE_USERNAME("upUserName", HttpMethod.POST),
    UPDATE_HEAD_PORTRAIT("upHeadPortrait", HttpMethod.POST),
    UPDATE_STUDENT_INFO("updataGlassesInfo0228", HttpMethod.POST),
    //学生静态时段
    SET_STATIC_TIME("setStaticTime", HttpMethod.POST),
    GET_STATIC_TIME("getStaticTimeByBleAddress", HttpMethod.POST),
    EDIT_STATIC_TIME_BY_BLE_ADDRESS("editStaticTimeByBleAddress", HttpMethod.POST),
    DEL_STATIC_TIME_BY_BLE_ADDRESS("delStaticTimeByBleAddress", HttpMethod.POST),

    GET_NEWS_LIST("getInformations", HttpMethod.POST),
    GET_NEWS_BY_ID("getInformationbyId", HttpMethod.POST),
    GET_ADS("", HttpMethod.POST),
    ADD_STUDENT("addStudent", HttpMethod.POST),
    GRADE_INFOS("gradeInfos", HttpMethod.POST),
    GET_AGREEMENT("getAgreement", HttpMethod.POST),
    //修改手机号码
    CHANGE_PHONE("changePhone", HttpMethod.POST),
    //上传数据
    UPLOAD_DATA("upData0203", HttpMethod.POST),
    UPLOAD_ELECTRIC_DATA("upElectricData", HttpMethod.POST),
    //绑定学生
    BIND_STUDENT("bindStudent", HttpMethod.POST),
    //获取省
    GET_PROVINCE("getCities", HttpMethod.POST),
    //获取市
    GET_CITIES("getCities", HttpMethod.POST),
    //眼镜列表
    GLASSES_LIST("glassesList", HttpMethod.POST),
    //绑定设备
    BIND_DEVICE("bindGlasses0203", HttpMethod.POST),

    JUDGE_GLASS_HAS_BIND("judgeGlassesHasBind", HttpMethod.POST),
    //学生信息
    GET_STUDENT_INFO_BY_ID("getStudentInfoByStuId", HttpMethod.POST),
    //服务器时间
    GET_SERVER_TIME("getServerTime", HttpMethod.POST),
    //[历史记录] - 近视
    GET_ALARM_MAIN_INFO("getAlarmMainInfo", HttpMethod.POST),
    //[历史记录] - 斜视
    GET_ALARM_MAIN_INFO_("getAlarmMainInfo", HttpMethod.POST),
    //解绑设备
    UNBIND_DEVICE("unBindBleDress", HttpMethod.POST),
    //获取距离详细信息(近视)
    GET_NEAR_DETAIL_INFO("getNearDetailInfo", HttpMethod.POST),
    //获取距离详细信息(斜视)
    GET_BIAS_DETAIL_INFO("getBiasDetailInfo", HttpMethod.POST),

    //历史近视记录
    GET_HISTORY_NEAR_MAIN_INFO("getHistoryNearMainInfo", HttpMethod.POST),
    //历史斜视记录
    GET_HISTORY_SKEW_MAIN_INFO("getHistorySkewMainInfo", HttpMethod.POST),

    //近视]-[小时数据]
    GET_ALARM_DAY_DATA("getAlarmCountsByHours", HttpMethod.POST),
    /**
     * Sends the same command as GET_ALARM_DAY_DATA; the two constants are equal in cmd and
     * httpMethod and differ only in identity and ordinal.
     */
    GET_ALARM_DAY_DATA_("getAlarmCountsByHours", HttpMethod.POST),

    //近视]-[周数据]
    GET_ALARM_WEEK_DATA("getAlarmCountsByDays", HttpMethod.POST),
    GET_ALARM_WEEK_DATA_("getAlarmCountsByDays", HttpMethod.POST),

    //近视]-[月数据]
    GET_ALARM_MONTH_DATA("getAlarmCountsByDays", HttpMethod.POST),
    /**
     * With this line, four constants (week, week underscore, month, month underscore) all send
     * getAlarmCountsByDays; nothing in these entries tells week from month.
     */
    GET_ALARM_MONTH_DATA_("getAlarmCountsByDays", HttpMethod.POST),
    //近视[年数据]
    GET_ALARM_YEAR_DATA("getAlarmCountsByMonthCount", HttpMethod.POST),
    GET_ALARM_YEAR_DATA_("getAlarmCountsByMonthCount", HttpMethod.POST),

    GET_STEP_COUNT_TODAY("getStepCountToday", HttpMethod.POST),

    GET_STEP_HISTORY_INFO("getStepHistoryInfo", HttpMethod.POST),
    GET_STEP_BY_DAYS("getStepByDays", HttpMethod.POST),
    GET_STEP_BY_MONTH("getStepByMonth", HttpMethod.POST),
    //[计步]-[周数据]
    GET_STEP_WEEK_DATA("getStepCountByDays", HttpMethod.POST),
    //[计步]-[月数据]
    GET_STEP_MONTH_DATA("getStepCountByDays", HttpMethod.POST),
    //[计步]-[年数据]
    GET_STEP_YEAR_DATA("getStepCountByMonth", HttpMethod.POST),

    //睡眠 - 昨日起床/睡眠时间
    GET_UP_AND_SLEEP_TIME_YESTERDAY("getUpAndSleepTimeYesterday", HttpMethod.POST),
    //睡眠 - 历史睡眠记录
    GET_SLEEP_HISTORY_INFO("getSleepHistoryInfo", HttpMethod.POST),
    //[睡眠]-[周数据]
    GET_UP_AND_SLEEP_TIME_WEEK_DATA("getUpAndSleepTimeByDaysCount", HttpMethod.POST),
    //[睡眠]-[月数据]
    GET_UP_AND_SLEEP_TIME_MONTH_DATA("getUpAndSleepTimeByDaysCount", HttpMethod.POST),

    GET_APP_VERSION_INFO("getAppVersionInfo", HttpMethod.POST),
    GET_GLASSES_VERSION_INFO("getGlassesVersionInfo", HttpMethod.POST),
    //根据手机号获取用户（验证是否注册）
    GET_USER_BY_PHONE("getUserByPhone", HttpMethod.POST),
    //分享“宝贝”,分享用户 “我”
    SHARE_USER("shareUser", HttpMethod.POST),
    //获取分享用户列表
    GET_SHARE_USERS("getShareUsers", HttpMethod.POST),
    //取消分享用户
    UN_SHARE_USER("unShareUser", HttpMethod.POST),
    //[脑震荡监测] - 详细信息
    GET_FILLET_DETAIL_INFO("getFilletDetailInfo", HttpMethod.POST),
    //[脑震荡监测] - 详细信息
    GET_FILLET_DETAIL_INFO_("getFilletDetailInfo", HttpMethod.POST),
    //历史脑震荡
    GET_HISTORY_FILLET_MAIN_INFO("getHistoryFilletMainInfo", HttpMethod.POST),
    /**
     * Last constant; no semicolon is needed because the enum declares no members after its
     * entries.
     */
    UPLOAD_FILE("upFile", HttpMethod.POST)
}
