/*
 * Response whose data lists Banner entries and starts as an empty list.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.Banner

class ResultBannerList : Result() {
    var data = ArrayList<Banner>()
}
