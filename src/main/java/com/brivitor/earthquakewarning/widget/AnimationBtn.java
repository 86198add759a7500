/*
 * Builds a horizontal strip of colored buttons for a list of status items and animates their
 * widths when one is tapped. The constructor fills the layout and sizes the buttons. The button
 * whose time window holds the given time gets the large width, the rest share 120 pixels equally,
 * and the arrow moves to mark that time. A tap picks grow or shrink and shows the date range only
 * on the tapped button. It then steps that button's width by 10 pixels every 20 ms through
 * messages to an internal handler until it reaches a width bound; buttons stay unclickable during
 * the run, and each tap restarts a 5-second delayed run of the given runnable.
 */
package com.brivitor.earthquakewarning.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.domain.StatusItem;
import com.brivitor.earthquakewarning.util.Util;

import java.text.SimpleDateFormat;
import java.util.List;

//缩放动画
public class AnimationBtn implements View.OnClickListener {

    private LinearLayout mainContain;//要做动画的viewGroup
    private static final int OPE_BIG = 1;
    private static final int OPE_SMALL = 2;
    private View preView;
    private int screentWidth = 0;//屏幕宽度
    private static final int STEP = 10;//缩放步长
    private boolean animationIsEnd = true;//是否做完动画
    /**
     * Width of the expanded button, screen width minus 120; stays 0 when measureWidth returns
     * early for a single button.
     */
    private int maxWidth;
    /**
     * Width of every other button, the 120 leftover pixels split evenly: 4 buttons on a 1080
     * screen give 960 and 40, totalling 1080.
     */
    private int minWidth;
    private int currentOpe = -1;
    private View currentView;//要执行动画的view
    private List<StatusItem> items;
    private long time;
    /**
     * Child position of the expanded button; keeps its earlier value when no item window holds
     * time.
     */
    private int index = 0;
    private SimpleDateFormat dateFormart;
    /**
     * Fraction of the expanded item's window already passed at time; stays 0 when measureWidth
     * returns early.
     */
    private float interval;
    private int height;
    private Context context;
    private Handler handler;
    private Runnable runnable;
    private AnimationArrow arrow;
    private int offset;

