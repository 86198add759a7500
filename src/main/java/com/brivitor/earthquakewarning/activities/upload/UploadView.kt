/*
 * View contract for the upload screens, adding nothing beyond BaseMvpView.
 */
package com.brivitor.earthquakewarning.activities.upload

import com.brivitor.library.mvp.BaseMvpView

interface UploadView : BaseMvpView
