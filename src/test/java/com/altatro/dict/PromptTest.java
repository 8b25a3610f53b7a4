/*
 * Robolectric tests of the prompt screens and of ConfirmDialog. Each TipsActivity is built from an
 * intent whose "type" extra picks the prompt. The helpers read a TextView's text only while it is
 * visible, and they read the windowSwipeToDismiss flag from the theme. The tests click buttons and
 * check that the prompt finishes and that the next activity gets the expected type. They also
 * check that refusing the privacy prompt calls System.exit(0), and how the dialog colours its
 * positive button and runs its callback.
 */
package com.altatro.dict;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import app.dialog.ConfirmDialog;

import com.altatro.dict.activity.MainActivity;
import com.altatro.dict.activity.QRCodeActivity;
import com.altatro.dict.activity.TipsActivity;
import com.altatro.eudic.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.security.Permission;

public class PromptTest extends AppTestBase {
    private TipsActivity tips(int type) {
        // setup() takes the activity through create, start and resume, so its views exist and hold
        // their final visibility before the helpers read them.
        return Robolectric.buildActivity(TipsActivity.class,
                new Intent(app, TipsActivity.class).putExtra("type", type)).setup().get();
    }

    private static String text(TipsActivity tips, int id) {
        TextView view = tips.findViewById(id);
        // A view that is GONE or INVISIBLE gives null, which is how a null cell in the expected
        // table means "not shown".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static boolean swipeable(TipsActivity tips) {
        // The attribute is resolved against the activity's own theme; false is the fallback when
        // the theme does not set it.
        TypedArray a = tips.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowSwipeToDismiss});
        return a.getBoolean(0, false);
    }

    @Test
    public void eachPromptHasItsTitleTextAndButtons() {
        // Row layout: prompt type, title, summary string resource, positive label, negative label,
        // where null means that view is not visible. The summary is resolved through
        // app.getString, so the check follows the resource rather than a copy of its text.
        Object[][] expected = {
                {TipsActivity.TYPE_LOGIN, "登录", R.string.notify_summary_login, "登录", null},
                {TipsActivity.TYPE_NOT_SUPPORT, null, R.string.not_support, null, "确定"},
                {TipsActivity.TYPE_NETWORK_NO_WIFI, null, R.string.no_wifi_warning, "继续播放", "取消"},
                {TipsActivity.TYPE_PLAYBACK_ERROR, "播放失败", R.string.network_error, null, "确定"},
                {TipsActivity.TYPE_NEED_PURCHASE, null, R.string.need_purchase, null, "确定"},
        };
        for (Object[] e : expected) {
            TipsActivity tips = tips((Integer) e[0]);
            assertEquals(e[1], text(tips, R.id.tipsTitle));
            assertEquals(app.getString((Integer) e[2]), text(tips, R.id.tipsSummary));
            assertEquals(e[3], text(tips, R.id.tipsPositiveBtn));
            assertEquals(e[4], text(tips, R.id.tipsNegativeBtn));
            assertEquals(e[0] != (Integer) TipsActivity.TYPE_NETWORK_NO_WIFI, swipeable(tips));
            // Only rows with a visible negative button click it, and in each of them that button
            // is expected to close the prompt.
            if (e[4] != null) {
                tips.findViewById(R.id.tipsNegativeBtn).performClick();
                assertTrue(tips.isFinishing());
            }
        }
        // The login row has no negative button, so the loop never clicks it; this separate
        // instance checks that its positive button opens QRCodeActivity with the login type and
        // closes the prompt.
        TipsActivity login = tips(TipsActivity.TYPE_LOGIN);
        login.findViewById(R.id.tipsPositiveBtn).performClick();
        assertEquals(QRCodeActivity.TYPE_LOGIN, next(QRCodeActivity.class).getIntent().getIntExtra("type", 0));
        assertTrue(login.isFinishing());
    }

    @Test
    public void privacyCannotBeSwipedAwayAndDisagreeExits() {
        // With no stored privacy agreement, launching MainActivity is expected to start the
        // privacy TipsActivity, which next() hands back.
        Robolectric.buildActivity(MainActivity.class).setup();
        TipsActivity privacy = next(TipsActivity.class);
        assertFalse(swipeable(privacy));
        // A SecurityManager whose checkExit throws turns System.exit into a SecurityException that
        // carries the status, so the test JVM keeps running. checkPermission is left empty so that
        // every other check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            privacy.findViewById(R.id.tipsNegativeBtn).performClick();
            // This line is reached only if the click returned without calling System.exit.
            fail("did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Done in finally so later tests run with no security manager, whether the click
            // exited or not.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void confirmDialogColoursTextActionAndCancel() {
        TipsActivity host = tips(TipsActivity.TYPE_LOGIN);
        // A one-element array lets the lambda count its calls, because a captured local must be
        // effectively final.
        int[] ran = {0};
        // The callback is a Kotlin function type, so the Java lambda has to return Unit.INSTANCE.
        ConfirmDialog dialog = new ConfirmDialog(host).bindPositiveText("删除").bindConfirm(() -> { ran[0]++; return kotlin.Unit.INSTANCE; });
        dialog.show();
        TextView positive = dialog.findViewById(R.id.btnPositive);
        assertEquals("删除", positive.getText().toString());
        // getCurrent() gives the drawable picked for the button's present state, so the colour
        // read here changes with setPressed.
        assertEquals(app.getColor(R.color.default_confirm), ((ColorDrawable) positive.getBackground().getCurrent()).getColor());
        positive.setPressed(true);
        assertEquals(app.getColor(R.color.default_confirm_press), ((ColorDrawable) positive.getBackground().getCurrent()).getColor());
        positive.setPressed(false);
        // asWarning is expected to recolour the positive button that is already shown.
        dialog.asWarning();
        assertEquals(app.getColor(R.color.default_warning), ((ColorDrawable) positive.getBackground().getCurrent()).getColor());
        positive.performClick();
        assertEquals(1, ran[0]);
        assertFalse(dialog.isShowing());

        // Cancel must close the dialog without running the confirm callback, so the shared count
        // stays at 1.
        ConfirmDialog other = new ConfirmDialog(host).bindConfirm(() -> { ran[0]++; return kotlin.Unit.INSTANCE; });
        other.show();
        other.findViewById(R.id.btnCancel).performClick();
        assertFalse(other.isShowing());
        assertEquals(1, ran[0]);
    }
}
