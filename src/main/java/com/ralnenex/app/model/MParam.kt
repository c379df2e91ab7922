/*
 * Holds an API's parameters in a map, filled by setParams, addParam or addParams, and exposes the
 * request URL and string-converted params.
 */
package com.ralnenex.app.model

import com.ralnenex.app.F
import com.ralnenex.app.constants.API

class MParam(var api: API,var loadHint:Boolean) {
    private var paramMap : HashMap<String,Any> = HashMap()
    val requestUrl:String
        get() = F.domain + "/app/" + api.cmd

    val params: Map<String, String> get() {
        val map = LinkedHashMap<String, String>()
        for ((key,value) in paramMap){
            map[key] = value.toString()
        }

        return map
    }

    /**
     * Keeps the caller's map itself, so later addParam calls also change it.
     */
    fun setParams(params:HashMap<String,Any>){
        this.paramMap = params
    }

    fun addParam(key:String,value:Any){
        this.paramMap[key] = value
    }

    fun addParams(params:Map<String,Any>){
        this.paramMap.putAll(params)
    }
}
