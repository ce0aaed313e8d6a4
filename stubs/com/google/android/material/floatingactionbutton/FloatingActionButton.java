// Stand-in for material's FloatingActionButton, whose resources can't be linked here: a plain
// button showing a word, 56dp square at SIZE_NORMAL and 40dp at SIZE_MINI.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FloatingActionButton extends Button {

    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;
    private int size = SIZE_NORMAL;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPadding(0, 0, 0, 0);
        setAllCaps(false);
        setTextSize(10);
    }

    public void setSize(int size) {
        this.size = size;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int side = Math.round((size == SIZE_MINI ? 40 : 56) * getResources().getDisplayMetrics().density);
        int spec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
        super.onMeasure(spec, spec);
    }
}
