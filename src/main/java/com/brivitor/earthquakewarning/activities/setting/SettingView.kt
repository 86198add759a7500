/*
 * A view contract with no methods; both settings activities implement it.
 */
package com.brivitor.earthquakewarning.activities.setting

import com.brivitor.library.mvp.BaseMvpView

interface SettingView : BaseMvpView {
}
