/*
 * Lets an implementer receive the display, video frame, photo and selection providers it uses.
 */
package com.miui.extraphoto.motionphoto;

public interface MetaDataProviderAttachable {

    void attachDisplay(IDisplay display);

    void attachVideoFrameProvider(VideoFrameProvider provider);

    void attachPhotoProvider(PhotoInfoProvider provider);

    void attachSelectionProvider(SelectionProvider provider);
}
