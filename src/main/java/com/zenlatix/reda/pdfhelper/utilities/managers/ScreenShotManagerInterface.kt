package com.zenlatix.reda.pdfhelper.utilities.managers

interface ScreenShotManagerInterface {

    /**
     * Saves a picture of the view as a PNG in the public Pictures folder and returns its path.
     */
    fun saveScreenShotToGeneralPicturesPath(): String?
}
