/*
 * Response whose nullable page object carries paging counts and a Headline list.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.Headline

/**
 * 首页头条新闻列表返回值
 */
class ResultNewsList : Result() {
    var page: Data? = null

    class Data {
        var totalCount = 0 //总记录数
        var pageSize = 0 //每页记录数
        var totalPage = 0 //总页数
        var currPage = 0 //当前页数
        var list = ArrayList<Headline>()

        /**
         * True while currPage is below totalPage: page 2 of 3 gives true, and page 3 of 3 gives
         * false.
         */
        fun hasMoreData() = currPage < totalPage
    }
}
