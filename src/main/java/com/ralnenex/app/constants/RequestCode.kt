package com.ralnenex.app.constants

object RequestCode {
    //蓝牙开启
    var ACTION_REQUEST_BT_ENABLE = 1
    //拍照
    var CAPTURE_PHOTO = 2
    //连接
    var REQUEST_CONNECT_DEVICE = 3
    //媒体
    var SELECT_MEDIA = 4
    //定位
    var REQUEST_CODE_GPS = 5

}