    /**
     * Built without a looper argument, so it uses the constructing thread's looper; each what == 1
     * message runs one width step, which may queue the next.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                setCurrentViewParams();
            }
        }
    };

    public AnimationBtn(Context context, LinearLayout topLayout, int screentWidth, int height, List<StatusItem> items, long time, Runnable runnable, Handler handler, AnimationArrow arrow) {
        mainContain = topLayout;
        this.screentWidth = screentWidth;
        this.height = height;
        this.context = context;
        this.items = items;
        this.time = time;
        this.dateFormart = new SimpleDateFormat("MM/dd HH:mm");
        this.handler = handler;
        this.runnable = runnable;
        this.arrow = arrow;

        // 10 dp in pixels, added to every arrow scroll position.
        offset = Util.dp2Pixel(context, 10);

        refresh();
    }

    private void refresh() {
        initViewData();
        // Order matters: measureWidth reads the children that initViewData has just added.
        measureWidth(screentWidth);
    }

    //初始化数据
    private void initViewData() {
        // Clears buttons from any earlier build so the children match items again.
        mainContain.removeAllViews();

        int count = items.size();
        if (count < 1) {// 没有状态记录
            Button btn = new Button(context);
            btn.setTextSize(12);
            btn.setSingleLine();
            LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(screentWidth,
                    height);
            mainContain.addView(btn, btParams);
            btn.setTag(0);
            // Falls back to now when the preference is missing, which makes firstLaunchTime equal
            // currentTime.
            long firstLaunchTime = Util.getPref(context).getLong("PREF_KEY_FIRST_START_TIME", Util.getCalibratedTime(context));
            long currentTime = Util.getCalibratedTime(context);

            if (firstLaunchTime < time) {
                btn.setBackgroundColor(context.getResources().getColor(
                        R.color.clearGreen));
                btn.setText(String.format("%s - %s", dateFormart.format(firstLaunchTime), dateFormart.format(currentTime)));

                // Where time falls between first launch and now, as a 0 to 1 fraction: launch
                // 10:00, time 11:00 and now 12:00 give 0.5, so on a 1080 screen the arrow goes to
                // -540 plus offset.
                float point = (float) (time - firstLaunchTime) / (float) (currentTime - firstLaunchTime);

                arrow.beginScroll((int) (screentWidth * point) * -1 + this.offset);
            } else {
                btn.setBackgroundColor(context.getResources().getColor(R.color.deepRed));
                // When first launch is not before time, the button shows an hour centered on time
                // and the arrow sits at mid-screen.
                btn.setText(String.format("%s - %s", dateFormart.format(time - 30 * 60 * 1000), dateFormart.format(time + 30 * 60 * 1000)));
                arrow.beginScroll(screentWidth / 2 * -1 + this.offset);
            }
        } else if (count == 1) {// 只有一次警报
            // The green head button at position 0 shifts the item's button to position 1, which
            // measureWidth and changeBtnText offset by one.
            addHeadBtn();

            Button Btn = new Button(context);
            StatusItem item = items.get(0);
            if (item.getStatusType() == 0) {
                Btn.setBackgroundColor(context.getResources().getColor(
                        R.color.clearGreen));
            } else {
                Btn.setBackgroundColor(context.getResources().getColor(
                        R.color.deepRed));
            }

            Btn.setTextSize(12);
            Btn.setSingleLine();
            LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(
                    50, height);
            mainContain.addView(Btn, btParams);
            Btn.setTag(1);

            Btn.setOnClickListener(this);
        } else {
            Button Btn[] = new Button[count];

            for (int i = 0; i < count; i++) {
                Btn[i] = new Button(context);
                StatusItem item = items.get(i);
                if (item.getStatusType() == 0) {
                    Btn[i].setBackgroundColor(context.getResources().getColor(
                            R.color.clearGreen));
                } else {
                    Btn[i].setBackgroundColor(context.getResources().getColor(
                            R.color.deepRed));
                }

                Btn[i].setTextSize(12);
                Btn[i].setSingleLine();
                LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(
                        50, height);
                mainContain.addView(Btn[i], btParams);
            }

            // 为每个按钮绑定位置和点击事件
            for (int k = 0; k <= Btn.length - 1; k++) {
                // The tag is the child position that onClick uses to find the button.
                Btn[k].setTag(k);
                Btn[k].setOnClickListener(this);
            }
        }
    }

    private void addHeadBtn() {
        Button btn = new Button(context);
        btn.setBackgroundColor(context.getResources().getColor(
                R.color.clearGreen));
        btn.setTextSize(12);
        btn.setSingleLine();
        LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(
                50, height);
        mainContain.addView(btn, btParams);
        btn.setTag(0);
        btn.setOnClickListener(this);
    }

    //测量每个按钮的宽度
    private void measureWidth(int screenWidth) {
        int childCount = mainContain.getChildCount();
        // A lone button, shown when there are no items, keeps its full screen width; the widths,
        // index and interval are left unset.
        if (childCount == 1) {
            return;
        }

        maxWidth = screenWidth - 120; // 为其余按钮预留120像素
        minWidth = (screenWidth - maxWidth) / (childCount - 1);

        // Picks the first item whose window, from startTime minus keepTime minutes up to
        // startTime, strictly contains time.
        for (int i = 0; i < items.size(); i++) {
            StatusItem item = items.get(i);
            if (item.getStartTime() - item.getKeepTime() * 60 * 1000 < time && time < item.getStartTime()) {
                index = i;
                break;
            }
        }

        // With one item, the matched button is the one after the head button.
        if (1 == items.size()) {
            index = 1;
        }


        for (int i = 0; i < childCount; i++) {
            View child = mainContain.getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (i == index) {
                Button btn = (Button) child;

                Long endTime;
                Long startTime;
                StatusItem item;

                if (1 == items.size()) {
                    // Child i is one past its item because of the head button.
                    item = items.get(i - 1);
                } else {
                    item = items.get(i);
                }
                endTime = item.getStartTime() - item.getKeepTime() * 60 * 1000;
                startTime = item.getStartTime();

                // A 10-minute window with time 4 minutes in gives 0.4; with maxWidth 960, minWidth
                // 40 and index 2, the arrow goes to -(80 + 384) plus offset.
                interval = (float) (time - endTime) / (float) ((item.getKeepTime() * 60 * 1000));
                int width = (int) (maxWidth * (interval));

                arrow.beginScroll((index * minWidth + width) * -1 + offset);

                btn.setText(String.format("%s - %s", dateFormart.format(endTime), dateFormart.format(startTime)));

                // Remembered as the expanded button, which clickEvent gives weight to on the next
                // tap.
                preView = child;

                params.width = maxWidth;
            } else {
                params.width = minWidth;
            }

            child.setLayoutParams(params);
        }
    }

    // 让当前的View做动画
    private void setCurrentViewParams() {
        if (currentView != null) {
            ViewGroup.LayoutParams params = currentView.getLayoutParams();
            if (params == null) {
                return;
            }
            // If currentOpe is -1, nextWidth stays 0, which the clamp below raises to minWidth,
            // ending the run.
            int realWidth = params.width;
            int nextWidth = 0;
            if (currentOpe == OPE_BIG) {
                nextWidth = realWidth + STEP;
            } else if (currentOpe == OPE_SMALL) {
                nextWidth = realWidth - STEP;
            }
            if (nextWidth > maxWidth) {
                nextWidth = maxWidth;
            } else if (nextWidth < minWidth) {
                nextWidth = minWidth;
            }
            params.width = nextWidth;
            currentView.setLayoutParams(params);
            // Reaching either bound ends the run; growing from 40 to 960 takes 92 steps, about
            // 1.84 s.
            if (nextWidth == maxWidth || nextWidth == minWidth) {
                animationIsEnd = true;
                onOffClickable();
                stopAnimation();
            } else {
                // 延迟20ms后刷新主线程消息队列，即单帧的时间间隔
                mHandler.sendEmptyMessageDelayed(1, 20);
            }
        }
    }

    private void stopAnimation() {
        // Clearing currentView makes any leftover step message do nothing.
        this.currentOpe = -1;
        currentView = null;
    }

    private void startAnimation() {
        if (currentView != null && currentOpe != -1) {
            this.animationIsEnd = false;
            // Disables every button so a tap can't start a second run mid-animation.
            onOffClickable();
            mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onClick(View v) {
        int id = (Integer) v.getTag();
        // Tags equal child positions, so this is the tapped button itself.
        currentView = mainContain.getChildAt(id);
        if (currentView != null && animationIsEnd) {
            int currentViewWidth = currentView.getWidth();
            // Uses the laid-out width from before clickEvent resets widths, so the expanded button
            // shrinks and any other button grows.
            if (currentViewWidth == maxWidth) {
                currentOpe = OPE_SMALL;
            } else {
                currentOpe = OPE_BIG;
            }
            // 改变按钮的文字
            changeBtnText(currentView);
            // 调整按钮的宽度和权重
            clickEvent(currentView);

            startAnimation();
        }

        // The arrow offset adds the widths of the buttons left of the clicked one to its share of
        // interval.
        int left = id < index ? maxWidth + (index - 1) * minWidth : index * minWidth;
        int own = (int) ((id == index ? maxWidth : minWidth) * interval);
        // Runs even when the tap was ignored during an animation, using index and interval from
        // measureWidth.
        arrow.beginScroll((left + own) * -1 + offset);

        // Removing the pending run before posting keeps only one queued, firing 5 s after the
        // latest tap.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 5000);
    }

    private void changeBtnText(View currentView) {
        int childCount = mainContain.getChildCount();
        for (int i = 0; i < childCount; i++) {
            Button child = (Button) mainContain.getChildAt(i);
            if (currentView == child) {
                // The head button of the single-item layout shows the span from the stored
                // status-change time, or now if none is stored, to now.
                if (items.size() == 1 && i == 0) {
                    long startTime = Util.getCalibratedTime(context);
                    long endTime = Util.getPref(context).getLong("PREF_KEY_STATUS_CHANGED_TIME", startTime);
                    String start = dateFormart.format(startTime);
                    String end = dateFormart.format(endTime);
                    child.setText(String.format("%s - %s", end, start));
                } else {
                	StatusItem item;
                	if (items.size() == 1)
                		item = items.get(i - 1);
                	else
                		item = items.get(i);
                	
                	String start = dateFormart.format(item.getStartTime());
                	long endTime = (item.getStartTime() - item.getKeepTime() * 60 * 1000);
                	String end = dateFormart.format(endTime);
                	child.setText(String.format("%s - %s", end, start));
                }
            } else {
                // Only the tapped button keeps its text; every other button is cleared.
                child.setText("");
            }
        }
    }

    private void clickEvent(View currentView) {

        int childCount = mainContain.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = mainContain.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child
                    .getLayoutParams();
            // The previously expanded button gets weight 1 to fill the space the others leave,
            // while the tapped one animates up from minWidth.
            if (preView == child) {
                params.weight = 1.0f;
            } else {
                params.weight = 0.0f;
                params.width = minWidth;
            }
            child.setLayoutParams(params);
        }

        preView = currentView;
    }

    private void onOffClickable() {
        // Buttons are clickable only when no animation is running.
        boolean clickable = this.animationIsEnd;
        int childCount = mainContain.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = mainContain.getChildAt(i);
            child.setClickable(clickable);
        }
    }
}
