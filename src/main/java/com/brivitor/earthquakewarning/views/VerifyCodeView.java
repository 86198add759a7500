/*
 * Shows a four-digit numeric captcha drawn into a bitmap and checks user input against it. The
 * constructor reads the size from XML attributes and draws four random digits into `result`. Each
 * `onDraw` rebuilds the bitmap from `result` with fresh colours, tilt and noise lines, so
 * `change()` redraws the same digits differently, while `setText` replaces the digits.
 * `checkResult` compares an entered array with `result` entry by entry. If no size is given,
 * `onDraw` falls back to the measured size, which `onMeasure` caps at 200×100 px unless an exact
 * size is requested.
 */
package com.brivitor.earthquakewarning.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brivitor.earthquakewarning.R;

import java.util.Arrays;
import java.util.Random;

public class VerifyCodeView extends View {

    private final String TAG = "qfxl";

    private int width;
    private int height;
    private String[] result;
    /**
     * Shared by digit generation, colour picking and noise positions; `getBitmap` also uses
     * Math.random for the tilt angles.
     */
    Random mRandom = new Random();
    private Bitmap mBitmap;

    public VerifyCodeView(Context context) {
        this(context, null);
    }

    public VerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VerifyCodeView);
        // styleable index 1 is the width attribute, index 0 the height attribute
        width = (int) ta.getDimension(1, 0);
        height = (int) ta.getDimension(0, 0);
        ta.recycle();
        // Each of the `Config.BLOCK` entries is one digit 0–9 as a string, for example
        // {"3","0","7","1"}.
        result = getResource();
    }

    public VerifyCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private String[] getResource() {
        String[] str = new String[Config.BLOCK];

        for (int i = 0; i < Config.BLOCK; i++) {
            int s = mRandom.nextInt(10);
            str[i] = String.valueOf(s);
        }
        return str;
    }

    /**
     * 生成一个随机颜色
     */
    private int getRandomColor(int upper_red, int upper_green, int upper_blue) {
        // Bounds above 255 are clamped, and nextInt excludes the bound, so with 255 each channel
        // falls in 0–254; a bound of zero or less makes nextInt throw.
        upper_red = upper_red > 255 ? 255 : upper_red;
        upper_green = upper_green > 255 ? 255 : upper_green;
        upper_blue = upper_blue > 255 ? 255 : upper_blue;
        int red = mRandom.nextInt(upper_red);
        int green = mRandom.nextInt(upper_green);
        int blue = mRandom.nextInt(upper_blue);
        return Color.rgb(red, green, blue);
    }

    /**
     * 给定范围获得随机位置
     */
    private int getRandomPosition(int hight) {
        return mRandom.nextInt(hight);
    }

    private Bitmap getBitmap(String[] s) {
        // Needs positive width and height, which is why `onDraw` fills in zero sizes from the view
        // before calling here.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint();
        Matrix matrix = new Matrix();
        // Text height is half the bitmap height, and each digit's baseline sits near mid-height,
        // so digits occupy the upper half.
        p.setTextSize((height / 2));
        p.setAntiAlias(true);
        p.setFakeBoldText(true);
        p.setColor(Color.rgb(208, 204, 199));
        canvas.drawRect(0, 0, width, height, p);
        p.setColor(getRandomColor(255, 255, 255));
        // A rotation of 0–15 degrees about the canvas origin is applied before the first digit;
        // the second digit reuses it, and each later setRotate tilts the next digit, with the last
        // one tilting the noise lines.
        matrix.setRotate((float) (Math.random() * 15));
        canvas.setMatrix(matrix);
        // Digits sit at 1/5 to 4/5 of the width; for a 200 px wide view that is x = 40, 80, 120,
        // 160. Four entries are read, so `result` must hold at least four.
        canvas.drawText(s[0], width / 5, height / 2, p);

        p.setColor(getRandomColor(255, 255, 255));
        canvas.drawText(s[1], (width * 2) / 5, height / 2, p);
        matrix.setRotate((float) (Math.random() * 15));
        canvas.setMatrix(matrix);

        p.setColor(getRandomColor(255, 255, 255));
        canvas.drawText(s[2], (width * 3) / 5, height / 2 - 10, p);
        matrix.setRotate((float) (Math.random() * 15));
        canvas.setMatrix(matrix);

        p.setColor(getRandomColor(255, 255, 255));
        canvas.drawText(s[3], (width * 4) / 5, height / 2 - 15, p);
        matrix.setRotate((float) (Math.random() * 15));
        canvas.setMatrix(matrix);

        // 增加噪点
        for (int i = 0; i < 50; i++) {

            int startX = getRandomPosition(width);
            int startY = getRandomPosition(height);
            int stopX = getRandomPosition(45);
            int stopY = getRandomPosition(45);
            p.setColor(getRandomColor(255, 255, 255));
            // Each line starts at a random point shifted 20 px up and extends 0–44 px right and
            // down.
            canvas.drawLine(startX, startY - 20, startX + stopX, startY + stopY - 20, p);
        }
        canvas.save();
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (width == 0) {
            width = getWidth();
        }
        if (height == 0) {
            height = getHeight();
        }
        // `result` is not regenerated here, so repeated draws keep the same digits.
        mBitmap = getBitmap(result);
        if (mBitmap != null)
            canvas.drawBitmap(mBitmap, 0, 0, null);
        else {
            Paint paint = new Paint();
            paint.setColor(Color.GRAY);
            paint.setTextSize(sp2px(14));
            canvas.drawText("点击切换", 10, height / 2, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = measureWidth(widthMeasureSpec);
        int measureHeight = measureheight(heightMeasureSpec);
        setMeasuredDimension(measureWidth, measureHeight);
    }

    private int measureWidth(int measureSpec) {
        int defaultSize = Config.MAX_WIDTH;
        int specSize = MeasureSpec.getSize(measureSpec);
        int specMode = MeasureSpec.getMode(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                return defaultSize;
            case MeasureSpec.EXACTLY:
                return specSize;
            case MeasureSpec.AT_MOST:
                // For example, an AT_MOST limit of 300 gives min(300, 200) = 200.
                return Math.min(specSize, defaultSize);
        }

        return defaultSize;
    }

    private int measureheight(int measureSpec) {
        int defaultSize = Config.MAX_HEIGHT;
        int specSize = MeasureSpec.getSize(measureSpec);
        int specMode = MeasureSpec.getMode(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                return defaultSize;
            case MeasureSpec.EXACTLY:
                return specSize;
            case MeasureSpec.AT_MOST:
                return Math.min(specSize, defaultSize);
        }

        return defaultSize;
    }

    private int sp2px(int sp) {
        float scale = getResources().getDisplayMetrics().scaledDensity;
        // Rounds to nearest; 14 sp at a scaledDensity of 3 gives 42.5, truncated to 42.
        return (int) (sp * scale + 0.5f);
    }

    /**
     * Overrides the XML size; the new size takes effect at the next draw because `getBitmap` reads
     * these fields.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void change() {
        invalidate();
    }

    public void setText(String text) {
        // Each character becomes one entry, so "4821" yields four digits once any empty leading
        // entry is dropped below.
        String[] temp = text.trim().split("");
        if (temp.length == 5 && "".equals(temp[0])) {
            // Keeps only entries 1–4 when split produced an empty first element, leaving exactly
            // four characters.
            result = Arrays.copyOfRange(temp, 1, 5);
        } else {
            result = temp;
        }
        invalidate();
    }

    public boolean checkResult(String[] strings) {

        // Null input or a length other than that of `result` fails at once; for example
        // {"4","8","2","1"} matches only if every position is equal.
        if (strings != null && strings.length == result.length) {
            for (int i = 0; i < result.length; i++) {
                if (!strings[i].equals(result[i])) {
                    return false;
                }
            }
        } else return false;
        return true;
    }

    private static class Config {
        private static final int BLOCK = 4;

        private static final int MAX_WIDTH = 200;
        private static final int MAX_HEIGHT = 100;
    }
}
