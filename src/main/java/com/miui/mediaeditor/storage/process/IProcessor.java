/*
 * Single-method contract that maps one storage request to its result.
 */
package com.miui.mediaeditor.storage.process;

import com.miui.mediaeditor.storage.entrance.XRequest;
import com.miui.mediaeditor.storage.entrance.XResult;

public interface IProcessor {
    XResult process(XRequest xRequest);
}
