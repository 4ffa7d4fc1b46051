/*
 * Stand-in for the BottomNavigationViewEx library, which no registry here serves: the design
 * library's BottomNavigationView with the three switches that MainActivity calls. They set the
 * private state of design 25.4.0's menu and item views, which have no public switch for it.
 */
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.lang.reflect.Field;

public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Off: the checked item's icon stays put and its label keeps its size (only off is supported). */
    public void enableAnimation(boolean enable) {
        // True changes nothing in this stub, unlike the library, whose enableAnimation(true)
        // restores the shift and scale values.
        if (enable) {
            return;
        }
        BottomNavigationMenuView menuView = getMenuView();
        for (int i = 0; i < menuView.getChildCount(); i++) {
            BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
            set(BottomNavigationItemView.class, item, "mShiftAmount", 0);
            set(BottomNavigationItemView.class, item, "mScaleUpFactor", 1f);
            set(BottomNavigationItemView.class, item, "mScaleDownFactor", 1f);
            TextView smallLabel = (TextView) get(BottomNavigationItemView.class, item, "mSmallLabel");
            TextView largeLabel = (TextView) get(BottomNavigationItemView.class, item, "mLargeLabel");
            largeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallLabel.getTextSize());
        }
        menuView.updateMenuView();
    }

    /** Whether the checked item is wider than the others (design's choice for over three items). */
    public void enableShiftingMode(boolean enable) {
        BottomNavigationMenuView menuView = getMenuView();
        set(BottomNavigationMenuView.class, menuView, "mShiftingMode", enable);
        menuView.updateMenuView();
    }

    /** Whether only the checked item shows its label. */
    public void enableItemShiftingMode(boolean enable) {
        BottomNavigationMenuView menuView = getMenuView();
        for (int i = 0; i < menuView.getChildCount(); i++) {
            ((BottomNavigationItemView) menuView.getChildAt(i)).setShiftingMode(enable);
        }
        menuView.updateMenuView();
    }

    private BottomNavigationMenuView getMenuView() {
        return (BottomNavigationMenuView) get(BottomNavigationView.class, this, "mMenuView");
    }

    private static Object get(Class<?> type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
