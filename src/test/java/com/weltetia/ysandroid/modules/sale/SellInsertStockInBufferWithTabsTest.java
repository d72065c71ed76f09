/*
 * Follows a long press on a stock into the stock editor, SellInsertStockInBufferWithTabs. The test
 * opens table 12, long-presses "Шопска салата" and builds the editor from the recorded intent,
 * stepping its lifecycle by hand. It enters a quantity and free text, picks a comment on the first
 * pager page and an addition on the second, and confirms. It then checks the line the server
 * received, including the order of its comments. Destroying the editor must leave neither tab
 * fragment's broadcast receiver registered. pageList forces layout so a pager page exists; row
 * finds a list row by the start of its title.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.modules.sale.fragments.sell_additional_stocks_fragment;
import com.weltetia.ysandroid.modules.sale.fragments.sell_comments_fragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job: a long press opens the stock's editor: quantity, a comment, free text and an addition go with the new line. */
public class SellInsertStockInBufferWithTabsTest extends SaleTestBase {

    @Before
    public void setUp() {
        loginAs("admin", "1234");
        syncGroups();
    }

    /** Lays out the pager's current page and answers the list it shows. */
    private ListView pageList(SellInsertStockInBufferWithTabs editor, int page) {
        ViewPager2 pager = editor.findViewById(R.id.pager);
        // Switches without smooth scrolling so the page is current at once.
        pager.setCurrentItem(page, false);
        // A one-element array lets the lambda store the found list, since captured locals must be
        // effectively final.
        final ListView[] list = {null};
        waitFor("page " + page, () -> {
            View root = editor.getWindow().getDecorView();
            // Each round measures and lays out the decor view at a fixed 1080x1920, so
            // ViewPager2's inner RecyclerView creates and attaches page views.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            // ViewPager2's first child is its inner RecyclerView.
            androidx.recyclerview.widget.RecyclerView rv = (androidx.recyclerview.widget.RecyclerView) pager.getChildAt(0);
            for (int i = 0; i < rv.getChildCount(); i++) {
                ListView l = rv.getChildAt(i).findViewById(R.id.customListView);
                // Neighbouring pages may be attached too, so only the list whose adapter position
                // equals the wanted page is kept.
                if (l != null && rv.getChildAdapterPosition(rv.getChildAt(i)) == page) list[0] = l;
            }
            return list[0] != null;
        });
        return list[0];
    }

    private View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // A row is either a plain TextView or a layout with a title view; matching by prefix
            // lets a title with more text after the name still match.
            TextView t = v instanceof TextView ? (TextView) v : v.findViewById(R.id.Basic4_txtTitle);
            if (t.getText().toString().startsWith(text)) return v;
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void aNewLineTakesQuantityCommentFreeTextAndAddition() {
        sell_groups_src screen = openTable(12, "Маса 2");
        click(cell(screen.findViewById(R.id.sale_base_groups_container), "Кухня"));
        // The long press starts the editor for a result instead of adding the stock at once.
        cell(screen.findViewById(R.id.sale_groups_stocks_container), "Шопска салата").performLongClick();
        idle();
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SellInsertStockInBufferWithTabs.class.getName(), intent.getComponent().getClassName());

        // Only create() runs here, so the modifiers tab can be checked before the later lifecycle
        // steps.
        ActivityController<SellInsertStockInBufferWithTabs> c = keep(Robolectric.buildActivity(SellInsertStockInBufferWithTabs.class, intent).create());
        SellInsertStockInBufferWithTabs editor = c.get();
        TabLayout tabs = editor.findViewById(R.id.tablayout);
        // The modifiers tab is a view: it is built with the screen, on the UI thread.
        assertEquals("Модификатори", String.valueOf(tabs.getTabAt(0).getText()));
        c.start().postCreate(null).resume().visible();
        ViewPager2 pager = editor.findViewById(R.id.pager);
        // Waits until the pager has an adapter and the tab layout holds two tabs.
        waitFor("the comments and additions", () -> pager.getAdapter() != null && tabs.getTabCount() == 2);

        ((EditText) editor.findViewById(R.id.sell_insert_stock_buffer_quantity)).setText("2");
        ((EditText) editor.findViewById(R.id.free_comment_text)).setText("без лук");
        ListView comments = pageList(editor, 0);
        View page = (View) comments.getParent();
        // Presses all_comments on the comments page, then picks "За вкъщи" from its list.
        click(page.findViewById(R.id.all_comments));
        row(comments, "За вкъщи").performClick();
        ListView additions = pageList(editor, 1);
        // Picks the first addition on the second page.
        shadowOf(additions).performItemClick(0);

        click(editor.findViewById(R.id.sell_insert_stock_buffer_ok));
        waitFor("the editor to close", editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        JsonArray lines = serverLines(12, 1);
        assertEquals(1, lines.size());
        JsonObject line = lines.get(0).getAsJsonObject();
        // The new line is stock 212, quantity 2, at a price of 7.50.
        assertEquals(212, line.get("stock_id").getAsInt());
        assertEquals(2.0, line.get("quantity").getAsDouble(), 0);
        assertEquals(7.50, line.get("price").getAsDouble(), 0.001);
        JsonArray sent = line.getAsJsonArray("comments");
        // Three comments arrive in order: the picked comment, then the free text with id -1, then
        // the addition 213 with comment_type 1.
        assertEquals(3, sent.size());
        assertEquals("За вкъщи", sent.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("без лук", sent.get(1).getAsJsonObject().get("name").getAsString());
        assertEquals(-1, sent.get(1).getAsJsonObject().get("id").getAsInt());
        assertEquals(213, sent.get(2).getAsJsonObject().get("id").getAsInt());
        assertEquals(1, sent.get(2).getAsJsonObject().get("comment_type").getAsInt());

        c.pause().stop().destroy();
        // After destroy, no registered receiver may be a MessageReceiver of either tab fragment.
        for (ShadowApplication.Wrapper registered : shadowOf(app()).getRegisteredReceivers())
            assertFalse("the closed editor's tabs keep no listener",
                    registered.broadcastReceiver instanceof sell_comments_fragment.MessageReceiver
                            || registered.broadcastReceiver instanceof sell_additional_stocks_fragment.MessageReceiver);
    }
}
