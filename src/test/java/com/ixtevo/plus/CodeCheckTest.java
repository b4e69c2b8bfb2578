package com.ixtevo.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import app.task.CodeCheckResponseHandler;
import util.DensityUtil;

@RunWith(RobolectricTestRunner.class)
public class CodeCheckTest {

    @Rule
    public final AppDriver.ServerRule serverRule = new AppDriver.ServerRule();

    private static CodeActivity open() {
        return Robolectric.buildActivity(CodeActivity.class, new Intent().putExtra("dir", "B200")).setup().get();
    }

    private static void assertAlertFinishes(CodeActivity check, int message) throws Exception {
        AlertDialog alert = AppDriver.alert();
        assertEquals(check.getString(message), shadowOf(alert).getMessage().toString());
        alert.dismiss();
        assertTrue(AppDriver.runUntil(check::isFinishing));
        // Every failure path must leave the book out of the owned set.
        assertFalse(App.ownedBooks.contains("B200"));
    }

    @Test
    public void withNetwork_serverRefuses() throws Exception {
        AppDriver.networkAvailable();
        // The request waits behind a held task, so the loading view is seen while it asks.
        CountDownLatch hold = AppDriver.holdRequests();
        CodeActivity check = open();
        assertEquals(View.VISIBLE, check.loadingIndicator.getVisibility());
        assertEquals(View.INVISIBLE, check.contentView.getVisibility());
        hold.countDown();
        assertAlertFinishes(check, R.string.app_alert_msg_invalidresponse);
        // After the reply the spinner is gone, not just invisible.
        assertEquals(View.GONE, check.loadingIndicator.getVisibility());
    }

    @Test
    public void withoutNetwork_cantCheckOwnership() throws Exception {
        // networkAvailable is not called here, so the screen cannot reach the server.
        assertAlertFinishes(open(), R.string.app_alert_msg_cantcheckownership);
    }

    @Test
    public void cancel_finishes() {
        CodeActivity check = open();
        check.findViewById(R.id.btnCancel).performClick();
        assertTrue(check.isFinishing());
    }

    private static CodeActivity answered(String reply) throws Exception {
        CodeActivity check = open();
        new CodeCheckResponseHandler(check, check).onResult(new JSONObject(reply));
        return check;
    }

    @Test
    public void reply_showsQuestion_rightAnswerUnlocksTheBook() throws Exception {
        // newcode "1" shows the new-code hint. The reply carries the answer, so the answer is
        // checked on the device.
        CodeActivity check = answered("{\"question\": \"Word on page 7?\", \"answer\": \"Apple\", \"newcode\": \"1\"}");
        assertEquals("Word on page 7?", check.questionView.getText().toString());
        assertEquals(View.VISIBLE, check.contentView.getVisibility());
        assertEquals(check.getString(R.string.code_newcode), check.hintView.getText().toString());

        // Surrounding spaces and letter case are ignored, so "  aPPLE " matches "Apple".
        check.answerField.setText("  aPPLE ");
        // The keyboard's done action submits the answer just like the next button.
        check.answerField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(App.ownedBooks.contains("B200"));
        // Ownership is also saved as a HashSet in the private file "ownedBooks", so it outlasts
        // the process.
        assertTrue(((HashSet<?>) DensityUtil.loadObject(check, "ownedBooks")).contains("B200"));
        Intent book = shadowOf(check).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("B200", book.getStringExtra("dir"));
    }

    @Test
    public void answerRules() throws Exception {
        CodeActivity check = answered("{\"question\": \"Q\", \"answer\": \"Apple\"}");
        assertEquals(View.GONE, check.hintView.getVisibility());
        // "Apples" is rejected: the answer must match as a whole, not just begin the input.
        check.answerField.setText("Apples");
        check.findViewById(R.id.btnNext).performClick();
        AlertDialog alert = AppDriver.alert();
        assertEquals(check.getString(R.string.code_wrongcode), shadowOf(alert).getMessage().toString());
        assertFalse(App.ownedBooks.contains("B200"));
        assertNull(shadowOf(check).getNextStartedActivity());

        // newcode "0" hides the hint, just as a reply without newcode does.
        assertEquals(View.GONE, answered("{\"question\": \"Q\", \"answer\": \"A\", \"newcode\": \"0\"}").hintView.getVisibility());
        // A reply without an answer counts as invalid.
        assertAlertFinishes(answered("{\"question\": \"Q\"}"), R.string.app_alert_msg_invalidresponse);
    }
}
