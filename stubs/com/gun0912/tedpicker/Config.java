/*
 * Stand-in for com.gun0912.tedpicker.Config (TedPicker library, not served by any registry here).
 * Written from the app's callers (ads.PostAdActivity, ads.EditAdActivity, company.CreateCompanyActivity,
 * company.EditCompanyActivity, userprofile.UserSettingsActivity): the settings they hand to
 * ImagePickerActivity.setConfig before starting the picker.
 */
package com.gun0912.tedpicker;

public class Config {

    int toolbarTitleRes;
    int selectionMin = 1;
    int selectionLimit = Integer.MAX_VALUE;
    int photoUploadLimit = Integer.MAX_VALUE;
    int selectedBottomHeight;
    int selectedCloseImage;
    // the stand-in picker lists the images on the device and has no camera: these two are kept, not used
    int cameraHeight;
    boolean flashOn;

    /** Title of the picker's toolbar, a string resource id. */
    public void setToolbarTitleRes(int toolbarTitleRes) {
        this.toolbarTitleRes = toolbarTitleRes;
    }

    /** The fewest images the user must pick before the done button answers. */
    public void setSelectionMin(int selectionMin) {
        this.selectionMin = selectionMin;
    }

    /** The most images that can be picked at once. */
    public void setSelectionLimit(int selectionLimit) {
        this.selectionLimit = selectionLimit;
    }

    /** The most images the caller takes in all; a pick never goes above it either. */
    public void setPhotoUploadLimit(int photoUploadLimit) {
        this.photoUploadLimit = photoUploadLimit;
    }

    /** Height of the bar holding the done button, a dimension resource id. */
    public void setSelectedBottomHeight(int selectedBottomHeight) {
        this.selectedBottomHeight = selectedBottomHeight;
    }

    /** The mark shown on a picked image (tapping it again unpicks it), a drawable resource id. */
    public void setSelectedCloseImage(int selectedCloseImage) {
        this.selectedCloseImage = selectedCloseImage;
    }

    public void setCameraHeight(int cameraHeight) {
        this.cameraHeight = cameraHeight;
    }

    public void setFlashOn(boolean flashOn) {
        this.flashOn = flashOn;
    }
}
