package com.telnono.light;

/**
 * Implemented by the light classes; a preview surface reports through these whether its camera
 * could be opened.
 */
public interface ICameraInit {
    /** Camera is opened and ready */
    void cameraReady();
    /** Camera is not available */
    void cameraNotAvailable();
}
