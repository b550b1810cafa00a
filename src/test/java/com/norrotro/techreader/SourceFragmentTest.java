/*
 * Drives MainActivity's sources screen under Robolectric, reading the labels of the upper grid
 * (rv_source_in) and the lower one (rv_source_out) and acting on cells as a tap or drag would.
 * Each change is checked where it lands: the news screen's tab titles, the lists Utility saves in
 * in.json and out.json, and a newly built MainActivity. The last test writes those files first, to
 * show how saved lists are merged with sources they lack.
 */
package com.norrotro.techreader;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.norrotro.techreader.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sources screen, reached from MainActivity's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SourceFragmentTest {

    /**
     * The drawer helper idles the main looper, so the sources fragment is in place before the
     * grids are looked up.
     */
    private static MainActivity openSources() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.openFromDrawer(activity, R.id.nav_source);
        return activity;
    }

    private static RecyclerView grid(MainActivity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    /**
     * Each position goes through TestSupport.row, which scrolls there first, since only a cell
     * that has been laid out has a holder to read.
     */
    private static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            names.add(((TextView) TestSupport.row(grid, i).itemView.findViewById(R.id.source_item_text)).getText().toString());
        }
        return names;
    }

    @Test
    public void deleteAndAddMoveSourcesBetweenTheGridsAndTheTabsFollow() throws Exception {
        MainActivity activity = openSources();
        // The news pages went with the news screen.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        RecyclerView in = grid(activity, R.id.rv_source_in);
        TextView edit = (TextView) activity.findViewById(R.id.edit_source);
        // The seeded lists lack 数字尾巴, so it joins the lower grid.
        assertEquals(Arrays.asList("知乎日报", "奇客", "InfoQ", "数字尾巴"), names(grid(activity, R.id.rv_source_out)));
        assertEquals(View.GONE, TestSupport.row(in, 0).itemView.findViewById(R.id.source_item_image).getVisibility());

        // In edit mode the button's label turns to the complete string and the delete badges,
        // hidden until now, are shown.
        edit.performClick();
        assertEquals(activity.getString(R.string.complete), edit.getText().toString());
        View delete = TestSupport.row(in, 0).itemView.findViewById(R.id.source_item_image);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Deleting the first upper cell, 少数派, moves it to the end of the lower grid. Tapping the
        // first lower cell, 知乎日报, moves it to the end of the upper grid.
        delete.performClick();
        TestSupport.row(grid(activity, R.id.rv_source_out), 0).itemView.performClick();

        List<String> shown = Arrays.asList("瘾科技", "虎嗅", "爱范儿", "cnBeta", "科技報橘", "泛科學", "雷锋网",
                "36氪", "极客公园", "品玩", "知乎日报");
        assertEquals(shown, names(in));
        assertEquals(Arrays.asList("奇客", "InfoQ", "数字尾巴", "少数派"), names(grid(activity, R.id.rv_source_out)));

        TestSupport.openFromDrawer(activity, R.id.nav_news);
        assertEquals(shown, TestSupport.tabTitles(activity));
        assertEquals(Arrays.asList("奇客", "InfoQ", "数字尾巴", "少数派"), Utility.readSources(activity, "out.json"));
        // A second activity reads the saved lists, so its tabs match as well.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(shown, TestSupport.tabTitles(next));
    }

    @Test
    public void dragMovesASourceAndShiftsThoseBetween() throws Exception {
        MainActivity activity = openSources();
        RecyclerView in = grid(activity, R.id.rv_source_in);
        // What ItemTouchHelper calls while a cell is dragged from the first place to the third.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(in.getItemDecorationAt(0)))
                .onMove(in, TestSupport.row(in, 0), TestSupport.row(in, 2));

        // Moving place 0 to place 2 shifts the cells between up one: 少数派, 瘾科技, 虎嗅 becomes 瘾科技, 虎嗅,
        // 少数派, and 爱范儿 stays fourth.
        assertEquals(Arrays.asList("瘾科技", "虎嗅", "少数派", "爱范儿"), names(in).subList(0, 4));
        // After switching to the news screen, in.json holds the same new order.
        TestSupport.openFromDrawer(activity, R.id.nav_news);
        assertEquals(Arrays.asList("瘾科技", "虎嗅", "少数派", "爱范儿"), Utility.readSources(activity, "in.json").subList(0, 4));
    }

    @Test
    public void listsSavedByAnOlderVersionGetTheNewerSources() throws Exception {
        // Saved lists that lack 数字尾巴 get it added to the lower grid. 品玩, saved in the upper list,
        // is not added.
        Utility.writeSources(TestSupport.app(), new ArrayList<>(Arrays.asList("少数派", "品玩")), "in.json");
        Utility.writeSources(TestSupport.app(), new ArrayList<>(Arrays.asList("奇客")), "out.json");
        MainActivity activity = openSources();
        assertEquals(Arrays.asList("奇客", "数字尾巴"), names(grid(activity, R.id.rv_source_out)));

        // With 品玩 in neither list, the lower grid gains 数字尾巴, 品玩, 泛科學 and 科技報橘 after 奇客, in that
        // order.
        Utility.writeSources(TestSupport.app(), new ArrayList<>(Arrays.asList("少数派")), "in.json");
        Utility.writeSources(TestSupport.app(), new ArrayList<>(Arrays.asList("奇客")), "out.json");
        activity = openSources();
        assertEquals(Arrays.asList("奇客", "数字尾巴", "品玩", "泛科學", "科技報橘"), names(grid(activity, R.id.rv_source_out)));
    }
}
