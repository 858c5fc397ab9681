/*
 * Test helpers that read what a view tree shows and dump a window to the console and to a PNG.
 * texts() walks the tree depth first, so texts come in child order. show() prints them, then
 * renders the root into a bitmap of its laid-out size.
 */
package com.calsatra.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Reads what a screen shows: its visible texts, and a PNG of its window. */
public final class Screen {
    private Screen() {
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, because its children are never
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped and the rest trimmed, so " OK " is listed as "OK".
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Prints the texts and writes the window as a PNG into target/. */
    public static void show(String name, View root) throws Exception {
        System.out.println("=== " + name + " shows:");
        for (String text : texts(root)) {
            System.out.println("  " + text);
        }
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or
        // height, as for a view not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws. Reusing a name
        // overwrites the earlier picture.
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== picture: " + png.getAbsolutePath());
    }
}
