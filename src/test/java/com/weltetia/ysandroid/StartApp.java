/*
 * Launches the app's launcher activity as a device would and prints its visible text views as an
 * indented list. start resolves the launcher from the manifest, loads its class by name and starts
 * it with the launcher intent. print then walks the view tree from the decor view.
 */
package com.weltetia.ysandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;

/**
 * The start: the host's part (Robolectric is the app's host here). Starts the server stand-in, points the
 * app's server setting at it, starts the manifest's launcher activity and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // asSubclass fails at once if the manifest's launcher class is not an Activity.
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity screen = start(cls, launcher.setClassName(app(), cls.getName()));
        System.out.println("stand-in server: 127.0.0.1:" + port);
        System.out.println("screen: " + cls.getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View v, String indent) {
        // Hidden views are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field shows its hint in parentheses, or "(null)" when it has no hint.
            String text = t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")";
            System.out.println(indent + v.getClass().getSimpleName() + ": " + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children get the same indent, so the output is a flat list.
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }
}
