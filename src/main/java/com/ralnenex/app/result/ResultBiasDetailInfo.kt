/*
 * Response whose data holds one BiasDetailInfo and is null until set.
 */
package com.ralnenex.app.result

import com.ralnenex.app.model.BiasDetailInfo

class ResultBiasDetailInfo : Result() {
    var data: BiasDetailInfo? = null
}
