/*
 * Lets the user pick day and night alert thresholds, one intensity and one magnitude for each, and
 * saves them. init reads four floats from PreferencesHelper with defaults, shows them in four
 * TextViews, and makes four rows open an AlertRectDialog listing the matching label array. Each
 * selection turns the list position into a float through a when table, updates that row's
 * TextView, writes the float under the key it was read from, and posts a StrategyEvent on RxBus.
 * The when tables must stay in the same order as the label arrays.
 */
package com.brivitor.earthquakewarning.activities.setting.strategy

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.brivitor.earthquakewarning.R
import com.brivitor.earthquakewarning.event.StrategyEvent
import com.brivitor.earthquakewarning.utils.PreferencesHelper
import com.brivitor.earthquakewarning.views.dialog.AlertRectDialog
import com.brivitor.earthquakewarning.views.dialog.adapter.OnItemSelectedCallback
import com.brivitor.library.mvp.base.BaseMvpActivity
import com.brivitor.library.utils.RxBus

class WarningStrategyActivity : BaseMvpActivity() {
    /**
     * Supplies the layout that holds the four TextViews and four clickable rows looked up in init.
     */
    override fun getContentView(): Int {
        return R.layout.activity_warning_strategy
    }

    /**
     * Intensity labels; an entry's index is the position handed to onItemSelected, so their order
     * must match the intensity when tables (index 3 maps to 2f).
     */
    private val IntensityStartegy = arrayOf(
            "0度（无震感）",
            "1.0度（无震感）",
            "1.5度（无震感）",
            "2.0度（高楼层有震感）       推荐选择",
            "2.5度（高楼层有震感）",
            "3.0度（震感较强）",
            "4.0度（震感强烈）"
    )
    /**
     * Magnitude labels; index order must match the magnitude when tables (index 2 maps to 4f).
     */
    private val MagnitudeStartegy = arrayOf(
            "3.0级（轻微地震）",
            "3.5级（轻微地震）",
            "4.0级（有震感无破坏性）        推荐选择",
            "4.5级（有震感无破坏性）",
            "5.0级（破坏性地震）"
    )

    override fun init() {
        title?.setText("预警策略")
        // Defaults apply until a value has been saved; each callback writes the same key it reads
        // here, so a choice survives reopening the screen.
        var dayMagnitude = PreferencesHelper.getFloat("dayMagnitude", 4f)
        var dayIntensity = PreferencesHelper.getFloat("dayIntensity", 2f)
        val nightMagnitude = PreferencesHelper.getFloat("nightMagnitude", 4f)
        var nightIntensity = PreferencesHelper.getFloat("nightIntensity", 3f)

        // Float interpolation keeps a trailing .0, so the default 2f shows as 2.0 followed by the
        // unit.
        findViewById<TextView>(R.id.warningStrategy_tvDayIntensity).text = "${dayIntensity}度"
        findViewById<TextView>(R.id.warningStrategy_tvDayMagnitude).text = "${dayMagnitude}级"
        findViewById<TextView>(R.id.warningStrategy_tvNightIntensity).text = "${nightIntensity}度"
        findViewById<TextView>(R.id.warningStrategy_tvNightMagnitude).text = "${nightMagnitude}级"

        findViewById<LinearLayout>(R.id.warningStrategy_btnDayIntensity).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // The spread passes the array as varargs, and a new dialog is built on every
                // click.
                val dialog = AlertRectDialog(context(),*IntensityStartegy)
                dialog.setOnItemSelectedCallback(object : OnItemSelectedCallback{
                    override fun onItemSelected(position: Int, text: String) {
                        dayIntensity = position.toFloat()
                        dayIntensity =
                        when(position){
                            0 -> 0f
                            1 -> 1f
                            2 -> 1.5f
                            3 -> 2f
                            4 -> 2.5f
                            5 -> 3f
                            else -> 4f
                        }
                        findViewById<TextView>(R.id.warningStrategy_tvDayIntensity).text = "${dayIntensity}度"
                        // The value is stored before the event is posted, so it is already saved
                        // when StrategyEvent goes out.
                        PreferencesHelper.putFloat("dayIntensity",dayIntensity);
                        RxBus.getInstance().post(StrategyEvent())
                    }
                })
                dialog.show()
            }
        })
        findViewById<LinearLayout>(R.id.warningStrategy_btnNightIntensity).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                val dialog = AlertRectDialog(context(),*IntensityStartegy)
                dialog.setOnItemSelectedCallback(object : OnItemSelectedCallback{
                    override fun onItemSelected(position: Int, text: String) {
                        // Same position-to-value table as the day intensity row, stored under
                        // nightIntensity.
                        nightIntensity =
                                when(position){
                                    0 -> 0f
                                    1 -> 1f
                                    2 -> 1.5f
                                    3 -> 2f
                                    4 -> 2.5f
                                    5 -> 3f
                                    else -> 4f
                                }
                        findViewById<TextView>(R.id.warningStrategy_tvNightIntensity).text = "${nightIntensity}度"
                        PreferencesHelper.putFloat("nightIntensity",nightIntensity);
                        RxBus.getInstance().post(StrategyEvent())
                    }
                })
                dialog.show()
            }
        })

        findViewById<LinearLayout>(R.id.warningStrategy_btnDayMagnitude).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                val dialog = AlertRectDialog(context(),*MagnitudeStartegy)
                dialog.setOnItemSelectedCallback(object : OnItemSelectedCallback{
                    override fun onItemSelected(position: Int, text: String) {
                        dayMagnitude =
                                when(position){
                                    0 -> 3f
                                    1 -> 3.5f
                                    2 -> 4f
                                    3 -> 4.5f
                                    else -> 5f
                                }
                        findViewById<TextView>(R.id.warningStrategy_tvDayMagnitude).text = "${dayMagnitude}级"
                        PreferencesHelper.putFloat("dayMagnitude",dayMagnitude)
                        RxBus.getInstance().post(StrategyEvent())
                    }
                })
                dialog.show()
            }
        })
        findViewById<LinearLayout>(R.id.warningStrategy_btnNightMagnitude).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                val dialog = AlertRectDialog(context(),*MagnitudeStartegy)
                dialog.setOnItemSelectedCallback(object : OnItemSelectedCallback{
                    override fun onItemSelected(position: Int, text: String) {
                        // The result is kept in a local and saved under nightMagnitude; the
                        // nightMagnitude val read in init is not changed.
                        val m =
                                when(position){
                                    0 -> 3f
                                    1 -> 3.5f
                                    2 -> 4f
                                    3 -> 4.5f
                                    else -> 5f
                                }
                        findViewById<TextView>(R.id.warningStrategy_tvNightMagnitude).text = "${m}级"
                        PreferencesHelper.putFloat("nightMagnitude",m)
                        // Posted after every selection, even when the chosen value equals the
                        // stored one.
                        RxBus.getInstance().post(StrategyEvent())
                    }
                })
                dialog.show()
            }
        })
    }
}
