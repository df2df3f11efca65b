/*
 * Static wrappers over fastjson that parse JSON into a class, a reflected Type or a list, and
 * serialize any object back to a JSON string.
 */
package com.torrofen.utils

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.lang.reflect.Type

class JsonUtils {
    companion object {
        fun <T> toObj(json: String?, classOfT: Class<T>?): T {
            return JSONObject.parseObject(json, classOfT)
        }

        fun <T> toObjByType(json: String?, type: Type): T {
            return JSONObject.parseObject(json, type)
        }

        fun <T> array(json: String?, classOfT: Class<T>?): ArrayList<T> {
            return JSONArray.parseArray(json, classOfT) as ArrayList<T>
        }

        fun toJson(obj: Any?): String? {
            return JSONObject.toJSONString(obj)
        }
    }
}
