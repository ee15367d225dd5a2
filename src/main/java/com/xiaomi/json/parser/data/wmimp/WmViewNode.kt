/*
 * Makes WmViewNode another name for IWmView, so both spell one type.
 */
package com.xiaomi.json.parser.data.wmimp

import com.xiaomi.json.parser.data.wminterface.IWmView

typealias WmViewNode = IWmView
