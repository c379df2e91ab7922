/*
 * Lists the request styles an API entry can declare; every API entry uses POST.
 */
package com.ralnenex.app.constants

enum class HttpMethod {
    GET,
    POST,
    POST_JSON
}
