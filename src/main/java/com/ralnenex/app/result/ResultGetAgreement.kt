/*
 * Response whose nullable info field nests a record with an id, creation time, title and content.
 */
package com.ralnenex.app.result

class ResultGetAgreement : Result() {
    var info: Data? = null

    class Data {
        var id = 0
        var create_time = ""
        var title = ""
        var content = ""
    }
}
