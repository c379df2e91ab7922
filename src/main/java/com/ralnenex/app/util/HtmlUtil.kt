/*
 * Wraps an HTML fragment in a full document whose head fixes the viewport to the device width with
 * zoom off and shrinks wide images to fit; the body is inserted unescaped.
 */
package com.ralnenex.app.util

object HtmlUtil {
    /**
     * 给HTML正文加上适配屏幕的头部，图片宽度不超过屏幕
     */
    fun getHtmlData(body: String): String {
        val head = "<head>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">" +
                "<style>img{max-width: 100%; width:auto; height:auto;}</style>" +
                "</head>"
        return "<html>$head<body>$body</body></html>"
    }
}
