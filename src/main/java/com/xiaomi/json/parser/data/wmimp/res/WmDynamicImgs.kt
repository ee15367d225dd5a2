/*
 * Parses a JSON array of dynamic image entries into DynamicImg objects held in a list. Each call
 * to parseConfig appends, so repeated calls accumulate entries. A null array adds nothing.
 */
package com.xiaomi.json.parser.data.wmimp.res

import android.graphics.RectF
import android.util.Size
import org.json.JSONArray
import org.json.JSONObject

public class WmDynamicImgs {
    private val datas = ArrayList<DynamicImg>()

    fun parseConfig(jdatas: JSONArray?) {
        if(jdatas != null) {
            for(i in 0 until jdatas.length()) {
                // A non-object element or a missing required key throws here, leaving the entries
                // already added in the list.
                datas.add(DynamicImg.create(jdatas.getJSONObject(i)))
            }
        }
    }



    public class DynamicImg {
        private lateinit var path:String
        private lateinit var gridSize :Size
        private lateinit var displayRect:RectF
        private lateinit var type:String
        companion object{
            fun create(obj: JSONObject):DynamicImg {
                val wmdi = DynamicImg()
                wmdi.path = obj.getString("path")
                val arrGS = obj.getJSONArray("grid_size")
                // grid_size is read as [width, height]; for example [4, 3] gives width 4 and
                // height 3.
                wmdi.gridSize = Size(arrGS.getInt(0), arrGS.getInt(1))
                val arrRect = obj.getJSONArray("display_rect")
                // display_rect supplies four numbers in RectF order: left, top, right, bottom.
                wmdi.displayRect = RectF(
                    arrRect.getDouble(0).toFloat(),
                    arrRect.getDouble(1).toFloat(),
                    arrRect.getDouble(2).toFloat(),
                    arrRect.getDouble(3).toFloat()
                )
                // Unlike the other fields, layer_type is optional, and a missing key does not
                // throw.
                wmdi.type = obj.optString("layer_type")
                return wmdi
            }
        }


    }

}
