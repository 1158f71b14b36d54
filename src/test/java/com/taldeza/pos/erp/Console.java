package com.taldeza.pos.erp;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's program: the stand-in server up and MainActivity under Robolectric, its
 * host here. It prints the screen, or the open dialog, one numbered line per shown view with its
 * field error, and reads commands: "N" taps line N, "N=text" types into field N, "N!" presses
 * search on field N, an item's text or a shown label taps it, "back" presses back, "q" or end
 * of input quits.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    @Test public void run() throws Exception {
        MainActivity app = Screen.launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            List<TextView> shown = Screen.shown(app);
            System.out.println("==== " + (Screen.dialog() != null ? "dialog" : app.screen));
            for (int i = 0; i < shown.size(); i++) System.out.println(i + ". " + Screen.text(shown.get(i)).replace('\n', ' '));
            for (CharSequence item : Screen.items()) System.out.println("   - " + item);
            String line = in.readLine();
            if (line == null || line.trim().equals("q")) return;
            line = line.trim();
            try {
                if (line.equals("back")) { Dialog dialog = Screen.dialog(); if (dialog != null) dialog.dismiss(); else app.onBackPressed(); }
                else if (line.matches("[0-9]+=.*")) shown.get(Integer.parseInt(line.split("=")[0])).setText(line.substring(line.indexOf('=') + 1));
                else if (line.matches("[0-9]+!")) shown.get(Integer.parseInt(line.substring(0, line.length() - 1))).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                else if (line.matches("[0-9]+")) {
                    TextView view = shown.get(Integer.parseInt(line));
                    if (view.getParent() instanceof AdapterView) Screen.tap(app, view.getText().toString());
                    else view.performClick();
                }
                else Screen.tap(app, line);
                Screen.idle(app);
            } catch (Exception | AssertionError error) { System.out.println("!! " + error.getMessage()); }
        }
    }
}
